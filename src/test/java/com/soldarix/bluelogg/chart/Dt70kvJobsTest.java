/*
 * Drives Main's DT70KV screen through whole jobs under Robolectric, with a fresh Dt70kvHost from
 * connect in each test. Each test plays the tester by writing the MeterStandIn's registers and
 * acts on the screen by clicking views and dialogs. It uses until or idle to run the main looper
 * while the meter answers on its own thread. Assertions check both sides: labels, dialogs and
 * enabled states in the activity, and the frames in meter.requests or the registers the app wrote
 * back. The save test also opens the app's SQLite database, and the general setup test reads its
 * preferences.
 */
package com.soldarix.bluelogg.chart;

import static com.soldarix.bluelogg.chart.Dt70kvHost.dialog;
import static com.soldarix.bluelogg.chart.Dt70kvHost.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DT70KV glove tester's jobs, run through Main with the stand-in tester. */
@RunWith(RobolectricTestRunner.class)
public class Dt70kvJobsTest {

	@Test
	public void connectReadsTheTesterAndShowsItsSetup() {
		Dt70kvHost host = Dt70kvHost.connect();
		// connect only waits for the Ready message, so the version label is waited for separately.
		host.until(() -> "v1.2.5".equals(host.text(R.id.lb_version)), 2000);
		// Frames are compared as whole strings, so any change in how the app builds this request
		// fails here.
		assertTrue(host.sent("010300000001FB"));
		assertEquals("IEC 60903", host.text(R.id.lb_standard));
		// Register 0x2010 holds 2 from connect and shows as Class 1; the status test below writes
		// 4 and expects Class 3.
		assertEquals("Class 1", host.text(R.id.lb_glove_class));
		// 0x2013 is 180 s from connect, shown as minutes and seconds: 180 / 60 = 3 min 0 s, so
		// 03:00.
		assertEquals("03:00", host.text(R.id.lb_timer));
		assertEquals("100 \u00b5A", host.text(R.id.lb_max_current));
		assertEquals("20.0 kV", host.text(R.id.lb_max_voltage));
		assertTrue(host.main.findViewById(R.id.bt_start).isEnabled());
	}

	@Test
	public void statusPollShowsFlagsLockAndErrorDialogsAndRereadsAChangedSetup() {
		Dt70kvHost host = Dt70kvHost.connect();
		// Bits 3 and 13 go in one write, so a single status poll must raise the emergency view and
		// the lock dialog and also disable start.
		host.meter.registers[Dt70kvHost.STATUS] = (1 << 3) | (1 << 13);
		host.until(() -> host.visible(R.id.result_emergency), 2000);
		assertEquals(host.main.getString(R.string.md_remote_control_locked), dialogText(R.id.dlg_title));
		assertFalse(host.main.findViewById(R.id.bt_start).isEnabled());
		// dialog() returns only the latest dialog, so the lock dialog is closed before the next
		// wait reads the error dialog's title.
		dialog().findViewById(R.id.btn_yes).performClick();

		// Bit 6 of the RAMP register brings up the internal error dialog.
		host.meter.registers[Dt70kvHost.RAMP] = 1 << 6;
		host.until(() -> dialog().isShowing() && host.main.getString(R.string.internal_error).equals(dialogText(R.id.dlg_title)), 2000);
		dialog().findViewById(R.id.btn_yes).performClick();
		host.meter.registers[Dt70kvHost.RAMP] = 0;

		// The class index is written before status bit 12, so the setup the app reads again
		// already holds the new value.
		host.meter.registers[0x2010] = 4;
		host.meter.registers[Dt70kvHost.STATUS] = 1 << 12;
		host.until(() -> "Class 3".equals(host.text(R.id.lb_glove_class)), 3000);
		// This exact frame must have been sent once the app saw bit 12.
		assertTrue(host.sent("010603500000A6"));
		// STATUS now holds only bit 12, so the emergency view raised by the earlier write is
		// hidden.
		assertFalse(host.visible(R.id.result_emergency));
	}

