/*
 * Checks the earth tester's Protocol in several areas. These are the bare request frames for its
 * registers, status and measurement replies decoded into Reading and Sample, a clock written and
 * read back, the memory-map switch of the clock registers, and the free-memory share. The mode,
 * echo and capacity settings outlive a test. setUp therefore fixes US locale, mode 1 and echo off
 * so frames are bare, and tearDown restores echo and mode 1.
 */
package com.soldarix.protocol.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.Locale;

/** The TM25R earth tester's frames and the decoding of its replies. */
public class Tm25rProtocolTest {

	private Protocol protocol;

	@Before
	public void setUp() {
		// US locale keeps '.' as the decimal separator in the expected labels.
		Locale.setDefault(Locale.US);
		MeterProtocol.setMode(1);
		protocol = new Protocol();
		protocol.setEchoEnabled(false);
	}

	@After
	public void tearDown() {
		// echo and the address layout are static: every later frame would lose ':' and CRLF
		protocol.setEchoEnabled(true);
		MeterProtocol.setMode(1);
	}

	private static String reply(String payload) {
		return HexCodec.finishFrame("0103" + HexCodec.toHex(payload.length() / 2, 2) + payload);
	}

	@Test
	public void requestsAreBareFramesAtTheMeterRegisters() {
		// Each frame is address 01, then the function, the register, a count or value, and the
		// check byte.
		assertEquals("010303460002B1", protocol.queries.buildVersionQuery().getMessage());
		assertEquals(1, protocol.queries.buildVersionQuery().getCode());
		assertEquals("010303400008B1", protocol.queries.buildSettingsQuery().getMessage());
		assertEquals("0103008100017A", protocol.queries.buildDataQuery().getMessage());
		// Calibrate, sample and reset write the values 1, 2 and 4 to register 0082.
		assertEquals("01060082000176", protocol.commands.buildCalibrateCommand().getMessage());
		assertEquals("01060082000275", protocol.commands.buildSampleCommand().getMessage());
		assertEquals("01060082000473", protocol.commands.buildResetCommand().getMessage());
		assertEquals("01060080000178", protocol.commands.buildRangeCommand(1).getMessage());
		assertEquals("010602000000F7", protocol.commands.buildStatusRequest().getMessage());
		protocol.setEchoEnabled(true);
		// With echo on, the same kind of frame gains ':' in front and CRLF at the end.
		assertEquals(":01060080000079\r\n", protocol.commands.buildRangeCommand(0).getMessage());
	}

	@Test
	public void statusWordGoesToTheFlagsAndBatteryToTheRange() {
		Reading reading = new Reading();
		// Status word 0009 sets flags 0 and 3, and the second word 0x50 = 80 becomes the range.
		protocol.parser.parseStatus(reading, reply("00090050"));
		assertTrue(reading.isFlagSet(0));
		assertFalse(reading.isFlagSet(1));
		assertTrue(reading.isFlagSet(3));
		assertEquals(80, reading.getRange());

		// The next status clears flags 0 and 3 left by the previous reply and sets flag 1.
		protocol.parser.parseStatus(reading, reply("00020032"));
		assertFalse(reading.isFlagSet(0));
		assertTrue(reading.isFlagSet(1));
		assertFalse(reading.isFlagSet(3));
		assertEquals(50, reading.getRange());
	}

	@Test
	public void measurementFillsTheSampleByMode() {
		// The payload carries resistance 12.34, impedance 15, capacitance 0x64 = 100 nF,
		// inductance 0x0A = 10 µH, status 0001 and battery 0x50.
		String payload = HexCodec.floatToHex(12.34f, 8) + HexCodec.floatToHex(15f, 8) + "0064" + "000A" + "0001" + "0050";
		Reading reading = new Reading();
		reading.setMode(1);
		Sample sample = new Sample();
		protocol.parser.parseMeasurement(reading, sample, reply(payload));
		assertEquals("12.34 \u03a9", sample.getResistance());
		assertEquals("15.00 \u03a9", sample.getImpedance());
		assertEquals("100 nF", sample.getCapacitance());
		assertEquals("10 \u00b5H", sample.getInductance());
		// The status and battery words inside a measurement also update the flags and the range.
		assertTrue(reading.isFlagSet(0));
		assertEquals(80, reading.getRange());

		// no capacitance: Rc is still shown, C is not and L reads zero
		String noCap = HexCodec.floatToHex(400f, 8) + HexCodec.floatToHex(2.5f, 8) + "0000" + "000A" + "0000" + "0050";
		protocol.parser.parseMeasurement(reading, sample, reply(noCap));
		// 400 Ω is above the display limit and shows as "> 300 Ω".
		assertEquals("> 300 \u03a9", sample.getResistance());
		assertEquals("2.50 \u03a9", sample.getImpedance());
		assertEquals("- - -", sample.getCapacitance());
		assertEquals("0 \u00b5H", sample.getInductance());

		// normal mode shows R only
		reading.setMode(0);
		protocol.parser.parseMeasurement(reading, sample, reply(payload));
		assertEquals("12.34 \u03a9", sample.getResistance());
		assertEquals("- - -", sample.getImpedance());
		assertEquals("- - -", sample.getCapacitance());
		assertEquals("- - -", sample.getInductance());
	}

	@Test
	public void clockWrittenIsTheDateReadBack() {
		// Milliseconds are dropped because the clock carries whole seconds.
		Date date = new Date((System.currentTimeMillis() / 1000) * 1000);
		String frame = protocol.commands.buildClockRequest(date).getMessage();
		// The header means: write two registers from 000C, with four data bytes.
		assertTrue(frame.startsWith("0110000C000204"));
		// The data bytes, without the check byte, are wrapped as a read reply for parseDate.
		String seconds = frame.substring(14, frame.length() - 2);
		assertEquals(date, protocol.parser.parseDate(reply(seconds)));
	}

	@Test
	public void memoryMapFourMovesTheClockRegisters() {
		assertEquals("0103000C0002EE", protocol.queries.buildHeaderRequest().getMessage());
		// A memory-map value of 4 read from the device becomes the mode. This moves the header
		// read from 000C to 0018 and the seconds read to 0016.
		Protocol.setMode(protocol.parser.parseValue(reply("0004")));
		assertEquals(HexCodec.finishFrame("010300180002"), protocol.queries.buildHeaderRequest().getMessage());
		assertEquals(HexCodec.finishFrame("010300160001"), protocol.queries.buildSecondsRequest().getMessage());
	}

	@Test
	public void freeMemoryIsAShareOfTheRecordCapacity() {
		// With 0 records used, 100 percent remains; 0x3E8 = 1000 leaves 75, and 0xFFF = 4095
		// leaves 0.
		com.soldarix.meter.MeterProtocol.setMaxCapacity(4095);
		assertEquals(100, protocol.parser.percentRemaining(reply("0000")));
		assertEquals(75, protocol.parser.percentRemaining(reply("03E8")));
		assertEquals(0, protocol.parser.percentRemaining(reply("0FFF")));
		assertEquals(7, protocol.parser.parseIndex(reply("0007")));
	}
}
