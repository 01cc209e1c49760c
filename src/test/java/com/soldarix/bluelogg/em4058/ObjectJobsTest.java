/*
 * Robolectric tests that drive the EM4058 screen through its per-object jobs: site details,
 * comments, objects, readings with voice notes, a photo, a GPS fix and the map. Each test starts
 * from setUp's fresh screen, which holds a new test for site "Plant A" with object "Rod 1". The
 * tests act on dialogs fetched through the Em4058Host helpers and check results by rereading the
 * test's XML file through saved(). tearDown closes the screen so the next test starts anew.
 */
package com.soldarix.bluelogg.em4058;

import static com.soldarix.bluelogg.ScreenHost.text;
import static com.soldarix.bluelogg.em4058.Em4058Host.click;
import static com.soldarix.bluelogg.em4058.Em4058Host.dialog;
import static com.soldarix.bluelogg.em4058.Em4058Host.idle;
import static com.soldarix.bluelogg.em4058.Em4058Host.pick;
import static com.soldarix.bluelogg.em4058.Em4058Host.pickAt;
import static com.soldarix.bluelogg.em4058.Em4058Host.type;
import static com.soldarix.bluelogg.em4058.Em4058Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.host.ShadowCameraDevice;
import com.soldarix.host.ShadowDialogTabHost;
import com.soldarix.host.ShadowMicrophone;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Test details, and per object its readings, voice notes, GPS fix and map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDialogTabHost.class, ShadowMicrophone.class})
public class ObjectJobsTest {
	private EM4058 em;
	// The XML file of the test that setUp creates; every saved() call reads it again.
	private File xml;

	@Before
	public void setUp() {
		Em4058Host.preparePhone(false);
		em = Em4058Host.start("1234").get();
		xml = Em4058Host.newTest(em, "Plant A", "Rod 1");
	}

	@After
	public void tearDown() {
		Em4058Host.close(em);
	}

	// Reads the whole file on each call so an assertion sees what was last written to disk; UTF-8
	// is needed for values such as "15.00 Ω".
	private String saved() throws Exception {
		return new String(Files.readAllBytes(xml.toPath()), "UTF-8");
	}

	@Test
	public void detailsEditSiteCommentsAndObjects() throws Exception {
		em.showSavedFiles(null);
		Dialog manager = dialog();
		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(2);
		// The manager's third tab holds the operator buttons. The new operator Bea is saved,
		// picked, edited and made the default before the manager is closed.
		click(manager, R.id.btn_operator_new);
		Dialog op = dialog();
		type(op, R.id.txt_operator, "Bea");
		type(op, R.id.txt_email, "bea@example.org");
		click(op, R.id.btn_operator_save);
		pick(dialog(), R.id.list_operator, "Bea");
		click(dialog(), R.id.btn_operator_edit);
		click(dialog(), R.id.btn_operator_default);
		dialog().dismiss();

		em.showObjectsDialog(null);
		click(dialog(), R.id.btn_edit);
		Dialog site = dialog();
		type(site, R.id.txt_site_contact, "Carl");
		android.widget.Spinner operators = site.findViewById(R.id.spinner_operator);
		// Matches by prefix, not equality, so Bea's entry is still found if the list shows a mark
		// after her name, as the operator list does for the default in TestFileManagerTest.
		for (int i = 0; i < operators.getCount(); i++) {
			if (String.valueOf(operators.getItemAtPosition(i)).startsWith("Bea")) operators.setSelection(i);
		}
		click(site, R.id.btn_site_save);
		// Saving the site shows the details dialog. The email check proves the operator's details
		// were copied into the test file, not only her name.
		Dialog details = dialog();
		assertEquals("Carl", ((TextView) details.findViewById(R.id.txt_contact)).getText().toString());
		assertEquals("Bea", ((TextView) details.findViewById(R.id.txt_operator)).getText().toString());
		assertTrue(saved().contains("bea@example.org"));

		click(details, R.id.btn_comments);
		Dialog comments = dialog();
		type(comments, R.id.txt_comments, "Dry soil");
		click(comments, R.id.btn_save);
		assertTrue(saved().contains("Dry soil"));

		em.showObjectsDialog(null);
		click(dialog(), R.id.btn_object_new);
		Dialog object = dialog();
		type(object, R.id.txt_object_name, "Rod 2");
		click(object, R.id.btn_object_save);
		assertTrue(saved().contains("Rod 2"));

		// Deleting needs a picked object and a yes in the confirmation, and Rod 1 must survive Rod
		// 2's removal.
		em.showObjectsDialog(null);
		details = dialog();
		pick(details, R.id.list_object, "Rod 2");
		assertTrue(details.findViewById(R.id.btn_object_delete).isEnabled());
		click(details, R.id.btn_object_delete);
		click(dialog(), R.id.btn_yes);
		assertFalse(saved().contains("Rod 2"));
		assertTrue(saved().contains("Rod 1"));
	}

