package com.soldarix.bluelogg.insulation;

import static com.soldarix.bluelogg.ScreenHost.text;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.FLAGS;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.count;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.idle;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.sent;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.status;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.touch;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.until;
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
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.bluelogg.DeviceCommand;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The MD10KVx jobs, each run from the screen as the launcher opens it, with the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDevice.class, ShadowMicrophone.class})
public class Md10kvxJobsTest {
    // These are prefixes that sent() and count() match with startsWith against the meter's request
    // log. The four differ only in their last two hex digits.
    private static final String START = "011020020001020001";
    private static final String STOP = "011020020001020002";
    private static final String BUZZER = "011020020001020020";
    private static final String PRINTER = "011020020001020004";

    private MeterStandIn meter;
    private ActivityController<MD10KVx> controller;
    private MD10KVx md;

    // Pairing happens before any test starts the activity, so the app's first reads already see
    // the preset registers.
    @Before
    public void setUp() {
        meter = Md10kvxHost.pairMeter();
    }

    // Md10kvxHost.close skips the disconnect when md is null, so this is also safe for a test that
    // failed before the activity was started.
    @After
    public void tearDown() {
        Md10kvxHost.close(md);
        // The camera info added by the photo test would otherwise leak into later tests.
        ShadowCamera.clearCameraInfo();
    }

    // Waits up to 6 s for the ready message. On a timeout it rethrows with the shown message and
    // the whole request log, which shows where the connection stopped.
    private void startReady() {
        controller = Md10kvxHost.start();
        md = controller.get();
        try {
            until(() -> message().equals(md.getString(R.string.md_equipment_ready)), 6000);
        } catch (AssertionError e) {
            throw new AssertionError(message() + " " + meter.requests, e);
        }
    }

    private String message() {
        return text(md, R.id.lb_user_message);
    }

    private boolean enabled(int id) {
        return md.findViewById(id).isEnabled();
    }

