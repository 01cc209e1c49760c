package com.soldarix.bluelogg.insulation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts MD10KVx the way the launcher does, on a phone with storage mounted and rights granted,
 * and plays the MD10KVx meter on the register stand-in: status block at 0x0350, setup at 0x2003,
 * test number at 0x2001, command register 0x2002.
 */
final class Md10kvxHost {
    static final String MAC = "00:11:22:33:44:66";
    /**
     * Base of the status block. Offset +1 is battery, +2 and +3 are minutes and seconds, and +4,
     * +6 and +8 each hold a two-register float.
     */
    static final int FLAGS = 0x0350;

    private Md10kvxHost() {
    }

    /** On the prepared phone, a meter named as the equipment list expects, idle, 80 % battery, set to 1000 V, 01:00, 1 GΩ. */
    static MeterStandIn pairMeter() {
        ScreenHost.preparePhone();
        MeterStandIn meter = MeterStandIn.pair("MD10KVX-1234", MAC);
        meter.setText(2, 5, "MD10KVX 1.0");
        meter.registers[FLAGS + 1] = 80;
        meter.registers[0x2001] = 42;
        // The indices 40, 4 and 3 are what the screen shows as 1000 V, 01:00 and 1 GΩ.
        setup(meter, 40, 4, 3);
        return meter;
    }

    /** Disconnects the screen if it is still up, lets the link end, and unpairs the meter. */
    static void close(MD10KVx md) {
        if (md != null && !md.isDestroyed()) md.disconnect();
        idle(200);
        MeterStandIn.reset();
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
        // Elapsed time is stored as minutes and seconds: 75 s becomes 1 and 15.
        r[FLAGS + 2] = seconds / 60;
        r[FLAGS + 3] = seconds % 60;
        ScreenHost.putFloat(r, FLAGS + 4, ohms);
        ScreenHost.putFloat(r, FLAGS + 6, volts);
        ScreenHost.putFloat(r, FLAGS + 8, amps);
    }

    static Intent launchIntent() {
        return ScreenHost.launchIntent(MD10KVx.class, MAC, "1234", "MD10KVX", 0);
    }

    /** The window is shown (and the options menu, which connects, built) as on a phone. */
    static ActivityController<MD10KVx> start() {
        ActivityController<MD10KVx> controller = Robolectric.buildActivity(MD10KVx.class, launchIntent()).create().visible();
        // The main looper is drained after visible() so the options menu, which connects, is built
        // before the later lifecycle calls.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.start().postCreate(null).resume();
    }

    /** Lets the main looper run for the given time, the meter answering meanwhile. */
    static void idle(long millis) {
        ScreenHost.idle(millis, 10);
    }

    static void until(BooleanSupplier condition, long millis) {
        ScreenHost.until(condition, millis, 10);
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the point (10, 10) lies inside the view.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static boolean sent(MeterStandIn meter, String hex) {
        // Requests are matched by prefix, so a hex string only needs to give the start of a frame.
        return meter.requests.stream().anyMatch(r -> r.startsWith(hex));
    }

    static long count(MeterStandIn meter, String hex) {
        return meter.requests.stream().filter(r -> r.startsWith(hex)).count();
    }
}
