package com.soldarix.bluelogg.controller2;

import android.app.Application;
import android.content.Intent;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts Main for an MPK257 the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Mpk257Host {
	static final String MAC = "00:11:22:33:02:57";
	static final String SERIAL = "0257";
	static MeterStandIn meter;

	private Mpk257Host() {
	}

	/** Memory map 4, firmware 14, autosave off, ISO dates, 24 h, °C, copper, range 10 A, 30 records, clock now (UTC). */
	static MeterStandIn pairMeter() {
		Application app = ScreenHost.preparePhone();
		// Auto-connect is on for this meter, and the formats stored here are in place before Main
		// starts.
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", true)
				.putInt("dateFormat", 2).putInt("timeFormat", 4).commit();
		// The MPK257's own preferences are cleared so that nothing from an earlier test carries
		// over.
		app.getSharedPreferences("BLUELOGGMPK257", 0).edit().clear().commit();
		MeterStandIn.reset();
		meter = MeterStandIn.pair("MPK257-" + SERIAL, MAC);
		ScreenHost.follow();
		int[] r = meter.registers;
		r[0x0000] = 4;
		r[0x0016] = 14;
		r[0x2000] = 0x0004;
		r[0x2001] = 0;
		r[0x2002] = 5;
		// The float takes 0x2006 and 0x2007, so the next word is 0x2008.
		ScreenHost.putFloat(r, 0x2006, 0.00393f);
		r[0x2008] = 50;
		r[0x2009] = 60;
		r[0x0200] = 30;
		r[0x0351] = 80;
		long seconds = System.currentTimeMillis() / 1000;
		// High word first: 1,600,000,000 s would be written as 0x5F5E and 0x1000.
		r[0x0018] = (int) (seconds >> 16);
		r[0x0019] = (int) (seconds & 0xFFFF);
		return meter;
	}

	static Main start() {
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, SERIAL, "MPK257", 257);
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** A running status block at 0x0350: flags, battery, elapsed s, test no., R, Rc, I, T, V, setpoint, date. */
	static void running(int flags, int elapsed, int testNumber, float ohms, float ohmsComp, float amps, float celsius) {
		int[] r = meter.registers;
		r[0x0351] = 80;
		r[0x0352] = elapsed;
		r[0x0353] = testNumber;
		ScreenHost.putFloat(r, 0x0354, ohms);
		ScreenHost.putFloat(r, 0x0356, ohmsComp);
		ScreenHost.putFloat(r, 0x0358, amps);
		ScreenHost.putFloat(r, 0x035A, celsius);
		ScreenHost.putFloat(r, 0x035C, 0.5f);
		r[0x035E] = 500;
		r[0x035F] = 0x6000;
		r[0x0360] = 0;
		// The flags change last, after the values they announce.
		r[0x0350] = flags;
	}

	/** The main looper 10 ms at a time, the clock no faster than real time, so a slow meter thread never trips Main's watchdog. */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		return ScreenHost.waitFor(condition, maxMillis, 10, 10, meter);
	}

	static void run(long millis) {
		// The condition never holds, so this always runs the full time.
		waitFor(() -> false, millis);
	}
}
