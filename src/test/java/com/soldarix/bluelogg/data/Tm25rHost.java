package com.soldarix.bluelogg.data;

import android.content.Intent;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.meter.MeterProtocol;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts Main for a TM25R the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Tm25rHost {
	static final String MAC = "00:11:22:33:25:25";
	static final String SERIAL = "2501";
	/** 2024-03-07 15:04:05 on the meter's own (local) clock. */
	static final long CLOCK = 1709823845L;

	/**
	 * Register addresses on the meter that the tests read and write.
	 */
	static final int MODE = 0x0080, INDEX = 0x0081, ACTION = 0x0082, RECORDS = 0x0200;
	/**
	 * R and RC are floats spanning two registers each (0x0340–0x0341, 0x0342–0x0343), so C follows
	 * at 0x0344.
	 */
	static final int R = 0x0340, RC = 0x0342, C = 0x0344, L = 0x0345, STATUS = 0x0346, BATTERY = 0x0347;

	private Tm25rHost() {
	}

	/** A meter with memory map 1, firmware 12, normal mode, 1000 stored records, printer ready and 80 % battery. */
	static MeterStandIn pairMeter() {
		// the controller turns the ':' and CRLF off for every frame (static); each run starts from the default
		MeterProtocol.setMode(1);
		ScreenHost.usePhoneXmlParser();
		ScreenHost.preparePhone(true);
		MeterStandIn.reset();
		MeterStandIn meter = MeterStandIn.pair("TM25R-" + SERIAL, MAC);
		int[] r = meter.registers;
		r[0x0000] = 1;
		r[0x000E] = 12;
		// High word first, in the same order clock() reads them back.
		r[0x000C] = (int) (CLOCK >>> 16);
		r[0x000D] = (int) (CLOCK & 0xFFFF);
		r[MODE] = 0;
		r[INDEX] = 7;
		r[RECORDS] = 1000;
		r[STATUS] = 0x0008;
		r[BATTERY] = 80;
		return meter;
	}

	static ActivityController<Main> start() {
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, SERIAL, "TM25R", 25);
		// setup() runs the full create–start–resume cycle before the test sees the activity.
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** The live block: R and Rc in ohms, C in nF, L in µH. */
	static void measure(MeterStandIn meter, float ohms, float ohmsC, int nanofarads, int microhenries) {
		int[] r = meter.registers;
		// Each float takes two registers through putFloat.
		ScreenHost.putFloat(r, R, ohms);
		ScreenHost.putFloat(r, RC, ohmsC);
		r[C] = nanofarads;
		r[L] = microhenries;
	}

	/** Local wall-clock seconds held in the meter's clock registers. */
	static long clock(MeterStandIn meter) {
		// The cast to long comes before the shift, so a high word of 0x8000 or more cannot
		// overflow an int.
		return ((long) meter.registers[0x000C] << 16) | meter.registers[0x000D];
	}
}
