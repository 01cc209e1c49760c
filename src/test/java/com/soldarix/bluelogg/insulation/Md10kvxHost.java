package com.soldarix.bluelogg.insulation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MD10KVx the way the launcher does, on a phone with storage mounted and rights granted,
 * and plays the MD10KVx meter on the register stand-in: status block at 0x0350, setup at 0x2003,
 * test number at 0x2001, command register 0x2002.
 */
final class Md10kvxHost {
    static final String MAC = "00:11:22:33:44:66";
    static final int FLAGS = 0x0350;

    private Md10kvxHost() {
    }

    static void preparePhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
    }

    /** A meter named as the equipment list expects, idle, 80 % battery, set to 1000 V, 01:00, 1 GΩ. */
    static MeterStandIn pairMeter() {
        MeterStandIn meter = MeterStandIn.pair("MD10KVX-1234", MAC);
        meter.setText(2, 5, "MD10KVX 1.0");
        meter.registers[FLAGS + 1] = 80;
        meter.registers[0x2001] = 42;
        setup(meter, 40, 4, 3);
        return meter;
    }

    static void setup(MeterStandIn meter, int voltIndex, int mode, int limit) {
        meter.registers[0x2003] = voltIndex;
        meter.registers[0x2004] = mode;
        meter.registers[0x2005] = limit;
    }

    /** One status reading: flags, elapsed seconds, R (Ω), test voltage (V) and current (A). */
    static void status(MeterStandIn meter, int flags, int seconds, float ohms, float volts, float amps) {
        int[] r = meter.registers;
        r[FLAGS] = flags;
        r[FLAGS + 2] = seconds / 60;
        r[FLAGS + 3] = seconds % 60;
        putFloat(meter, FLAGS + 4, ohms);
        putFloat(meter, FLAGS + 6, volts);
        putFloat(meter, FLAGS + 8, amps);
    }

    static void putFloat(MeterStandIn meter, int address, float value) {
        int bits = Float.floatToIntBits(value);
        meter.registers[address] = (bits >>> 16) & 0xFFFF;
        meter.registers[address + 1] = bits & 0xFFFF;
    }

    static Intent launchIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MD10KVx.class);
        intent.putExtra("MAC", MAC);
        intent.putExtra("SERIAL", "1234");
        intent.putExtra("MODEL", "MD10KVX");
        intent.putExtra("ID", 0);
        return intent;
    }

    /** The window is shown (and the options menu, which connects, built) as on a phone. */
    static ActivityController<MD10KVx> start() {
        ActivityController<MD10KVx> controller = Robolectric.buildActivity(MD10KVx.class, launchIntent()).create().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.start().postCreate(null).resume();
    }

    /** Lets the main looper run for the given time, the meter answering meanwhile. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void until(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            idle(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in " + millis + " ms");
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static boolean sent(MeterStandIn meter, String hex) {
        return meter.requests.stream().anyMatch(r -> r.startsWith(hex));
    }

    static long count(MeterStandIn meter, String hex) {
        return meter.requests.stream().filter(r -> r.startsWith(hex)).count();
    }
}
