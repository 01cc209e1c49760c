/*
 * Checks the meter command codec and formatter against hand-built frames: status and extended flag
 * words, live entries with and without ramp fields, setup blocks written and read back, the
 * general settings word, model profiles and firmware levels, and formatting edges. reply() and f()
 * let each test state the exact words and floats it feeds. setUp and tearDown pin the locale and
 * reset a static value so results do not depend on the machine or on test order.
 */
package com.soldarix.b.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldarix.DeviceModels;
import com.soldarix.meter.Command;
import com.soldarix.meter.MeterProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

public class MeasurementRulesTest {

	private Locale locale;

	@Before
	public void setUp() {
		// The default is saved and set to US so formatted numbers use a dot as the decimal
		// separator.
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		new CommandCodec().setEchoEnabled(true);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// formattingEdges sets this static field and formatMilliamps's output depends on it, so
		// leaving it set would change later tests.
		MeterProtocol.lastResult = 0;
	}

	private static String f(float v) {
		// Eight hex digits of the float's IEEE-754 bits, the form floats take in a frame.
		return String.format("%08X", Float.floatToIntBits(v));
	}

	/** A read reply "0103" + byte count + data + a checksum byte that the parsers skip. */
	private static String reply(String data) {
		return "0103" + String.format("%02X", data.length() / 2) + data + "00";
	}

	@Test
	public void statusAndRampPhaseDecode() {
		CommandCodec.ResponseParser parser = new CommandCodec().responses;
		// status: test active, generator on, pass (6+7), PI ready (10); extended: ramp down (0+1)
		String frame = reply("04C3" + "0003" + "0000" + "0010");
		// decodeFlags reads the first data word: 04C3 sets bits 0, 1, 6, 7 and 10.
		boolean[] status = parser.decodeFlags(frame);
		assertTrue(status[0] && status[1] && status[6] && status[7] && status[10]);
		assertFalse(status[2] || status[5] || status[12]);
		Settings2 settings = new Settings2();
		// decodeBits reads the second word: 0003 gives ramp mode 3, 0001 mode 1, 0004 mode 4, and
		// 0040 (bit 6 alone) mode 0 with flag 6 still readable.
		settings.setRangeFlags(parser.decodeBits(frame));
		assertEquals(3, settings.getRangeMode());
		settings.setRangeFlags(parser.decodeBits(reply("0000" + "0001")));
		assertEquals(1, settings.getRangeMode());
		settings.setRangeFlags(parser.decodeBits(reply("0000" + "0004")));
		assertEquals(4, settings.getRangeMode());
		settings.setRangeFlags(parser.decodeBits(reply("0000" + "0040")));
		assertEquals(0, settings.getRangeMode());
		assertTrue(settings.isRangeFlag(6));
	}

	@Test
	public void liveSamplesDecodeWithAndWithoutRampTime() {
		CommandCodec.ResponseParser parser = new CommandCodec().responses;
		String live = "0003" + "0008" + "0000" + "002A" + f(5000.7f) + f(0.00125f) + f(2.5e9f);
		// 002A gives 42 samples and 0008 the flags; the range float 5000.7 comes back truncated to
		// 5000.
		Sample sample = parser.decodeEntry(reply(live));
		assertEquals(42, sample.getSampleCount());
		assertEquals(5000, sample.getRange());
		assertEquals(0.00125, sample.getRawValue(), 1e-9);
		assertEquals(2.5e9, sample.getMeasuredValue(), 1e3);
		assertEquals(8, sample.getFlags());
		assertEquals(0, sample.getSampleIndex());
		// The trailing float and word make a ramp entry whose last word 0011 is sample index 17;
		// the shorter frame leaves the index at 0.
		Sample ramp = parser.decodeEntry(reply(live + f(0f) + "0000" + "0011"));
		assertEquals(17, ramp.getSampleIndex());

		Observation test = new Observation("HP60KV", "SN1");
		test.addEntry(sample);
		test.addEntry(ramp);
		// Adding the ramp entry after the plain one still leaves a single entry, and it is the
		// ramp one.
		assertEquals(1, test.getEntries().size());
		assertEquals(17, test.lastEntry().getSampleIndex());
		test.setFlags(2);
		assertFalse(test.isFlagSet());
		assertTrue(test.isFlagAltSet());
	}

	@Test
	public void setupBlocksTravelInHundredsAndComeBack() {
		CommandCodec codec = new CommandCodec();
		Settings2 settings = new Settings2();
		Range range = new Range();
		range.setMin(1234);
		range.setMax(1500);
		settings.setRange(range);
		// The minimum 1234 is written as 000C, twelve hundreds, and reads back as 1200; the
		// maximum 1500 travels as 05DC unchanged.
		Command write = codec.parameterized.requestRange(settings);
		assertEquals(11, write.getCode());
		assertTrue(write.getMessage().startsWith(":01102010000204000C05DC"));
		Range back = codec.responses.decodePair(reply("000C05DC"));
		assertEquals(1200, back.getMin());
		assertEquals(1500, back.getMax());

		Thresholds thresholds = new Thresholds();
		thresholds.setLow(25000);
		thresholds.setMid(2000);
		thresholds.setHigh(90);
		thresholds.setPeak(500);
		thresholds.setLimit(1000);
		settings.setThresholds(thresholds);
		// Low 25000, peak 500 and limit 1000 are sent in hundreds (00FA, 0005, 000A), mid and high
		// as they are; 0A is the byte count of the five words.
		String frame = codec.parameterized.requestLimits(settings).getMessage();
		assertEquals(":011020200005" + "0A" + "00FA07D0005A0005000A", frame.substring(0, 35));
		Thresholds read = codec.responses.decodeQuintet(reply("00FA07D0005A0005000A"));
		assertEquals(25000, read.getLow());
		assertEquals(90, read.getHigh());
		assertEquals(1000, read.getLimit());
		// The page is divided by 100 and truncated too: 5099 gives 0032, which is 50.
		assertTrue(codec.parameterized.requestPage(5099).getMessage().startsWith(":010604010032"));
	}

