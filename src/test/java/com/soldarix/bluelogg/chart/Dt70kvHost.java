package com.soldarix.bluelogg.chart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.soldarix.meter.MeterProtocol;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Starts the DT70KV screen the way the launcher does (Main with the equipment list's extras), on a
 * phone with storage mounted and rights granted, linked to a stand-in glove tester whose registers
 * the test sets as the tester's firmware would.
 */
final class Dt70kvHost {
	static final String MAC = "00:11:22:33:44:70";
	static final int STATUS = 0x0350, RAMP = 0x0351, CYCLE = 0x0352, TEST_NUMBER = 0x0353, HOLD = 0x0356,
			VOLTS = 0x0358, AMPS = 0x035A, POTENTIAL = 0x035C, COMMAND = 0x0400;

	final MeterStandIn meter;
	final ActivityController<Main> controller;
	final Main main;

	private Dt70kvHost(MeterStandIn meter, ActivityController<Main> controller) {
		this.meter = meter;
		this.controller = controller;
		this.main = controller.get();
	}

	/** A tester set to IEC 60903, glove class 1 (index 2), 180 s, leakage limit 100 µA, idle. */
	static Dt70kvHost connect() {
		ScreenHost.preparePhone(true);
		MeterProtocol.setMode(1);
		// Clears whatever an earlier test paired before this tester is paired.
		MeterStandIn.reset();
		MeterStandIn meter = MeterStandIn.pair("DT70KV-1234", MAC);
		int[] r = meter.registers;
		r[0] = 1;
		r[0x000E] = 5;
		r[0x000F] = 0x0200;
		// Local time in seconds, not UTC, because the offset is added before dividing by 1000.
		long now = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
		// The seconds are split across two registers, high half first. For example, 0x12345678
		// gives 0x1234 in 0x000C and 0x5678 in 0x000D.
		r[0x000C] = (int) (now >> 16);
		r[0x000D] = (int) (now & 0xFFFF);
		r[0x0200] = 2048;
		r[0x2000] = 0x0004;
		r[0x2010] = 2;
		r[0x2011] = 0;
		r[0x2012] = 100;
		r[0x2013] = 180;
		Intent intent = ScreenHost.launchIntent(Main.class, MAC, "1234", "DT70KV", 70);
		Dt70kvHost host = new Dt70kvHost(meter, Robolectric.buildActivity(Main.class, intent).setup());
		// Connecting is only finished once "Ready" shows. Tests that start earlier race the setup
		// reads.
		host.until(() -> "Ready".equals(host.text(com.sourcetronic.remote.R.id.lb_user_message)), 5000);
		return host;
	}

	/** Runs the main looper (the meter answers on its own thread) until the condition holds. */
	void until(BooleanSupplier condition, long maxMillis) {
		// Each step runs 20 ms of looper time, so maxMillis counts looper time plus the short real
		// sleeps inside idle.
		for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 20) {
			idle(20);
		}
		// Checked once more because the loop can stop on time in the same step the condition came
		// true.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("not reached in " + maxMillis + " ms; status " + text(com.sourcetronic.remote.R.id.lb_user_message) + "; requests " + meter.requests);
		}
	}

	void idle(long millis) {
		// The 1 ms real sleep lets the meter's own thread post its reply before the next 10 ms
		// slice of looper time.
		for (long t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		}
	}

	String text(int id) {
		TextView view = main.findViewById(id);
		// Returns null for a missing view, so conditions like "Ready".equals(text(...)) stay false
		// instead of throwing.
		return view == null ? null : view.getText().toString();
	}

	boolean visible(int id) {
		View view = main.findViewById(id);
		return view != null && view.isShown();
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle(50);
	}

	/** Two registers holding a float as the tester keeps it. */
	void setFloat(int address, float value) {
		ScreenHost.putFloat(meter.registers, address, value);
	}

	/** The dialog on top, as the user sees it. */
	static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** Start, confirm that the hipot is grounded, and wait for the start frame. */
	void startTest() {
		click(com.sourcetronic.remote.R.id.bt_start);
		dialog().findViewById(com.sourcetronic.remote.R.id.btn_yes).performClick();
		// The app writing 1 to COMMAND is the sign that the start was actually sent.
		until(() -> meter.registers[COMMAND] == 1, 2000);
	}

	/** The tester runs a test: starting, then running with test 7 at 5 and 10 s, 5 kV, 122 µA. */
	void runTest() {
		meter.registers[STATUS] = 1;
		// STATUS 1 is the starting phase. The test waits for its message before loading the
		// running values, so that phase is seen on its own.
		until(() -> main.getString(com.sourcetronic.remote.R.string.md_warning_test_start)
				.equals(text(com.sourcetronic.remote.R.id.lb_user_message)), 2000);
		int[] r = meter.registers;
		r[TEST_NUMBER] = 7;
		r[0x0354] = 0x6000;
		r[0x0355] = 0x0000;
		r[HOLD] = 10;
		setFloat(VOLTS, 5000f);
		// 2^-13 A, exact as a float, which the screen shows as "122 µA".
		setFloat(AMPS, 0.0001220703125f);
		r[CYCLE] = 5;
		r[RAMP] = 2;
		// STATUS goes to 2 last, so the first poll that sees a running test already finds test
		// number, times and readings in place.
		r[STATUS] = 2;
		until(() -> "7".equals(text(com.sourcetronic.remote.R.id.lb_test_number))
				&& "00:05".equals(text(com.sourcetronic.remote.R.id.lb_time_elapsed)), 3000);
		// A second sample at 10 s, so charts and table hold two points.
		r[CYCLE] = 10;
		until(() -> "00:10".equals(text(com.sourcetronic.remote.R.id.lb_time_elapsed)), 3000);
	}

	/** The test ends with the given result bits while the glove still holds 500 V. */
	void endTest(int resultBits) {
		// The potential is set before the result bits, so the result dialog opens with the glove
		// still charged and its yes button held.
		setFloat(POTENTIAL, 500f);
		meter.registers[STATUS] = resultBits;
		until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(com.sourcetronic.remote.R.id.observation) != null, 2000);
	}

	/** A passing test 7 run, discharged and saved for the glove with the given serial. */
	void saveTest(String gloveSerial) {
		startTest();
		runTest();
		// Bits 6 and 7 together are the passing end used throughout these tests.
		endTest((1 << 6) | (1 << 7));
		// Dropping the potential lets the discharge wait finish. The app only rereads it after a
		// delay of several seconds, hence the 6 s limit.
		setFloat(POTENTIAL, 0f);
		until(() -> dialog().findViewById(com.sourcetronic.remote.R.id.btn_yes).isEnabled(), 6000);
		dialog().findViewById(com.sourcetronic.remote.R.id.btn_yes).performClick();
		click(com.sourcetronic.remote.R.id.bt_save);
		((android.widget.EditText) dialog().findViewById(com.sourcetronic.remote.R.id.ui_edt_field)).setText(gloveSerial);
		dialog().findViewById(com.sourcetronic.remote.R.id.ui_btn_yes).performClick();
		idle(50);
	}

	boolean sent(String frame) {
		return meter.requests.contains(frame);
	}
}
