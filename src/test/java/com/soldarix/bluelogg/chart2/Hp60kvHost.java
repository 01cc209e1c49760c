package com.soldarix.bluelogg.chart2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.soldarix.bluelogg.Main;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts Main for an HP60KV the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Hp60kvHost {
	static final String MAC = "00:11:22:33:60:60";
	static final String SERIAL = "12345";
	static MeterStandIn meter;
	private static int seen;

	private Hp60kvHost() {
	}

	/** A meter with memory map 1, hardware 2, the given firmware and manual mode (5 kV set, 10 kV max, 3 mA). */
	static MeterStandIn pairMeter(int firmware) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// every sound (the shutter, a voice note) plays as one second of audio
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
				"android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", true).commit();
		MeterStandIn.reset();
		meter = MeterStandIn.pair("HP60KV-" + SERIAL, MAC);
		seen = 0;
		int[] r = meter.registers;
		r[0x0000] = 1;
		r[0x000F] = 2;
		r[0x000E] = firmware;
		r[0x0352] = 50;
		r[0x2010] = 100;
		r[0x2011] = 3;
		r[0x2018] = 80;
		r[0x2019] = 2;
		r[0x201A] = 120;
		r[0x2020] = 60;
		r[0x2021] = 2;
		r[0x2022] = 60;
		r[0x2023] = 5;
		r[0x2024] = 10;
		r[0x2000] = 0x0004;
		r[0x2005] = 0;
		r[0x0200] = 4096;
		r[0x035C] = 42;
		long clock = com.soldarix.meter.HexCodec.nowSeconds();
		r[0x000C] = (int) (clock >>> 16) & 0xFFFF;
		r[0x000D] = (int) clock & 0xFFFF;
		return meter;
	}

	static ActivityController<Main> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		intent.putExtra("MAC", MAC);
		intent.putExtra("SERIAL", SERIAL);
		intent.putExtra("MODEL", "HP60KV");
		intent.putExtra("ID", 60);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** Status word, extended status, elapsed seconds and the live V, A and ohm floats. */
	static void measure(MeterStandIn meter, int status, int extended, int seconds, float volts, float amps, float ohms) {
		int[] r = meter.registers;
		putFloat(r, 0x0354, volts);
		putFloat(r, 0x0356, amps);
		putFloat(r, 0x0358, ohms);
		r[0x0353] = seconds;
		r[0x0351] = extended;
		r[0x0350] = status;
	}

	static void putFloat(int[] registers, int address, float value) {
		int bits = Float.floatToIntBits(value);
		registers[address] = bits >>> 16;
		registers[address + 1] = bits & 0xFFFF;
	}

	/**
	 * Runs the main looper 20 ms at a time until the condition holds. When the meter has taken a
	 * new request, the clock waits (in real time) until its reply is posted to the looper.
	 */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		for (long t = 0; t < maxMillis; t += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(2);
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
