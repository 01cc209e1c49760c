/*
 * Checks TesterProtocol's commands, requests and parser against hand-built frames. Commands and
 * requests must produce exact frame strings and codes. The parser must read flags, a measurement,
 * the start date, setup words, free memory, the test number and the potential from replies built
 * by reply(). The setup words are checked in both directions: the frame written from a DeviceState
 * is parsed back into a fresh one.
 */
package com.soldarix.b.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldarix.meter.HexCodec;

import org.junit.Test;

import java.util.Date;

/** Frames the tester sends and the replies it decodes. */
public class TesterProtocolTest {

	private final TesterProtocol protocol = new TesterProtocol();

	/**
	 * Wraps hex data as a reply: "0103", then the data's byte count as two hex digits, then the
	 * data, with finishFrame completing the frame; for "1000" the body is "0103021000".
	 */
	private static String reply(String data) {
		return HexCodec.finishFrame("0103" + HexCodec.toHex(data.length() / 2, 2) + data);
	}

	@Test
	public void commandFramesAddressTheTesterRegisters() {
		assertEquals(":010604000001F4\r\n", protocol.commands.startTest().getMessage());
		assertEquals(":010604000002F3\r\n", protocol.commands.stopTest().getMessage());
		assertEquals(":010603500000A6\r\n", protocol.commands.clearConfigChanged().getMessage());
		assertEquals(":010303500002A7\r\n", protocol.requests.requestRegister(2).getMessage());
		assertEquals(":0103035C00029B\r\n", protocol.requests.requestPotential().getMessage());
		assertEquals(":010320100001CB\r\n", protocol.requests.requestGloveClass().getMessage());
		// Only the first 13 characters are compared, leaving out the frame's final digits and line
		// end; 180 seconds appears as 00B4.
		assertEquals(":0106201300B4", protocol.commands.writeTestDuration(180).getMessage().substring(0, 13));
		assertEquals(17, protocol.requests.requestPotential().getCode());
	}

	@Test
	public void generalSetupRoundTripsThroughTheSetupWords() {
		DeviceState state = new DeviceState();
		state.setDateFormat(1);
		state.setTimeFormat(3);
		state.setLanguage(2);
		String frame = protocol.commands.writeGeneralSetup(state).getMessage();
		assertEquals(":0110200000020400", frame.substring(0, 17));
		// The header before the data is 15 characters, so characters 15 to 22 are the two setup
		// words; the 17-character prefix check above already covers the first word's leading 00.
		String words = frame.substring(15, 23);
		assertEquals("000A0002", words);

		DeviceState read = new DeviceState();
		protocol.parser.parseGeneralSetup(read, reply(words));
		assertEquals(1, read.getDateFormat());
		assertEquals(3, read.getTimeFormat());
		assertEquals(2, read.getLanguage());
		// Zeroed words do not read back as zero formats: the date format comes out as 2 and the
		// time format as 4.
		protocol.parser.parseGeneralSetup(read, reply("00000000"));
		assertEquals(2, read.getDateFormat());
		assertEquals(4, read.getTimeFormat());
	}

	@Test
	public void liveReplyGivesFlagsMeasurementAndStartDate() {
		long start = 0x5F000000L;
		// Words in order: 0x0002 twice (bit 1 set only, so flags[1] is true and flags[0] false),
		// cycle count 0x0019 (25), 0x0007, the eight-digit start time, seconds 0x0014 (20),
		// 0x0000, the bit patterns of 5000f and 0.00025f, then a zero pair. toHexString gives
		// eight digits for each value here because none of them has a leading zero digit.
		String data = "0002" + "0002" + "0019" + "0007" + Long.toHexString(start).toUpperCase() + "0014" + "0000"
				+ Integer.toHexString(Float.floatToIntBits(5000f)).toUpperCase()
				+ Integer.toHexString(Float.floatToIntBits(0.00025f)).toUpperCase() + "00000000";
		String frame = reply(data);
		boolean[] flags = protocol.parser.parseStatusFlags(frame);
		assertTrue(flags[1]);
		assertFalse(flags[0]);
		assertTrue(protocol.parser.parseRampFlags(frame)[1]);
		Measurement m = protocol.parser.parseMeasurement(frame);
		assertEquals(25, m.getCycleCount());
		assertEquals(20, m.getTimeSeconds());
		assertEquals(5000.0, m.getLeakageCurrent(), 0.01);
		assertEquals(0.00025, m.getBreakdownVoltage(), 1e-9);
		assertEquals(HexCodec.hexToDate(Long.toHexString(start)), protocol.parser.parseRtDate(frame));
		// a short status reply has no date: now is used instead
		assertTrue(protocol.parser.parseRtDate(reply("00020000")).getTime() > new Date().getTime() - 5000);
	}

	@Test
	public void freeMemoryUsesTheTesterCapacity() {
		// The parser turns the reply for 0x1000 into 50 percent, the test number 0x0007 into 7,
		// and the float bits of 250f back into 250.
		assertEquals(50, protocol.parser.percentRemaining(reply("1000")));
		assertEquals(7, protocol.parser.parseTestNumber(reply("0007")));
		assertEquals(250.0, protocol.parser.parsePotential(reply(Integer.toHexString(Float.floatToIntBits(250f)))), 0.001);
	}
}
