package com.soldarix.bluelogg.controller;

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

/** Starts Main for an MD10KVR the way the launcher does, with a stand-in meter whose registers a test sets. */
final class MdxxkvrHost {
	static final String MAC = "00:11:22:33:10:10";
	static final String SERIAL = "4711";

	private MdxxkvrHost() {
	}

	/**
	 * An MD10KVR (option level 11) in manual mode at 1000 V with a 100 MΩ limit, PI 10/1 min,
	 * DAI 60/30 s; 1000 stored tests, battery 80 %.
	 */
	static MeterStandIn pairMeter() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
				"android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", false).commit();
		MeterStandIn.reset();
		MeterStandIn meter = MeterStandIn.pair("MD10KVR-" + SERIAL, MAC);
		int[] r = meter.registers;
		r[0x0000] = 1;
		r[0x000F] = 2;
		r[0x000E] = 12;
		r[0x0013] = 11;
		meter.setText(0x0002, 5, "MD10KVR");
		r[0x000C] = 0x5F5E;
		r[0x000D] = 0x1000;
		r[0x0200] = 1000;
		r[0x0351] = 80;
		r[0x2000] = 0x0004;
		r[0x2003] = 1000;
		r[0x2004] = 5;
		int[] manual = {1000, 0, 0, 0xFFFF, 10, 1, 60, 30};
		System.arraycopy(manual, 0, r, 0x2010, manual.length);
		putFloat(r, 0x2011, 1e8f);
		int[] timer = {2500, 0, 0, 600, 10, 1, 60, 30};
		System.arraycopy(timer, 0, r, 0x2020, timer.length);
		r[0x2030] = 5000;
		r[0x2038] = 60;
		r[0x2039] = 500;
		r[0x2040] = 5000;
		r[0x2043] = 300;
		return meter;
	}

	/** Main with auto-connect off, so that the screen and its menu are up before the link is asked for. */
	static Main start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		intent.putExtra("MAC", MAC);
		intent.putExtra("SERIAL", SERIAL);
		intent.putExtra("MODEL", "MD10KVR");
		intent.putExtra("ID", 10);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		shadowOf(main).clickMenuItem(com.sourcetronic.remote.R.id.connect);
		return main;
	}

	/** The live block: elapsed seconds, test number and the R, V and I floats. */
	static void measure(MeterStandIn meter, int flags, int seconds, int test, float ohms, float volts, float amps) {
		int[] r = meter.registers;
		r[0x0352] = seconds;
		r[0x0353] = test;
		putFloat(r, 0x0354, ohms);
		putFloat(r, 0x0356, volts);
		putFloat(r, 0x0358, amps);
		r[0x0350] = flags;
	}

	static void putFloat(int[] registers, int address, float value) {
		int bits = Float.floatToIntBits(value);
		registers[address] = bits >>> 16;
		registers[address + 1] = bits & 0xFFFF;
	}

	/** Runs the main looper while the meter answers on its own thread, until the condition holds. */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		for (long t = 0; t < maxMillis; t += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}
}
