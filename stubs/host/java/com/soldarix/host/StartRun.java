/*
 * The start, host part only (see README): runs the launcher under Robolectric with one stand-in
 * meter per entry of R.array.equipment_list paired (named PREFIX-0001), prints the launcher's
 * list, opens the meter given by -Dmeter=NAME, lets its screen connect, prints the texts that the
 * screen shows and writes a PNG of each screen, and of each further page of its pager, under
 * target/start/ (the build directory). Its name keeps it out of the normal test run:
 *   mvn -B test -Dtest=StartRun -Dmeter=EM4058-0001 -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.soldarix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.bluetooth.BluetoothDeviceItem;
import com.soldarix.bluelogg.bluetooth.DeviceListAdapter;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    private File out;

    @Test
    public void start() throws Exception {
        String chosen = System.getProperty("meter", "EM4058-0001");
        // the build directory (target/ unless -Dbuild.dir) is where the resource package is
        Properties config = new Properties();
        config.load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties"));
        out = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "start");
        // On a phone, the location, Bluetooth and storage permissions are asked of the user while
        // the app runs. Here they are granted before any screen starts, so no permission prompt
        // appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric's media player rejects a data source it has no info for. Here every source
        // plays as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        out.mkdirs();

        // one meter a family: memory map 1, model text at 2, date at 12, versions at 14 and 15
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.equipment_list);
        long seconds = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
        for (int i = 0; i < entries.length; i++) {
            String prefix = entries[i].split(":")[0];
            MeterStandIn meter = MeterStandIn.pair(prefix + "-0001", String.format("00:11:22:33:44:%02X", i + 1));
            meter.registers[0] = 1;
            meter.setText(2, 5, prefix);
            meter.registers[12] = (int) (seconds >> 16);
            meter.registers[13] = (int) (seconds & 0xFFFF);
            meter.registers[14] = 5;
            meter.registers[15] = 1;
        }

        EnableBluetooth launcher = Robolectric.buildActivity(EnableBluetooth.class).setup().get();
        run(200);
        ListView list = launcher.findViewById(R.id.list);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        System.out.println("== launcher list");
        int index = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            BluetoothDeviceItem item = adapter.getDevice(i);
            System.out.println("  " + item.getModel() + " " + item.getSerial() + "  " + item.getAddress());
            if ((item.getModel() + "-" + item.getSerial()).equals(chosen)) {
                index = i;
            }
        }
        png(launcher, "launcher");
        if (index < 0) {
            throw new AssertionError("no meter " + chosen + " in the list");
        }

        list.performItemClick(adapter.getView(index, null, list), index, index);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("== opens " + next.getComponent().getClassName() + " " + next.getExtras());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        run(4000);
        System.out.println("== " + screenClass.getSimpleName() + (screen.isFinishing() ? " (finished)" : "") + " shows");
        print(screen.getWindow().getDecorView());
        png(screen, chosen);
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.pager);
        for (int page = 1; pager != null && pager.isShown() && pager.getAdapter() != null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            run(300);
            png(screen, chosen + "-page" + page);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("== PNGs in " + out.getAbsolutePath());
    }

    /** Runs the main looper in step with the clock, so the meter's thread keeps pace. */
    private static void run(int millis) throws InterruptedException {
        // Under Robolectric, the main looper runs only when idled, unlike on a phone. Each step
        // sleeps 10 ms of real time and advances 10 ms of looper time, so
        // SystemClock.uptimeMillis, which the meter thread polls, moves with the wall clock.
        // run(4000), for example, is 400 such steps.
        for (int t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
