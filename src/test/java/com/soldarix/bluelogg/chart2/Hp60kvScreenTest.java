/*
 * Drives Main's HP60KV screen under Robolectric against a meter prepared by Hp60kvHost.pairMeter.
 * Each test connects, changes registers the way the meter would, clicks views, and waits through
 * Hp60kvHost.waitFor, which advances the main looper while replies arrive. Checks cover labels,
 * dialogs found through ShadowDialog, registers the app writes back, frames in meter.requests, the
 * app's SQLite database, preferences and files on external storage. connect sets the default
 * locale to US, and tearDown restores the one captured at class load and closes the activity
 * through ScreenHost.close.
 */
package com.soldarix.bluelogg.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowCameraDevice;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Hp60kvScreenTest {

	/**
	 * Captured once, so tearDown can undo the Locale.US that connect sets.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	private MeterStandIn meter;
	private Main main;

	@After
	public void tearDown() {
		ScreenHost.close(main);
		Locale.setDefault(LOCALE);
	}

	private Main connect(int firmware) {
		// The expected texts, such as "5.00 kV" and "Test running", are written for the US locale.
		Locale.setDefault(Locale.US);
		meter = Hp60kvHost.pairMeter(firmware);
		// pairMeter must run before start so the meter is paired and its registers are set when
		// Main connects.
		main = Hp60kvHost.start().get();
		return main;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return main.findViewById(id).isEnabled();
	}

	private boolean connected() {
		// Manual comes from register 0x2005 = 0 set by pairMeter; the setup test later writes 1
		// and expects Auto.
		return Hp60kvHost.waitFor(() -> enabled(R.id.bt_setup) && text(R.id.lb_mode).equals("Manual"), 10000);
	}

	private String status() {
		return text(R.id.lb_user_message);
	}

	/** Whether a dialog that is showing has the text in the view. */
	private static boolean shown(int id, String text) {
		// Every shown dialog is scanned, not just the latest, because a newer dialog can sit above
		// the one being checked; isShowing skips dismissed dialogs still in the list.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView view = (TextView) dialog.findViewById(id);
			if (dialog.isShowing() && view != null && view.getText().toString().equals(text)) {
				return true;
			}
		}
		return false;
	}

	private TextView dialogText(Dialog dialog, int id) {
		return (TextView) dialog.findViewById(id);
	}

	/** Confirms the start and lets the meter run: test 42 at 5 kV, 1.2 mA, 4.2 GΩ after the given seconds. */
	private void runTest(int seconds) {
		main.findViewById(R.id.bt_start).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_yes).performClick();
		// Register 0x0400 reads 1 only after the app's start write, so readings are set only once
		// the test has started.
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x0400] == 1, 3000));
		// measure writes the status word after the floats and the seconds.
		Hp60kvHost.measure(meter, 0x0003, 0, seconds, 5000f, 0.0012f, 4.2e9f);
		// 5.00 kV on screen shows that a poll has taken the new readings.
		assertTrue(Hp60kvHost.waitFor(() -> text(R.id.lb_voltage).equals("5.00 kV"), 5000));
	}

	private ResultPagerAdapter pages() {
		return (ResultPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	private int tableRows() {
		// The table is the pager's last page.
		ChartFragment table = (ChartFragment) pages().getItem(pages().getCount() - 1);
		ListView list = ScreenHost.findList(table.getView());
		// Returns 0 before the list exists, so waitFor keeps trying instead of failing.
		return list == null ? 0 : list.getAdapter().getCount();
	}

	/** The points of a chart page's series. */
	private static int points(ChartFragment chart) {
		try {
			// The private field series must exist on ChartFragment; a failed lookup becomes an
			// AssertionError that fails the test.
			java.lang.reflect.Field series = ChartFragment.class.getDeclaredField("series");
			series.setAccessible(true);
			return ((org.a.b.e) series.get(chart)).g();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void connectReadsIdentityAndParameters() {
		connect(7);
		assertTrue(connected());
		assertEquals("5.00 kV", text(R.id.lb_defined_voltage));
		// Register 0x2010 is 100 from pairMeter, in 100 V steps: 100 × 100 V = 10.0 kV; the status
		// test writes 120 and expects 12.0 kV.
		assertEquals("10.0 kV", text(R.id.lb_defined_max_voltage));
		assertEquals("3 mA", text(R.id.lb_max_current));
		assertTrue(enabled(R.id.bt_start));
		assertTrue(meter.requests.contains("010300000001FB"));
	}

	@Test
	public void outdatedFirmwareOn60kvShowsUpdateAndDisconnects() {
		// Firmware 3 leads to the update dialog, while 7 and 8 connect normally in the other
		// tests.
		connect(3);
		assertTrue(Hp60kvHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialogText(dialog, R.id.message).getText().toString().contains("firmware"));
		Hp60kvHost.run(500);
		assertFalse(enabled(R.id.bt_setup));
		int seen = meter.requests.size();
		// No new requests over a further second shows that the app stopped talking to the meter.
		Hp60kvHost.run(1000);
		assertEquals(seen, meter.requests.size());
	}

	@Test
	public void statusPollShowsLockAcknowledgesChangesAndLocksAutoPilot() {
		connect(7);
		assertTrue(connected());
		meter.registers[0x0350] = 0x0004;
		assertTrue(Hp60kvHost.waitFor(() -> status().equals("Generation lock"), 3000));
		assertFalse(enabled(R.id.bt_start));

		meter.registers[0x2010] = 120;
		meter.registers[0x0350] = 0x1000;
		// The test never clears the status itself, so waiting for 0 means waiting for the app's
		// acknowledging write; the new maximum is read only after that.
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x0350] == 0, 3000));
		assertTrue(Hp60kvHost.waitFor(() -> text(R.id.lb_defined_max_voltage).equals("12.0 kV"), 3000));

		meter.registers[0x0350] = 0x2000;
		assertTrue(Hp60kvHost.waitFor(() -> status().equals("Auto-pilot active"), 3000));
		assertTrue(shown(R.id.message, main.getString(R.string.remote_control_locked)));
		assertFalse(enabled(R.id.bt_setup));

		meter.registers[0x0350] = 0;
		// Clearing the auto-pilot status enables setup again.
		assertTrue(Hp60kvHost.waitFor(() -> enabled(R.id.bt_setup), 3000));
		// Bit 6 of the extended status raises the internal error dialog and disables start.
		meter.registers[0x0351] = 0x0040;
		assertTrue(Hp60kvHost.waitFor(() -> shown(R.id.dlg_title, main.getString(R.string.internal_error)), 3000));
		assertFalse(enabled(R.id.bt_start));
	}

	@Test
	public void startShowsLiveValuesChartsAndTable() {
		connect(7);
		assertTrue(connected());
		runTest(20);
		// 0.0012 A shows as 1.20 mA and 4.2e9 Ω as 4.20 GΩ.
		assertEquals("1.20 mA", text(R.id.lb_current));
		assertEquals("4.20 GΩ", text(R.id.lb_resistance));
		// Table rows appear a poll later than the labels, so the count is waited for.
		assertTrue(Hp60kvHost.waitFor(() -> tableRows() > 0, 3000));
		assertTrue(points(pages().getVoltageTab()) > 0);
		assertTrue(points(pages().getCurrentTab()) > 0);
		assertEquals("Test running", status());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_stop).getVisibility());
	}

	@Test
	public void stopWritesTheStopCommand() {
		connect(7);
		assertTrue(connected());
		runTest(20);
		main.findViewById(R.id.bt_stop).performClick();
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x0400] == 2, 3000));
	}

	@Test
	public void testEndShowsResultWaitsForDischargeAndReadsPi() {
		connect(8);
		assertTrue(connected());
		// 600 s elapsed gives the resistance page points, which are checked before the test ends.
		runTest(600);
		assertTrue(points(pages().getResistanceTab()) > 0);
		// These floats are set before the end status, so they are in place when the app reacts to
		// the end.
		ScreenHost.putFloat(meter.registers, 0x0360, 2500f);
		ScreenHost.putFloat(meter.registers, 0x035A, 3.5f);
		Hp60kvHost.measure(meter, 0x04C0, 0, 605, 5000f, 0.0012f, 4.2e9f);
		assertTrue(Hp60kvHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& dialogText(ShadowDialog.getLatestDialog(), R.id.message).getText().toString().toUpperCase(Locale.US).contains("PASS"), 5000));
		Dialog result = ShadowDialog.getLatestDialog();
		// With 0x0360 at 2500 the result dialog turns into the discharge wait, and its yes button
		// stays disabled.
		assertTrue(Hp60kvHost.waitFor(() -> dialogText(result, R.id.dlg_title).getText().toString().equals("Discharging potential"), 3000));
		assertFalse(result.findViewById(R.id.btn_yes).isEnabled());
		ScreenHost.putFloat(meter.registers, 0x0360, 80f);
		// At 80 the button enables; the 8 s allowance covers the time the app takes to read the
		// value again.
		assertTrue(Hp60kvHost.waitFor(() -> result.findViewById(R.id.btn_yes).isEnabled(), 8000));
		assertTrue(enabled(R.id.bt_save));
		assertEquals(View.VISIBLE, main.findViewById(R.id.result_pi).getVisibility());
		// The 3.5 written to 0x035A appears in the PI result.
		assertTrue(text(R.id.result_pi).contains("3.5"));
	}

	@Test
	public void overcurrentEndIsReadAgainBeforeTheResult() {
		connect(7);
		assertTrue(connected());
		runTest(20);
		Hp60kvHost.measure(meter, 0x0060, 0, 25, 5000f, 0.0052f, 1e6f);
		// The voltage label shows the wait text while the app reads the end again.
		assertTrue(Hp60kvHost.waitFor(() -> text(R.id.lb_voltage).equals(main.getString(R.string.wait)), 3000));
		String overcurrent = main.getString(R.string.overcurrent).toUpperCase(Locale.US);
		// The aborted dialog must not be up yet at this point; it appears only after the second
		// read, within 4 s.
		assertFalse(shown(R.id.message, "RESULT : " + main.getString(R.string.aborted) + "\r\nREASON : " + overcurrent));
		assertTrue(Hp60kvHost.waitFor(() -> shown(R.id.message, "RESULT : " + main.getString(R.string.aborted)
				+ "\r\nREASON : " + overcurrent), 4000));
	}

	@Test
	public void manualVoltageDialogWritesTheVoltage() {
		connect(7);
		assertTrue(connected());
		runTest(20);
		assertTrue(enabled(R.id.bt_voltage));
		main.findViewById(R.id.bt_voltage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// a lone decimal point is no number: the dialog stays open
		((EditText) dialog.findViewById(R.id.et_number)).setText(".");
		dialog.findViewById(R.id.bt_save).performClick();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.et_number)).setText("6000");
		dialog.findViewById(R.id.bt_save).performClick();
		// The value is written in 100 V steps: 6000 V / 100 = 60.
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x0401] == 60, 3000));
	}

	@Test
	public void testSetupIsWrittenAndReadBack() {
		connect(7);
		assertTrue(connected());
		main.findViewById(R.id.bt_setup).performClick();
		Hp60kvHost.waitFor(() -> main.findViewById(R.id.spMode) != null, 3000);
		// If the first click did not show the setup view, setup is clicked once more.
		if (main.findViewById(R.id.spMode) == null || !main.findViewById(R.id.spMode).isShown()) {
			main.findViewById(R.id.bt_setup).performClick();
		}
		Spinner mode = main.findViewById(R.id.spMode);
		mode.setSelection(1);
		Hp60kvHost.run(200);
		// The values come from pairMeter's 0x2018 = 80, 0x2019 = 2 and 0x201A = 120 s, so the
		// texts are 80 × 100 = 8000 V, 2 mA and 02:00.
		assertEquals("8000 V", text(R.id.tvManualVoltage));
		assertEquals("2 mA", text(R.id.tv_max_current));
		assertEquals("02:00", text(R.id.tv_timer));
		((TextView) main.findViewById(R.id.tvManualVoltage)).setText("9000 V");
		((TextView) main.findViewById(R.id.tv_timer)).setText("01:30");
		// Save reads the labels as set directly above, with no editing dialogs involved.
		main.findViewById(R.id.buttonSave).performClick();
		// Both registers end up at 90 in different units: 9000 V / 100 = 90, and 01:30 = 90 s.
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x2005] == 1 && meter.registers[0x2018] == 90
				&& meter.registers[0x201A] == 90, 3000));
		assertTrue(Hp60kvHost.waitFor(() -> text(R.id.lb_mode).equals("Auto")
				&& text(R.id.lb_defined_max_voltage).equals("9.00 kV"), 3000));
	}

	@Test
	public void generalSetupSavesToMeterAndPreferences() {
		connect(7);
		assertTrue(connected());
		shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(Hp60kvHost.waitFor(() -> main.findViewById(R.id.spinnerAutoConnection) != null
				&& main.findViewById(R.id.overlay).getVisibility() == View.VISIBLE, 3000));
		// This text has a space before the percent sign, while the figure after erasing, "100%",
		// has none, and both are compared exactly.
		assertEquals("50 %", text(R.id.device_memory));
		main.findViewById(R.id.button_memory).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(Hp60kvHost.waitFor(() -> text(R.id.device_memory).equals("100%"), 3000));
		// The clock's high word is zeroed so that the wait below sees the app's write of the
		// clock.
		meter.registers[0x000C] = 0;
		((Spinner) main.findViewById(R.id.spinnerAutoConnection)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerDateFormat)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerTimeFormat)).setSelection(1);
		main.findViewById(R.id.buttonSave).performClick();
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x2000] == 0x000A && meter.registers[0x000C] != 0, 3000));
		// Auto connection position 1 is stored as false; date position 1 is stored as 1 and time
		// position 1 as 3.
		assertFalse(main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));
		assertEquals(1, main.getSharedPreferences("BLUELOGG", 0).getInt("dateFormat", -1));
		assertEquals(3, main.getSharedPreferences("BLUELOGG", 0).getInt("timeFormat", -1));
	}

	/** Runs test 42 to a pass at 25 s and closes the result dialog. */
	private void passTest() {
		runTest(20);
		// Status 0x00C0 at 25 s ends test 42 with a pass; enabling save shows that the result was
		// handled.
		Hp60kvHost.measure(meter, 0x00C0, 0, 25, 5000f, 0.0012f, 4.2e9f);
		assertTrue(Hp60kvHost.waitFor(() -> enabled(R.id.bt_save), 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
	}

	private ListView openManager() {
		main.findViewById(R.id.bt_manager).performClick();
		assertTrue(Hp60kvHost.waitFor(() -> main.findViewById(R.id.list_savedfiles) != null
				&& main.findViewById(R.id.overlay).getVisibility() == View.VISIBLE, 3000));
		return main.findViewById(R.id.list_savedfiles);
	}

	private String item(ListView list, int position) {
		return list.getAdapter().getItem(position).toString();
	}

	@Test
	public void savedTestIsListedOpenedClosedAndDeleted() {
		connect(7);
		assertTrue(connected());
		passTest();
		main.findViewById(R.id.bt_save).performClick();
		assertFalse(enabled(R.id.bt_save));
		assertTrue(enabled(R.id.bt_gps));

		ListView list = openManager();
		assertEquals(1, list.getAdapter().getCount());
		// The test number 42 is shown padded to five digits.
		assertTrue(item(list, 0).startsWith("Test number 00042 - "));
		// The check mark marks the test currently loaded; closing it removes the mark and disables
		// GPS, and opening it again brings both back.
		assertTrue(item(list, 0).endsWith("\u2705"));
		main.findViewById(R.id.bt_close).performClick();
		Hp60kvHost.run(200);
		assertFalse(enabled(R.id.bt_gps));

		list = main.findViewById(R.id.list_savedfiles);
		assertFalse(item(list, 0).endsWith("\u2705"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		main.findViewById(R.id.bt_open).performClick();
		Hp60kvHost.run(500);
		assertTrue(enabled(R.id.bt_gps));
		assertTrue(Hp60kvHost.waitFor(() -> tableRows() > 0, 2000));

		list = openManager();
		assertTrue(item(list, 0).endsWith("\u2705"));
		main.findViewById(R.id.bt_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		Hp60kvHost.run(200);
		list = main.findViewById(R.id.list_savedfiles);
		// After the last test is deleted, the list may have no adapter at all.
		assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
		assertFalse(enabled(R.id.bt_gps));
	}

	@Test
	public void gpsFixIsStoredAndShownOnTheMap() {
		connect(7);
		assertTrue(connected());
		passTest();
		main.findViewById(R.id.bt_save).performClick();
		android.location.LocationManager locations = (android.location.LocationManager)
				main.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The GPS provider must be on before the click, or the simulated fix has nothing to reach.
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.bt_gps).performClick();
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.72);
		fix.setLongitude(-9.14);
		fix.setAltitude(80);
		fix.setAccuracy(4f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The GPS button enables again once the fix is handled.
		assertTrue(Hp60kvHost.waitFor(() -> enabled(R.id.bt_gps), 3000));
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				main.getDatabasePath("HP60KV_12345_REGISTERS.db").getPath(), null, 0);
		android.database.Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'mHP60KV%'", null);
		assertTrue(tables.moveToFirst());
		android.database.Cursor accuracy = db.rawQuery("SELECT COL_A FROM \"" + tables.getString(0)
				+ "\" WHERE DESCRIPTION='GPS_ACCURACY'", null);
		// The last GPS_ACCURACY row holds the fix's 4 m accuracy.
		assertTrue(accuracy.moveToLast());
		assertEquals(4.0, Double.parseDouble(accuracy.getString(0)), 0.01);
		tables.close();
		accuracy.close();
		db.close();

		// With no active network, the map button gives the no-internet dialog.
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		main.findViewById(R.id.btn_map).performClick();
		Hp60kvHost.run(200);
		assertTrue(shown(R.id.dlg_title, main.getString(R.string.no_internet)));
	}

	@Test
	@Config(shadows = ShadowCameraDevice.class)
	public void voiceNoteAndPhotoOpenForTheTest() {
		connect(7);
		assertTrue(connected());
		passTest();
		main.findViewById(R.id.bt_save).performClick();
		main.findViewById(R.id.bt_record).performClick();
		Hp60kvHost.run(200);
		// The voice note dialog names the test by its number, 42, from register 0x035C.
		assertTrue(shown(R.id.txt_object_name, "42"));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera is registered so the picture dialog can open; the finally block clears it
		// again.
		ShadowCamera.addCameraInfo(0, back);
		try {
			// The count of shown dialogs is taken first, so the camera dialog is detected as a new
			// entry.
			int shown = ShadowDialog.getShownDialogs().size();
			main.findViewById(R.id.bt_picture).performClick();
			assertTrue(Hp60kvHost.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 5000));
			View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// the saved test's table is m<serial>_<model>_<test>_<time>; its photo is <model>_<time>.jpg
			android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
					main.getDatabasePath("HP60KV_12345_REGISTERS.db").getPath(), null, 0);
			android.database.Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'mHP60KV%'", null);
			assertTrue(tables.moveToFirst());
			String[] name = tables.getString(0).split("_");
			tables.close();
			db.close();
			// name[1] and name[3] are the model and time parts of the table name.
			File photo = new File(Environment.getExternalStorageDirectory(), "Soldarix/HP60KV/" + name[1] + "_" + name[3] + ".jpg");
			// the capture button hides once the picture is taken and the file closed
			assertTrue(Hp60kvHost.waitFor(() -> photo.exists() && capture.getVisibility() == View.GONE, 5000));
			assertTrue(photo.length() > 0);
			assertTrue(Hp60kvHost.waitFor(() -> enabled(R.id.bt_picture), 3000));
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void pickingTheMeterDateKeepsAnAfternoonTimeIn12HourFormat() {
		Locale.setDefault(Locale.US);
		meter = Hp60kvHost.pairMeter(7);
		java.util.Calendar afternoon = java.util.Calendar.getInstance();
		afternoon.set(java.util.Calendar.HOUR_OF_DAY, 15);
		afternoon.set(java.util.Calendar.MINUTE, 40);
		// The time is turned into seconds on the local clock by adding the zone offset, the same
		// conversion Dt70kvHost.connect uses; for example 15:40 is 56400 s into the day.
		long local = (afternoon.getTimeInMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
		meter.registers[0x000C] = (int) (local >>> 16) & 0xFFFF;
		meter.registers[0x000D] = (int) local & 0xFFFF;
		// With this setup word the device time is expected as 03:40, the 12-hour form of 15:40.
		meter.registers[0x2000] = 0x000C;
		main = Hp60kvHost.start().get();
		assertTrue(connected());
		shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(Hp60kvHost.waitFor(() -> main.findViewById(R.id.device_time) != null
				&& main.findViewById(R.id.overlay).getVisibility() == View.VISIBLE, 3000));
		assertEquals("03:40", text(R.id.device_time));
		main.findViewById(R.id.button_date).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so 0 is January.
		picker.updateDate(2026, 0, 15);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Hp60kvHost.run(100);
		assertEquals("2026-01-15", text(R.id.device_date));
		// The high word is zeroed so the wait below passes only after the app writes the clock.
		meter.registers[0x000C] = 0;
		main.findViewById(R.id.buttonSave).performClick();
		assertTrue(Hp60kvHost.waitFor(() -> meter.registers[0x000C] != 0, 3000));
		long written = ((long) meter.registers[0x000C] << 16) | meter.registers[0x000D];
		// The seconds within the day divided by 3600 give the hour: 56400 / 3600 = 15, so picking
		// a date keeps the afternoon hour and does not turn it into 3.
		assertEquals(15, (written % 86400) / 3600);
	}
}
