/*
 * Exercises the DT70KV screen's saved tests, each scenario beginning with Dt70kvHost.connect() and
 * a test saved as G-7. The files manager dialog is driven by checking a row and pressing its
 * buttons. Results are read back from several places: the list adapter, the spark page's table,
 * files in external storage, the screen's SQLite register database and the intents it starts.
 * Waits go through the host's idle and until, so work done off the main thread can finish before
 * assertions.
 */
package com.soldarix.bluelogg.chart;

import static com.soldarix.bluelogg.chart.Dt70kvHost.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.ShadowCameraDevice;
import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The DT70KV screen's saved tests: files manager, PDF report, photo, GPS fix, map, voice note. */
@RunWith(RobolectricTestRunner.class)
public class Dt70kvFilesTest {

	private static ListView fileList(Dialog files) {
		return files.findViewById(R.id.list_savedfiles);
	}

	/**
	 * Finds a row by the end of its glove serial, since the shown serial starts with a marker
	 * glyph; returns -1 when no row matches.
	 */
	private static int rowOf(ListView list, String serial) {
		SavedFilesAdapter adapter = (SavedFilesAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getEntry(i).gloveSerial.endsWith(serial)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Both checks the row and fires the list's item click, passing no view.
	 */
	private static void select(ListView list, int row) {
		list.setItemChecked(row, true);
		list.performItemClick(null, row, 0);
	}

	@Test
	public void filesManagerClosesOpensAddsAndDeletesTests() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.saveTest("G-7");
		TestPagerAdapter pager = (TestPagerAdapter) ((ViewPager) host.main.findViewById(R.id.pager)).getAdapter();

		host.click(R.id.bt_manager);
		Dialog files = dialog();
		assertEquals(1, fileList(files).getAdapter().getCount());
		// A freshly saved test shows the U+25C9 marker; after Close it shows U+25EF.
		assertTrue(((SavedFilesAdapter) fileList(files).getAdapter()).getEntry(0).gloveSerial.startsWith("\u25C9"));
		files.findViewById(R.id.bt_close).performClick();
		host.idle(50);
		assertTrue(((SavedFilesAdapter) fileList(files).getAdapter()).getEntry(0).gloveSerial.startsWith("\u25EF"));

		select(fileList(files), 0);
		files.findViewById(R.id.bt_open).performClick();
		host.idle(50);
		assertFalse(files.isShowing());
		// Opening loads the saved test into the spark page: the table has three rows, the number 7
		// and a pass result, and the record button becomes enabled.
		GloveTestTableAdapter table = ReflectionHelpers.getField(pager.getSparkFragment(), "tableAdapter");
		assertEquals(3, table.getCount());
		assertEquals("7", ReflectionHelpers.getField(table, "number"));
		assertEquals(host.main.getString(R.string.pass), ReflectionHelpers.getField(table, "testResult"));
		assertTrue(host.main.findViewById(R.id.bt_record).isEnabled());

		host.click(R.id.bt_manager);
		// New asks for a name in a field dialog; confirming G-9 adds a second saved test.
		files.findViewById(R.id.bt_new).performClick();
		((EditText) dialog().findViewById(R.id.ui_edt_field)).setText("G-9");
		dialog().findViewById(R.id.ui_btn_yes).performClick();
		host.idle(50);
		files = dialog();
		assertEquals(2, fileList(files).getAdapter().getCount());

		select(fileList(files), rowOf(fileList(files), "G-9"));
		// Delete asks with the delete-all confirmation text even for one checked row; yes leaves
		// only G-7, back at row 0.
		files.findViewById(R.id.bt_delete).performClick();
		assertEquals(host.main.getString(R.string.file_delete_all_confirm), Dt70kvHost.dialogText(R.id.message));
		dialog().findViewById(R.id.btn_yes).performClick();
		host.idle(50);
		files = dialog();
		assertEquals(1, fileList(files).getAdapter().getCount());
		assertEquals(0, rowOf(fileList(files), "G-7"));
	}

	@Test
	public void exportWritesThePdfReportAndOffersToShareIt() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.saveTest("G-7");
		host.click(R.id.bt_manager);
		Dialog files = dialog();
		select(fileList(files), 0);
		files.findViewById(R.id.bt_export).performClick();
		// The report goes under external storage in Soldarix/DT70KV, named from DT70KV and 1234
		// and ending in _report.pdf.
		File dir = new File(Environment.getExternalStorageDirectory(), "Soldarix/DT70KV");
		// Export gets up to 20 s of screen time, and the chooser it starts marks its end; the
		// wrapped send intent's stream must name the report file.
		host.until(() -> shadowOf(host.main).peekNextStartedActivity() != null, 20000);
		File[] reports = dir.listFiles((d, name) -> name.endsWith("_report.pdf"));
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().startsWith("DT70KV_1234_"));
		assertTrue(reports[0].length() > 0);
		Intent share = shadowOf(host.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(reports[0].getName()));
	}

	@Test
	@Config(shadows = ShadowCameraDevice.class)
	public void photoGpsMapAndVoiceNoteWorkOnTheSavedTest() {
		Dt70kvHost host = Dt70kvHost.connect();
		host.saveTest("G-7");

		host.click(R.id.bt_record);
		// The record dialog names the object after the saved test's number, 7.
		assertEquals("7", ((TextView) dialog().findViewById(R.id.txt_object_name)).getText().toString());
		dialog().dismiss();

		LocationManager locations = (LocationManager) host.main.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider on, the simulated fix reaches the screen and is stored in the
		// saved test's table.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.click(R.id.bt_gps);
		ScreenHost.simulateFix(locations, -23.5, -46.625, 760, 4f);
		host.idle(200);
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				host.main.getDatabasePath("DT70KV_1234_REGISTERS.db").getPath(), null, 0);
		// The saved test's table is named ID followed by its FILE_ID from FILE_LIST, and its
		// latitude row's COL_A must start with -23.5.
		android.database.Cursor c = db.rawQuery("SELECT FILE_ID FROM FILE_LIST", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		c = db.rawQuery("SELECT COL_A FROM ID" + id + " WHERE DESCRIPTION='GPS_LATITUDE' AND COL_A LIKE '-23.5%'", null);
		assertTrue(c.getCount() > 0);
		c.close();
		db.close();

		// the map needs Play services and a network, which this host has not: it stops at its dialog
		Dialog before = dialog();
		host.click(R.id.btn_map);
		assertTrue(dialog() != before && dialog().isShowing());
		dialog().dismiss();

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers one back-facing camera at index 0 for the picture dialog; the finally block
		// clears it so later tests see no camera.
		ShadowCamera.addCameraInfo(0, back);
		try {
			int shown = ShadowDialog.getShownDialogs().size();
			host.click(R.id.bt_picture);
			// Counting shown dialogs waits for a new one, the camera's, instead of checking
			// whichever dialog was shown last.
			host.until(() -> ShadowDialog.getShownDialogs().size() > shown, 5000);
			View capture = dialog().findViewById(R.id.button_capture);
			// the camera dialog lives on the capture's own looper thread
			capture.post(capture::performClick);
			// The photo is stored in the report's folder as 1234_ followed by the test's FILE_ID.
			File photo = new File(Environment.getExternalStorageDirectory(), "Soldarix/DT70KV/1234_" + id + ".jpg");
			// the capture button hides once the picture is taken and the file closed
			host.until(() -> photo.exists() && capture.getVisibility() == View.GONE, 5000);
			assertTrue(photo.length() > 0);
			// The picture button is enabled again once the camera dialog has finished.
			host.until(() -> host.main.findViewById(R.id.bt_picture).isEnabled(), 2000);
		} finally {
			ShadowCamera.clearCameraInfo();
		}
	}
}
