/*
 * Pins the exact text that Measurement, Channel and the measure-package value types produce for
 * resistance, current, voltage, limits, ratios and times, and how Observation keeps samples and
 * prints coordinates. Each test builds plain objects through setters, calls one format or add
 * method and compares the result. A change of rounding, unit step or placeholder therefore shows
 * up here as a string mismatch.
 */
package com.soldarix.device.control;

import static org.junit.Assert.assertEquals;

import com.soldarix.measure.CurrentReading;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;

import org.junit.Test;

/** Edges of the labels that the insulation tester's screen and report show. */
public class ValueFormatTest {

	/**
	 * Sets only voltage, resistance and current, so the range stays unset unless a test sets it
	 * afterwards.
	 */
	private static Measurement measurement(int volts, double ohms, double amps) {
		Measurement m = new Measurement();
		m.setVoltage(volts);
		m.setResistance(ohms);
		m.setCurrent(amps);
		return m;
	}

	@Test
	public void resistanceWithoutCurrentIsALowerBoundFromTheVoltage() {
		// With zero resistance and zero current, the summary is expected to show a lower bound
		// that grows with the voltage. For example, 400 V gives 500 GΩ, 1400 V gives 1 TΩ and 1450
		// V gives 1.5 TΩ.
		assertEquals("> 500 G\u03a9", measurement(400, 0, 0).formatSummary());
		assertEquals("> 1 T\u03a9", measurement(1400, 0, 0).formatSummary());
		assertEquals("> 1.5 T\u03a9", measurement(1450, 0, 0).formatSummary());
		assertEquals("> 5 T\u03a9", measurement(5000, 0, 0).formatSummary());
	}

	@Test
	public void resistanceMovesUpAUnitBeforeItWouldRoundOver() {
		// 9.5E5 still reads in kΩ but 9.6E5 already reads 0.96 MΩ, so the unit steps up before the
		// value reaches a full 1 MΩ.
		assertEquals("950 k\u03a9", measurement(500, 9.5E5, 1e-3).formatSummary());
		assertEquals("0.96 M\u03a9", measurement(500, 9.6E5, 1e-3).formatSummary());
		assertEquals("10.5 G\u03a9", measurement(500, 1.051E10, 1e-6).formatSummary());
		assertEquals("1.50 T\u03a9", measurement(500, 1.5E12, 1e-9).formatSummary());
	}

	@Test
	public void currentAndVoltageBands() {
		// 9e-10 A is expected to print as 0 A, so currents below one nanoampere collapse to zero.
		assertEquals("0 A", measurement(500, 1, 9e-10).formatCurrent());
		assertEquals("99 nA", measurement(500, 1, 9.91e-8).formatCurrent());
		assertEquals("1.50 mA", measurement(500, 1, 1.5e-3).formatCurrent());
		assertEquals("999 V", measurement(999, 1, 1).formatVoltage());
		assertEquals("2.50 kV", measurement(2500, 1, 1).formatVoltage());
		assertEquals("12.3 kV", measurement(12345, 1, 1).formatVoltage());
	}

	@Test
	public void limitsTruncate() {
		Channel channel = new Channel();
		channel.setResistanceLimit(999999);
		// 999999 Ω truncates to 999 kΩ instead of rounding up to 1 MΩ, and 2.5E9 loses its
		// fraction to read 2 GΩ.
		assertEquals("999 k\u03a9", channel.formatResistanceLimit());
		channel.setResistanceLimit(2.5E9);
		assertEquals("2 G\u03a9", channel.formatResistanceLimit());
	}

	@Test
	public void indexAndDischargeLabels() {
		SecondsValue dai = new SecondsValue();
		// A SecondsValue with no value set yet shows the dash placeholder.
		assertEquals("- - -", dai.formatRatio());
		dai.setValue(1.456);
		dai.setSeconds(60);
		dai.setSecondInterval(30);
		// 1.456 is cut to 1.45 rather than rounded to 1.46.
		assertEquals("1.45", dai.formatRatio());
		assertEquals("60s", dai.getFirstLabel());
		MinutesValue pi = new MinutesValue();
		pi.setMinutes(10);
		assertEquals("10 min", pi.formatFirstTime());
		assertEquals("12.50 nA", new CurrentReading(5, 1.25e-8).formatValue());
		assertEquals("2.00 \u00b5A", new CurrentReading(5, 2e-6).formatValue());
	}

	@Test
	public void samplesAreKeptEveryFiveSecondsFromTheTenthAndRepeatsReplace() {
		Observation test = new Observation(null);
		Measurement first = measurement(500, 1e9, 1e-7);
		first.setRange(5);
		test.addSample(first);
		Measurement tenth = measurement(500, 1e9, 1e-7);
		tenth.setRange(10);
		test.addSample(tenth);
		Measurement again = measurement(500, 2e9, 1e-7);
		again.setRange(10);
		test.addSample(again);
		Measurement odd = measurement(500, 1e9, 1e-7);
		odd.setRange(12);
		test.addSample(odd);
		// Range 5 is dropped as earlier than the tenth second and range 12 is not a multiple of
		// five. The second range-10 sample replaces the first, so one sample is left, holding 2e9
		// Ω.
		assertEquals(1, test.getSamples().size());
		assertEquals(2e9, test.getLatestSample().getResistance(), 0);
	}

	@Test
	public void gpsLatitudeAndLongitudeFormat() {
		Observation test = new Observation(null);
		test.setLongitude(-46.6);
		test.setLatitude(-23.5);
		test.setAccuracy(5);
		// The coordinates keep their sign and the one decimal they were given.
		assertEquals("-23.5", test.formatLatitude());
		assertEquals("-46.6", test.formatLongitude());
	}
}
