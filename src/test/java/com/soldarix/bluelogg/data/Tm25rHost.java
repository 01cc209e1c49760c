package com.soldarix.bluelogg.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.soldarix.bluelogg.Main;
import com.soldarix.host.MeterStandIn;
import com.soldarix.meter.MeterProtocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts Main for a TM25R the way the launcher does, with a stand-in meter whose registers a test sets. */
final class Tm25rHost {
	static final String MAC = "00:11:22:33:25:25";
	static final String SERIAL = "2501";
	/** 2024-03-07 15:04:05 on the meter's own (local) clock. */
	static final long CLOCK = 1709823845L;

	static final int MODE = 0x0080, INDEX = 0x0081, ACTION = 0x0082, RECORDS = 0x0200;
	static final int R = 0x0340, RC = 0x0342, C = 0x0344, L = 0x0345, STATUS = 0x0346, BATTERY = 0x0347;

	private Tm25rHost() {
	}

	/** A meter with memory map 1, firmware 12, normal mode, 1000 stored records, printer ready and 80 % battery. */
	static MeterStandIn pairMeter() {
		// the controller turns the ':' and CRLF off for every frame (static); each run starts from the default
		MeterProtocol.setMode(1);
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
				"org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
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
		MeterStandIn meter = MeterStandIn.pair("TM25R-" + SERIAL, MAC);
		int[] r = meter.registers;
		r[0x0000] = 1;
		r[0x000E] = 12;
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
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		intent.putExtra("MAC", MAC);
		intent.putExtra("SERIAL", SERIAL);
		intent.putExtra("MODEL", "TM25R");
		intent.putExtra("ID", 25);
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** The live block: R and Rc in ohms, C in nF, L in µH. */
	static void measure(MeterStandIn meter, float ohms, float ohmsC, int nanofarads, int microhenries) {
		int[] r = meter.registers;
		putFloat(r, R, ohms);
		putFloat(r, RC, ohmsC);
		r[C] = nanofarads;
		r[L] = microhenries;
	}

	static void putFloat(int[] registers, int address, float value) {
		int bits = Float.floatToIntBits(value);
		registers[address] = bits >>> 16;
		registers[address + 1] = bits & 0xFFFF;
	}

	/** Local wall-clock seconds held in the meter's clock registers. */
	static long clock(MeterStandIn meter) {
		return ((long) meter.registers[0x000C] << 16) | meter.registers[0x000D];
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
