/*
 * Checks StationProtocol's command builders and parser against each other: data written by a write
 * command is parsed back by the matching read parser and must give the same values. It also checks
 * where the parser cuts replies by word offsets. Frames come from DeviceControllerTest.reply and
 * f, and writtenData strips a write frame down to its data words.
 */
package com.soldarix.device.control;

import static com.soldarix.device.control.DeviceControllerTest.f;
import static com.soldarix.device.control.DeviceControllerTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldarix.DeviceIdentity;
import com.soldarix.meter.Command;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The insulation tester's frames: the writes match what the reads decode, and the replies are
 * cut at the right words.
 */
public class StationProtocolTest {

	private final StationProtocol protocol = new StationProtocol();

	/** The data words of a write frame such as ":0110AAAANNNNBB<data>LRC\r\n". */
	private static String writtenData(Command c) {
		// trim() drops the trailing CR LF. The 15-character header (colon, unit, function,
		// address, count and byte count) and the 2-digit LRC are then cut away.
		String m = c.getMessage().trim();
		return m.substring(15, m.length() - 2);
	}

	@Test
	public void setupWrittenIsReadBackTheSame() {
		List<Command> sent = new ArrayList<>();
		DeviceController device = new DeviceController(new DeviceIdentity("MD10KVR"), sent::add);
		device.setDateFormat(1);
		device.setTimeFormat(3);
		device.setLanguage(2);
		device.setMode(2);
		device.setCapRequested(true);
		device.setDdRequested(false);
		device.requestMemoryMap();
		Command c = sent.get(0);
		// Setup writes use code 20 and, per the frame layout, write three words from 0x2000.
		// Appending "0FA0" adds a fourth word, read back as 0x0FA0 = 4000 V.
		assertEquals(20, c.getCode());
		assertTrue(c.getMessage().startsWith(":0110200000030"));

		DeviceController back = new DeviceController(new DeviceIdentity("MD10KVR"), sent::add);
		protocol.parser.parseSetup(back, reply(writtenData(c) + "0FA0"));
		assertEquals(1, back.getDateFormat());
		assertEquals(3, back.getTimeFormat());
		assertEquals(2, back.getLanguage());
		assertEquals(2, back.getMode());
		assertTrue(back.isCapRequested());
		assertFalse(back.isDdRequested());
		assertEquals(4000, back.getVoltage());
	}

	@Test
	public void dateFormatBitsDecode() {
		DeviceController device = new DeviceController(new DeviceIdentity("MD10KVR"), f -> { });
		// Only the first word differs, 0004 against 0006: date format 0 with time format 4, then
		// date format 2.
		protocol.parser.parseSetup(device, reply("0004000000000000"));
		assertEquals(0, device.getDateFormat());
		assertEquals(4, device.getTimeFormat());
		protocol.parser.parseSetup(device, reply("0006000000000000"));
		assertEquals(2, device.getDateFormat());
	}

	@Test
	public void manualAndTimerParametersRoundTrip() {
		Channel manual = new Channel();
		manual.setVoltage(2500);
		manual.setResistanceLimit(5.0E8);
		manual.getSettings().setFirstTime(10);
		manual.getSettings().setSecondTime(1);
		manual.getOptions().setFirstTime(60);
		manual.getOptions().setSecondTime(30);
		// Manual parameters are written with code 30. The resistance limit is compared with a
		// tolerance of 1.
		Command c = protocol.commands.writeManualParam(manual);
		assertEquals(30, c.getCode());
		Channel read = protocol.parser.parseManualParam(reply(writtenData(c)));
		assertEquals(2500, read.getVoltage());
		assertEquals(5.0E8, read.getResistanceLimit(), 1);
		assertEquals("10 min", read.getSettings().formatFirstTime());
		assertEquals("1 min", read.getSettings().formatSecondTime());
		assertEquals("60 s", read.getOptions().formatFirstTime());
		assertEquals("30 s", read.getOptions().formatSecondTime());

		Stage timer = new Stage();
		timer.setVoltage(1000);
		timer.setSpan(600);
		timer.getOptions().setFirstTime(60);
		// A 600 s span is shown as "10:00".
		Stage t = protocol.parser.parseTimerParam(reply(writtenData(protocol.commands.writeTimerParam(timer))));
		assertEquals(600, t.getSpan());
		assertEquals("10:00", t.formatSpan());
		assertEquals(60, t.getOptions().getSeconds());
	}

