package com.soldarix.bluelogg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.host.MeterStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests and their hosts share: a phone with storage mounted and rights granted,
 * the launcher's intent for a paired meter, the meter's float registers, the main looper run while
 * the stand-in meter answers on its own thread, GPS fixes and the views that the screens show.
 */
public final class ScreenHost {
	private static int seen;

	private ScreenHost() {
	}

	/** Storage mounted, every sound one second of audio, the app's rights granted. */
	public static Application preparePhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// every sound (the shutter, a voice note) plays as one second of audio
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
				"android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN");
		return app;
	}

	/** As {@link #preparePhone()}, with the launcher's auto-connect setting. */
	public static Application preparePhone(boolean autoConnect) {
		Application app = preparePhone();
		app.getSharedPreferences("BLUELOGG", 0).edit().putBoolean("autoConn", autoConnect).commit();
		return app;
	}

	/** Android's own DOM parser honours id attributes for getElementById, as on a phone. */
	public static void usePhoneXmlParser() {
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
				"org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
	}

	/** The intent the launcher sends for the meter named MODEL-SERIAL. */
	public static Intent launchIntent(Class<? extends Activity> screen, String mac, String serial, String model, int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("MAC", mac);
		intent.putExtra("SERIAL", serial);
		intent.putExtra("MODEL", model);
		intent.putExtra("ID", id);
		return intent;
	}

	/** Two registers holding a float as the meter keeps it. */
	public static void putFloat(int[] registers, int address, float value) {
		int bits = Float.floatToIntBits(value);
		registers[address] = bits >>> 16;
		registers[address + 1] = bits & 0xFFFF;
	}

	/** From now on, {@link #waitFor(BooleanSupplier, long, long, long, MeterStandIn)} counts this meter's requests from none. */
	public static void follow() {
		seen = 0;
	}

	/** Runs the main looper while the meter answers on its own thread, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long maxMillis) {
		return waitFor(condition, maxMillis, 20, 2, null);
	}

	/**
	 * Runs the main looper step ms at a time (pausing pause ms of real time after each) until the
	 * condition holds. When the meter (if any) has taken a new request, the clock waits (in real
	 * time) until its reply is posted to the looper.
	 */
	public static boolean waitFor(BooleanSupplier condition, long maxMillis, long step, long pause, MeterStandIn meter) {
		for (long t = 0; t < maxMillis; t += step) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			sleep(pause);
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

	/** Lets the main looper run 50 ms at a time for the given time, pausing first for the meter each time. */
	public static void idle(long millis, long pause) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the screen 50 ms at a time until the condition holds, for at most the given screen time. */
	public static void until(BooleanSupplier condition, long millis, long pause) {
		for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
			idle(50, pause);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("not reached in " + millis + " ms");
		}
	}

	/** Closes the screen (if it was started) and unpairs every stand-in meter. */
	public static void close(Main main) {
		if (main != null) {
			main.closeApp();
		}
		MeterStandIn.reset();
	}

	/** The first list in the view's tree, or null. */
	public static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A GPS fix, taken now, that the location service hands to its listeners. */
	public static void simulateFix(LocationManager locations, double latitude, double longitude, double altitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setAltitude(altitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