	@Test
	public void generalSettingsWordRoundTrips() {
		CommandCodec codec = new CommandCodec();
		Settings2 settings = new Settings2();
		settings.setMode(0);
		settings.setIndex(3);
		settings.setEnabled(true);
		settings.setSelection(2);
		// date format 0 = bit 2, 12-hour = bit 3, buzzer = bit 4
		assertTrue(codec.parameterized.requestHeader(settings).getMessage().startsWith(":01102000000204001C0002"));

		Settings2 read = new Settings2();
		codec.responses.parseHeaderInto(read, reply("0006" + "0001" + "0000" + "0000" + "0000" + "0002"));
		assertEquals(2, read.getMode());
		assertEquals(4, read.getIndex());
		assertEquals(1, read.getSelection());
		assertFalse(read.isEnabled());
		assertEquals(2, read.getSecondaryValue());
	}

	@Test
	public void modelProfilesAndFirmwareLevels() {
		Settings2 settings = new Settings2();
		assertEquals(60000, settings.getTimeout());
		settings.applyProfile(DeviceModels.getModelCode("HP60KV"));
		assertEquals(60000, settings.getTimeout());
		assertEquals(6, settings.getDelay());
		// Level 8 switches averaging to 50, delay to 6000 and step to 10; level 7 returns
		// averaging 1 and delay 6.
		settings.setLevel(8);
		assertEquals(50, settings.getAveraging());
		assertEquals(6000, settings.getDelay());
		assertEquals(10, settings.getStep());
		settings.setLevel(7);
		assertEquals(1, settings.getAveraging());
		assertEquals(6, settings.getDelay());

		Settings2 thirty = new Settings2();
		thirty.applyProfile(DeviceModels.getModelCode("HP30KV"));
		assertEquals(30000, thirty.getTimeout());
		assertEquals(20000, thirty.getDelay());
		Settings2 eighty = new Settings2();
		eighty.applyProfile(DeviceModels.getModelCode("HP80KV"));
		assertEquals(80000, eighty.getTimeout());
		assertEquals(10000, eighty.getDelay());
		assertEquals(2000, eighty.getInterval());
	}

	@Test
	public void formattingEdges() {
		ValueFormatter formatter = new ValueFormatter();
		// Voltages are truncated, not rounded: 9999 shows 9.99 kV rather than 10.00 kV.
		assertEquals("9.99 kV", formatter.formatVoltage(9999));
		assertEquals("12.3 kV", formatter.formatVoltage(12345));
		// A set wait, overrange or invalid bit wins over the value.
		assertEquals("wait", formatter.formatResistance(1e7, 0x0008));
		assertEquals("overrange", formatter.formatResistance(1e7, 0x0010));
		assertEquals("invalid", formatter.formatResistance(1e7, 0x0020));
		// Below 500 kΩ only a bound is shown; 750999 is truncated to 750 kΩ, and 3.2e10 is past
		// the top.
		assertEquals("< 500 kΩ", formatter.formatResistance(499999, 0));
		assertEquals("750 kΩ", formatter.formatResistance(750999, 0));
		assertEquals("2.50 GΩ", formatter.formatResistance(2.5e9, 0));
		assertEquals("overrange", formatter.formatResistance(3.2e10, 0));
		assertEquals("02:05", formatter.formatElapsed(125));
		assertEquals(" - - - ", formatter.formatOrDash(-1));

		// The timeout picks the current scale: 0.00012 A is 120 µA at 60000 but 0.120 mA at 30000.
		formatter.setTimeout(60000);
		assertEquals("< 50 µA", formatter.formatCurrent(0.00004, 7));
		assertEquals("950 µA", formatter.formatCurrent(0.00095, 8));
		assertEquals("1.25 mA", formatter.formatCurrent(0.00125, 3));
		assertEquals("120 µA", formatter.formatCurrent(0.00012, 10));
		// At timeout 60000 result 7 gives 1500 mA and 8 gives 1.50 mA; at 30000 result 7 also
		// gives 1.50 mA.
		MeterProtocol.lastResult = 7;
		assertEquals("1500 mA", formatter.formatMilliamps(1500, 7));
		MeterProtocol.lastResult = 8;
		assertEquals("1.50 mA", formatter.formatMilliamps(1500, 8));
		formatter.setTimeout(30000);
		assertEquals("0.120 mA", formatter.formatCurrent(0.00012, 10));
		MeterProtocol.lastResult = 7;
		assertEquals("1.50 mA", formatter.formatMilliamps(1500, 7));
	}
}
