/*
 * Runs the EM4058 screen against a paired MeterStandIn whose register array answers the screen's
 * requests. The tests check both what the screen shows and what it sent (the recorded request hex)
 * or wrote back into the registers. setUp fills the identity, clock, configuration and status
 * registers before any screen starts, so startConnected begins with a linked, ready screen. Tests
 * then change registers while the screen polls, and wait with until() for the screen to follow.
 * tearDown disconnects, lets the link threads finish, keeps the screen for late threads, and
 * resets the meter.
 */
package com.soldarix.bluelogg.em4058;

import static com.soldarix.bluelogg.ScreenHost.text;
import static com.soldarix.bluelogg.em4058.Em4058Host.click;
import static com.soldarix.bluelogg.em4058.Em4058Host.dialog;
import static com.soldarix.bluelogg.em4058.Em4058Host.idle;
import static com.soldarix.bluelogg.em4058.Em4058Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowDialogTabHost;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The EM4058 jobs that talk to the meter, each started as the launcher starts the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogTabHost.class)
public class MeterJobsTest {
	/**
	 * The meter's registers and recorded requests; tests read and write both directly.
	 */
	private MeterStandIn meter;
	private ActivityController<EM4058> controller;
	private EM4058 em;

	@Before
	public void setUp() {
		Em4058Host.preparePhone(true);
		meter = MeterStandIn.pair("EM4058-1234", Em4058Host.MAC);
		meter.registers[0] = 1;
		// The identity text spans five registers from 0x0002, the range the first read at start
		// asks for.
		meter.setText(2, 5, "EM4058 1.2");
		meter.registers[0x000C] = 0x6559; // 2023-11-19 00:00:00 as meter wall-clock seconds
		meter.registers[0x000D] = 0x5000;
		meter.registers[0x2003] = 2; // 870 Hz
		meter.registers[0x0344] = 80; // battery %
		meter.registers[0x0345] = 240; // 24.0 V
		// Details later show the free share truncated: (4095 − 2048) × 100 / 4095 = 49.98, shown
		// as 49%.
		meter.registers[0x0200] = 2048; // memory used of 4095
	}

	@After
	public void tearDown() {
		// Disconnects only when a screen was started and has not been destroyed.
		if (controller != null && !em.isDestroyed()) {
			em.disconnect();
		}
		// the link's threads report their end while this screen still stands
		idle(300);
		Em4058Host.keep(em);
		MeterStandIn.reset();
	}

