package com.soldarix.meter;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.DeviceCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hex helpers for the Modbus-ASCII frames of the meters: fixed-width hex words, 16-bit flag
 * words (index n is bit n), IEEE-754 floats, ASCII text and local wall-clock dates. The frame
 * checksum and payload helpers are AppUtils'; the protocols call them under several names.
 */
public class HexCodec {

	public static String toHex(int value, int digits) {
		// Zero-padded uppercase hex that is never truncated: toHex(0x12345, 4) gives "12345", and
		// toHex(-1, 4) gives "FFFFFFFF".
		return String.format("%0" + digits + "X", value);
	}

	public static String intToHex(int value, int digits) {
		return toHex(value, digits);
	}

	public static String encode(int value, int digits) {
		return toHex(value, digits);
	}

	public static String toHexString(int value, int digits) {
		return toHex(value, digits);
	}

	public static String floatToHex(float value, int digits) {
		// Sends the float's bit pattern, not its value: 1.0f with 8 digits gives "3F800000".
		return toHex(Float.floatToIntBits(value), digits);
	}

	/** Appends the LRC byte to a frame of hex bytes. */
	public static String finishFrame(String hex) {
		return AppUtils.hexChecksumFrame(hex);
	}

	/** The data bytes of a reply: header (address, function, count) and LRC removed. */
	public static String extractData(String frame) {
		return AppUtils.extractPayload(frame);
	}

	public static String extractPayload(String frame) {
		return AppUtils.extractPayload(frame);
	}

	public static String normalize(String frame) {
		return AppUtils.extractPayload(frame);
	}

	public static String normalizeHex(String frame) {
		return AppUtils.extractPayload(frame);
	}

	public static String reverseHex(String frame) {
		return AppUtils.extractPayload(frame);
	}

	/** Removes and returns the first count characters of the buffer. */
	public static String take(StringBuilder buffer, int count) {
		// substring throws if the buffer holds fewer than count characters, before anything is
		// deleted.
		String head = buffer.substring(0, count);
		buffer.delete(0, count);
		return head;
	}

	public static int hexToInt(String hex) {
		return AppUtils.hexToInt(hex);
	}

	public static int toInt(String hex) {
		return AppUtils.hexToInt(hex);
	}

	public static int parseInt(String hex) {
		return AppUtils.hexToInt(hex);
	}

	public static int parseValue(String hex) {
		return AppUtils.hexToInt(hex);
	}

	public static Float hexToFloat(String hex) {
		return AppUtils.hexToFloat(hex);
	}

	public static Float toFloat(String hex) {
		return AppUtils.hexToFloat(hex);
	}

	public static Float parseFloat(String hex) {
		return AppUtils.hexToFloat(hex);
	}

	/** A 4-digit hex word as 16 flags, index n holding bit n. */
	public static boolean[] hexToBits(String hex) {
		return AppUtils.hexToBitArray(hex);
	}

	public static boolean[] toBits(String hex) {
		return AppUtils.hexToBitArray(hex);
	}

	public static boolean[] toBits(int value) {
		return intToBits(value);
	}

	public static boolean[] toFlags(String hex) {
		return AppUtils.hexToBitArray(hex);
	}

	public static boolean[] toBooleanArray(String hex) {
		return AppUtils.hexToBitArray(hex);
	}

	public static boolean[] intToBits(int value) {
		// Masked to 16 bits so the word fits 4 digits; -1 gives "FFFF" with all 16 flags set.
		return AppUtils.hexToBitArray(toHex(value & 0xFFFF, 4));
	}

	/** Flags from chars [start, end) of a binary text whose first char is the highest bit. */
	public static int binaryToInt(String binary, int start, int end) {
		// "0000000000001100" with start 8 and end 16 parses "00001100" as 12; a non-binary
		// character or an empty range throws.
		return Integer.parseInt(binary.substring(start, end), 2);
	}

	public static int parseBits(String binary, int start, int end) {
		return binaryToInt(binary, start, end);
	}

