package com.soldarix.bluelogg.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;

/** Starts Main for an MD10KVR the way the launcher does, with a stand-in meter whose registers a test sets. */
final class MdxxkvrHost {
	/**
	 * The clock is two words, high word first: 0x5F5E and 0x1000 together make 1,600,000,000 s.
	 */
	static final String MAC = "00:11:22:33:10:10";
	static final String SERIAL = "4711";

	private MdxxkvrHost() {
	}

	/**
	 * An MD10KVR (option level 11) in manual mode at 1000 V with a 100 MΩ limit, PI 10/1 min,
	 * DAI 60/30 s; 1000 stored tests, battery 80 %.
	 */
	static MeterStandIn pairMeter() {
		ScreenHost.preparePhone(false);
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
		// The two zeros only hold the place of the limit float, which putFloat writes over 0x2011
		// and 0x2012, so the copy has to come first.
		int[] manual = {1000, 0, 0, 0xFFFF, 10, 1, 60, 30};
		System.arraycopy(manual, 0, r, 0x2010, manual.length);
		ScreenHost.putFloat(r, 0x2011, 1e8f);
		// Same layout as the manual block. Its 600 s shows as 10:00 in the setup test, and that
		// test expects the entry at 0x2026 (60 here) to become 90.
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
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, SERIAL, "MD10KVR", 10);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		shadowOf(main).clickMenuItem(com.sourcetronic.remote.R.id.connect);
		return main;
	}

	/** The live block: elapsed seconds, test number and the R, V and I floats. */
	static void measure(MeterStandIn meter, int flags, int seconds, int test, float ohms, float volts, float amps) {
		int[] r = meter.registers;
		r[0x0352] = seconds;
		r[0x0353] = test;
		ScreenHost.putFloat(r, 0x0354, ohms);
		ScreenHost.putFloat(r, 0x0356, volts);
		ScreenHost.putFloat(r, 0x0358, amps);
		// The flags change last, once the values they announce are in place.
		r[0x0350] = flags;
	}
}
