/*
 * Adds this tester's register map to the generic meter protocol. ControlCommands builds read
 * requests, ConfigCommands builds writes and test start and stop, and ResponseParser decodes hex
 * replies into values for DeviceState. Each builder pairs a request code with a register address
 * from the CMD_ constants and either a word count or a single value, using builder methods from
 * the base classes. Each parser first reverses the reply with HexCodec.reverseHex and then reads
 * fixed-width fields: 4 hex digits per 16-bit word and 8 per 32-bit value.
 */
package com.soldarix.b.session;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import java.util.Date;

public class TesterProtocol extends MeterProtocol {

	/**
	 * Register addresses, passed as the second argument of each builder below.
	 */
	protected static int CMD_VOLTAGE = 0x0350;
	protected static int CMD_CURRENT = 0x0351;
	protected static int CMD_RAMP = 0x0352;
	protected static int CMD_ACTION = 0x0353;
	protected static int CMD_LIMIT = 0x0354;
	protected static int CMD_TIMER = 0x0356;
	protected static int CMD_ZERO = 0x0358;
	protected static int CMD_SAMPLE = 0x035A;
	protected static int CMD_SETTLE = 0x035C;
	protected static int CMD_BASE = 0x0400;
	protected static int CMD_DATA = 0x2000;
	protected static int CMD_BUFFER = 0x2001;
	protected static int CMD_CHANNEL = 0x2005;
	protected static int CMD_LEVEL = 0x2010;
	protected static int CMD_MODE = 0x2011;
	protected static int CMD_COUNT = 0x2012;
	protected static int CMD_WINDOW = 0x2013;
	/**
	 * Single-bit command words: startTest writes value 1 and stopTest writes value 2 to CMD_BASE,
	 * and clearConfigChanged writes the all-zero word.
	 */
	private static final int FLAG_BIT0 = HexCodec.binaryToInt("0000000000000001", 0, 16);
	private static final int FLAG_BIT1 = HexCodec.binaryToInt("0000000000000010", 0, 16);
	private static final int FLAG_BIT2 = HexCodec.binaryToInt("0000000000000100", 0, 16);
	private static final int FLAG_NONE = HexCodec.binaryToInt("0000000000000000", 0, 16);
	/**
	 * Current values are in microamps; ValueFormatter caps its display at HIGH_CURRENT_LIMIT and
	 * uses MICROAMP_SCALE to convert amps to microamps.
	 */
	public static int DEFAULT_LEAKAGE = 5;
	public static int HIGH_CURRENT_LIMIT = 500;
	public static int MIN_LEAKAGE = 5;
	public static double MICROAMP_SCALE = 1E-6;
	public static String MICROAMP_UNIT = "\u00b5A";
	public ControlCommands requests;
	public ConfigCommands commands;
	public ResponseParser parser;

	public TesterProtocol() {
		// The inner classes are non-static and need this enclosing instance, so each protocol
		// object creates its own builders and parser here.
		requests = new ControlCommands();
		commands = new ConfigCommands();
		parser = new ResponseParser();
		maxCapacity = 8192;
	}

	public class ControlCommands extends ReadCommands {

		public ControlCommands() {
			// empty
		}

		public Command requestPotential() {
			// Reads two words, which parsePotential decodes together as one 32-bit float.
			return buildRequest(0x0011, CMD_SETTLE, 0x0002);
		}

		/**
		 * Reads count words starting at CMD_VOLTAGE, the same register that clearConfigChanged
		 * writes.
		 */
		public Command requestRegister(int count) {
			return buildRequest(0x0001, CMD_VOLTAGE, count);
		}

		public Command requestGeneralSetup() {
			// Two words: the packed date and time format word and the language word, which
			// parseGeneralSetup splits.
			return buildRequest(0x0004, CMD_DATA, 0x0002);
		}

		public Command requestGloveClass() {
			return buildRequest(0x0012, CMD_LEVEL, 1);
		}

		public Command requestTestDuration() {
			return buildRequest(0x0014, CMD_WINDOW, 1);
		}

		public Command requestStandard() {
			return buildRequest(0x000D, CMD_MODE, 1);
		}

		public Command requestMaxAmp() {
			return buildRequest(0x000F, CMD_COUNT, 1);
		}

		public Command requestTestNumber() {
			return buildRequest(0x0008, CMD_ACTION, 1);
		}
	}

	public class ConfigCommands extends ClockCommands {

		public ConfigCommands() {
			// empty
		}

		public Command clearConfigChanged() {
			return buildSimpleRequest(0x0009, CMD_VOLTAGE, FLAG_NONE);
		}
		public Command writeGloveClass(int gloveClass) {
			return buildSimpleRequest(0x0013, CMD_LEVEL, gloveClass);
		}

		/**
		 * The date and time formats are packed into one 16-bit word, followed by the
		 * language as a second 4-digit hex word.
		 */
		public Command writeGeneralSetup(DeviceState state) {
			// Each value becomes 4 hex digits, so the data is 8 digits, matching the word count of
			// 2 passed below.
			int dateFormat = state.getDateFormat();
			int timeFormat = state.getTimeFormat();
			String data = "";
			String bits = HexCodec.combineBits(dateFormat, timeFormat);
			data += HexCodec.toHex(HexCodec.binaryToInt(bits, 0, 16), 4);
			data += HexCodec.toHex(state.getLanguage(), 4);
			return buildRequestWithData(
				0x0005, CMD_DATA, 0x0002, data);
		}

		public Command startTest() {
			return buildSimpleRequest(0x000A, CMD_BASE, FLAG_BIT0);
		}