	@Test
	public void readingGetsVoiceNoteThenBothAreDeleted() throws Exception {
		MeterStandIn meter = MeterStandIn.pair("EM4058-1234", Em4058Host.MAC);
		meter.registers[0x2003] = 2;
		// Two four-register packs are laid from 0x8000 upward, the second at 0x8004, and 0x0200
		// holds their count; ReplyRulesTest.store writes the same layout.
		int[][] packs = {{0xCA00, 0x041E, 0x0E0D, 0x0C1A}, {0xCD05, 0x0064, 0x4170, 0x0000}};
		for (int p = 0; p < packs.length; p++) {
			System.arraycopy(packs[p], 0, meter.registers, 0x8000 + 4 * p, 4);
		}
		meter.registers[0x0200] = 2;
		shadowOf(em).clickMenuItem(R.id.connect);
		try {
			until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.ready)), 5000);
		} catch (AssertionError e) {
			throw new AssertionError(text(em, R.id.lb_user_message) + meter.requests, e);
		}
		Em4058Host.runTest(em, meter, 4);
		assertTrue(saved().contains("15.00 Ω"));

		// The voice dialog belongs to the last reading, so it shows test number 4 from runTest.
		em.record(null);
		Dialog audio = dialog();
		assertEquals("4", ((TextView) audio.findViewById(R.id.txt_test_number)).getText().toString());
		click(audio, R.id.btn_record);
		idle(1500);
		click(audio, R.id.btn_stop_recording);
		// The note is named from the object, with its space turned to an underscore, and from the
		// test number: Rod 1 and test 4 give object_Rod_1_test-4_annotation.3gp.
		File note = new File(xml.getParentFile(), "object_Rod_1_test-4_annotation.3gp");
		assertTrue(note.getPath(), note.exists());
		audio.dismiss();
		idle(100);
		// The results list is the container's first child, and its first row must now point at the
		// note.
		ListView rows = (ListView) ((android.view.ViewGroup) em.findViewById(R.id.container_results)).getChildAt(0);
		assertTrue(((TestFileManager.Reading) rows.getItemAtPosition(0)).getAudioPath().endsWith(note.getName()));

		// a new object empties the results; the voice dialog of the last reading still closes
		em.showObjectsDialog(null);
		click(dialog(), R.id.btn_object_new);
		type(dialog(), R.id.txt_object_name, "Rod 2");
		click(dialog(), R.id.btn_object_save);
		// Checks the list fetched before the object change, which has no rows once Rod 2 is
		// current.
		assertEquals(0, rows.getCount());
		em.record(null);
		dialog().dismiss();
		idle(100);

		em.showObjectsDialog(null);
		Dialog details = dialog();
		pick(details, R.id.list_object, "Rod 1");
		// Editing a picked object opens its readings. The audio is deleted first, so the row is
		// picked again before the reading itself is deleted.
		click(details, R.id.btn_object_edit);
		Dialog readings = dialog();
		ListView list = readings.findViewById(R.id.list_object_details);
		assertEquals(1, list.getCount());
		pickAt(readings, R.id.list_object_details, 0);
		click(readings, R.id.btn_del_audio);
		click(dialog(), R.id.btn_yes);
		assertFalse(note.exists());
		pickAt(readings, R.id.list_object_details, 0);
		click(readings, R.id.btn_delete);
		click(dialog(), R.id.btn_yes);
		assertFalse(saved().contains("15.00 Ω"));
	}

	@Test
	@Config(shadows = ShadowCameraDevice.class)
	public void photoOfTheObject() {
		// Camera info is registered as camera 0 facing back and cleared in finally, because
		// ShadowCamera keeps it in static state across tests.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		try {
			// The count taken before the tap lets the wait notice the camera dialog as a newly
			// shown dialog.
			int shown = ShadowDialog.getShownDialogs().size();
			em.findViewById(R.id.btn_picture).performClick();
			until(() -> ShadowDialog.getShownDialogs().size() > shown, 5000);
			View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// The photo is named after the object alone: Rod 1 gives Rod_1.jpg beside the XML.
			File photo = new File(xml.getParentFile(), "Rod_1.jpg");
			until(photo::exists, 5000);
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void gpsFixAndMapOfTheObject() throws Exception {
		// Rod 1 is picked in the objects dialog, which is then cancelled, before the GPS job runs.
		em.showObjectsDialog(null);
		Dialog details = dialog();
		pick(details, R.id.list_object, "Rod 1");
		click(details, R.id.btn_object_cancel);

		// Providers are allowed and GPS is enabled so the job starts and takes the simulated fix:
		// latitude 41.15, longitude -8.61, altitude 80 and accuracy 4.0.
		Settings.Secure.putString(em.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		LocationManager locations = (LocationManager) em.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		em.getGpsData(null);
		ScreenHost.simulateFix(locations, 41.15, -8.61, 80, 4.0f);
		idle(200);
		// The fix is saved with six decimals, so 41.15 becomes 41.150000, and it enables the map
		// button. The dialog the fix shows is then closed.
		assertTrue(saved(), saved().contains("41.150000"));
		assertTrue(em.findViewById(R.id.btn_map).isEnabled());
		dialog().dismiss();

		// With a fix stored, the same call shows the stored values.
		em.getGpsData(null);
		Dialog stored = dialog();
		assertEquals("41.150000", ((TextView) stored.findViewById(R.id.latitude)).getText().toString());
		stored.dismiss();

		em.showMap(null);
		// Idling lets the map job's check run before the latest dialog is read.
		idle(200);
		assertTrue(dialog() instanceof AlertDialog); // no Play services on this host: its error dialog
	}
}