	@Test
	public void svtAndRampParametersRoundTrip() {
		Pulse svt = new Pulse();
		svt.setVoltage(5000);
		svt.setDelay(60);
		svt.setPeakVoltage(500);
		Pulse p = protocol.parser.parseSvtParam(reply(writtenData(protocol.commands.writeSvtParam(svt))));
		assertEquals(5000, p.getVoltage());
		assertEquals(60, p.getDelay());
		assertEquals(500, p.getPeakVoltage());

		Bias ramp = new Bias();
		ramp.setVoltage(3000);
		ramp.setSpan(120);
		Command c = protocol.commands.writeRampParam(ramp);
		// Ramp parameters are written as four words starting at 0x2040.
		assertTrue(c.getMessage().startsWith(":0110204000040"));
		assertEquals(120, protocol.parser.parseRampParam(reply(writtenData(c))).getSpan());
	}

	@Test
	public void liveBlockIsCutAtItsWords() {
		// Range 0x001E = 30 and test number 3. The voltage 12.9 reads back as 12.
		String block = "0001" + "0050" + "001E" + "0003" + f(4.0f) + f(12.9f);
		Measurement m = protocol.parser.parseRealTimeMeasure(reply(block));
		assertEquals(30, m.getRange());
		assertEquals(12, m.getVoltage());
		// no current word: the current is voltage over resistance
		assertEquals(3.0, m.getCurrent(), 1e-9);
		assertEquals(3, protocol.parser.parseTestNumber(reply(block)));
		assertEquals(80, protocol.parser.parseBattery(reply(block)));
		// A reply holding only the flag and battery words has no measurement (null) and test
		// number -1.
		assertNull(protocol.parser.parseRealTimeMeasure(reply("0001" + "0050")));
		assertEquals(-1, protocol.parser.parseTestNumber(reply("0001" + "0050")));

		// The current and its time sit after the block, one float, twelve zero words, then the
		// float and a 0x0014 = 20 word. Without that tail parseRealTimeCurrent returns null.
		StringBuilder full = new StringBuilder(block + f(1e-6f));
		for (int i = 0; i < 12; i++) full.append("0000");
		full.append(f(2.5E-9f)).append("0014");
		assertEquals(20, protocol.parser.parseRealTimeCurrent(reply(full.toString())).getTime());
		assertEquals(2.5E-9, protocol.parser.parseRealTimeCurrent(reply(full.toString())).getCurrent(), 1e-15);
		assertNull(protocol.parser.parseRealTimeCurrent(reply(block)));
	}

	@Test
	public void statusFlagsAreBitsOfTheFirstWord() {
		// 0x2011 is binary 0010 0000 0001 0001, so bits 0, 4 and 13 are set and bit 12 is clear.
		boolean[] flags = protocol.parser.parseStatusFlags(reply("2011" + "0050"));
		assertTrue(flags[0]);
		assertTrue(flags[4]);
		assertTrue(flags[13]);
		assertFalse(flags[12]);
	}

	@Test
	public void resolutionOtherThan500IsRewritten() {
		List<Command> sent = new ArrayList<>();
		DeviceController device = new DeviceController(new DeviceIdentity("MD10KVR"), sent::add);
		// A word of 0002 reads as 200, so 0005 is 500. A resolution of 500 sends nothing, while
		// 200 sends a write to 0x2004.
		assertEquals(200, protocol.parser.parseReply(reply("0002")));
		device.handleMessage(25, reply("0005"));
		assertTrue(sent.isEmpty());
		device.handleMessage(25, reply("0002"));
		assertTrue(sent.get(0).getMessage().startsWith(":010620040005"));
	}
}
