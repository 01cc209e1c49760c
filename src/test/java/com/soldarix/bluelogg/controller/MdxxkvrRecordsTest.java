package com.soldarix.bluelogg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowCameraDevice;
import com.soldarix.host.ShadowMicrophone;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

/** The MD10KVR screen's saved tests: save, files manager, report, photo, GPS, map and voice note. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDevice.class, ShadowMicrophone.class})
public class MdxxkvrRecordsTest {

	private MeterStandIn meter;
	private Main main;

	@Before
	public void setUp() {
		// Fixed to US so formatted numbers and dates match the literal strings the tests compare
		// against.
		Locale.setDefault(Locale.US);
		meter = MdxxkvrHost.pairMeter();
		// the test's start date, 2020-09-13 12:26:40 meter time
		meter.registers[0x0364] = 0x5F5E;
		// High word 0x5F5E and low word 0x1000 make 0x5F5E1000, which is 1,600,000,000 s; the
		// photo test expects that value in milliseconds in the file name.
		meter.registers[0x0365] = 0x1000;
		main = MdxxkvrHost.start();
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.bt_start).isEnabled(), 10000));
		main.findViewById(R.id.bt_start).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// 0x20 in register 0x0400 is the command the screen writes on a confirmed start; feeding
		// values before it arrives would race the screen's start.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0400] == 0x20, 3000));
		// Flag 0x0001 marks the test as running; 0x1p-21 is 2^-21 A, about 476.8 nA, for 2 GΩ at
		// 1000 V.
		MdxxkvrHost.measure(meter, 0x0001, 15, 7, 2e9f, 1000f, 0x1p-21f);
		assertTrue(ScreenHost.waitFor(() -> text(R.id.lb_test_number).equals("7"), 5000));
		// The same block with the flags cleared ends the test, which is what lets the save button
		// turn on.
		MdxxkvrHost.measure(meter, 0x0000, 15, 7, 2e9f, 1000f, 0x1p-21f);
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.bt_save).isEnabled(), 5000));
		main.findViewById(R.id.bt_save).performClick();
	}

	@After
	public void tearDown() {
		ScreenHost.close(main);
		// Camera info is static in the shadow, so the back camera added by the photo test would
		// otherwise leak into later tests.
		ShadowCamera.clearCameraInfo();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ListView files() {
		// Opening the manager is what fills the list, so each call reloads it.
		main.findViewById(R.id.bt_manager).performClick();
		return main.findViewById(R.id.list_savedfiles);
	}

	private File dataDir() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "Soldarix/MD10KVR");
	}

	@Test
	public void savedTestIsListedOpenedClosedAndDeleted() {
		// After the save the button stays off, so one finished test gives one record; the picture
		// button is on because the saved record is the open one.
		assertFalse(main.findViewById(R.id.bt_save).isEnabled());
		assertTrue(main.findViewById(R.id.bt_picture).isEnabled());
		ListView list = files();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.ui_txw_record_id) != null);
		assertEquals("7", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ui_txw_record_id))
				.getText().toString());

		main.findViewById(R.id.bt_close).performClick();
		assertFalse(main.findViewById(R.id.bt_picture).isEnabled());
		// The ListView fetched before the close is reused; an item must be selected before open or
		// delete act on it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		main.findViewById(R.id.bt_open).performClick();
		// Opening a record moves the pager to page 1 and makes the record current again, which
		// re-enables the picture button.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(main.findViewById(R.id.bt_picture).isEnabled());

		list = files();
		list.performItemClick(list.getChildAt(0), 0, 0);
		main.findViewById(R.id.bt_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Deleting takes a confirmation, after which the same adapter reports no rows.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void exportWritesTheReportAndOffersToShareIt() {
		ListView list = files();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// the files manager's own export button, not the tool bar's hidden one
		main.findViewById(R.id.overlay).findViewById(R.id.bt_export).performClick();
		// The report is built in the background, so the share chooser is awaited before the folder
		// is listed.
		assertTrue(ScreenHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File[] reports = dataDir().listFiles((dir, name) -> name.endsWith("_report.pdf"));
		assertNotNull(reports);
		assertEquals(1, reports.length);
		assertTrue(reports[0].length() > 0);
	}

	@Test
	public void photoOfTheTestIsTaken() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registering a back-facing camera as id 0 gives the picture button a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		// The count before the click lets the wait spot the camera dialog as the one new dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		main.findViewById(R.id.bt_picture).performClick();
		assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 30000));
		View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
		// the camera dialog lives on the capture's own looper thread
		capture.post(capture::performClick);
		// the serial and the test's start date name the photo
		File photo = new File(dataDir(), "4711_1600000000000.jpg");
		// 1,600,000,000 s from setUp times 1000 gives 1600000000000, after the serial 4711.
		assertTrue(ScreenHost.waitFor(() -> photo.length() > 0, 30000));
		// the picture state callback turns the wait icon back into the picture button once the camera is shown
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.bt_picture).isEnabled(), 3000));
		assertEquals(R.drawable.ic_picture_states,
				shadowOf(((ImageButton) main.findViewById(R.id.bt_picture)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void gpsFixIsStoredAndShownOnTheMap() {
		// Both the secure setting and the shadow's provider flag are set so the screen treats GPS
		// as available.
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.bt_gps).performClick();
		ScreenHost.simulateFix(locations, -23.5505199, -46.6333099, 812.9, 4.0f);
		// The GPS button stays off until a fix arrives, so its return to enabled marks that the
		// fix was stored and shown.
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.bt_gps).isEnabled(), 3000));
		Dialog details = ShadowDialog.getLatestDialog();
		// -23.5505199 is shown as -23.550519, six decimals cut rather than rounded.
		assertEquals("-23.550519", ((TextView) details.findViewById(R.id.latitude)).getText().toString());

		// the stored fix comes back with the record
		main.findViewById(R.id.bt_gps).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// This second dialog comes from the record, not from a new fix, since no further fix is
		// simulated.
		assertEquals("-23.550519", ((TextView) again.findViewById(R.id.latitude)).getText().toString());
		assertEquals("-46.633309", ((TextView) again.findViewById(R.id.longitude)).getText().toString());

		int shown = ShadowDialog.getShownDialogs().size();
		main.findViewById(R.id.btn_map).performClick();
		// The condition is never true, so this just runs the loop for 200 ms to let the map dialog
		// appear.
		ScreenHost.waitFor(() -> false, 200);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void voiceNoteDialogOpensForTheTest() {
		main.findViewById(R.id.bt_record).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The voice-note dialog is titled with the record's test number, 7 from setUp.
		assertEquals("7", ((TextView) dialog.findViewById(R.id.txt_object_name)).getText().toString());
		dialog.findViewById(R.id.btn_record).performClick();
		dialog.findViewById(R.id.btn_stop_recording).performClick();
		// The note is named with the serial 4711 as prefix; exactly one file proves the stop wrote
		// it once.
		File[] notes = dataDir().listFiles((dir, name) -> name.startsWith("4711_") && name.endsWith("_annotation.3gp"));
		assertEquals(1, notes.length);
	}
}
