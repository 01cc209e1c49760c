package com.soldarix.bluelogg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowCameraDevice;
import com.soldarix.host.ShadowMicrophone;
import com.soldarix.meter.MeterProtocol;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The TM25R earth tester's screen in Main, each job run against the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class Tm25rScreenTest {

	private MeterStandIn meter;
	private Main main;

	@After
	public void tearDown() {
		ScreenHost.close(main);
		// the controller turned off ':' and CRLF for every later frame, and the meter may have set map 4
		new MeterProtocol().setEchoEnabled(true);
		MeterProtocol.setMode(1);
	}

	private Main connect() {
		// The locale is fixed so decimal and unit text such as 12.34 Ω compares exactly.
		Locale.setDefault(Locale.US);
		// the record capacity is static and other meters' protocols set their own
		MeterProtocol.setMaxCapacity(4095);
		meter = Tm25rHost.pairMeter();
		main = Tm25rHost.start().get();
		// connect waits up to 10 s for both Ready and a mode label starting with Normal, which
		// matches MODE 0 from pairMeter.
		assertTrue(ScreenHost.waitFor(() -> status().equals("Ready") && text(R.id.tv_mode).startsWith("Normal"), 10000));
		return main;
	}

	private String text(int id) {
		View view = main.findViewById(id);
		// A missing view reads as an empty string rather than throwing, so polling lambdas can run
		// before a page has built its views.
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	private boolean enabled(int id) {
		return main.findViewById(id).isEnabled();
	}

	private String status() {
		return text(R.id.lb_user_message);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int tableRows() {
		MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
		// Page 1 of the pager holds the saved readings; with no list found the count is 0.
		ListView list = ScreenHost.findList(pages.getItem(1).getView());
		return list == null ? 0 : list.getAdapter().getCount();
	}

	/** Starts a test at index 7 in compensation mode: 12.34 Ω, Rc 15 Ω, 100 nF, 10 µH. */
	private void runTest() {
		// MODE is set to 1 on the meter before bt_rc is clicked, so the mode label can read
		// Compensation after the click.
		meter.registers[Tm25rHost.MODE] = 1;
		main.findViewById(R.id.bt_rc).performClick();
		assertTrue(ScreenHost.waitFor(() -> text(R.id.tv_mode).startsWith("Compensation"), 3000));
		main.findViewById(R.id.bt_test).performClick();
		// The app is expected to write 1 to ACTION for start; only then are the live values
		// placed. STATUS 0x0009 differs from the idle 0x0008 by its low bit.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[Tm25rHost.ACTION] == 1, 3000));
		Tm25rHost.measure(meter, 12.34f, 15f, 100, 10);
		meter.registers[Tm25rHost.STATUS] = 0x0009;
		assertTrue(ScreenHost.waitFor(() -> text(R.id.tv_resistance).equals("12.34 \u03a9"), 5000));
	}

	private void finishTest() {
		// Restoring STATUS to 0x0008, the value pairMeter starts with, ends the test with the Test
		// finished status.
		meter.registers[Tm25rHost.STATUS] = 0x0008;
		assertTrue(ScreenHost.waitFor(() -> status().equals("Test finished"), 3000));
	}

	/** Saves the finished test's reading as object "Pole 1" of a new site "Site A"; returns the test folder. */
	private File saveReading() {
		main.findViewById(R.id.bt_save).performClick();
		Dialog site = ShadowDialog.getLatestDialog();
		((EditText) site.findViewById(R.id.txt_site)).setText("Site A");
		site.findViewById(R.id.btn_site_save).performClick();
		Dialog setup = ShadowDialog.getLatestDialog();
		((EditText) setup.findViewById(R.id.txt_object_name)).setText("Pole 1");
		setup.findViewById(R.id.btn_save).performClick();
		File data = new File(android.os.Environment.getExternalStorageDirectory(), "Soldarix/TM25R/data");
		// Returns the first entry of the data folder, so it relies on this being the only saved
		// test.
		return new File(data, data.list()[0]);
	}

	@Test
	public void connectReadsTheMeterAndEnablesTheControls() {
		connect();
		assertTrue(meter.requests.contains("010300000001FB"));
		assertTrue(meter.requests.contains("0103000E0001ED"));
		assertTrue(meter.requests.contains("0103000C0002EE"));
		assertTrue(meter.requests.contains("0103008000017B"));
		assertTrue(enabled(R.id.bt_test));
		assertTrue(enabled(R.id.bt_r));
		assertTrue(enabled(R.id.bt_rc));
		assertTrue(enabled(R.id.bt_printer));
		// firmwareVersion is a static of Tm25rController and should equal the 12 that pairMeter
		// put in register 0x000E.
		assertEquals(12, Tm25rController.firmwareVersion);

		// disconnect is called directly, and its effect is checked without waiting.
		main.disconnect();
		assertFalse(enabled(R.id.bt_test));
		assertFalse(enabled(R.id.bt_printer));
	}

	@Test
	public void silentMeterShowsNotResponding() {
		connect();
		List<String> shown = new ArrayList<>();
		((TextView) main.findViewById(R.id.lb_user_message)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		meter.answering = false;
		assertTrue(ScreenHost.waitFor(() -> shown.contains("TM25R is not responding"), 5000));
		assertTrue(ScreenHost.waitFor(() -> !enabled(R.id.bt_test), 3000));
	}

	@Test
	public void statusPollShowsBatteryPrinterAndCheckPole() {
		connect();
		// The battery icon is checked by its drawable's resource id, bat_80, against BATTERY 80
		// from pairMeter.
		assertTrue(ScreenHost.waitFor(() -> shadowOf(((ImageView) main.findViewById(R.id.ic_battery))
				.getDrawable()).getCreatedFromResId() == R.drawable.bat_80, 3000));
		// STATUS 0x0002 shows the H pole warning and disables the printer; back at 0x0008 the
		// printer is enabled again.
		meter.registers[Tm25rHost.STATUS] = 0x0002;
		assertTrue(ScreenHost.waitFor(() -> status().equals("Check the H pole connection"), 3000));
		assertFalse(enabled(R.id.bt_printer));
		meter.registers[Tm25rHost.STATUS] = 0x0008;
		assertTrue(ScreenHost.waitFor(() -> enabled(R.id.bt_printer), 3000));
	}

	@Test
	public void runningTestShowsEachReadingThenFinishes() {
		connect();
		runTest();
		assertEquals("Test running", status());
		// Test number 7 is INDEX from pairMeter. 15f shows with two decimals, and the integer C
		// and L registers show as 100 nF and 10 µH.
		assertEquals("7", text(R.id.tv_number));
		assertEquals("15.00 \u03a9", text(R.id.tv_resistanceC));
		assertEquals("100 nF", text(R.id.tv_capacitance));
		assertEquals("10 \u00b5H", text(R.id.tv_inductance));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_stop).getVisibility());
		finishTest();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_test).getVisibility());
		assertTrue(enabled(R.id.bt_save));
	}

	@Test
	public void stopPrintAndModeGoToTheMeter() {
		connect();
		runTest();
		main.findViewById(R.id.bt_stop).performClick();
		// Stop writes 2 to ACTION and print writes 4. The Printing… status and the disabled
		// printer button appear at the click itself, and the button returns once 4 has arrived.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[Tm25rHost.ACTION] == 2, 3000));
		finishTest();

		main.findViewById(R.id.bt_printer).performClick();
		assertEquals("Printing…", status());
		assertFalse(enabled(R.id.bt_printer));
		assertTrue(ScreenHost.waitFor(() -> meter.registers[Tm25rHost.ACTION] == 4 && enabled(R.id.bt_printer), 3000));

		main.findViewById(R.id.bt_r).performClick();
		// bt_r writes MODE 0, and the label returns to Normal.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[Tm25rHost.MODE] == 0 && text(R.id.tv_mode).startsWith("Normal"), 3000));
	}

	@Test
	public void equipmentDetailsShowMemoryClockAndWriteTheClock() {
		connect();
		shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_memory) != null, 3000));
		Dialog details = ShadowDialog.getLatestDialog();
		// 75 % goes with 1000 stored records against the 4095 capacity set in connect, and 100 %
		// with RECORDS at 0 after the erase. Date and time are the CLOCK value from Tm25rHost.
		assertEquals("75 %", text(details, R.id.tv_memory));
		assertEquals("2024-03-07", text(details, R.id.tv_date));
		assertEquals("15:04", text(details, R.id.tv_time));

		// the meter's clock drifts; save writes the date and time the dialog shows
		meter.registers[0x000C] = 0;
		meter.registers[0x000D] = 0;
		// With the registers zeroed, only writing the dialog's date and time can bring the clock
		// back to CLOCK.
		details.findViewById(R.id.bt_save).performClick();
		assertTrue(ScreenHost.waitFor(() -> Tm25rHost.clock(meter) == Tm25rHost.CLOCK, 3000));
		// Saving replaces the details dialog, and the newest dialog then holds the memory button
		// and its confirmation.
		assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getLatestDialog() != details, 3000));

		ShadowDialog.getLatestDialog().findViewById(R.id.bt_memory).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(ScreenHost.waitFor(() -> meter.registers[Tm25rHost.RECORDS] == 0
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_memory) != null
				&& text(ShadowDialog.getLatestDialog(), R.id.tv_memory).equals("100 %"), 3000));
	}

	@Test
	public void savingAReadingAsksForSiteAndObjectThenWritesTheXml() {
		connect();
		runTest();
		finishTest();
		saveReading();

		assertEquals("Site A", text(R.id.tv_site_name));
		assertEquals("Pole 1", text(R.id.tv_object));
		assertTrue(ScreenHost.waitFor(() -> tableRows() == 1, 3000));
		assertFalse(enabled(R.id.bt_save));
		File data = new File(android.os.Environment.getExternalStorageDirectory(), "Soldarix/TM25R/data");
		String[] tests = data.list();
		assertNotNull(tests);
		assertEquals(1, tests.length);
		// The XML sits in a folder of the same name, as data/name/name.xml.
		assertTrue(new File(data, tests[0] + "/" + tests[0] + ".xml").exists());
	}

	@Test
	public void filesManagerSharesAPdfReportAndDeletesTheTest() {
		connect();
		runTest();
		finishTest();
		File folder = saveReading();
		main.findViewById(R.id.bt_manager).performClick();
		Dialog tabs = ShadowDialog.getLatestDialog();
		assertEquals(1, ((ListView) tabs.findViewById(R.id.list_savedfiles)).getAdapter().getCount());

		tabs.findViewById(R.id.btn_email).performClick();
		File pdf = new File(folder, folder.getName() + ".pdf");
		// The PDF is written next to the XML as folder-name.pdf, and a chooser activity is
		// started; both are awaited together.
		assertTrue(ScreenHost.waitFor(() -> pdf.exists() && shadowOf(main).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// the open test: close it, then load it back
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.btn_close).getVisibility());
		tabs.findViewById(R.id.btn_close).performClick();
		// Close blanks the site name to - - -. After delete the blank text carries surrounding
		// spaces, and the assertions keep both forms.
		assertEquals("- - -", text(R.id.tv_site_name));
		ListView files = tabs.findViewById(R.id.list_savedfiles);
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		// Loading the selected file restores the site and shows it in txt_testsite of the newest
		// dialog.
		tabs.findViewById(R.id.btn_load).performClick();
		assertEquals("Site A", text(R.id.tv_site_name));
		assertEquals("Site A", text(ShadowDialog.getLatestDialog(), R.id.txt_testsite));

		main.findViewById(R.id.bt_manager).performClick();
		tabs = ShadowDialog.getLatestDialog();
		tabs.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertFalse(folder.exists());
		assertEquals(0, ((ListView) tabs.findViewById(R.id.list_savedfiles)).getAdapter().getCount());
		assertEquals(" - - - ", text(R.id.tv_site_name));
		// the files tab shown again lists what is left, with no file selected
		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(1);
		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(0);
		assertEquals(0, ((ListView) tabs.findViewById(R.id.list_savedfiles)).getAdapter().getCount());
	}

	@Test
	public void testDetailsAddObjectsAndDeleteAReading() {
		connect();
		runTest();
		finishTest();
		File folder = saveReading();
		main.findViewById(R.id.bt_details).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Site A", text(details, R.id.txt_testsite));
		ListView objects = details.findViewById(R.id.list_object);
		assertEquals(1, objects.getAdapter().getCount());
		// The one saved object is preselected at position 0.
		assertEquals(0, objects.getCheckedItemPosition());

		details.findViewById(R.id.btn_object_new).performClick();
		Dialog object = ShadowDialog.getLatestDialog();
		((EditText) object.findViewById(R.id.txt_object_name)).setText("Pole 2");
		object.findViewById(R.id.btn_object_save).performClick();
		// Saving the new object leaves a fresh details dialog on top, so the newest dialog is
		// fetched again.
		details = ShadowDialog.getLatestDialog();
		assertEquals(2, ((ListView) details.findViewById(R.id.list_object)).getAdapter().getCount());

		// object details of the newly chosen "Pole 2" has no readings; back on "Pole 1" it has one
		objects = details.findViewById(R.id.list_object);
		objects.performItemClick(objects.getAdapter().getView(0, null, objects), 0, 0);
		details.findViewById(R.id.btn_object_edit).performClick();
		Dialog readings = ShadowDialog.getLatestDialog();
		assertEquals("Pole 1", text(readings, R.id.lbl_object_name));
		assertEquals("1", text(readings, R.id.lbl_num_tests));
		ListView list = readings.findViewById(R.id.list_object_details);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		readings.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Deleting the single reading empties the list, and the XML keeps object Pole 2 with no
		// read element.
		assertEquals(0, list.getAdapter().getCount());
		String xml = read(new File(folder, folder.getName() + ".xml"));
		assertTrue(xml.contains("<name>Pole 2</name>"));
		assertFalse(xml.contains("<read>"));
	}

	@Test
	public void gpsFixIsStoredLongitudeFirst() {
		connect();
		runTest();
		finishTest();
		File folder = saveReading();
		LocationManager locations = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.bt_gps).performClick();
		// Latitude 47.3769 is written padded to 8 decimals? No: to six decimals, as 47.376900, and
		// longitude 8.5412345 is cut to 8.541234. The wait is on latitude, and the longitude
		// element is matched by the name the file uses.
		ScreenHost.simulateFix(locations, 47.3769, 8.5412345, 408.7, 5f);
		assertTrue(ScreenHost.waitFor(() -> read(new File(folder, folder.getName() + ".xml")).contains("<latitude>47.376900</latitude>"), 5000));
		assertTrue(read(new File(folder, folder.getName() + ".xml")).contains("<longititude>8.541234</longititude>"));
	}

	@Test
	@Config(shadows = ShadowMicrophone.class)
	public void voiceNoteIsRecordedBesideTheTest() {
		connect();
		runTest();
		finishTest();
		File folder = saveReading();
		// The note file name joins the object name with underscores and label 7. ShadowMediaPlayer
		// is given media info of 1000 ms for that path so playback can be prepared.
		File note = new File(folder, "object_Pole_1_test-7_annotation.3gp");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		main.findViewById(R.id.bt_details).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_object_edit).performClick();
		Dialog readings = ShadowDialog.getLatestDialog();
		ListView list = readings.findViewById(R.id.list_object_details);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		readings.findViewById(R.id.btn_object_play).performClick();

		Dialog recorder = ShadowDialog.getLatestDialog();
		assertEquals("7", text(recorder, R.id.txt_object_name));
		recorder.findViewById(R.id.btn_record).performClick();
		recorder.findViewById(R.id.btn_stop_recording).performClick();
		// Stopping the recording must leave the file on disk. Closing the recorder brings back the
		// readings dialog with audio deletion enabled.
		assertTrue(note.exists());
		recorder.findViewById(R.id.btn_close_dlg).performClick();
		Dialog back = ShadowDialog.getLatestDialog();
		assertEquals("Pole 1", text(back, R.id.lbl_object_name));
		assertTrue(back.findViewById(R.id.btn_del_audio).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowCameraDevice.class)
	public void photoIsTakenIntoTheTestFolder() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The back camera goes onto ShadowCamera's static list before connect and is cleared in
		// finally, so later tests start with none.
		ShadowCamera.addCameraInfo(0, back);
		try {
			connect();
			runTest();
			finishTest();
			File folder = saveReading();
			// The dialog count before the click lets the wait detect the camera dialog.
			int shown = ShadowDialog.getShownDialogs().size();
			main.findViewById(R.id.bt_picture).performClick();
			assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 5000));
			Dialog camera = ShadowDialog.getLatestDialog();
			View capture = camera.findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// The photo is named after the object, with its space as an underscore.
			File photo = new File(folder, "Pole_1.jpg");
			assertTrue(ScreenHost.waitFor(photo::exists, 5000));
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void filesManagerKeepsSitesOperatorsAndTheFirm() {
		connect();
		main.findViewById(R.id.bt_manager).performClick();
		Dialog tabs = ShadowDialog.getLatestDialog();
		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(1);
		tabs.findViewById(R.id.btn_sites_new).performClick();
		Dialog site = ShadowDialog.getLatestDialog();
		((EditText) site.findViewById(R.id.txt_site)).setText("Site B");
		site.findViewById(R.id.btn_site_save).performClick();
		tabs = ShadowDialog.getLatestDialog();
		assertEquals(1, ((ListView) tabs.findViewById(R.id.list_sites)).getAdapter().getCount());

		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(2);
		tabs.findViewById(R.id.btn_operator_new).performClick();
		Dialog operator = ShadowDialog.getLatestDialog();
		((EditText) operator.findViewById(R.id.txt_operator)).setText("Ann");
		operator.findViewById(R.id.btn_operator_save).performClick();
		tabs = ShadowDialog.getLatestDialog();
		ListView operators = tabs.findViewById(R.id.list_operator);
		assertEquals(1, operators.getAdapter().getCount());
		assertEquals("Ann", operators.getAdapter().getItem(0));

		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(3);
		((EditText) tabs.findViewById(R.id.txt_company)).setText("Earthing Ltd");
		tabs.findViewById(R.id.btn_firm_save).performClick();
		File company = new File(android.os.Environment.getExternalStorageDirectory(), "Soldarix/TM25R/lib/company.xml");
		// The firm is written to lib/company.xml, apart from the data folder.
		assertTrue(read(company).contains("<company>Earthing Ltd</company>"));
	}

	@Test
	public void siteEditorAndCommentsKeepTheOperatorApart() {
		connect();
		main.findViewById(R.id.bt_manager).performClick();
		Dialog tabs = ShadowDialog.getLatestDialog();
		((TabHost) tabs.findViewById(R.id.tabhost)).setCurrentTab(2);
		tabs.findViewById(R.id.btn_operator_new).performClick();
		Dialog operator = ShadowDialog.getLatestDialog();
		((EditText) operator.findViewById(R.id.txt_operator)).setText("Ann");
		operator.findViewById(R.id.btn_operator_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_manager).performClick();

		runTest();
		finishTest();
		main.findViewById(R.id.bt_save).performClick();
		Dialog site = ShadowDialog.getLatestDialog();
		((EditText) site.findViewById(R.id.txt_site)).setText("Site A");
		site.findViewById(R.id.btn_site_save).performClick();
		// Spinner position 1 is expected to pick Ann, the only operator added; the details then
		// show her as operator.
		Dialog setup = ShadowDialog.getLatestDialog();
		((Spinner) setup.findViewById(R.id.spinner_operator)).setSelection(1);
		((EditText) setup.findViewById(R.id.txt_object_name)).setText("Pole 1");
		setup.findViewById(R.id.btn_save).performClick();

		main.findViewById(R.id.bt_details).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Ann", text(details, R.id.txt_operator));
		details.findViewById(R.id.btn_edit).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.txt_site_address)).setText("1 Main Street");
		editor.findViewById(R.id.btn_site_save).performClick();
		details = ShadowDialog.getLatestDialog();
		// Editing the site address must keep the operator. The XML later holds opname, address and
		// comments together.
		assertEquals("Ann", text(details, R.id.txt_operator));

		details.findViewById(R.id.btn_comments).performClick();
		Dialog comments = ShadowDialog.getLatestDialog();
		((EditText) comments.findViewById(R.id.txt_comments)).setText("dry soil");
		comments.findViewById(R.id.btn_save).performClick();
		File data = new File(android.os.Environment.getExternalStorageDirectory(), "Soldarix/TM25R/data");
		String name = data.list()[0];
		String xml = read(new File(data, name + "/" + name + ".xml"));
		assertTrue(xml.contains("<opname>Ann</opname>"));
		assertTrue(xml.contains("<address>1 Main Street</address>"));
		assertTrue(xml.contains("<comments>dry soil</comments>"));
	}

	/**
	 * IOException is rethrown as AssertionError so the helper can run inside waitFor lambdas
	 * without a checked exception.
	 */
	private static String read(File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
