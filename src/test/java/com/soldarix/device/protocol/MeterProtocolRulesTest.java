/*
 * Checks the meter protocol's response parser and data-command builder against hand-made reply
 * frames. It covers the packed settings word in both firmware layouts, the three row kinds of a
 * saved record, the status flags, a long status field chosen by firmware level, and the UnitFormat
 * label edges. The firmware level lives in the static lastResult of the meter package's
 * MeterProtocol, and the maximum range lives in this package's MeterProtocol. Tests therefore set
 * these fields directly, and the After method restores them for the next test.
 */
package com.soldarix.device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;

import org.junit.After;
import org.junit.Test;

/** The MPK257 rules: settings word, saved records, firmware level, units and temperatures. */
public class MeterProtocolRulesTest {

	@After
	public void resetStatics() {
		// Both fields are static and survive between tests. Without this reset, a firmware level
		// set in one test would change the layout that the next test parses.
		com.soldarix.meter.MeterProtocol.lastResult = 0;
		MeterProtocol.maxRange = 70;
	}

	/** A read reply as Main hands it on: "0103", byte count, data, LRC. */
	private static String reply(String data) {
		// The byte count is half the hex length; for example, "000E" is four digits, so the count
		// byte is 02. finishFrame then appends the check byte so the parser accepts the frame.
		return HexCodec.finishFrame("0103" + HexCodec.toHex(data.length() / 2, 2) + data);
	}

	/** The data words of a write-multiple frame. */
	private static String writtenData(Command command) {
		// trim drops the trailing CRLF and substring(1) drops the leading ':'. The next 14 hex
		// digits are the address, function, start register, register count and byte count, and the
		// last two digits are the check byte.
		String frame = command.getMessage().trim().substring(1);
		return frame.substring(14, frame.length() - 2);
	}

	private static MeterState settings(int metal, int mode) {
		MeterState state = new MeterState();
		state.setAutoSave(true);
		state.setDateFormat(1);
		state.setTimeFormat(3);
		state.setTemperatureUnit(1);
		state.setTemperatureReference(0);
		state.setMetal(metal);
		state.setMode(mode);
		state.setLanguage(2);
		return state;
	}

	@Test
	public void settingsWordRoundTripsOnBothFirmwareLayouts() {
		MeterProtocol protocol = new MeterProtocol();
		// Parsing firmware level 14 is expected to store it in lastResult and, as a side effect,
		// to raise maxRange from 70 to 150.
		protocol.parser.parseLastResult(reply("000E"));
		assertEquals(14, com.soldarix.meter.MeterProtocol.lastResult);
		assertEquals(150, MeterProtocol.maxRange);
		Command write = protocol.dataCommands.buildSampleCommand(settings(8, 2));
		assertEquals(18, write.getCode());
		// autosave bit0, MM/dd (bit1), 12 h (bit3), °F (bit4), custom metal 8 in bits 6-9, mode 2 bit15
		assertEquals("821B0002", writtenData(write));
		MeterState back = new MeterState();
		// The written words are fed back as a read reply with an extra word 0004, which the
		// decoder is expected to read as resistance range 4.
		protocol.parser.decodeSample(back, reply(writtenData(write) + "0004"));
		assertTrue(back.isAutoSave());
		assertEquals(1, back.getDateFormat());
		assertEquals(3, back.getTimeFormat());
		assertEquals(1, back.getTemperatureUnit());
		assertEquals(8, back.getMetal());
		assertEquals(2, back.getMode());
		assertEquals(2, back.getLanguage());
		assertEquals(4, back.getResistanceRange());

		// Level 13 selects the older layout, in which metal 1 and mode 2 pack into 005B instead.
		com.soldarix.meter.MeterProtocol.lastResult = 13;
		String old = writtenData(protocol.dataCommands.buildSampleCommand(settings(1, 2)));
		assertEquals("005B0002", old);
		protocol.parser.decodeSample(back, reply(old));
		assertEquals(1, back.getMetal());
		// neither date bit is dd/MM/yyyy (code 2); no bit3 is 24 h (code 4)
		protocol.parser.decodeSample(back, reply("0000"));
		assertEquals(2, back.getDateFormat());
		assertEquals(4, back.getTimeFormat());
	}