	/**
	 * Ready alone is not enough, because the frequency label fills only after the configuration
	 * read.
	 */
	private void startConnected() {
		controller = Em4058Host.start("1234");
		em = controller.get();
		try {
			until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.ready))
					&& !text(em, R.id.lb_frequency).isEmpty(), 5000);
		} catch (AssertionError e) {
			// On timeout the failure carries the shown message and every request sent, to show
			// where the exchange stopped.
			throw new AssertionError(text(em, R.id.lb_user_message) + " " + meter.requests, e);
		}
	}

	/**
	 * A prefix match, so any bytes after the compared part of a request are ignored.
	 */
	private boolean sent(String hex) {
		return meter.requests.stream().anyMatch(r -> r.startsWith(hex));
	}

	@Test
	public void connectsAndIdentifiesAtStart() {
		startConnected();
		// Each prefix holds the meter address 01, read function 03, start register and word count,
		// matching the registers filled in setUp: identity (0x0002, 5), 0x0000 (1), clock (0x000C,
		// 2) and configuration from 0x2000.
		assertTrue(sent("010300020005") && sent("010300000001") && sent("0103000C0002") && sent("0103200000050A"));
		// Frequency code 2 in 0x2003 is shown as 870 Hz; later tests show 1 as 570 Hz and 5 as
		// SCAN.
		assertEquals("870 Hz", text(em, R.id.lb_frequency));
		// The voltage comes from the status poll after ready, hence the wait.
		until(() -> text(em, R.id.lb_voltage).equals("24.0 V"), 3000);
		assertTrue(em.findViewById(R.id.btTest).isEnabled());
		assertTrue(em.findViewById(R.id.btnR).isEnabled());
		assertEquals(R.drawable.bat_80, shadowOf(((android.widget.ImageView) em.findViewById(R.id.ic_battery)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void silentMeterGivesNotFoundDialogAndRetry() {
		// With the meter reset before the start, nothing answers the connect.
		MeterStandIn.reset(); // the meter is out of reach
		controller = Em4058Host.start("1234");
		em = controller.get();
		until(() -> dialog() != null && dialog().isShowing(), 3000);
		Dialog notFound = dialog();
		assertEquals(em.getString(R.string.equipment_not_found), ((TextView) notFound.findViewById(R.id.dlg_title)).getText().toString());
		// setUp pairs a fresh meter before the retry, so the second attempt finds one; the wait is
		// longer because it includes a whole connect.
		setUp();
		click(notFound, R.id.btn_yes);
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.ready)), 10000);
	}

	@Test
	public void disconnectThenChangeDevice() {
		startConnected();
		// Disconnecting from the menu also disables the test button.
		shadowOf(em).clickMenuItem(R.id.disconnect);
		idle(300);
		assertEquals(em.getString(R.string.disconnected), text(em, R.id.lb_user_message));
		assertFalse(em.findViewById(R.id.btTest).isEnabled());
		shadowOf(em).clickMenuItem(R.id.changedevice);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.soldarix.bluelogg.bluetooth.EnableBluetooth", next.getComponent().getClassName());
		// Changing device opens Bluetooth selection and closes this screen.
		assertTrue(em.isFinishing());
	}

	@Test
	public void idlePollShowsStatusFollowsMeterAndDisconnectsOnSilence() {
		startConnected();
		meter.registers[0x0344] = 30;
		// The status flags in 0x0343 are read by the idle poll (the 0x0340 read), together with
		// battery and voltage.
		meter.registers[0x0343] = 0x0100; // earth voltage high
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.earth_voltage_high)), 3000);
		assertFalse(em.findViewById(R.id.btTest).isEnabled());
		assertEquals(R.drawable.bat_30, shadowOf(((android.widget.ImageView) em.findViewById(R.id.ic_battery)).getDrawable()).getCreatedFromResId());

		meter.registers[0x2003] = 1;
		meter.registers[0x0343] = 0x1000; // configuration changed on the meter
		until(() -> text(em, R.id.lb_frequency).equals("570 Hz"), 3000);
		// After re-reading the configuration the screen clears the flags to 0; otherwise the
		// change would be seen again on each poll.
		assertEquals(0, meter.registers[0x0343]);

		meter.registers[0x2001] = 9;
		meter.registers[0x0343] = 0x0001; // a test started with the meter's own key
		until(() -> text(em, R.id.lb_test_number).equals("9"), 3000);
		meter.registers[0x0343] = 0;
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.finished)), 3000);

		// The meter stops answering, and the missed polls end the link.
		meter.answering = false;
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.disconnected)), 5000);

		// silent from the connect on: the identity read, sent again unanswered, drops the link too
		shadowOf(em).clickMenuItem(R.id.connect);
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.connecting)), 3000);
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.disconnected)), 5000);
	}

	/** A finished SCAN test on the meter: header CA, then the five bands and the main value. */
	private void storeScanTest() {
		// Frequency code 5 (SCAN) and test number 7 are the ones the records belong to.
		meter.registers[0x2003] = 5;
		meter.registers[0x2001] = 7;
		int[][] packs = {
				{0xCA00, 0x071E, 0x0E0D, 0x0C1A}, // test 7, 14:30 13/12/26
				{0xCD00, 0x0064, 0x4148, 0x0000}, // 270 Hz: 12.5 Ω
				{0xCD01, 0x0064, 0x4150, 0x0000}, // 570 Hz: 13 Ω
				{0xCD02, 0x0064, 0x4158, 0x0000}, // 870 Hz: 13.5 Ω
				{0xCD03, 0x0064, 0x4160, 0x0000}, // 1170 Hz: 14 Ω
				{0xCD04, 0x0064, 0x4168, 0x0000}, // 1470 Hz: 14.5 Ω
				{0xCD05, 0x0064, 0x4170, 0x0000}, // main: 15 Ω
		};
		// Each record is four words from 0x8000: record p starts at 0x8000 + 4p, so the sixth band
		// pack (p = 6) fills 0x8018 to 0x801B.
		for (int p = 0; p < packs.length; p++) {
			System.arraycopy(packs[p], 0, meter.registers, 0x8000 + 4 * p, 4);
		}
		// The memory-used register holds the record count, 7, so the screen reads that many packs.
		meter.registers[0x0200] = packs.length;
	}

	@Test
	public void testRunsAndItsReadingIsSavedForTheSelectedObject() throws Exception {
		storeScanTest();
		startConnected();
		// The test and object must exist first, so the reading has an XML to be saved into.
		File xml = Em4058Host.newTest(em, "Plant A", "Rod 1");
		Em4058Host.runTest(em, meter, 7);
		// Starting writes 1 to command register 0x2002 (address 01, function 06); stop leaves 2
		// and print leaves 4.
		assertTrue(sent("010620020001"));
		assertEquals("15.00 Ω", text(em, R.id.lb_resistance));
		assertEquals("12.50 Ω", text(em, R.id.lb_resistance_270Hz));
		assertEquals("13.00 Ω", text(em, R.id.lb_resistance_570Hz));
		assertEquals("13.50 Ω", text(em, R.id.lb_resistance_870Hz));
		assertEquals("14.00 Ω", text(em, R.id.lb_resistance_1170Hz));
		assertEquals("14.50 Ω", text(em, R.id.lb_resistance_1470Hz));
		// The results list is the first child of the results container; it holds one row, for the
		// one stored test.
		ListView results = (ListView) ((android.view.ViewGroup) em.findViewById(R.id.container_results)).getChildAt(0);
		assertEquals(1, results.getCount());
		TestFileManager.Reading row = (TestFileManager.Reading) results.getItemAtPosition(0);
		// The header's 14:30 on 13/12/26 is shown day first with minutes, without seconds.
		assertEquals("13/12/26 14:30", row.getDate());
		String saved = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(saved, saved.contains("15.00 Ω") && saved.contains("14.50 Ω") && saved.contains("13/12/26 14:30"));
		assertTrue(em.findViewById(R.id.btn_sound).isEnabled());
	}

	@Test
	public void stopCancelsTheRunningTest() {
		startConnected();
		meter.registers[0x2001] = 3;
		meter.registers[0x0343] = 0x0001;
		em.devStartTest(null);
		until(() -> text(em, R.id.lb_test_number).equals("3"), 3000);
		// a second progress read follows the first answer, which holds the test as running
		until(() -> meter.requests.stream().filter(r -> r.startsWith("010303400010")).count() >= 2, 3000);
		// Stopping writes 2 to 0x2002, and the resistance falls back to dashes.
		em.devStopTest(null);
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.test_cancelled)), 3000);
		assertEquals(2, meter.registers[0x2002]);
		assertEquals("- - -", text(em, R.id.lb_resistance));
	}

	@Test
	public void printAsksTheMeterToPrint() {
		startConnected();
		em.devPrintTest(null);
		until(() -> meter.registers[0x2002] == 4, 3000);
	}

	@Test
	public void frequencyAndDistanceAreWrittenAndReadBack() {
		startConnected();
		em.setModeResistance(null);
		Dialog options = dialog();
		((Spinner) options.findViewById(R.id.spn_option)).setSelection(5);
		click(options, R.id.bt_yes);
		until(() -> text(em, R.id.lb_frequency).equals("SCAN"), 3000);
		assertEquals(1, meter.registers[0x2000]);

		em.setModeResistivity(null);
		options = dialog();
		((Spinner) options.findViewById(R.id.spn_option)).setSelection(4);
		click(options, R.id.bt_yes);
		until(() -> text(em, R.id.lb_distance).equals("5 m"), 3000);
		assertEquals(5, meter.registers[0x2004]);
	}

	@Test
	public void optionsAboutAndEquipmentDetails() {
		startConnected();
		shadowOf(em).clickMenuItem(R.id.options);
		Dialog options = dialog();
		((Switch) options.findViewById(R.id.switch_connection)).setChecked(false);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));
		click(options, R.id.btn_about);
		Dialog about = dialog();
		assertTrue(((TextView) about.findViewById(R.id.lbl_version)).getText().toString().startsWith(em.getString(R.string.version)));
		about.dismiss();

		shadowOf(em).clickMenuItem(R.id.options);
		// btn_switch opens the equipment details, which read memory, clock and battery from the
		// meter.
		click(dialog(), R.id.btn_switch);
		Dialog details = dialog();
		until(() -> ((TextView) details.findViewById(R.id.lbl_mem)).getText().toString().equals("49%"), 3000);
		assertEquals("19/11/23 00:00:00", ((TextView) details.findViewById(R.id.lbl_date)).getText().toString());
		assertEquals("80%", ((TextView) details.findViewById(R.id.lbl_battery)).getText().toString());

		meter.registers[0x0344] = 55;
		click(details, R.id.btn_refresh);
		until(() -> ((TextView) details.findViewById(R.id.lbl_battery)).getText().toString().equals("55%"), 3000);
		click(details, R.id.btn_date);
		// Setting the date writes the phone's clock into 0x000C/0x000D, so the high word moves off
		// 0x6559.
		until(() -> meter.registers[0x000C] != 0x6559, 3000);
		click(details, R.id.btn_erase);
		click(dialog(), R.id.btn_yes);
		// Erasing after the yes zeroes the memory-used register, so free memory shows 100%.
		until(() -> ((TextView) details.findViewById(R.id.lbl_mem)).getText().toString().equals("100%"), 3000);
		assertEquals(0, meter.registers[0x0200]);
	}

	@Test
	public void backAsksThenClosesLinkAndScreen() {
		startConnected();
		// Back asks first; only the yes closes the link and finishes the screen.
		em.onBackPressed();
		click(dialog(), R.id.btn_yes);
		assertTrue(em.isFinishing());
	}
}