		public Command writeTestDuration(int seconds) {
			return buildSimpleRequest(0x0015, CMD_WINDOW, seconds);
		}

		public Command stopTest() {
			return buildSimpleRequest(0x0003, CMD_BASE, FLAG_BIT1);
		}

		public Command writeStandard(int standard) {
			return buildSimpleRequest(0x000E, CMD_MODE, standard);
		}

		public Command writeMaxAmp(int maxAmp) {
			return buildSimpleRequest(0x0010, CMD_COUNT, maxAmp);
		}
	}
	
	public class ResponseParser extends MeterProtocol.ResponseParser {

		public ResponseParser() {
			// empty
		}
		
		// removes and returns the first count characters of the buffer
		private String consume(StringBuilder source, int count) {
			// StringBuilder.substring throws StringIndexOutOfBoundsException when fewer than count
			// characters remain.
			String result = source.substring(0, count);
			source.delete(0, count);

			return result;
		}

		@Override
		public int parseLastResult(String data) {
			// Keeps the decoded value in the inherited lastResult as well as returning it.
			lastResult = HexCodec.hexToInt(HexCodec.reverseHex(data));

			return lastResult;
		}

		public void parseGeneralSetup(DeviceState state, String data) {
			// The first reversed word holds the bits decoded into date and time formats by
			// decodeStatus and decodeFlag on the outer parser, and the next word is the language;
			// this is the layout writeGeneralSetup builds.
			StringBuilder hexBuffer = 
				new StringBuilder(HexCodec.reverseHex(data));
			String str = consume(hexBuffer, 4);
			boolean[] bools = HexCodec.hexToBits(str);

			if (state == null) {
				state = new DeviceState();
			}

			int dateFormat = parser.decodeStatus(bools);
			state.setDateFormat(dateFormat);
			int timeFormat = parser.decodeFlag(bools);
			state.setTimeFormat(timeFormat);
			str = consume(hexBuffer, 4);
			int language = HexCodec.hexToInt(str);
			state.setLanguage(language);
		}

		public boolean[] parseStatusFlags(String data) {

			// Only the first reversed word is used; any further digits are ignored.
			StringBuilder hexBuffer = 
				new StringBuilder(HexCodec.reverseHex(data));
			return HexCodec.hexToBits(consume(hexBuffer, 4));
		}

		public boolean[] parseRampFlags(String data) {
			// The ramp word is the second reversed word, so the first 4 digits are skipped.
			StringBuilder hexBuffer = 
				new StringBuilder(HexCodec.reverseHex(data));
			consume(hexBuffer, 4);
			return HexCodec.hexToBits(consume(hexBuffer, 4));
		}

		public Measurement parseMeasurement(String data) {
			// Fields are read in order: a skipped word, the sample index, then optional fields for
			// cycle count, skipped values, elapsed seconds, and leakage current and breakdown
			// voltage as 32-bit floats. Each optional field is read only while at least 4 digits
			// remain, so a short reply leaves the later fields at zero.
			StringBuilder hexBuffer = 
				new StringBuilder(HexCodec.reverseHex(data));
			consume(hexBuffer, 4);
			String sampleStr = consume(hexBuffer, 4);
			int sample = HexCodec.hexToInt(sampleStr);
			Measurement measure = new Measurement();
			measure.setSampleIndex(sample);

			if (hexBuffer.length() >= 4) {
				String cycle = consume(hexBuffer, 4);
				measure.setCycleCount(HexCodec.hexToInt(cycle));
			}
			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 4);
			}
			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 8);
			}
			if (hexBuffer.length() >= 4) {
				String timeSeconds = consume(hexBuffer, 4);
				int seconds = HexCodec.hexToInt(timeSeconds);
				measure.setTimeSeconds(seconds);
			}
			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 4);
			}
			if (hexBuffer.length() >= 4) {
				String leakage = consume(hexBuffer, 8);
				measure.setLeakageCurrent(HexCodec.hexToFloat(leakage).floatValue());
			}
			if (hexBuffer.length() >= 4) {
				String breakdown = consume(hexBuffer, 8);
				measure.setBreakdownVoltage(HexCodec.hexToFloat(breakdown).floatValue());
			}

			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 8);
			}
			return measure;
		}

		public Date parseRtDate(String data) {
			// Skips four words and reads the timestamp from the next 8 digits; when the reply is
			// too short, the current time from new Date() is returned instead.
			StringBuilder hexBuffer = 
				new StringBuilder(HexCodec.reverseHex(data));
			Date date = new Date();
			consume(hexBuffer, 4);
			consume(hexBuffer, 4);
			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 4);
			}
			if (hexBuffer.length() >= 4) {
				consume(hexBuffer, 4);
			}
			if (hexBuffer.length() >= 4) {
				String reverseHex = consume(hexBuffer, 8);
				date = HexCodec.hexToDate(reverseHex);
			}
			return date;
		}

		public double parsePotential(String data) {
			// Decoded as a float and widened to double, so the result carries float precision
			// only.
			String reverseHex = HexCodec.reverseHex(data);

			return HexCodec.hexToFloat(reverseHex).floatValue();
		}

		public int parseStandard(String data) {
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex);
		}

		public int parseGloveClass(String data) {
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex);
		}

		public int parseTestDuration(String data) {
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex);
		}

		public int parseMaxAmp(String data) {
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex);
		}

		public int parseTestNumber(String data) {
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex);
		}

		@Override
		public int parseFirstByte(String data) {
			// Takes the first two hex digits, one byte, of the reversed reply.
			String reverseHex = HexCodec.reverseHex(data);
			return HexCodec.hexToInt(reverseHex.substring(0, 2));
		}
	}
}
