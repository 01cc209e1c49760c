/*
 * Builds the text request frames sent to the meter and decodes the hex payloads of its replies.
 * Each frame holds device address 1, a function code (3 for reads, 16 for writes of several
 * registers, 6 for the single-field request), a start address and a register count.
 * HexCodec.finishFrame seals each frame, which is then wrapped in framePrefix and lineEnd.
 * Register addresses sit in static fields that setMode switches between two layouts, so every
 * instance shares them. Block downloads need a fixed order: ResponseParser.parseCount records the
 * total, each splitBlocks call consumes one reply and advances the position, and
 * ReadCommands.hasPendingBlocks and buildNextBlockRequest use that position to request the rest.
 */
package com.soldarix.meter;

import com.soldarix.CodeTable;
import com.soldarix.model.Reading;

import java.util.Date;
import java.util.TimeZone;

public class MeterProtocol {

	public static int startAddress = 0;
	public static int defaultFlag = 1;
	/**
	 * Used as a register address, not a size: block, data and status requests all target 512.
	 */
	public static int bufferSize = 512;

	private static String framePrefix = ":";
	public static int extendedStart = 8195;
	public static int extendedEnd = extendedStart + 1;
	/**
	 * These start values match setMode's case 1, so code running before any setMode call sees the
	 * mode-1 layout.
	 */
	public static int maxValueAddress = 65535;
	public static int tariffIndexAddress = 2;
	public static int maxAddress = 65535;
	public static int energyAddress = 16;
	public static int secondsAddress = 10 + 4;
	public static int dayAddress = secondsAddress + 1;
	public static int timeLength = 12;
	public static int recordBase = 0x8000; // 32768
	/**
	 * Divisor in percentRemaining, set through setMaxCapacity; a value of 0 would make that
	 * division throw ArithmeticException.
	 */
	protected static int maxCapacity = 4095;
	/**
	 * Written by parseLastResult. The field is static, so the last reply parsed by any instance
	 * wins.
	 */
	public static int lastResult = 0;
	public static int mode = 1;

	private static String lineEnd = "\r\n";
	private static boolean echoEnabled = true;

	/**
	 * The three helpers are inner classes, so they share this instance's block-reading fields
	 * below.
	 */
	public ReadCommands reads = new ReadCommands();
	public ClockCommands clock = new ClockCommands();
	public ResponseParser parser = new ResponseParser();

	/**
	 * At most 5 records go into one next-block request.
	 */
	private int maxBlockSize = 4 + 1;
	private int totalCount;
	/**
	 * Counts the records consumed plus one, so it is also the 1-based index of the next record;
	 * parseCount resets it to 1.
	 */
	private int blocksRead = 0 + 1;
	/**
	 * Set by splitBlocks and cleared by buildNextBlockRequest, which allows one block request per
	 * parsed reply.
	 */
	private boolean hasMore = false;

	public static void setMode(int newMode) {
		// Only modes 1 and 4 change the register layout
		switch (newMode) {
		case 1:
			maxValueAddress = 65535;
			tariffIndexAddress = 2;
			maxAddress = 65535;
			energyAddress = 16;
			secondsAddress = 10 + 4;
			dayAddress = secondsAddress + 1;
			timeLength = 12;
			break;
		case 4:
			maxValueAddress = 2;
			tariffIndexAddress = 3;
			maxAddress = 8;
			energyAddress = 18;
			// In mode 4 the seconds sit at 22 and the day at 23, against 14 and 15 in mode 1.
			secondsAddress = energyAddress + 4;
			dayAddress = secondsAddress + 1;
			timeLength = 24;
			break;
		}
		// Any other value is still stored as mode, but the addresses keep their previous layout.
		mode = newMode;
	}

	public static void setMaxCapacity(int code) {
		maxCapacity = code;
	}

