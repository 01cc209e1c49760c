package com.soldarix.bluelogg.controller2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/** The MPK257 jobs, each run through Main with the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class Mpk257ScreenTest {

	private MeterStandIn meter;
	private Main main;

	@Before
	public void setUp() {
		// US locale and UTC are set before pairing, so the decimal points, units and 12-hour clock
		// text asserted below do not depend on the machine running the tests.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		meter = Mpk257Host.pairMeter();
	}

	@After
	public void tearDown() {
		ScreenHost.close(main);
	}

	/**
	 * Both text helpers cast to TextView, so an id that names another kind of view fails the test
	 * with an exception rather than an assertion message.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String status() {
		return text(R.id.lb_user_message);
	}

	/**
	 * Resolves the wanted string once, then polls the status label for up to 15 s. On a timeout it
	 * prints the status actually shown and the request log before returning false, so the failing
	 * assertTrue leaves that trace on the console.
	 */
	private boolean waitStatus(int stringId) {
		String wanted = main.getString(stringId);
		boolean ok = Mpk257Host.waitFor(() -> status().equals(wanted), 15000);
		if (!ok) {
			System.out.println("status '" + status() + "' wanted '" + wanted + "' requests " + meter.requests);
		}
		return ok;
	}

	private View controls() {
		return main.findViewById(R.id.controls);
	}

	private View click(View root, int id) {
		View view = root.findViewById(id);
		view.performClick();
		return view;
	}

	private FrameLayout overlay() {
		return main.findViewById(R.id.overlay);
	}

	private MeasurePagerAdapter pages() {
		return (MeasurePagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	/**
	 * Reads the row count from the adapter of the table page's results list. The saving tests poll
	 * it until one row appears.
	 */
	private int tableRows() {
		View table = pages().getTableFragment().getView();
		return ((ListView) table.findViewById(R.id.list_results)).getAdapter().getCount();
	}

	private void connect() {
		main = Mpk257Host.start();
		// Requiring both the status text and an enabled start button means a test only begins once
		// the controls accept input. The failure message carries the status and the request log.
		boolean done = Mpk257Host.waitFor(() -> status().equals("Connected")
				&& controls().findViewById(R.id.bt_start).isEnabled(), 15000);
		assertTrue("status " + status() + " requests " + meter.requests, done);
	}

	/** A new object through the manager's "new" dialog. */
	private void newObject(String name) {
		click(main.findViewById(R.id.toolbar), R.id.bt_manager);
		click(overlay(), R.id.bt_new);
		// The dialog is taken as the latest one shown, so this relies on the manager's new button
		// having just opened it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txt_object_name)).setText(name);
		dialog.findViewById(R.id.btn_object_save).performClick();
		Mpk257Host.run(200);
	}

	/**
	 * Writes rows of register words starting at address. The first 16 hex characters of each row
	 * give four 16-bit words, four characters each, at consecutive addresses. For example,
	 * "0001000200030004" at 0x8000 fills 0x8000 to 0x8003 with 1, 2, 3 and 4, and a next row
	 * continues at 0x8004. A row shorter than 16 characters throws from substring.
	 */
	private void stored(int address, String... rows) {
		int a = address;
		for (String row : rows) {
			for (int i = 0; i < 4; i++) {
				meter.registers[a++] = Integer.parseInt(row.substring(4 * i, 4 * i + 4), 16);
			}
		}
	}

	/**
	 * Gives a float's IEEE-754 bit pattern as eight upper-case hex digits, so 1.0f gives 3F800000.
	 * That lets one float fill two words of a stored row.
	 */
	private static String hex(float value) {
		return String.format("%08X", Float.floatToIntBits(value));
	}

	@Test
	public void connectReadsTheMeterAndShowsLinkStates() throws Exception {
		connect();
		String sent = meter.requests.toString();
		assertTrue(sent.contains("010300160001E5") && sent.contains("010300000001FB")
				&& sent.contains("010320000003D9") && sent.contains("010320020001D9"));
		// dialConfig is private, so it is read by reflection. The gauge's label and maximum are
		// compared as the measure fragment holds them after connect.
		java.lang.reflect.Field dial = MeasureFragment.class.getDeclaredField("dialConfig");
		dial.setAccessible(true);
		org.a.c.c gauge = (org.a.c.c) dial.get(pages().getMeasureFragment());
		assertEquals("10 A\n200 m\u03a9", gauge.a());
		assertEquals(11.0, gauge.maxValue, 0);
		// Disconnect from the menu is checked at once, without polling, so the status and the
		// disabled start button must change during the click itself.
		Shadows.shadowOf(main).clickMenuItem(R.id.disconnect);
		assertEquals(main.getString(R.string.disconnected), status());
		assertFalse(controls().findViewById(R.id.bt_start).isEnabled());
	}

	@Test
	public void liveDisplayShowsTheRunningTest() {
		connect();
		// Judging by the assertions, 75 s shows as 01:15 and 12 as the test number. 0.0125 Ω shows
		// as 12.500 mΩ and 0.0078125 Ω as 7.812 mΩ. The last two values appear as 9.8 A and 23.5
		// ℃.
		Mpk257Host.running(0x000D, 75, 12, 0.0125f, 0.0078125f, 9.8f, 23.5f);
		assertTrue(waitStatus(R.string.running));
		assertTrue(Mpk257Host.waitFor(() -> text(R.id.lb_test_number).equals("12"), 15000));
		assertEquals("12.500 m\u03a9", text(R.id.lb_resistance));
		assertEquals("7.812 m\u03a9", text(R.id.lb_resistance_comp));
		assertEquals("01:15", text(R.id.lb_elapsed));
		assertEquals("9.8 A", text(R.id.lb_current));
		assertEquals("23.5 \u2103", text(R.id.lb_temperature));
		assertEquals(View.VISIBLE, main.findViewById(R.id.icon_filter).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ln_resistance_comp).getVisibility());
		// A frame with another first word moves the status to wait and blanks the resistance.
		Mpk257Host.running(0x0021, 76, 12, 0.0125f, 0.0121f, 0.2f, 23.5f);
		assertTrue(waitStatus(R.string.wait));
		assertEquals("- - -", text(R.id.lb_resistance));
	}

	@Test
	public void meterSettingsChangeIsAcknowledgedAndLockShown() {
		connect();
		meter.registers[0x2000] = 0x0010;
		meter.registers[0x0350] = 0x1000;
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("010603500000A6"), 15000));
		assertTrue(waitStatus(R.string.ready));
		// Changing the same register again brings the locked message, which also titles the
		// overlay and disables setup.
		meter.registers[0x0350] = 0x2000;
		assertTrue(waitStatus(R.string.md_remote_control_locked));
		assertEquals(main.getString(R.string.md_remote_control_locked), text(overlay(), R.id.tx_title));
		assertFalse(controls().findViewById(R.id.bt_setup).isEnabled());
	}

	@Test
	public void startAsksWhereToSaveAndReportsACancelledTest() {
		connect();
		newObject("Pump A");
		click(controls(), R.id.bt_start);
		((CheckBox) overlay().findViewById(R.id.cb_remember)).setChecked(true);
		click(overlay(), R.id.bt_same);
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("010604000001F4"), 15000));
		assertTrue(Mpk257Host.waitFor(() -> controls().findViewById(R.id.bt_stop).getVisibility() == View.VISIBLE, 15000));
		assertFalse(main.getSharedPreferences("BLUELOGGMPK257", 0).getBoolean("showDialogSaveOptions", true));
		assertTrue(waitStatus(R.string.test_cancelled));
	}

	@Test
	public void stopWithAutosaveReadsAndStoresTheLastRecords() {
		// Registers are set before connect so the first reads already see them. Each stored row
		// adds up to 16 hex digits: 6+8+2 in the first row and 2+8+4+2 in the second.
		meter.registers[0x2000] = 0x0005;
		meter.registers[0x0200] = 2;
		stored(0x8000, "CC004B" + hex(0.0125f) + "00", "CD" + hex(9.8f) + "0005" + "05");
		connect();
		Mpk257Host.running(0x0001, 75, 12, 0.0125f, 0.0125f, 9.8f, 23.5f);
		assertTrue(waitStatus(R.string.running));
		click(controls(), R.id.bt_stop);
		// The stop click is seen as 0x0400 reaching 2. Clearing 0x0350 afterwards is followed by
		// the read request below and a single table row.
		assertTrue(Mpk257Host.waitFor(() -> meter.registers[0x0400] == 2, 15000));
		meter.registers[0x0350] = 0;
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("01038000000874"), 15000));
		assertTrue(Mpk257Host.waitFor(() -> tableRows() == 1, 15000));
		assertEquals(main.getString(R.string.finished), status());
	}

	@Test
	public void currentStepsAreSentWithTheNextRunningFrame() {
		connect();
		Mpk257Host.running(0x0001, 5, 3, 0.0125f, 0.0125f, 9.8f, 23.5f);
		assertTrue(waitStatus(R.string.running));
		click(controls(), R.id.bt_30);
		click(controls(), R.id.bt_10);
		click(controls(), R.id.bt_40);
		// The expected value is kept as a sum, 500 + 25 + 1 - 50 = 476. The three clicks must end
		// up as this one register value.
		assertTrue(Mpk257Host.waitFor(() -> meter.registers[0x0401] == 500 + 25 + 1 - 50, 15000));
	}

	@Test
	public void saveStoresObjectTestAndMeasurementWithATableRow() {
		// Three stored rows this time; the third row is 2+8+4+2 hex digits like the second.
		meter.registers[0x0200] = 3;
		stored(0x8000, "CC004B" + hex(0.0125f) + "00", "CD" + hex(9.8f) + "0009" + "05",
				"CE" + hex(0.0121f) + "1705" + "00");
		connect();
		Mpk257Host.running(0x0009, 75, 12, 0.0125f, 0.0121f, 9.8f, 23.5f);
		assertTrue(waitStatus(R.string.running));
		click(controls(), R.id.bt_save);
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("01038000000C70"), 15000));
		assertTrue(Mpk257Host.waitFor(() -> tableRows() == 1, 15000));
		TableFragment table = pages().getTableFragment();
		assertEquals(main.getString(R.string.object) + " 1", text(table.getView(), R.id.tv_object_name));
		// The first row's view is built straight from the adapter with a null parent, which is
		// enough to read its text. 0.0125 Ω shows as 12.500 mΩ and 75 s as 01:15.
		View row = ((ListView) table.getView().findViewById(R.id.list_results)).getAdapter().getView(0, null, null);
		assertEquals("12.500 m\u03a9", text(row, R.id.tv_resistance));
		assertEquals("23.5 \u2103", text(row, R.id.tv_temperature));
		assertEquals("01:15", text(row, R.id.tv_elapsed));
	}

	@Test
	public void printAndFilterAreSent() {
		connect();
		Mpk257Host.running(0x0001, 5, 3, 0.0125f, 0.0125f, 9.8f, 23.5f);
		assertTrue(waitStatus(R.string.running));
		click(controls(), R.id.bt_printer);
		// Print and filter are each seen as a request frame. Between them, clearing 0x0350 lets
		// the status reach finished, and filter ends on ready.
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("010604000004F1"), 15000));
		meter.registers[0x0350] = 0;
		assertTrue(waitStatus(R.string.finished));
		click(controls(), R.id.bt_filter);
		assertTrue(Mpk257Host.waitFor(() -> meter.requests.contains("010604000008ED"), 15000));
		assertTrue(waitStatus(R.string.ready));
	}

	@Test
	public void testSetupIsWrittenAndTheTemperatureUnitKept() {
		// The metal coefficient is placed as a float across 0x2006 and 0x2007 before connect.
		// Setup shows it as -1250 ppm, that is -0.00125 times one million.
		ScreenHost.putFloat(meter.registers, 0x2006, -0.00125f);
		connect();
		click(controls(), R.id.bt_setup);
		// The setup overlay is polled for its temperature spinner before any field is read.
		assertTrue(Mpk257Host.waitFor(() -> overlay().findViewById(R.id.spTempUnity) != null, 15000));
		assertEquals("01:00", text(overlay(), R.id.ui_txw_timer));
		assertEquals("-1250 ppm", text(overlay(), R.id.ui_custom_metal));
		((Spinner) overlay().findViewById(R.id.spTempUnity)).setSelection(1);
		((Spinner) overlay().findViewById(R.id.spMetal)).setSelection(1);
		((TextView) overlay().findViewById(R.id.ui_txw_timer)).setText("90:00");
		// Typing 90:00 becomes 90 × 60 = 5400 in 0x2009. The two selections are checked as 0x0050
		// under mask 0x03F0 of 0x2000, and the temperature unit also lands in the BLUELOGG
		// preferences as 1.
		click(overlay(), R.id.buttonSave);
		assertTrue(waitStatus(R.string.ready));
		assertEquals(0x0050, meter.registers[0x2000] & 0x03F0);
		assertEquals(5400, meter.registers[0x2009]);
		// The float is read back high word first: 0x2006 shifted left 16, OR 0x2007, must still
		// equal the bits of -0.00125f after saving.
		assertEquals(Float.floatToIntBits(-0.00125f), meter.registers[0x2006] << 16 | meter.registers[0x2007]);
		assertEquals(1, main.getSharedPreferences("BLUELOGG", 0).getInt("tempUnit", -1));
	}

	@Test
	public void generalSettingsAreSavedAndTheMemoryErased() {
		connect();
		Mpk257Host.run(300);
		main.findViewById(R.id.toolbar);
		org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.options);
		// The memory text is polled until it holds a percent sign before its value is compared.
		assertTrue(Mpk257Host.waitFor(() -> overlay().findViewById(R.id.device_memory) != null
				&& text(overlay(), R.id.device_memory).contains("%"), 15000));
		assertEquals("99 %", text(overlay(), R.id.device_memory));
		((Spinner) overlay().findViewById(R.id.spinnerDateFormat)).setSelection(2);
		((Spinner) overlay().findViewById(R.id.spinnerTimeFormat)).setSelection(1);
		click(overlay(), R.id.buttonSave);
		// Date format position 2 and time format position 1 are expected as 0x000C within bits
		// 0x000E of 0x2000. Locally they are stored as dateFormat 0 and timeFormat 3, so spinner
		// positions and stored codes differ.
		assertTrue(Mpk257Host.waitFor(() -> (meter.registers[0x2000] & 0x000E) == 0x000C, 15000));
		assertEquals(0, main.getSharedPreferences("BLUELOGG", 0).getInt("dateFormat", -1));
		assertEquals(3, main.getSharedPreferences("BLUELOGG", 0).getInt("timeFormat", -1));

		org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(Mpk257Host.waitFor(() -> overlay().findViewById(R.id.button_memory) != null, 15000));
		// Erasing asks for confirmation. After yes, the record count in 0x0200 drops to 0 and
		// memory reads 100 %.
		click(overlay(), R.id.button_memory);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(Mpk257Host.waitFor(() -> meter.registers[0x0200] == 0, 15000));
		assertTrue(Mpk257Host.waitFor(() -> text(overlay(), R.id.device_memory).equals("100 %"), 15000));
	}

	@Test
	public void changingTheDateOnA12HourMeterKeepsTheAfternoonTime() {
		// 2026-03-10 15:30:00 on the meter's clock, 12-hour format (bit3)
		long seconds = 1773156600L;
		// The seconds are split high word into 0x0018 and low word into 0x0019. With 0x000C in
		// 0x2000, 15:30 is shown as 03:30 in the options overlay.
		meter.registers[0x0018] = (int) (seconds >> 16);
		meter.registers[0x0019] = (int) (seconds & 0xFFFF);
		meter.registers[0x2000] = 0x000C;
		connect();
		Shadows.shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(Mpk257Host.waitFor(() -> overlay().findViewById(R.id.device_time) != null
				&& text(overlay(), R.id.device_time).equals("03:30"), 15000));
		click(overlay(), R.id.button_date);
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 2 keeps the same month. Moving the day from
		// 10 to 12 adds 2 × 86400 s, while the shown time must stay 03:30.
		picker.updateDate(2026, 2, 12);
		picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
		Mpk257Host.run(100);
		assertEquals("03:30", text(overlay(), R.id.device_time));
		click(overlay(), R.id.buttonSave);
		assertTrue(Mpk257Host.waitFor(() -> meter.registers[0x0018] != (int) (seconds >> 16)
				|| meter.registers[0x0019] != (int) (seconds & 0xFFFF), 15000));
		// Comparing whole minutes, written / 60 against (seconds + 172800) / 60, leaves the
		// seconds field out of the check.
		long written = ((long) meter.registers[0x0018] << 16) | meter.registers[0x0019];
		// the seconds are the phone clock's; the day moves, 15:30 stays
		assertEquals((seconds + 2 * 86400) / 60, written / 60);
	}

	@Test
	public void objectManagerCreatesRenamesOpensAndDeletes() {
		connect();
		newObject("Pump A");
		newObject("Pump B");
		click(main.findViewById(R.id.toolbar), R.id.bt_manager);
		ListView list = overlay().findViewById(R.id.list_savedfiles);
		assertEquals(2, list.getAdapter().getCount());
		// performItemClick with a freshly built row view selects position 0, the first object
		// made, before open.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(overlay(), R.id.bt_open);
		Mpk257Host.run(200);
		assertEquals("Pump A", text(pages().getTableFragment().getView(), R.id.tv_object_name));

		click(main.findViewById(R.id.toolbar), R.id.bt_manager);
		list = overlay().findViewById(R.id.list_savedfiles);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		click(overlay(), R.id.bt_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		Mpk257Host.run(200);
		click(main.findViewById(R.id.toolbar), R.id.bt_manager);
		list = overlay().findViewById(R.id.list_savedfiles);
		assertEquals(1, list.getAdapter().getCount());
		click(overlay(), R.id.bt_close);
		// After close, cancel and 600 ms of host time, the GPS button is expected to be disabled.
		click(overlay(), R.id.bt_cancel);
		Mpk257Host.run(600);
		assertFalse(main.findViewById(R.id.toolbar).findViewById(R.id.bt_gps).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowCameraDevice.class)
	public void photoGpsVoiceNoteAndMapForTheObject() {
		// Location providers are enabled both in secure settings and on the shadow LocationManager
		// before connect, so the GPS request for the object can proceed.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connect();
		newObject("Pump A");
		Mpk257Host.run(600);
		View toolbar = main.findViewById(R.id.toolbar);
		// With an object just made, the record button must be enabled. Its dialog only has to
		// show, and is then dismissed.
		assertTrue(toolbar.findViewById(R.id.bt_record).isEnabled());
		click(toolbar, R.id.bt_record);
		Dialog audio = ShadowDialog.getLatestDialog();
		assertTrue(audio.isShowing());
		audio.dismiss();

		click(toolbar, R.id.bt_gps);
		// The fix is shown with six decimals, cut rather than rounded: -23.5505199 shows as
		// -23.550519 and -46.6333099 as -46.633309.
		ScreenHost.simulateFix(locations, -23.5505199, -46.6333099, 812.9, 4.0f);
		Mpk257Host.run(200);
		assertEquals("-23.550519, -46.633309", text(pages().getTableFragment().getView(), R.id.tv_object_location));

		click(toolbar, R.id.btn_map);
		Mpk257Host.run(200);
		// Only the type of the dialog opened for the map is checked.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The back camera goes onto ShadowCamera's static list, so the finally block clears it for
		// later tests.
		ShadowCamera.addCameraInfo(0, back);
		try {
			// The dialog count is taken before the click so the wait can tell when the camera
			// dialog has been added.
			int shown = ShadowDialog.getShownDialogs().size();
			click(toolbar, R.id.bt_picture);
			assertTrue(Mpk257Host.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 5000));
			View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// A new database handle finds the photo file by the id of the first stored object, the
			// one newObject created.
			BlueLogDatabase objects = new BlueLogDatabase(main, "MPK257");
			File photo = objects.getPhotoFile(objects.getAllObjects().get(0).getId());
			assertTrue(photo.getPath(), Mpk257Host.waitFor(photo::exists, 5000));
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}
}