	public static int parseBinary(String binary, int start, int end) {
		return binaryToInt(binary, start, end);
	}

	/** The word whose bit n is flags[n], for n in [start, end). */
	public static int bitsToInt(boolean[] flags, int start, int end) {
		int value = 0;
		// Bit 0 of the result is flags[start]; indexes past the array count as clear. Flags 6 and
		// 7 with start 4 and end 8 give 0b1100 = 12.
		for (int i = start; i < end && i < flags.length; i++) {
			if (flags[i]) {
				value |= 1 << (i - start);
			}
		}
		return value;
	}

	public static int packBits(boolean[] flags, int start, int end) {
		return bitsToInt(flags, start, end);
	}

	/**
	 * The status and flag codes as the status word carries them, the inverse of
	 * MeterProtocol.ResponseParser.decodeStatus and decodeFlag: status 0 sets bit 2, 1 sets bit 1,
	 * flag 3 sets bit 3.
	 */
	public static boolean[] buildFlags(int status, int flag) {
		boolean[] flags = new boolean[16];
		// Any other status or flag leaves every bit clear.
		flags[1] = status == 1;
		flags[2] = status == 0;
		flags[3] = flag == 3;
		return flags;
	}

	public static boolean[] encodeFlags(int status, int flag) {
		return buildFlags(status, flag);
	}

	public static boolean[] toFlags(int status, int flag) {
		return buildFlags(status, flag);
	}

	/** The 16-char binary text (highest bit first) of the word that buildFlags gives. */
	public static String combineBits(int status, int flag) {
		// OR-ing in bit 16 forces 17 binary digits, and dropping the first keeps the leading
		// zeros: status 0 gives "0000000000000100".
		String bits = Integer.toBinaryString(bitsToInt(buildFlags(status, flag), 0, 16) | 0x10000);
		return bits.substring(1);
	}

	/** Byte pairs as ASCII characters. */
	public static String hexToText(String hex) {
		StringBuilder text = new StringBuilder();
		// Each pair becomes one character 0..255; an odd trailing character is ignored.
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}

	public static String toText(String hex) {
		return hexToText(hex);
	}

	public static String decode(String hex) {
		return hexToText(hex);
	}

	public static String encodeText(String text) {
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Only the low byte of each character is kept, so 'A' gives "41" and characters above
			// 0xFF lose their high byte.
			hex.append(toHex(c & 0xFF, 2));
		}
		return hex.toString();
	}

	/** Local wall-clock seconds, as the meters keep their clock. */
	public static long nowSeconds() {
		return DeviceCommand.currentUnixTime();
	}

	/** 8 hex digits of local wall-clock seconds as a Date (the inverse of the clock writes). */
	public static Date hexToDate(String hex) {
		// The meter counts local wall-clock seconds; subtracting the zone's raw offset, and its
		// DST saving when in effect, turns them into a UTC instant.
		long millis = Long.parseLong(hex, 16) * 1000;
		TimeZone zone = TimeZone.getDefault();
		millis -= zone.getRawOffset() + (zone.inDaylightTime(new Date(millis - zone.getRawOffset())) ? zone.getDSTSavings() : 0);
		return new Date(millis);
	}

	public static Date toDate(String hex) {
		return hexToDate(hex);
	}

	/**
	 * Date format 1 is MM/dd/yyyy, 2 dd/MM/yyyy, any other yyyy-MM-dd; time format 4 is 24-hour,
	 * any other 12-hour.
	 */
	public static String formatDate(Date date, int dateFormat, int timeFormat) {
		String pattern = dateFormat == 1 ? "MM/dd/yyyy" : dateFormat == 2 ? "dd/MM/yyyy" : "yyyy-MM-dd";
		// The 12-hour form adds the AM/PM marker, which Locale.ENGLISH writes as "AM" or "PM".
		pattern += timeFormat == 4 ? " HH:mm:ss" : " hh:mm:ss a";
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	public static String formatDateTime(Date date, int dateFormat, int timeFormat) {
		return formatDate(date, dateFormat, timeFormat);
	}
}
