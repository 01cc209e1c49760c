/*
 * Checks the framing layer through several paths. These are: MeterProtocol read requests with and
 * without the ':' prefix and CRLF; the parsing of text, free-memory percentage and record blocks
 * from replies; clock seconds written as local time; DeviceCommand frames; and AppUtils frame
 * validation. The mode and the echo setting outlive a single instance, so the After method
 * restores mode 1 and turns echo back on.
 */
package com.soldarix.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.DeviceCommand;

import org.junit.After;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class FrameTest {

	@After
	public void resetStatics() {
		MeterProtocol.setMode(1);
		new MeterProtocol().setEchoEnabled(true);
	}

	@Test
	public void meterProtocolBuildsFramedReadRequests() {
		MeterProtocol protocol = new MeterProtocol();
		Command start = protocol.reads.buildStartRequest();
		assertEquals(-9, start.getCode());
		assertEquals(":010300000001FB\r\n", start.getMessage());
		// Mode 4 moves the tariff read to register 0003 with five words.
		MeterProtocol.setMode(4);
		assertEquals(":010300030005F4\r\n", protocol.reads.buildTariffRequest().getMessage());
		// Without echo, the same start frame has no ':' and no CRLF.
		protocol.setEchoEnabled(false);
		assertEquals("010300000001FB", protocol.reads.buildStartRequest().getMessage());
	}

	@Test
	public void meterProtocolParsesRepliesAndRecords() {
		MeterProtocol.ResponseParser parser = new MeterProtocol().parser;
		// With capacity 4095, 1000 used records (03E8) leave (4095 - 1000) * 100 / 4095 = 75.58,
		// which truncates to 75.
		MeterProtocol.setMaxCapacity(4095);
		// Trailing FF bytes are erased padding and are cut from the text.
		assertEquals("MD10KVR", parser.parseText("01030A4D4431304B5652FFFFFF" + "00"));
		// a text ending in a byte with low digit F keeps it before the erased padding
		assertEquals("MPK25O", parser.parseText("01030A4D504B32354FFFFFFFFF" + "00"));
		assertEquals(75, parser.percentRemaining("01030203E8" + "00"));
		// A payload of 0x10 = 16 bytes splits into two 8-byte records.
		String[] records = parser.splitBlocks("010310" + "0011223344556677" + "8899AABBCCDDEEFF" + "00");
		assertEquals(2, records.length);
		assertEquals("8899AABBCCDDEEFF", records[1]);
	}

	@Test
	public void clockSecondsTakeTheDaylightOffsetOfTheirOwnDate() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to one with daylight time, and the finally block restores
		// it so that other tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			MeterProtocol protocol = new MeterProtocol();
			protocol.setEchoEnabled(false);
			// 12:00 local on 2021-07-01 (summer time) and on 2021-01-15 (winter time)
			long[][] cases = {{1625133600000L, 1625140800L}, {1610708400000L, 1610712000L}};
			for (long[] c : cases) {
				// Characters 14..22 hold the four-byte seconds value that follows the 14-digit
				// header of the bare write frame.
				String seconds = protocol.clock.buildClockRequest(new Date(c[0])).getMessage().substring(14, 22);
				// The expected seconds are local wall time counted as if it were UTC. The summer
				// case lies 7200 s after the instant and the winter case 3600 s after it.
				assertEquals(Long.toHexString(c[1]).toUpperCase(), seconds.toUpperCase());
				// Decoding must undo the offset that applies to the decoded date itself, giving
				// back the exact instant.
				assertEquals(c[0], HexCodec.hexToDate(seconds).getTime());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void deviceCommandBuildsFramesWithChecksum() {
		assertEquals("010300000001FB", DeviceCommand.readMemoryMap().getHexData());
		assertEquals("01038004000474", DeviceCommand.readMemPack(1).getHexData());
		assertEquals("011002000001020000EA", DeviceCommand.eraseMemory().getHexData());
	}

	@Test
	public void isValidFrameChecksLengthAndChecksum() {
		String reply = AppUtils.hexChecksumFrame("0103020004");
		assertTrue(AppUtils.isValidFrame(reply));
		// Replacing the check byte with 00 must make the frame invalid.
		assertFalse(AppUtils.isValidFrame(reply.substring(0, reply.length() - 2) + "00"));
		// The byte count says 04 but only three data bytes follow, so the frame is rejected
		// despite its checksum.
		assertFalse(AppUtils.isValidFrame(AppUtils.hexChecksumFrame("010304000400")));
		// A write reply with function 10 has no byte count and is accepted at its fixed length.
		assertTrue(AppUtils.isValidFrame(AppUtils.hexChecksumFrame("011000000001")));
		// Function 04 is expected to be rejected even with a correct checksum.
		assertFalse(AppUtils.isValidFrame(AppUtils.hexChecksumFrame("0104020004")));
	}
}