	@Test
	public void startConfirmsGroundingThenSendsTheStartFrame() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.click(R.id.bt_start);
		// The grounding question comes first and is upper-cased; until it is answered, the start
		// frame must not be sent.
		assertEquals(host.main.getString(R.string.hipot_is_grounded).toUpperCase(), dialogText(R.id.message));
		assertFalse(host.sent("010604000001F4"));
		dialog().findViewById(R.id.btn_yes).performClick();
		// The app's write reaches the register asynchronously, so the test waits for COMMAND to
		// become 1 before looking for the frame.
		host.until(() -> host.meter.registers[Dt70kvHost.COMMAND] == 1, 2000);
		assertTrue(host.sent("010604000001F4"));
	}

	@Test
	public void liveTestShowsTimesReadingsChartsAndTable() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.startTest();
		host.runTest();
		// This matches the 180 s timer less the 10 s that runTest drove: 180 − 10 = 170 s, shown
		// as 02:50.
		assertEquals("02:50", host.text(R.id.lb_time_ramp));
		assertEquals("5.00 kV", host.text(R.id.lb_voltage));
		// runTest put 0.0001220703125 A in the AMPS registers, which is 122.07 µA and shows
		// rounded as 122 µA.
		assertEquals("122 \u00b5A", host.text(R.id.lb_current));
		assertEquals(host.main.getString(R.string.md_test_running), host.text(R.id.lb_user_message));
		TestPagerAdapter pager = (TestPagerAdapter) ((androidx.viewpager.widget.ViewPager) host.main.findViewById(R.id.pager)).getAdapter();
		// The private fields series and tableAdapter are read by reflection, so renaming them in
		// the fragments breaks these checks.
		assertEquals(2, ((org.a.b.e) org.robolectric.util.ReflectionHelpers.getField(pager.getVoltageFragment(), "series")).g());
		assertEquals(2, ((org.a.b.e) org.robolectric.util.ReflectionHelpers.getField(pager.getCurrentFragment(), "series")).g());
		GloveTestTableAdapter table = org.robolectric.util.ReflectionHelpers.getField(pager.getSparkFragment(), "tableAdapter");
		assertEquals(3, table.getCount());
		// Row 2, the last of three, carries the 00:10 of the last cycle runTest set.
		assertEquals("00:10", table.getRow(2).getFirstColumn());
	}

	@Test
	public void stopSendsTheStopFrame() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.startTest();
		host.runTest();
		host.click(R.id.bt_stop);
		host.until(() -> host.meter.registers[Dt70kvHost.COMMAND] == 2, 2000);
		assertTrue(host.sent("010604000002F3"));
	}

	@Test
	public void testEndShowsTheResultAndWaitsForTheGloveToDischarge() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.startTest();
		host.runTest();
		// Compared with saveTest's bits 6 and 7, the extra bit 4 is what the spark-detection text
		// in the message is checked against.
		host.endTest((1 << 6) | (1 << 7) | (1 << 4));
		String message = dialogText(R.id.message);
		assertTrue(message, message.contains(host.main.getString(R.string.pass)));
		assertTrue(message, message.contains(host.main.getString(R.string.spark_detection).toUpperCase()));
		// endTest left 500 V in POTENTIAL, so the dialog cannot be closed yet, even though the
		// result is a pass and save is already enabled.
		assertFalse(dialog().findViewById(R.id.btn_yes).isEnabled());
		assertTrue(host.visible(R.id.result_pass));
		assertTrue(host.main.findViewById(R.id.bt_save).isEnabled());
		// After 4.5 s of looper time this request must have been sent; with the potential still at
		// 500 V, the button stays disabled.
		host.idle(4500);
		assertTrue(host.sent("0103035C00029B"));
		assertFalse(dialog().findViewById(R.id.btn_yes).isEnabled());
		host.setFloat(Dt70kvHost.POTENTIAL, 50f);
		// At 50 V the button enables, and the observation line ends with the "< 100 V" text.
		host.until(() -> dialog().findViewById(R.id.btn_yes).isEnabled(), 2000);
		assertTrue(dialogText(R.id.observation).endsWith("< 100 V"));
	}

	@Test
	public void startDroppedBeforeRunningShowsTheAbortedDialog() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.startTest();
		// STATUS 1 alone is the starting state; waiting for the stop button shows that the screen
		// took it before the end bits arrive.
		host.meter.registers[Dt70kvHost.STATUS] = 1;
		host.until(() -> host.main.findViewById(R.id.bt_stop).isShown(), 2000);
		// Bit 6 without bit 7, with no running status before it, gives the aborted message;
		// endTest was never called, so POTENTIAL never got 500 V and yes is enabled at once.
		host.meter.registers[Dt70kvHost.STATUS] = 1 << 6;
		host.until(() -> dialog().isShowing() && dialogText(R.id.message).contains(host.main.getString(R.string.aborted)), 2000);
		assertTrue(dialog().findViewById(R.id.btn_yes).isEnabled());
	}

	@Test
	public void testSetupWritesClassAndLeakageLimitAndShowsThemReadBack() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.click(R.id.bt_setup);
		// Kept in a variable because dialog() will return the number and timer dialogs opened on
		// top of it.
		android.app.Dialog setup = dialog();
		((Spinner) setup.findViewById(R.id.ui_spr_mode)).setSelection(4);
		setup.findViewById(R.id.ui_btn_max_amp).performClick();
		((EditText) dialog().findViewById(R.id.et_number)).setText("250");
		dialog().findViewById(R.id.bt_save).performClick();
		assertEquals("250 \u00b5A", ((android.widget.TextView) setup.findViewById(R.id.ui_txw_max_amp)).getText().toString());
		// IEC 60903 allows only 60 or 180 s
		setup.findViewById(R.id.ui_btn_timer).performClick();
		((EditText) dialog().findViewById(R.id.et_number_mm)).setText("1");
		((EditText) dialog().findViewById(R.id.et_number_ss)).setText("00");
		dialog().findViewById(R.id.bt_save).performClick();
		// The registers are written only here, and the labels below change only after the app
		// reads the setup back.
		setup.findViewById(R.id.buttonSave).performClick();
		host.until(() -> "Class 3".equals(host.text(R.id.lb_glove_class)) && "250 \u00b5A".equals(host.text(R.id.lb_max_current))
				&& "01:00".equals(host.text(R.id.lb_timer)), 3000);
		assertEquals(4, host.meter.registers[0x2010]);
		assertEquals(250, host.meter.registers[0x2012]);
		assertEquals(60, host.meter.registers[0x2013]);
		// Register 0x2011 keeps the 0 that connect gave it.
		assertEquals(0, host.meter.registers[0x2011]);
	}

	@Test
	public void generalSetupSavesFormatsToTheTesterAndTheAppAndErasesMemory() {
		Dt70kvHost host = Dt70kvHost.connect();
		org.robolectric.Shadows.shadowOf(host.main).clickMenuItem(R.id.options);
		host.until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.spn_date_format) != null, 2000);
		android.app.Dialog setup = dialog();
		host.until(() -> "75 %".equals(((android.widget.TextView) setup.findViewById(R.id.txw_device_memory)).getText().toString()), 2000);
		// Position 2 is what the screen picks for the setup that connect gave the tester.
		assertEquals(2, ((Spinner) setup.findViewById(R.id.spn_date_format)).getSelectedItemPosition());
		((Spinner) setup.findViewById(R.id.spn_auto_conn)).setSelection(0);
		((Spinner) setup.findViewById(R.id.spn_date_format)).setSelection(1);
		((Spinner) setup.findViewById(R.id.spn_time_format)).setSelection(1);
		((Spinner) setup.findViewById(R.id.spn_lang)).setSelection(1);
		setup.findViewById(R.id.btn_save).performClick();
		// The tester's registers are checked first, then the preferences, because saving writes
		// both.
		host.until(() -> host.meter.registers[0x2000] == 0x000A && host.meter.registers[0x2001] == 1, 2000);
		android.content.SharedPreferences prefs = host.main.getSharedPreferences("BLUELOGG", 0);
		assertEquals(1, prefs.getInt("dateFormat", -1));
		// Time position 1 is stored as 3 while date position 1 is stored as 1, so the preferences
		// do not always hold the spinner position.
		assertEquals(3, prefs.getInt("timeFormat", -1));
		// Auto connection position 0 is stored as true; the HP60KV test stores position 1 as
		// false.
		assertTrue(prefs.getBoolean("autoConn", false));
		assertTrue(host.meter.requests.stream().anyMatch(f -> f.startsWith("0110000C000204")));

		setup.findViewById(R.id.btn_memory).performClick();
		dialog().findViewById(R.id.btn_yes).performClick();
		host.until(() -> "100 %".equals(((android.widget.TextView) setup.findViewById(R.id.txw_device_memory)).getText().toString()), 2000);
		// Erasing sets 0x0200, which connect had set to 2048, to 0, and the memory figure then
		// reads 100 %.
		assertEquals(0, host.meter.registers[0x0200]);
	}

	@Test
	public void saveAsksTheGloveSerialThenStoresTheTestAndWarnsBeforeTestingItAgain() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.startTest();
		host.runTest();
		host.endTest((1 << 6) | (1 << 7));
		// The result dialog is dismissed directly, without the wait for discharge that saveTest
		// does.
		dialog().dismiss();
		host.click(R.id.bt_save);
		((EditText) dialog().findViewById(R.id.ui_edt_field)).setText("G-7");
		dialog().findViewById(R.id.ui_btn_yes).performClick();
		assertFalse(host.main.findViewById(R.id.bt_save).isEnabled());
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				host.main.getDatabasePath("DT70KV_1234_REGISTERS.db").getPath(), null, 0);
		android.database.Cursor c = db.rawQuery("SELECT FILE_ID, GLOVE_SERIAL, TEST_NUMBER FROM FILE_LIST", null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		assertEquals("G-7", c.getString(1));
		assertEquals(7, c.getInt(2));
		c.close();
		// Each saved test gets its own table, named ID followed by its FILE_ID from FILE_LIST.
		c = db.rawQuery("SELECT COL_A FROM ID" + id + " WHERE DESCRIPTION='MEASURE'", null);
		assertEquals(2, c.getCount());
		c.close();

		// COMMAND is reset so that the wait below can only pass on a new start write.
		host.meter.registers[Dt70kvHost.COMMAND] = 0;
		host.click(R.id.bt_start);
		assertEquals(host.main.getString(R.string.glove_data_already, "G-7"), dialogText(R.id.message));
		// The first yes answers the warning that the glove already has data, and the second
		// answers the grounding question.
		dialog().findViewById(R.id.btn_yes).performClick();
		dialog().findViewById(R.id.btn_yes).performClick();
		host.until(() -> host.meter.registers[Dt70kvHost.COMMAND] == 1, 2000);
		// Starting again on the same glove drops the earlier test's table.
		c = db.rawQuery("SELECT name FROM sqlite_master WHERE name='ID" + id + "'", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void disconnectDisablesTheTestControls() {
		Dt70kvHost host = Dt70kvHost.connect();
		org.robolectric.Shadows.shadowOf(host.main).clickMenuItem(R.id.disconnect);
		host.idle(100);
		assertFalse(host.main.findViewById(R.id.bt_start).isEnabled());
		assertFalse(host.main.findViewById(R.id.bt_setup).isEnabled());
		assertTrue(host.main.findViewById(R.id.bt_manager).isEnabled());
		// After disconnecting, the request count must not grow over the next 500 ms.
		int sent = host.meter.requests.size();
		host.idle(500);
		assertEquals(sent, host.meter.requests.size());
	}
}