    // Returns the resource id the button's drawable was created from, so the tests compare ids
    // rather than images.
    private int icon(int id) {
        return shadowOf(((ImageButton) md.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Returns an empty string when the overlay has no title view, so until() keeps polling instead
    // of failing on null.
    private String overlayTitle() {
        ViewGroup overlay = md.findViewById(R.id.md10kvx_overlay);
        TextView title = overlay.findViewById(R.id.tx_title);
        return title == null ? "" : title.getText().toString();
    }

    /** Holds START for 3 s and lets go; the meter then runs the test. */
    private void holdStart() {
        // The 3300 ms idle is just past the 3 s hold. A 1 s hold, as in the start test, sends
        // nothing.
        View start = md.findViewById(R.id.bt_start);
        touch(start, MotionEvent.ACTION_DOWN);
        idle(3300);
        touch(start, MotionEvent.ACTION_UP);
        until(() -> sent(meter, START), 3000);
    }

    /** The meter runs: each second a reading of 2.5 GΩ at 1000 V and 0.4 µA. */
    private void meterRuns(int fromSecond, int toSecond) {
        // Both ends are inclusive and each reading stays in place for 500 ms. For example,
        // meterRuns(0, 7) writes eight readings for seconds 0 to 7, and the screen then shows
        // 00:07.
        for (int s = fromSecond; s <= toSecond; s++) {
            status(meter, 1, s, 2.5e9f, 1000f, 4e-7f);
            idle(500);
        }
    }

    /** The meter ends the test: discharged, capacitance 47 nF, PI 2.5 and DAI 1.25 ready. */
    private void meterFinishes() {
        // Rebuilds the elapsed time from the minutes and seconds registers that status() wrote, so
        // the finishing reading keeps it. After meterRuns(0, 11) those registers hold 0 and 11,
        // which gives 11.
        int seconds = meter.registers[FLAGS + 3] + 60 * meter.registers[FLAGS + 2];
        ScreenHost.putFloat(meter.registers, FLAGS + 12, 2.5f);
        ScreenHost.putFloat(meter.registers, FLAGS + 16, 1.25f);
        meter.registers[FLAGS + 10] = 47;
        // The finishing reading uses flags 0x70 at 20 V and 0 A. The wait then ends on the
        // finished message, not on a fixed delay.
        status(meter, 0x70, seconds, 2.5e9f, 20f, 0f);
        until(() -> message().equals(md.getString(R.string.md_test_finished)), 5000);
    }

    private void runTest(int testNumber, int seconds) {
        // The test number is written before the hold, so it is the number the screen shows and a
        // later save stores.
        meter.registers[0x2001] = testNumber;
        holdStart();
        meterRuns(0, seconds);
        meterFinishes();
    }

    private MD10KVxChartFragment page(int mode) {
        // Searches every attached fragment for the chart page with this mode. The call fails if
        // the pager has not created that page yet.
        for (Fragment f : md.getSupportFragmentManager().getFragments()) {
            if (f instanceof MD10KVxChartFragment && ((MD10KVxChartFragment) f).getMode() == mode) {
                return (MD10KVxChartFragment) f;
            }
        }
        throw new AssertionError("no page " + mode);
    }

    private int points(int mode) {
        try {
            java.lang.reflect.Field series = MD10KVxChartFragment.class.getDeclaredField("series");
            series.setAccessible(true);
            // Reaches the page's private series field through reflection. A renamed field or a
            // refused access is rethrown as an AssertionError, so the test fails with the cause
            // attached.
            return ((org.a.b.e) series.get(page(mode))).g();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private File resultFile(String name) {
        return new File(md.getFilesDir(), "results/" + name);
    }

    private Dialog dialog() {
        // The short idle lets a dialog posted to the looper be shown. The dialog returned can
        // still be an earlier one, or null.
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void connectsAndIdentifies() {
        startReady();
        // All four prefixes must already be in the log by the time the ready message appears.
        assertTrue(sent(meter, "010300020005") && sent(meter, "0110200700010204E2")
                && sent(meter, "01102006000102") && sent(meter, "01032003000306"));
        // These labels reflect the setup that pairMeter wrote: voltage index 40, mode 4 and limit
        // 3.
        assertEquals("1000 V", text(md, R.id.lb_defined_voltage));
        assertEquals("1 GΩ", text(md, R.id.lb_lim));
        assertEquals("01:00", text(md, R.id.lb_timer));
        assertEquals("- - -", text(md, R.id.lb_svt));
        assertEquals("MD10KVX 1234", text(md, R.id.lb_model));
        assertTrue(enabled(R.id.bt_start) && enabled(R.id.bt_setup) && enabled(R.id.bt_printer));
    }

    @Test
    public void idlePollShowsStatusFollowsMeterTestAndSilenceDisconnects() {
        meter.registers[FLAGS] = 0x0006; // printer on, filter on
        startReady();
        // Waits for the status block to be read, then idles so the answer is applied to the views.
        until(() -> sent(meter, "010303500002"), 3000);
        idle(500);
        // The battery register set to 80 in pairMeter selects the 80 % battery drawable.
        assertEquals(R.drawable.bat_80, shadowOf(((android.widget.ImageView) md.findViewById(R.id.ic_battery)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_printer_on_states, icon(R.id.bt_printer));
        assertEquals(1, DeviceCommand.LegacyCommands.getFilterState());

        meter.registers[FLAGS] = 0x2000; // remote control locked
        until(() -> overlayTitle().equals(md.getString(R.string.md_remote_control_locked)), 3000);
        assertFalse(enabled(R.id.bt_start));
        // Clearing the flags unlocks the screen and also clears the printer bit set above, so the
        // printer icon goes off.
        meter.registers[FLAGS] = 0;
        until(() -> enabled(R.id.bt_start), 3000);
        assertEquals(R.drawable.ic_printer_off_states, icon(R.id.bt_printer));

        // A reading with flags 1 that the app never started still switches the screen to the
        // running state.
        status(meter, 1, 3, 2.5e9f, 1000f, 4e-7f); // a test started on the meter
        until(() -> message().equals(md.getString(R.string.md_test_running)), 4000);
        until(() -> text(md, R.id.lb_time_elapsed).equals("00:03"), 2000);
        assertEquals("42", text(md, R.id.lb_test_number));
        assertEquals(View.VISIBLE, md.findViewById(R.id.bt_stop).getVisibility());

        // With the meter silent, the test allows up to 20 s for the app to report the disconnect.
        meter.answering = false;
        until(() -> message().equals(md.getString(R.string.md_disconnected)), 20000);
        assertFalse(enabled(R.id.bt_start));
    }

    @Test
    public void disconnectThenChangeDevice() {
        startReady();
        shadowOf(md).clickMenuItem(R.id.disconnect);
        idle(300);
        assertEquals(md.getString(R.string.md_disconnected), message());
        assertFalse(enabled(R.id.bt_start));
        // The request count is taken right after the disconnect. It must stay the same for 2 s,
        // which shows that polling stopped.
        int before = meter.requests.size();
        idle(2000);
        assertEquals(before, meter.requests.size());
        shadowOf(md).clickMenuItem(R.id.changedevice);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.soldarix.bluelogg.bluetooth.EnableBluetooth", next.getComponent().getClassName());
        // Changing the device starts the Bluetooth enabling screen and finishes this one.
        assertTrue(md.isFinishing());
    }

    @Test
    public void holdingStartRunsTheTestWithLiveValuesChartsAndResults() {
        startReady();
        View start = md.findViewById(R.id.bt_start);
        touch(start, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(start, MotionEvent.ACTION_UP);
        idle(300);
        // A 1 s hold only shows the hold-start prompt and sends no START.
        assertEquals(md.getString(R.string.md_hold_start), message());
        assertFalse(sent(meter, START));
        // a hold that the system cancels ends the same way
        touch(start, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(start, MotionEvent.ACTION_CANCEL);
        idle(3000);
        assertFalse(sent(meter, START));
        // A cancelled touch also leaves the button unpressed and sends nothing, even after 3 s of
        // idling.
        assertFalse(start.isPressed());

        holdStart();
        // At least three buzzer requests go out during the 3 s hold.
        assertTrue(count(meter, BUZZER) >= 3);
        meterRuns(0, 7);
        assertEquals(md.getString(R.string.md_test_running), message());
        assertEquals("00:07", text(md, R.id.lb_time_elapsed));
        // The readings are 2.5e9 Ω, 1000 V and 4e-7 A, which appear as 2.50 GΩ, 1.00 kV and 400
        // nA.
        assertEquals("2.50 GΩ", text(md, R.id.lb_resistance));
        assertEquals("1.00 kV", text(md, R.id.lb_voltage));
        assertEquals("400 nA", text(md, R.id.lb_current));
        assertEquals("42", text(md, R.id.lb_test_number));
        meterRuns(8, 11);
        // After readings for seconds 0 to 11, each chart page holds two points and the table page
        // two rows, fewer than the twelve readings sent.
        assertEquals(2, points(0));
        assertEquals(2, points(1));
        assertEquals(2, points(2));
        assertEquals(2, page(3).getRowCount());
        // Saving stays off while the test runs and is turned on by the finishing reading.
        assertFalse(enabled(R.id.button_save));

        meterFinishes();
        assertEquals("47 nF", text(md, R.id.lb_result_capacitance));
        assertEquals("2.5", text(md, R.id.lb_result_pi));
        assertEquals("1.25", text(md, R.id.lb_result_dai));
        assertTrue(enabled(R.id.button_save));
        assertTrue(enabled(R.id.bt_start));
    }

    @Test
    public void stopButtonAndLeavingTheScreenStopTheTest() {
        startReady();
        holdStart();
        meterRuns(0, 3);
        md.findViewById(R.id.bt_stop).performClick();
        until(() -> sent(meter, STOP), 2000);
        meterFinishes();
        assertEquals(View.VISIBLE, md.findViewById(R.id.bt_start).getVisibility());

        // The log is cleared so that the sent(STOP) wait below can only match a stop caused by
        // pausing.
        meter.requests.clear();
        meter.registers[0x2002] = 0;
        holdStart();
        meterRuns(0, 2);
        // Pausing the activity, as leaving the screen does, sends STOP. On return, the overlay
        // reports that the test was stopped.
        controller.pause();
        until(() -> sent(meter, STOP), 2000);
        controller.resume();
        assertEquals(md.getString(R.string.md_test_stopped), overlayTitle());
    }

    @Test
    public void printerTurnsOnAndOff() {
        startReady();
        md.findViewById(R.id.bt_printer).performClick();
        until(() -> sent(meter, PRINTER), 2000);
        // After the first click, the icon turns on even though the meter's flags still read 0.
        until(() -> icon(R.id.bt_printer) == R.drawable.ic_printer_on_states, 2000);
        meter.registers[FLAGS] = 0x0002; // the meter's printer is on
        meter.requests.clear();
        md.findViewById(R.id.bt_printer).performClick();
        // With the meter now reporting the printer on, the same request is sent again. The icon
        // goes off only once the flags read 0.
        until(() -> sent(meter, PRINTER), 2000);
        meter.registers[FLAGS] = 0;
        until(() -> icon(R.id.bt_printer) == R.drawable.ic_printer_off_states, 3000);
    }

    @Test
    public void setupIsWrittenReadBackAndSyncedAfterAChangeOnTheMeter() {
        startReady();
        Md10kvxHost.setup(meter, 80, 5, 1); // changed on the meter: 2000 V, 03:00, 10 MΩ
        // The 0x1000 flag reports a setup change made on the meter. The app clears it by writing
        // the flag register back to 0.
        meter.registers[FLAGS] = 0x1000;
        until(() -> overlayTitle().equals(md.getString(R.string.md_configurations_changed)), 3000);
        until(() -> meter.registers[FLAGS] == 0, 2000); // reset written
        ViewGroup overlay = md.findViewById(R.id.md10kvx_overlay);
        // Confirming reads the setup back, and the main labels change to 2000 V, 03:00 and 10 MΩ.
        overlay.findViewById(R.id.bt_confirm).performClick();
        until(() -> text(md, R.id.lb_defined_voltage).equals("2000 V"), 3000);
        assertEquals("03:00", text(md, R.id.lb_timer));
        assertEquals("10 MΩ", text(md, R.id.lb_lim));

        md.findViewById(R.id.bt_setup).performClick();
        until(() -> dialog() != null && dialog().findViewById(R.id.sp_opmode) != null && dialog().isShowing(), 3000);
        Dialog setup = dialog();
        // The dialog opens on the setup that was read back, not on the one that pairMeter set.
        assertEquals(3, ((Spinner) setup.findViewById(R.id.sp_timer)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) setup.findViewById(R.id.spinner1)).getSelectedItemPosition());
        Spinner mode = setup.findViewById(R.id.sp_opmode);
        mode.setSelection(1); // SVT:1 locks the limit and the timer
        idle(100);
        assertFalse(setup.findViewById(R.id.sp_lim).isEnabled());
        mode.setSelection(0);
        idle(100);
        assertTrue(setup.findViewById(R.id.sp_lim).isEnabled());
        ((Spinner) setup.findViewById(R.id.spinner1)).setSelection(0);
        idle(100);
        ((Spinner) setup.findViewById(R.id.Spinner01)).setSelection(9);
        idle(100);
        // The voltage shown depends on both spinners. Index 9 with spinner1 at 0 gives 725 V, and
        // index 20 with spinner1 at 2 gives 002,500 V.
        assertEquals("725 V", ((TextView) setup.findViewById(R.id.lb_voltage_set)).getText().toString());
        ((Spinner) setup.findViewById(R.id.spinner1)).setSelection(2);
        idle(100);
        ((Spinner) setup.findViewById(R.id.Spinner01)).setSelection(20);
        ((Spinner) setup.findViewById(R.id.sp_lim)).setSelection(4);
        ((Spinner) setup.findViewById(R.id.sp_timer)).setSelection(1);
        ((Switch) setup.findViewById(R.id.swt_filter)).setChecked(true);
        idle(100);
        assertEquals("002,500 V", ((TextView) setup.findViewById(R.id.lb_voltage_set)).getText().toString());
        setup.findViewById(R.id.bt_save).performClick();
        // Saving sends the new setup block followed by a second command. The main screen then
        // shows 2500 V, and limit position 4 and timer position 1 appear as 10 GΩ and 00:30.
        until(() -> sent(meter, "0110200300030600640003000"), 3000);
        assertTrue(sent(meter, "011020020001020008"));
        until(() -> text(md, R.id.lb_defined_voltage).equals("2500 V"), 3000);
        assertEquals("10 GΩ", text(md, R.id.lb_lim));
        assertEquals("00:30", text(md, R.id.lb_timer));
        // Operating mode 0 leaves the SVT label empty.
        assertEquals("- - -", text(md, R.id.lb_svt));
    }

    @Test
    public void savedTestsAreListedLoadedAndDeletedWithTheirFiles() throws Exception {
        startReady();
        runTest(42, 6);
        md.findViewById(R.id.button_save).performClick();
        // Once stored, the test can be exported and given a voice note or a photo, and it cannot
        // be saved again.
        assertTrue(enabled(R.id.bt_export) && enabled(R.id.bt_record) && enabled(R.id.bt_picture));
        assertFalse(enabled(R.id.button_save));
        runTest(43, 11);
        md.findViewById(R.id.button_save).performClick();

        md.findViewById(R.id.button_manager).performClick();
        Dialog manager = dialog();
        ListView list = manager.findViewById(R.id.listview);
        // Robolectric's ListView builds no child views until populateItems, and getChildAt needs
        // them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        // The order of the two rows is not fixed, so the row for test 42 is found by its label.
        int first = ((TextView) list.getChildAt(0).findViewById(R.id.recorded_index)).getText().toString().equals("# 42") ? 0 : 1;
        assertEquals("MD10KVX 1234", ((TextView) list.getChildAt(first).findViewById(R.id.recorded_description)).getText().toString());
        list.performItemClick(list.getChildAt(first), first, first);
        idle(300);
        assertEquals("42", text(md, R.id.lb_test_number));
        assertEquals("47 nF", text(md, R.id.lb_result_capacitance));
        // The run for test 42 went up to second 6, yet the loaded test shows 00:05, with one chart
        // point and one table row.
        assertEquals("00:05", text(md, R.id.lb_time_elapsed));
        assertEquals(1, points(0));
        assertEquals(1, page(3).getRowCount());

        // the open test is 42: deleting 43 removes 43's photo and voice note, not 42's
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(new java.util.Date());
        // Splitting at the first two underscores drops the model and the serial. For a table named
        // MODEL_SERIAL_42_Y_M_D_T, the remaining part without underscores is 42YMDT, the base name
        // of that test's photo and voice note.
        String name43 = tableOf(43).split("_", 3)[2].replace("_", "");
        String name42 = tableOf(42).split("_", 3)[2].replace("_", "");
        assertTrue(name42.startsWith("42" + stamp));
        for (String n : new String[] {name42 + ".jpg", name42 + ".3gp", name43 + ".jpg", name43 + ".3gp"}) {
            // Empty files are enough, because only whether they exist is checked after the delete.
            assertTrue(resultFile(n).createNewFile());
        }
        md.findViewById(R.id.button_manager).performClick();
        manager = dialog();
        list = manager.findViewById(R.id.listview);
        manager.findViewById(R.id.bt_confirm).performClick();
        shadowOf(list).populateItems();
        // Marks the row that is not test 42, which is test 43.
        int second = 1 - first;
        ((android.widget.CheckBox) list.getChildAt(second).findViewById(R.id.selection_erase)).setChecked(true);
        manager.findViewById(R.id.bt_delete_selected).performClick();
        idle(100);
        // Deleting test 43 removes its photo and voice note and leaves test 42's files and the
        // open test alone.
        assertFalse(resultFile(name43 + ".jpg").exists() || resultFile(name43 + ".3gp").exists());
        assertTrue(resultFile(name42 + ".jpg").exists() && resultFile(name42 + ".3gp").exists());
        md.findViewById(R.id.button_manager).performClick();
        list = dialog().findViewById(R.id.listview);
        assertEquals(1, list.getCount());
        assertEquals("42", text(md, R.id.lb_test_number));
    }

    private String tableOf(int testNumber) {
        // Uses a fresh TestSession, so the lookup reads the saved records rather than the screen's
        // own session.
        for (com.soldarix.bluelogg.extended.ExtendedRecord r : new TestSession(md).listRecords()) {
            if (r.testNumber.equals("" + testNumber)) return r.tableName;
        }
        throw new AssertionError("no saved test " + testNumber);
    }

    @Test
    public void exportWritesTheChartImagesAndTheReportAndSharesIt() {
        startReady();
        runTest(42, 11);
        md.findViewById(R.id.button_save).performClick();
        md.findViewById(R.id.bt_export).performClick();
        // The wait icon shows right after the click, and the export icon returns within 10 s once
        // the export has finished.
        assertEquals(R.drawable.ic_wait, icon(R.id.bt_export));
        until(() -> icon(R.id.bt_export) == R.drawable.ic_export, 10000);
        File device = new File(Environment.getExternalStorageDirectory(), md.getString(R.string.company) + "/MD10KVX");
        // The temp folder must hold exactly three chart images, and the device folder exactly one
        // report for serial 1234 and test 42.
        String[] images = new File(device, "temp").list();
        assertNotNull(images);
        assertEquals(3, images.length);
        String[] reports = device.list((dir, name) -> name.startsWith("Report_MD10KVX_1234_42_") && name.endsWith(".pdf"));
        assertEquals(1, reports.length);
        assertTrue(new File(device, reports[0]).length() > 0);
        // Peeking leaves the intent in place, so getNextStartedActivity can still take it on the
        // next line.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }

    @Test
    public void gpsFixPhotoAndVoiceNoteForTheTest() {
        // A back-facing camera is registered so the picture button has a camera to open. tearDown
        // clears it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        startReady();
        runTest(42, 6);
        md.findViewById(R.id.button_save).performClick();

        Settings.Secure.putString(md.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        LocationManager locations = (LocationManager) md.getSystemService(Context.LOCATION_SERVICE);
        // The location providers are allowed and GPS is enabled before the GPS button is pressed.
        // The fix arrives 100 ms after the press.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        md.findViewById(R.id.bt_gps).performClick();
        idle(100);
        ScreenHost.simulateFix(locations, -23.5505199, -46.6333099, 812.9, 4.0f);
        idle(200);
        assertEquals(R.drawable.ic_gps_small_details, icon(R.id.bt_gps));
        TestSession saved = new TestSession(md);
        saved.loadRecord(tableOf(42));
        // The saved latitude is cut, not rounded, to six decimals, so the seventh digit of the fix
        // is dropped.
        assertEquals("-23.550519", saved.getGpsLatitude());

        md.findViewById(R.id.bt_record).performClick();
        Dialog audio = dialog();
        assertEquals("42", ((TextView) audio.findViewById(R.id.txt_test_number)).getText().toString());
        audio.findViewById(R.id.btn_record).performClick();
        idle(1000);
        audio.findViewById(R.id.btn_stop_recording).performClick();
        idle(100);
        // The voice note is written to the results folder, named from the test number with a .3gp
        // extension.
        File[] notes = resultFile("").listFiles((dir, name) -> name.startsWith("42") && name.endsWith(".3gp"));
        assertEquals(1, notes.length);
        assertTrue(notes[0].length() > 0);
        audio.findViewById(R.id.btn_close_dlg).performClick();

        // The number of shown dialogs is counted first, so the wait below ends only when the
        // camera dialog appears.
        int shown = ShadowDialog.getShownDialogs().size();
        md.findViewById(R.id.bt_picture).performClick();
        until(() -> ShadowDialog.getShownDialogs().size() > shown, 10000);
        View capture = ShadowDialog.getLatestDialog().findViewById(R.id.button_capture);
        // the camera dialog lives on the capture's own looper thread
        capture.post(capture::performClick);
        // The photo's name is derived from the table name the same way as in the delete test.
        File photo = resultFile(tableOf(42).split("_", 3)[2].replace("_", "") + ".jpg");
        until(() -> photo.length() > 0, 10000);
        // the dialog shown turns the wait icon back into the picture button
        until(() -> enabled(R.id.bt_picture), 3000);
        assertEquals(R.drawable.ic_picture_small, icon(R.id.bt_picture));
    }

    @Test
    public void infoChartToggleAndBackAsksBeforeClosing() {
        startReady();
        // The chart and info views are switched by layout height. On start, the chart pager is 0
        // high.
        assertEquals(0, md.findViewById(R.id.pager).getLayoutParams().height);
        md.findViewById(R.id.bt_chart).performClick();
        idle(100);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, md.findViewById(R.id.pager).getLayoutParams().height);
        assertEquals(0, md.findViewById(R.id.info_a).getLayoutParams().height);
        assertEquals(R.drawable.ic_info_screen, icon(R.id.bt_chart));
        md.findViewById(R.id.bt_chart).performClick();
        idle(100);
        assertEquals(0, md.findViewById(R.id.pager).getLayoutParams().height);
        assertEquals(R.drawable.ic_chart_small, icon(R.id.bt_chart));

        md.onBackPressed();
        Dialog exit = dialog();
        assertEquals(md.getString(R.string.md_close_app), ((TextView) exit.findViewById(R.id.dlg_title)).getText().toString());
        // Answering no keeps the activity open. A second back press and a yes finishes it.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(md.isFinishing());
        md.onBackPressed();
        dialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(md.isFinishing());
    }
}
