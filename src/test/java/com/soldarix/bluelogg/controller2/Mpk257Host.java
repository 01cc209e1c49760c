package com.soldarix.bluelogg.controller2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.soldarix.bluelogg.Main;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts Main for an MPK257 the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Mpk257Host {
	static final String MAC = "00:11:22:33:02:57";
	static final String SERIAL = "0257";
	static MeterStandIn meter;
	private static int seen;

	private Mpk257Host() {
	}

	/** Memory map 4, firmware 14, autosave off, ISO dates, 24 h, °C, copper, range 10 A, 30 records, clock now (UTC). */
	static MeterStandIn pairMeter() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
				"android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", true)
				.putInt("dateFormat", 2).putInt("timeFormat", 4).commit();
		app.getSharedPreferences("BLUELOGGMPK257", 0).edit().clear().commit();
		MeterStandIn.reset();
		meter = MeterStandIn.pair("MPK257-" + SERIAL, MAC);
		seen = 0;
		int[] r = meter.registers;
		r[0x0000] = 4;
		r[0x0016] = 14;
		r[0x2000] = 0x0004;
		r[0x2001] = 0;
		r[0x2002] = 5;
		putFloat(r, 0x2006, 0.00393f);
		r[0x2008] = 50;
		r[0x2009] = 60;
		r[0x0200] = 30;
		r[0x0351] = 80;
		long seconds = System.currentTimeMillis() / 1000;
		r[0x0018] = (int) (seconds >> 16);
		r[0x0019] = (int) (seconds & 0xFFFF);
		return meter;
	}

	static Main start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		intent.putExtra("MAC", MAC);
		intent.putExtra("SERIAL", SERIAL);
		intent.putExtra("MODEL", "MPK257");
		intent.putExtra("ID", 257);
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	static void putFloat(int[] registers, int address, float value) {
		int bits = Float.floatToIntBits(value);
		registers[address] = bits >>> 16;
		registers[address + 1] = bits & 0xFFFF;
	}

	/** A running status block at 0x0350: flags, battery, elapsed s, test no., R, Rc, I, T, V, setpoint, date. */
	static void running(int flags, int elapsed, int testNumber, float ohms, float ohmsComp, float amps, float celsius) {
		int[] r = meter.registers;
		r[0x0351] = 80;
		r[0x0352] = elapsed;
		r[0x0353] = testNumber;
		putFloat(r, 0x0354, ohms);
		putFloat(r, 0x0356, ohmsComp);
		putFloat(r, 0x0358, amps);
		putFloat(r, 0x035A, celsius);
		putFloat(r, 0x035C, 0.5f);
		r[0x035E] = 500;
		r[0x035F] = 0x6000;
		r[0x0360] = 0;
		r[0x0350] = flags;
	}

	/**
	 * Runs the main looper 10 ms at a time until the condition holds. When the meter has taken a
	 * new request, the clock waits (in real time) until its reply is posted to the looper.
	 */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		// the clock runs no faster than real time, so a slow meter thread never trips Main's watchdog
		for (long t = 0; t < maxMillis; t += 10) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(10);
			if (meter != null && meter.requests.size() > seen) {
				seen = meter.requests.size();
				for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
					sleep(2);
				}
			}
		}
		return condition.getAsBoolean();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void run(long millis) {
		waitFor(() -> false, millis);
	}
}