	protected Command buildRequest(int code, int startAddr, int regs) {
		// The fields run device 1, function 3, start address, register count; buildStartRequest,
		// for example, encodes address 0 and count 1.
		String frame = HexCodec.finishFrame(HexCodec.toHex(1, 2) + HexCodec.toHex(3, 2) +
				HexCodec.toHex(startAddr, 4) + HexCodec.toHex(regs, 4));
		String message = framePrefix + frame + lineEnd;
		return new Command(code, message);
	}

	protected Command buildTimedRequest(int code, int startAddr, int regs,
			long value) {
		// Function 16 inserts a byte count of two per register before the value. Long.toHexString
		// gives lowercase hex without padding, so the number of digits follows the size of the
		// value.
		String frame = HexCodec.finishFrame(HexCodec.toHex(1, 2) + HexCodec.toHex(16, 2) +
				HexCodec.toHex(startAddr, 4) + HexCodec.toHex(regs, 4) +
				HexCodec.toHex(regs * 2, 2)
				+ Long.toHexString(value));
		String message = framePrefix + frame + lineEnd;
		return new Command(code, message);
	}

	protected Command buildRequestWithData(int code, int startAddr, int regs,
			String data) {
		// Same layout as buildTimedRequest, except that the caller's data string is appended
		// unchanged.
		String frame = HexCodec.finishFrame(
				HexCodec.toHex(1, 2)
				+
				HexCodec.toHex(16, 2)
				+
				HexCodec.toHex(startAddr, 4)
				+
				HexCodec.toHex(regs, 4)
				+
				HexCodec.toHex(regs
						* 2, 2)
						+ data);
		String message = framePrefix + frame + lineEnd;
		return new Command(code, message);
	}

	/**
	 * framePrefix and lineEnd are static, so setting echo on one instance changes the framing for
	 * all instances.
	 */
	public void setEchoEnabled(boolean enabled) {
		echoEnabled = enabled;
		// With echo off, both the ":" prefix and the CR LF ending are dropped, leaving only the
		// finished frame.
		if (enabled) {
			framePrefix = ":";
			lineEnd = "\r\n";
		} else {
			framePrefix = "";
			lineEnd = "";
		}
	}

	protected Command buildSimpleRequest(int code, int startAddr, int regs) {
		// Function 6 carries startAddr and regs in the same two slots a read uses for address and
		// count.
		String frame = HexCodec.finishFrame(HexCodec.toHex(1, 2) +
				HexCodec.toHex(6, 2) +
				HexCodec.toHex(startAddr, 4) +
				HexCodec.toHex(regs, 4));
		String message = framePrefix + frame + lineEnd;
		return new Command(code, message);
	}

	public class ClockCommands {

		/**
		 * Build clock command to change time to specific new time
		 * 
		 * @param newTime
		 *            : {@link Date}
		 * */
		public Command buildClockRequest(Date newTime) {
			// The local zone offset is added, so the meter receives local wall-clock seconds.
			// Whether DST applies is judged from newTime.
			long millis = newTime.getTime();

			// Example: at UTC+1 with one hour of daylight saving in effect, 7,200,000 ms are
			// added, so the seconds written are 7200 above the epoch value.
			if (TimeZone.getDefault().inDaylightTime(newTime)) {
				// Daylight savings in effect
				millis += TimeZone.getDefault().getRawOffset() +
				TimeZone.getDefault().getDSTSavings();
			} else {
				// Daylight savings not in effect
				millis += TimeZone.getDefault().getRawOffset();
			}

			// The seconds go into two registers at timeLength (12 in mode 1, 24 in mode 4), the
			// same address buildHeaderRequest reads back.
			return buildTimedRequest(-2,
					MeterProtocol.timeLength, 2, millis / 1000);
		}

		/**
		 * Build clock command to change time (without parameter)
		 * */
		public Command buildNowRequest() {
			// Writes HexCodec.nowSeconds() to the same two registers as buildClockRequest.
			return buildTimedRequest(-2,
					MeterProtocol.timeLength, 2, HexCodec.nowSeconds());
		}

		public Command buildStatusRequest() {
			// Targets address bufferSize with 0 in the second field.
			return buildSimpleRequest(-12,
					MeterProtocol.bufferSize, 0);
		}
	}