	@Test
	public void savedRecordRowsAreParsedWithoutAFrameHeader() {
		MeterProtocol protocol = new MeterProtocol();
		// Each row starts with its tag byte. CC carries elapsed seconds 0x0078 = 120, a float
		// resistance and a count byte; CD carries a current float, a word whose set low bit gives
		// autosave, and range byte 05. CE carries a compensated resistance, and its bytes 17 and
		// 05 are expected to read as a temperature of 23.5.
		String cc = "CC" + "0078" + HexCodec.floatToHex(0.0015f, 8) + "02";
		String cd = "CD" + HexCodec.floatToHex(10.0f, 8) + "0001" + "05";
		String ce = "CE" + HexCodec.floatToHex(0.0014f, 8) + "17" + "05" + "00";
		// splitBlocks receives the whole frame and is expected to drop the header and the check
		// byte, returning one string per row.
		String[] rows = protocol.parser.splitBlocks(reply(cc + cd + ce));
		assertEquals(3, rows.length);
		assertEquals(0xCC, protocol.parser.parseFirstByte(rows[0]));
		assertEquals(0xCD, protocol.parser.parseFirstByte(rows[1]));
		assertEquals(0xCE, protocol.parser.parseFirstByte(rows[2]));
		Reading reading = new Reading();
		MeterState state = new MeterState();
		protocol.parser.decodeHeader(rows[0], reading);
		protocol.parser.decodeDetailedSample(rows[1], state, reading);
		protocol.parser.decodeTimestamp(rows[2], reading);
		assertEquals(120, reading.getElapsedSeconds());
		assertEquals(0.0015, reading.getResistance(), 1e-7);
		assertEquals(2, reading.getSampleCount());
		assertEquals(10.0, reading.getCurrent(), 1e-6);
		assertTrue(state.isAutoSave());
		assertEquals(5, reading.getCurrentRange());
		assertEquals(0.0014, reading.getCompensatedResistance(), 1e-7);
		assertEquals(23.5f, reading.getTemperature(), 1e-4);
	}

	@Test
	public void statusWordsAndLongStatusFieldsFollowTheFirmwareLevel() {
		MeterProtocol protocol = new MeterProtocol();
		// 0x3085 has bits 0, 2, 7, 12 and 13 set and bits 1, 3, 5 and 6 clear. The second word,
		// 0064, is not among the checked flags.
		boolean[] flags = protocol.parser.decodeFlags(reply("3085" + "0064"));
		assertTrue(flags[0] && flags[2] && flags[7] && flags[12] && flags[13]);
		assertTrue(!flags[1] && !flags[3] && !flags[5] && !flags[6]);
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 14; i++) {
			words.append(HexCodec.toHex(i, 4));
		}
		// Fourteen counting words come first, so 03E8 (1000) is the fifteenth word, followed by
		// two zero words.
		words.append("03E8").append("0000").append("0000");
		com.soldarix.meter.MeterProtocol.lastResult = 3;
		// At level 3 the field is read from that fifteenth word, while at level 2 the same reply
		// yields 0.
		assertEquals(1000, protocol.parser.parseIntField(reply(words.toString())));
		com.soldarix.meter.MeterProtocol.lastResult = 2;
		assertEquals(0, protocol.parser.parseIntField(reply(words.toString())));
	}

	@Test
	public void unitAndTemperatureEdges() {
		// 5400 seconds gives 90:00, so minutes are never folded into hours.
		assertEquals("90:00", UnitFormat.formatElapsedTime((short) 5400));
		assertEquals("00:30", UnitFormat.formatElapsedTime((short) 30));
		// Temperatures are clamped to 0..70 °C before conversion. Below zero the label reads 0 °C
		// or 32 °F; above 70 it reads "> 70" °C or "> 158" °F, since 70 * 9 / 5 + 32 = 158.
		assertEquals("0 \u2103", UnitFormat.formatTemperature(0, -3));
		assertEquals("32 \u2109", UnitFormat.formatTemperature(1, -3));
		assertEquals("> 70 \u2103", UnitFormat.formatTemperature(0, 70.5));
		assertEquals("> 158 \u2109", UnitFormat.formatTemperature(1, 70.5));
		assertEquals("77.0 \u2109", UnitFormat.formatTemperature(1, 25));
		// On range 3, 0.2201 already reads OVER while 0.22 still prints as 220.00 mΩ, so the range
		// ceiling itself is shown.
		assertEquals("OVER", UnitFormat.formatOhms(3, 0.2201));
		assertEquals("220.00 m\u03a9", UnitFormat.formatOhms(3, 0.22));
		assertEquals("1500.0 \u00b5\u03a9", UnitFormat.formatOhms(5, 0.0015));
		assertEquals("- - -", UnitFormat.formatOhms(5, -1));
		// 0.015625 A prints as 15.62 mA, so the third decimal is truncated rather than rounded;
		// 9.99 on range 5 likewise becomes 9.9 A.
		assertEquals("15.62 mA", UnitFormat.formatCurrent(0, 0.015625));
		assertEquals("9.9 A", UnitFormat.formatCurrent(5, 9.99));
		assertEquals("Error", UnitFormat.getRangeLabel(2, 0));
		assertEquals("77 \u00baF", UnitFormat.getRangeLabel(1, 1));
	}
}
