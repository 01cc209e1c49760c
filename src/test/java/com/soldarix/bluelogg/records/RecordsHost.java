package com.soldarix.bluelogg.records;

import android.app.Application;
import android.content.Intent;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts Main for an MPK105R the way the launcher does, with a stand-in meter whose registers a test sets. */
final class RecordsHost {
	static final String MAC = "00:11:22:33:01:05";
	static final String SERIAL = "0105";
	static final String MODEL = "MPK105R";
	/**
	 * Static so that waitFor can poll this meter for every test.
	 */
	static MeterStandIn meter;

	private RecordsHost() {
	}

	/**
	 * An MPK105R (code 105, printer): serial 1234, model and version texts, firmware 2.3, setup
	 * auto mode, 24 h, language 0, timer on, 100 A maximum, 50 A target, 60 s, title "LINE 1",
	 * 9 stored blocks, clock now (UTC). Auto-connect is off: the test connects from the menu.
	 */
	static MeterStandIn pairMeter() {
		Application app = ScreenHost.preparePhone();
		// With auto-connect off the test controls when the connection starts.
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", false)
				.putInt("dateFormat", 0).putInt("timeFormat", 4).commit();
		// Clears what an earlier test saved for this model.
		app.getSharedPreferences("BLUELOGG" + MODEL, 0).edit().clear().commit();
		MeterStandIn.reset();
		meter = MeterStandIn.pair(MODEL + "-" + SERIAL, MAC);
		ScreenHost.follow();
		int[] r = meter.registers;
		r[0x0000] = 1234;
		// 105 must match the model code in the launch intent.
		r[0xFFFF] = 105;
		meter.setText(0x0010, 4, MODEL);
		meter.setText(0x0002, 5, "V2.3");
		r[0x000F] = 3;
		r[0x000E] = 2;
		r[0x2000] = 0x0004;
		r[0x2001] = 100;
		r[0x2003] = 50;
		r[0x2004] = 60;
		meter.setText(0x2005, 10, "LINE 1");
		for (int i = 0x2005 + 3; i < 0x2005 + 10; i++) {
			r[i] = 0;
		}
		r[0x0200] = 9;
		long seconds = System.currentTimeMillis() / 1000;
		// Epoch seconds split into a high and a low 16-bit word, e.g. 0x12345678 gives 0x1234 and
		// 0x5678.
		r[0x000C] = (int) (seconds >> 16);
		r[0x000D] = (int) (seconds & 0xFFFF);
		return meter;
	}

	/** The 15 status registers at 0x0350: flags, elapsed s, setpoint base, Ω, A, loop A, date, test no. */
	static void status(int flags, int elapsed, int measured, float ohms, float amps, float loop, int testNumber) {
		int[] r = meter.registers;
		r[0x0351] = elapsed;
		r[0x0352] = measured;
		ScreenHost.putFloat(r, 0x0354, ohms);
		ScreenHost.putFloat(r, 0x0356, amps);
		ScreenHost.putFloat(r, 0x0358, loop);
		long seconds = System.currentTimeMillis() / 1000;
		r[0x035C] = (int) (seconds >> 16);
		r[0x035D] = (int) (seconds & 0xFFFF);
		r[0x035E] = testNumber;
		// The flags go last, so the new state appears only once the other words are in place.
		r[0x0350] = flags;
	}

	static Main start() {
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, SERIAL, MODEL, 105);
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** The main looper 10 ms at a time, the clock no faster than real time, so a slow meter thread never trips Main's watchdog. */
	static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		return ScreenHost.waitFor(condition, maxMillis, 10, 10, meter);
	}

	static void run(long millis) {
		// The condition never holds, so the looper always runs for the full time.
		waitFor(() -> false, millis);
	}
}