	public class ReadCommands {

		public Command buildPageRequest(int page, int capacity) {
			int recordWidth = 4;
			int pageBase = MeterProtocol.recordBase;
			if (page > 0) {
				// Pages 0 and 1 both start at recordBase, and page 3 starts 8 registers later at
				// 32776, because each record spans 4 registers.
				pageBase += page * recordWidth - recordWidth;
			}
			// Requests capacity records at 4 registers each.
			Command request = buildRequest(-20,
					pageBase, capacity * recordWidth);
			return request;
		}

		public Command buildRecordRequest(int recordIndex, int count) {
			int recordWidth = 4;
			int recordOffset = MeterProtocol.recordBase;
			// Uses the same mapping as buildPageRequest: index 1 is the first record, at
			// recordBase.
			if (recordIndex > 0) {
				recordOffset += recordIndex * recordWidth - recordWidth;
			}

			Command request = buildRequest(-14,
					recordOffset, count * recordWidth);
			return request;
		}

		public Command buildStartRequest() {
			return buildRequest(-9,
					MeterProtocol.startAddress, 1);
		}

		public Command buildDayRequest() {
			return buildRequest(-18, MeterProtocol.dayAddress,
					1);
		}

		public Command buildSecondsRequest() {
			return buildRequest(-16,
					MeterProtocol.secondsAddress, 1);
		}

		public Command buildMaxValueRequest() {
			return buildRequest(-10,
					MeterProtocol.maxValueAddress, 1);
		}

		public Command buildTariffRequest() {
			// Reads five registers from tariffIndexAddress, which is 2 in mode 1 and 3 in mode 4.
			return buildRequest(-3,
					MeterProtocol.tariffIndexAddress, 5);
		}

		public Command buildEnergyTotalRequest() {
			// Reads four registers from 16 in mode 1 or 18 in mode 4.
			return buildRequest(-13,
					MeterProtocol.energyAddress, 4);
		}

		public Command buildBlockRequest() {
			// Reads the same single register at bufferSize as buildDataRequest; only the command
			// code differs.
			return buildRequest(-4,
					MeterProtocol.bufferSize, 1);
		}

		/**
		 * Build data request
		 */
		public Command buildDataRequest() {
			return buildRequest(-19,
					MeterProtocol.bufferSize, 1);
		}

		/**
		 * @return {@code true} if there are blocks left to request.
		 *         {@code false} otherwise.
		 */
		public boolean hasPendingBlocks() {
			// Both tests are needed: hasMore is false before the first splitBlocks and after a
			// request is built but before its reply is split.
			return (blocksRead <= totalCount) && (hasMore);
		}

		/**
		 * Build request for next block
		 */
		public Command buildNextBlockRequest() {
			hasMore = false;
			// Trace with totalCount 12: at blocksRead 1, 11 remain, so 5 records are requested,
			// and again 5 at 6. At 11, 12 - 11 + 1 = 2 records reach record 12. Splitting that
			// reply moves blocksRead to 13, and hasPendingBlocks turns false.
			int count = (totalCount - blocksRead) > maxBlockSize
					? maxBlockSize
							: (totalCount - blocksRead == 0 ? 1 : totalCount
									- blocksRead + 1);

							// Record n starts (n - 1) * 4 registers after recordBase, so record 6
							// starts at 32788.
							int addr = blocksRead > 0 ? MeterProtocol.recordBase
									+ ((blocksRead - 1) * 4) : MeterProtocol.recordBase;

									return buildRequest(
											-14, addr, count * 4);
		}

		public Command buildHeaderRequest() {
			return buildRequest(-1,
					MeterProtocol.timeLength, 2);
		}

	}

	public class ResponseParser {

