package com.soldarix.bluelogg.chart2;

import android.content.Intent;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts Main for an HP60KV the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Hp60kvHost {
	static final String MAC = "00:11:22:33:60:60";
	static final String SERIAL = "12345";
	/**
	 * Static, so waitFor can watch this meter's requests. Each pairMeter call replaces it.
	 */
	static MeterStandIn meter;

	private Hp60kvHost() {
	}

	/** A meter with memory map 1, hardware 2, the given firmware and manual mode (5 kV set, 10 kV max, 3 mA). */
	static MeterStandIn pairMeter(int firmware) {
		ScreenHost.preparePhone(true);
		MeterStandIn.reset();
		meter = MeterStandIn.pair("HP60KV-" + SERIAL, MAC);
		ScreenHost.follow();
		int[] r = meter.registers;
		r[0x0000] = 1;
		r[0x000F] = 2;
		r[0x000E] = firmware;
		// Register 0x0352 is not one of the parameters listed above. It is set here for the app's
		// reads.
		r[0x0352] = 50;
		// Register 0x2010 is in 0.1 kV units: 100 shows "10.0 kV", 120 shows "12.0 kV".
		r[0x2010] = 100;
		r[0x2011] = 3;
		// Auto-mode values: 80 in 100 V units reads "8000 V", 2 reads "2 mA", 120 s reads "02:00".
		r[0x2018] = 80;
		r[0x2019] = 2;
		r[0x201A] = 120;
		r[0x2020] = 60;
		r[0x2021] = 2;
		r[0x2022] = 60;
		r[0x2023] = 5;
		r[0x2024] = 10;
		r[0x2000] = 0x0004;
		// 0 is read as manual mode, 1 as auto.
		r[0x2005] = 0;
		// Used memory. 4096 shows as "50 %" free.
		r[0x0200] = 4096;
		// The test number shown for saved tests, padded as "00042".
		r[0x035C] = 42;
		long clock = com.soldarix.meter.HexCodec.nowSeconds();
		// High and low 16 bits of the clock, each masked to 0..65535.
		r[0x000C] = (int) (clock >>> 16) & 0xFFFF;
		r[0x000D] = (int) clock & 0xFFFF;
		return meter;
	}

	static ActivityController<Main> start() {
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, SERIAL, "HP60KV", 60);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** Status word, extended status, elapsed seconds and the live V, A and ohm floats. */
	static void measure(MeterStandIn meter, int status, int extended, int seconds, float volts, float amps, float ohms) {
		int[] r = meter.registers;
		ScreenHost.putFloat(r, 0x0354, volts);
		ScreenHost.putFloat(r, 0x0356, amps);
		ScreenHost.putFloat(r, 0x0358, ohms);
		r[0x0353] = seconds;
		r[0x0351] = extended;
		// The status word is written last. The meter answers on its own thread, so a poll never
		// sees the new status with old readings.
		r[0x0350] = status;
	}

	/**
	 * Runs the main looper 20 ms at a time until the condition holds. When the meter has taken a
	 * new request, the clock waits (in real time) until its reply is posted to the looper.
	 */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		return ScreenHost.waitFor(condition, maxMillis, 20, 2, meter);
	}

	static void run(long millis) {
		// The condition never holds, so this just runs the full time.
		waitFor(() -> false, millis);
	}
}
