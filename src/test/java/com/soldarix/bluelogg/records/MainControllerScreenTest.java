/*
 * Drives the Main activity under Robolectric against the paired MPK105R meter object, whose
 * registers each test presets and later inspects, covering connection, idle polling, setup writes,
 * a running test, saving, the files manager and the record's voice note, location, map and photo.
 * setUp pairs a fresh meter for every test, connect() opens Main and connects from the menu, and
 * waitFor steps the looper until screen text or a register reaches the wanted value. The meter's
 * request log shows what the app sent. startTest moves the status registers through the
 * start-warning and running states, and saveOneRecord builds on it to leave exactly one saved
 * record for the file and media tests.
 */
package com.soldarix.bluelogg.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowCameraDevice;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/** The MPKxx5R jobs, each run through Main with the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class MainControllerScreenTest {

	/**
	 * Returned by RecordsHost.pairMeter; the app reads and writes its registers array, and its
	 * requests log holds each frame it received, which the assertions search.
	 */
	private MeterStandIn meter;
	private Main main;

	@Before
	public void setUp() {
		// A fixed locale and time zone keep formatted texts such as "250.00 mΩ" and "01:05" the
		// same on any machine.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		com.soldarix.meter.MeterProtocol.setMode(1);
		meter = RecordsHost.pairMeter();
	}

	@After
	public void tearDown() {
		ScreenHost.close(main);
	}

	/**
	 * Casts to TextView, so the id must belong to a TextView or a ClassCastException ends the
	 * test.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String status() {
		return text(R.id.lb_user_message);
	}

	/**
	 * Steps the looper for up to 15 s. On a timeout it prints the current status text and the
	 * meter's request log before returning false, so the failing assertTrue comes with a trace of
	 * what the app did.
	 */
	private boolean waitFor(java.util.function.BooleanSupplier condition) {
		boolean ok = RecordsHost.waitFor(condition, 15000);
		if (!ok) {
			System.out.println("status '" + status() + "' requests " + meter.requests);
		}
		return ok;
	}

	/**
	 * The string is resolved once, outside the lambda, so the condition compares against the
	 * localized text on every poll.
	 */
	private boolean waitStatus(int stringId) {
		String wanted = main.getString(stringId);
		return waitFor(() -> status().equals(wanted));
	}

	private View controls() {
		return main.findViewById(R.id.controls);
	}

	private View toolbar() {
		return main.findViewById(R.id.toolbar);
	}

	private FrameLayout overlay() {
		return main.findViewById(R.id.overlay);
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/**
	 * The table is reached through the pager adapter's table fragment, so this needs the
	 * fragment's view to exist already.
	 */
	private MainPagerAdapter pages() {
		return (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	private ListView table() {
		return pages().getTableFragment().getView().findViewById(R.id.list_results);
	}

	/**
	 * Gives the eight hex digits of the float's IEEE bits, for example 100f gives "42C80000" and
	 * 2.5f gives "40200000", to splice into stored blocks.
	 */
	private static String hex(float value) {
		return String.format("%08X", Float.floatToIntBits(value));
	}

	/**
	 * Each block must be 16 hex digits: it is cut into four 4-digit words written to consecutive
	 * registers from address on. For example "CD000041" + hex(100f) = "CD00004142C80000" gives
	 * 0xCD00, 0x0041, 0x42C8 and 0x0000.
	 */
	private void stored(int address, String... blocks) {
		int a = address;
		for (String block : blocks) {
			for (int i = 0; i < 4; i++) {
				meter.registers[a++] = Integer.parseInt(block.substring(4 * i, 4 * i + 4), 16);
			}
		}
	}

	/**
	 * The 300 ms run lets Main finish starting before the connect menu item is clicked. Readiness
	 * needs both the ready status and an enabled start button.
	 */
	private void connect() {
		main = RecordsHost.start();
		RecordsHost.run(300);
		Shadows.shadowOf(main).clickMenuItem(R.id.connect);
		assertTrue(waitFor(() -> status().equals(main.getString(R.string.ready))
				&& controls().findViewById(R.id.bt_start).isEnabled()));
	}

	/** Confirms the start; the meter then reports the given running status. */
	private void startTest(int testNumber) {
		// The start button opens a confirmation dialog, and only its yes button makes the app
		// write the start, seen as register 0x0400 turning 1.
		click(controls(), R.id.bt_start);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(waitFor(() -> meter.registers[0x0400] == 1));
		// First a status with flags 0x0002 and the previous test number, which must show the start
		// warning. Then flags 0x0003 with elapsed 65 s and the new number, which must show running
		// and the number. For startTest(7) the meter reports test 6, then test 7.
		RecordsHost.status(0x0002, 0, 100, 0f, 0f, 0f, testNumber - 1);
		assertTrue(waitStatus(R.string.md_warning_test_start));
		RecordsHost.status(0x0003, 65, 100, 0.25f, 100f, 2.5f, testNumber);
		assertTrue(waitStatus(R.string.running));
		assertTrue(waitFor(() -> text(R.id.ui_main_tv_test_number).equals(String.valueOf(testNumber))));
	}

	@Test
	public void connectIdentifiesTheMeterAndOpensASurveyNamedAfterItsTitle() {
		connect();
		String sent = meter.requests.toString();
		// Checks only that these request frames appear somewhere in the log, not their order or
		// count.
		assertTrue(sent.contains("010300000001FB") && sent.contains("0103FFFF0001FD")
				&& sent.contains("0103001000") && sent.contains("0103000200") && sent.contains("0103000E00"));
		assertTrue(sent.contains("01032000000F"));
		assertEquals("LINE 1", text(R.id.ui_main_tv_record_name));
		assertEquals(main.getString(R.string.auto), text(R.id.ui_main_tv_mode));
		assertEquals("LINE 1", text(pages().getTableFragment().getView(), R.id.tv_record_name));
		// The printer button is shown for this model, code 105 in pairMeter.
		assertEquals(View.VISIBLE, controls().findViewById(R.id.bt_printer).getVisibility());
	}

	@Test
	public void idlePollShowsChangesLockAndDisconnect() {
		connect();
		// Setting a status flag makes the app answer with the write checked here. The setup must
		// then have been read at least twice: once at connect and once more after the flag.
		meter.registers[0x0350] = 0x1000;
		assertTrue(waitFor(() -> meter.requests.contains("010603500000A6")));
		int reads = (int) meter.requests.stream().filter(r -> r.startsWith("01032000000F")).count();
		assertTrue(reads >= 2);
		meter.registers[0x0350] = 0x2000;
		String locked = main.getString(R.string.md_remote_control_locked);
		// Searches all shown dialogs, not only the latest, for one still showing whose title is
		// the locked message.
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& d.findViewById(R.id.dlg_title) != null && text(d.getWindow().getDecorView(), R.id.dlg_title).equals(locked))));
		assertFalse(controls().findViewById(R.id.bt_save).isEnabled());
		// Disconnecting must clear the status to disconnected, disable start and blank the
		// resistance reading.
		main.disconnect();
		assertEquals(main.getString(R.string.disconnected), status());
		assertFalse(controls().findViewById(R.id.bt_start).isEnabled());
		assertEquals("", text(R.id.ui_main_tv_ohm));
	}

	@Test
	public void generalSetupIsSavedAndTheMemoryErased() {
		connect();
		Shadows.shadowOf(main).clickMenuItem(R.id.options);
		// With 9 stored blocks from pairMeter the options overlay must report "99 %" free memory
		// before anything is changed.
		assertTrue(waitFor(() -> overlay().findViewById(R.id.device_memory) != null
				&& text(overlay(), R.id.device_memory).equals("99 %")));
		((Spinner) overlay().findViewById(R.id.spinnerTimeFormat)).setSelection(1);
		((Spinner) overlay().findViewById(R.id.spinnerLanguage)).setSelection(1);
		click(overlay(), R.id.buttonSave);
		// Only the bits under mask 0x000E are compared, so other setup flags may differ. The
		// maximum in 0x2001 must stay at 100, and the phone's own time format preference becomes
		// 3.
		assertTrue(waitFor(() -> (meter.registers[0x2000] & 0x000E) == 0x000A));
		assertEquals(100, meter.registers[0x2001]);
		assertEquals(3, main.getSharedPreferences("BLUELOGG", 0).getInt("timeFormat", -1));

		Shadows.shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(waitFor(() -> overlay().getChildCount() > 0 && overlay().findViewById(R.id.button_memory) != null));
		click(overlay(), R.id.button_memory);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Confirming the erase must zero the stored count in 0x0200, after which the overlay shows
		// "100 %".
		assertTrue(waitFor(() -> meter.registers[0x0200] == 0));
		assertTrue(waitFor(() -> text(overlay(), R.id.device_memory).equals("100 %")));
	}

	@Test
	public void testSetupIsWrittenAndTheRepliesRefreshThePanel() {
		connect();
		click(controls(), R.id.bt_setup);
		// The 50 A target comes from register 0x2003 set in pairMeter.
		assertEquals("50 A", text(overlay(), R.id.ui_txw_auto_amp));
		((Switch) overlay().findViewById(R.id.ui_setup_swt_bsg)).setChecked(true);
		((TextView) overlay().findViewById(R.id.ui_txw_auto_amp)).setText("80 A");
		((TextView) overlay().findViewById(R.id.ui_txw_record_name)).setText("LINE 2");
		click(overlay(), R.id.buttonSave);
		// Saving must write 80 to 0x2003 and set bit 0x0040 of 0x2000 for the switch. The new
		// title must appear on the main screen while the maximum in 0x2001 is left at 100.
		// Reopening the setup must show the saved values.
		assertTrue(waitFor(() -> meter.registers[0x2003] == 80 && (meter.registers[0x2000] & 0x0040) != 0));
		assertTrue(waitFor(() -> text(R.id.ui_main_tv_record_name).equals("LINE 2")));
		assertEquals(100, meter.registers[0x2001]);
		click(controls(), R.id.bt_setup);
		assertEquals("80 A", text(overlay(), R.id.ui_txw_auto_amp));
		assertTrue(((Switch) overlay().findViewById(R.id.ui_setup_swt_bsg)).isChecked());
	}

	@Test
	public void startedTestShowsShotAndGaugeThenTheFinishedDialog() {
		connect();
		startTest(7);
		// From startTest's running status: 0.25 Ω shows as "250.00 mΩ", and 65 s elapsed shows as
		// "01:05" (1 min 5 s). The loop field shows dashes even though the status carried 2.5 A.
		assertEquals("250.00 m\u03a9", text(R.id.ui_main_tv_ohm));
		assertEquals("100 A", text(R.id.ui_main_tv_amp));
		assertEquals("01:05", text(R.id.ui_main_tv_elapsed));
		assertEquals("- - -", text(R.id.ui_main_tv_loop));
		// Clearing the flags after a run must bring up the finished dialog, whose title bar is
		// hidden.
		RecordsHost.status(0x0000, 66, 100, 0.25f, 100f, 2.5f, 7);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_bar).getVisibility() == View.GONE));
	}

	@Test
	public void stopPrintAndManualCurrentSteps() {
		// The setup word is preset before connect, so the setup read at connect already carries
		// it, and the manual current buttons are then enabled.
		meter.registers[0x2000] = 0x8004;
		connect();
		startTest(7);
		assertTrue(controls().findViewById(R.id.bt_30).isEnabled());
		click(controls(), R.id.bt_30);
		click(controls(), R.id.bt_0);
		// Pressing 30 then 0 must leave 124 in register 0x0401. The printer and stop buttons each
		// send their own write frame.
		assertTrue(waitFor(() -> meter.registers[0x0401] == 124));
		click(controls(), R.id.bt_printer);
		assertTrue(waitFor(() -> meter.requests.contains("010604000004F1")));
		click(controls(), R.id.bt_stop);
		assertTrue(waitFor(() -> meter.requests.contains("010604000002F3")));
	}

	@Test
	public void savedMeasurementGoesToTheShotTableAndDatabase() {
		// Three stored blocks at 0x8000 fill 12 registers. The first ends in 02, unlike
		// saveOneRecord's 00, and the saved row shows "OVER" for the resistance.
		meter.registers[0x2000] = 0x0044;
		meter.registers[0x0200] = 3;
		stored(0x8000, "CC0040" + hex(0.25f) + "02", "CD000041" + hex(100f), "CE" + hex(2.5f) + "000000");
		connect();
		startTest(7);
		click(controls(), R.id.bt_save);
		assertTrue(waitFor(() -> meter.requests.contains("01038000000C70")));
		assertTrue(waitFor(() -> table().getAdapter().getCount() == 1));
		View row = table().getAdapter().getView(0, null, table());
		// The row comes straight from the adapter's getView, so its texts can be read without
		// laying out the list.
		assertEquals("OVER", text(row, R.id.ui_txw_ohm));
		assertEquals("01:05", text(row, R.id.ui_txw_elapsed));
		assertEquals("2.5 A", text(row, R.id.ui_txw_loop));
		assertEquals(1, new RecordDatabase(main, RecordsHost.MODEL, RecordsHost.SERIAL).loadRecords().size());
	}

	// a finished run saved into the table, its end dialog closed
	private void saveOneRecord() {
		// The same three blocks as the saved-measurement test, with a final 00. The finished
		// dialog is dismissed so later toolbar clicks reach the screen.
		meter.registers[0x0200] = 3;
		stored(0x8000, "CC0040" + hex(0.25f) + "00", "CD000041" + hex(100f), "CE" + hex(2.5f) + "000000");
		connect();
		startTest(7);
		click(controls(), R.id.bt_save);
		assertTrue(waitFor(() -> table().getAdapter().getCount() == 1));
		RecordsHost.status(0x0000, 66, 100, 0.25f, 100f, 2.5f, 7);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void filesManagerListsOpensClosesExportsAndDeletes() throws Exception {
		saveOneRecord();

		click(toolbar(), R.id.bt_manager);
		// This ListView found on the first opening is reused after the overlay is opened again, so
		// the test relies on the manager keeping the same list view.
		ListView list = overlay().findViewById(R.id.list_savedfiles);
		assertEquals(1, list.getAdapter().getCount());
		click(overlay(), R.id.bt_close);
		// Closing the record empties the shot table. Selecting the list row and opening it loads
		// the one shot back.
		assertEquals(0, table().getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(overlay(), R.id.bt_open);
		assertEquals(1, table().getAdapter().getCount());

		click(toolbar(), R.id.bt_manager);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(overlay(), R.id.bt_export);
		assertTrue(waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null));
		Intent share = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());

		// the files of a record whose id only starts with the deleted one's stay
		RecordDatabase store = new RecordDatabase(main, RecordsHost.MODEL, RecordsHost.SERIAL);
		int id = store.loadRecords().get(0).id;
		// For example, if the record's id is 4 the extra photo is for id 42. Its parent directory
		// is made if missing.
		File other = store.getPhotoFile(id * 10 + 2);
		assertTrue(other.getParentFile().mkdirs() || other.getParentFile().isDirectory());
		assertTrue(other.createNewFile());
		click(toolbar(), R.id.bt_manager);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(overlay(), R.id.bt_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// The 200 ms run lets the delete finish before the list and the extra file are checked.
		RecordsHost.run(200);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(other.exists());
	}

	@Test
	public void aTestStartedWithNoOpenRecordShowsItsReadings() {
		// Zeroing the ten title registers from 0x2005 leaves the meter without a title. After the
		// manager closes the record, start asks for two confirmations, hence the two yes clicks.
		for (int i = 0x2005; i < 0x2005 + 10; i++) {
			meter.registers[i] = 0;
		}
		connect();
		click(toolbar(), R.id.bt_manager);
		click(overlay(), R.id.bt_close);
		click(controls(), R.id.bt_start);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(waitFor(() -> meter.registers[0x0400] == 1));
		RecordsHost.status(0x0002, 0, 100, 0f, 0f, 0f, 6);
		assertTrue(waitStatus(R.string.md_warning_test_start));
		RecordsHost.status(0x0003, 65, 100, 0.25f, 100f, 2.5f, 7);
		assertTrue(waitFor(() -> text(R.id.ui_main_tv_test_number).equals("7")));
		assertEquals("100 A", text(R.id.ui_main_tv_amp));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowCameraDevice.class)
	public void voiceNotePhotoGpsAndMapForTheRecord() {
		saveOneRecord();
		click(toolbar(), R.id.bt_record);
		Dialog audio = ShadowDialog.getLatestDialog();
		assertTrue(audio.isShowing());
		audio.dismiss();

		// Location is enabled twice, in the secure settings and through the LocationManager
		// shadow, before the GPS button is pressed and a fix is fed in.
		android.provider.Settings.Secure.putString(main.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(toolbar(), R.id.bt_gps);
		ScreenHost.simulateFix(locations, -23.5505199, -46.6333099, 812.9, 4.0f);
		RecordsHost.run(200);
		RecordDatabase store = new RecordDatabase(main, RecordsHost.MODEL, RecordsHost.SERIAL);
		com.soldarix.meter.display.Survey saved = store.loadRecord(store.loadRecords().get(0).id);
		// The tolerance of 1e-6 accepts the fix's -23.5505199 against -23.550519, a difference of
		// 0.0000009.
		assertEquals(-23.550519, saved.getLatitude(), 1e-6);

		click(toolbar(), R.id.btn_map);
		RecordsHost.run(200);
		// The map button must end in an AlertDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera is registered at index 0 for the picture button. The finally block
		// clears it again.
		ShadowCamera.addCameraInfo(0, back);
		try {
			// The dialog count is taken before the click, so the wait sees the camera dialog as a
			// new one, not any earlier dialog.
			int shown = ShadowDialog.getShownDialogs().size();
			click(toolbar(), R.id.bt_picture);
			assertTrue(RecordsHost.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 5000));
			View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// The photo is stored under the record's own id, unlike the id * 10 + 2 file of the
			// files manager test.
			File photo = store.getPhotoFile(store.loadRecords().get(0).id);
			assertTrue(photo.getPath(), RecordsHost.waitFor(photo::exists, 5000));
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}
}