		/**
		 * Parse a text response from the meter
		 * */
		public String parseText(String response) {
			String value = HexCodec.extractData(response);
			value = value.trim();
			// Every byte-aligned "FF" pair becomes "00", so erased (0xFF) bytes decode as NULs that
			// trim removes. FF pairs that are not byte-aligned are kept.
			value = value.replaceAll("\\G((?:..)*?)FF", "$1" + "00");
			value = HexCodec.hexToText(value);
			value = value.trim();
			return value;
		}

		public Reading parseReading(String response) {
			// Differs from parseText only by skipping the first trim before the FF replacement.
			String value = HexCodec.extractData(response);
			value = value.replaceAll("\\G((?:..)*?)FF", "$1" + "00");
			value = HexCodec.hexToText(value);
			value = value.trim();
			// Text missing from CodeTable gets code 0, and the Reading keeps the decoded text with
			// an empty third field.
			int code = CodeTable.getTable().get(value) != null
					? CodeTable.getTable().get(value) : 0;
					return new Reading(code, value, "");
		}

		public int parseValue(String response) {
			String value = HexCodec.extractData(response);
			// Only data that starts with FF is rewritten, and then every FF anywhere is replaced,
			// aligned or not, so "FFFF" reads as 0.
			if (value.startsWith("FF")) {
				value = value.replace("FF", "00");
			}
			return HexCodec.hexToInt(value);
		}

		public int parseIntOrDefault(String response) {
			try {
				String value = HexCodec.extractData(response);
				// Any exception from extraction or hex conversion becomes -1.
				return HexCodec.hexToInt(value);
			} catch (Exception e) {
				return -1;
			}
		}

		public int parseNumber(String response) {
			String value = HexCodec.extractData(response);
			// Unlike parseIntOrDefault, this lets failures reach the caller.
			return HexCodec.hexToInt(value);
		}

		public int parseCount(String response) {
			String value = HexCodec.extractData(response);
			// Must run before block reading: it stores the record total and resets blocksRead to
			// 1, the first record.
			totalCount = HexCodec.hexToInt(value);
			blocksRead = 1;
			return totalCount;
		}

		public String[] splitBlocks(String response) {
			hasMore = true;
			String value = HexCodec.extractData(response);
			// Each record is 16 hex characters, and trailing characters that do not fill a whole
			// record are dropped, so 40 characters give two records.
			String strings[] = new String[value.length() / 16];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = value.substring(0, 16);
				if (value.length() > 16) {
					value = value.substring(16, value.length());
				}
			}
			// The position advances by the records actually split, not by the number requested.
			blocksRead += strings.length;
			return strings;
		}

		public int percentRemaining(String meterResponse) {
			// Goes through parseCount, so it also resets the block-reading position. Example: with
			// maxCapacity 4095 and 1000 records, 3095 * 100 / 4095 truncates to 75.
			int count = parseCount(meterResponse);
			return (maxCapacity - count) * 100 / maxCapacity;
		}

		public int parseLastResult(String raw) {
			String hex = HexCodec.extractData(raw);
			// Stored in the static field, where every instance sees it.
			lastResult = HexCodec.hexToInt(hex);
			return lastResult;
		}

		public int decodeStatus(boolean[] lastResults) {
			// Only indexes 1 and 2 are read, so the array needs at least three entries. Only index
			// 2 true gives 0, only index 1 true gives 1, and equal values give 2.
			if (!lastResults[1] && lastResults[2]) {
				return 0;
			} else if (lastResults[1] && !lastResults[2]) {
				return 1;
			} else {
				return 2;
			}
		}

		public int decodeFlag(boolean[] booleans) {
			// Reads index 3, so the array needs at least four entries.
			if (booleans[3]) {
				return 3;
			} else {
				return 4;
			}
		}

		public int parseFirstByte(String raw) {
			String hex = HexCodec.extractData(raw);
			// Keeps the first two hex characters; shorter data makes substring throw
			// StringIndexOutOfBoundsException.
			hex = hex.substring(0, 2);
			return HexCodec.hexToInt(hex);
		}

		public Date parseDate(String data) {
			data = HexCodec.extractData(data);
			return HexCodec.hexToDate(data);
		}
	}

}
