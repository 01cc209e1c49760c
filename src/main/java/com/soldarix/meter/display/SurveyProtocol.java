/*
 * Builds request commands for the meter and decodes its hex responses. ControlCommands and
 * ConfigCommands turn each request into a call to an inherited builder, passing a numeric first
 * argument, an address value, and either a plain value or a hex data string. RecordParser reads
 * responses as strings of hex digits, cutting fixed-width fields off the front of a StringBuilder
 * in sequence. It writes the decoded values into a MeterController, Survey or Measurement, or
 * returns them. Some parsers normalize the payload and read from its start, while the others use
 * it as given and skip a leading two-digit field.
 */
package com.soldarix.meter.display;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import java.util.Date;

public class SurveyProtocol extends MeterProtocol
{
	public static int MODE_848 = 0x0350;
	public static int MODE_860 = 0x035C;
	public static int MODE_862 = 0x035E;
	public static int MODE_849 = 0x0351;
	public static int MODE_850 = 0x0352;
	public static int MODE_852 = 0x0354;
	public static int MODE_854 = 0x0356;
	public static int MODE_856 = 0x0358;
	public static int MODE_858 = 0x035A;

	public static int GROUP_1024 = 0x0400;
	public static int GROUP_1025 = 0x0401;
	public static int GROUP_8192 = 0x2000;
	public static int GROUP_8193 = 0x2001;
	public static int GROUP_8195 = 0x2003;
	public static int GROUP_8196 = 0x2004;
	public static int GROUP_8197 = 0x2005;

	/**
	 * Sent as the plain value of the four GROUP_1024 read requests in ConfigCommands.
	 */
	private static final int FLAG_BIT0 = HexCodec.parseBits("0000000000000001", 0, 16);
	private static final int FLAG_BIT1 = HexCodec.parseBits("0000000000000010", 0, 16);
	private static final int FLAG_BIT2 = HexCodec.parseBits("0000000000000100", 0, 16);
	private static final int FLAG_BIT4 = HexCodec.parseBits("0000000000010000", 0, 16);

	private static final int FLAG_ZERO_A = HexCodec.parseBits("0000000000000000", 0, 16);
	private static final int FLAG_ZERO_B = HexCodec.parseBits("0000000000000000", 0, 16);

	public ControlCommands controls = new ControlCommands();
	public ConfigCommands configs = new ConfigCommands();
	public RecordParser parser = new RecordParser();

	public class ControlCommands extends ReadCommands
	{
		public Command requestStatus()
		{
			return buildRequest(13, SurveyProtocol.GROUP_8197, 10);
		}

		public Command setPowerMode(boolean collect)
		{
			// A collect value of true sends 15 and false sends 1, both at the MODE_848 address.
			int arg = collect ? 15 : 1;
			return buildRequest(1, SurveyProtocol.MODE_848, arg);
		}

		public Command requestVersion()
		{
			return buildRequest(8, SurveyProtocol.GROUP_8192, 15);
		}

		public Command requestClock()
		{
			// Unlike its siblings, this passes the inherited bufferSize where the others pass a
			// group or mode constant.
			return buildRequest(16, bufferSize, 1);
		}
	}

	public class ConfigCommands extends ClockCommands
	{
		public Command requestConfig()
		{
			// The four GROUP_1024 reads differ only in their first argument and the FLAG value
			// sent, which is FLAG_BIT0 here.
			return buildSimpleRequest(4, SurveyProtocol.GROUP_1024, SurveyProtocol.FLAG_BIT0);
		}

		public Command setLimit(int limit)
		{
			// The value is clamped to 0..950 before sending, so 1200 is sent as 950 and -5 as 0.
			if (limit > 950) limit = 950;
			if (limit < 0) limit = 0;
			return buildSimpleRequest(17, SurveyProtocol.GROUP_1025, limit);
		}

		public Command setLabel(String label)
		{
			// Label text beyond 20 characters is dropped, and the encoded hex is right-padded with
			// '0' to 40 digits. An encoding that is already 40 digits or longer is sent unpadded.
			if (label.length() > 20) label = label.substring(0, 20);
			String script = HexCodec.encodeText(label);
			for (int i = script.length(); i < 40; i++) {
				script = script + "0";
			}
			return buildRequestWithData(12, SurveyProtocol.GROUP_8197, 10, script);
		}

		public Command setFlags(boolean[] flags, int level)
		{
			// Element 5 of the caller's array is toggled in place, the inverse of how readFlags
			// and readHeader treat bit 5, so the array holds the flipped value after the call.
			flags[5] ^= true;
			// The data string is the first 16 flags packed into 4 hex digits, followed by level as
			// 4 hex digits, 8 digits in all.
			String coded = "" + HexCodec.toHex(HexCodec.bitsToInt(flags, 0, 16), 4);
			coded = coded + HexCodec.toHex(level, 4);
			return buildRequestWithData(9, SurveyProtocol.GROUP_8192, 2, coded);
		}

		public Command requestState()
		{
			return buildSimpleRequest(5, SurveyProtocol.GROUP_1024, SurveyProtocol.FLAG_BIT1);
		}

		public Command setCurrent(int amps)
		{
			return buildSimpleRequest(10, SurveyProtocol.GROUP_8195, amps);
		}

		public Command requestCalibration()
		{
			return buildSimpleRequest(6, SurveyProtocol.GROUP_1024, SurveyProtocol.FLAG_BIT2);
		}

		public Command setTimer(int seconds)
		{
			return buildSimpleRequest(11, SurveyProtocol.GROUP_8196, seconds);
		}

		public Command requestCompensation()
		{
			return buildSimpleRequest(7, SurveyProtocol.GROUP_1024, SurveyProtocol.FLAG_BIT4);
		}

		public Command requestAll()
		{
			return buildSimpleRequest(15, SurveyProtocol.MODE_848, SurveyProtocol.FLAG_ZERO_B);
		}
	}

	public class RecordParser extends ResponseParser
	{
		public void readHeader(MeterController meter, String payload)
		{
			// Every parser copies its input (the frame's payload, or a bare 16-hex record block)
			// and consumes fields in order with take. The order of the takes is the field layout,
			// so adding or removing one shifts every later field.
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));

			// The 4-digit flag word is decoded into bits that feed seven settings. The results of
			// decodeStatus and decodeFlag, both taken from this same bit array, go to setLanguage
			// and setTimeFormat.
			boolean[] flags = HexCodec.toBits(HexCodec.take(buf, 4));
			meter.setAutoSave(flags[0]);
			int status = decodeStatus(flags);
			meter.setLanguage(status);
			int timeFormat = decodeFlag(flags);
			meter.setTimeFormat(timeFormat);
			meter.setCooler(flags[4]);
			// Bit 5 is inverted, so a set bit means the timer is off.
			meter.setTimerEnabled(!flags[5]);
			meter.setBsgEnabled(flags[6]);
			// Only bit 15 chooses the mode, giving 1 when set and 0 when clear.
			meter.setMode(flags[15] ? 1 : 0);

			// Fields follow the 4-digit flag word: max target, an unused word, target current and
			// target timer, each 4 hex digits.
			int maxTarget = HexCodec.toInt(HexCodec.take(buf, 4));
			meter.setMaxTarget(maxTarget);

			// this field is read but not used
			HexCodec.toInt(HexCodec.take(buf, 4));

			int targetCurrent = HexCodec.toInt(HexCodec.take(buf, 4));
			meter.setTargetCurrent(targetCurrent);
			int targetTimer = HexCodec.toInt(HexCodec.take(buf, 4));
			meter.setTargetTimer(targetTimer);

			// The trailing 40-digit text block is trimmed of surrounding whitespace. In all, 60
			// digits are consumed and anything after them is ignored.
			String recordData = HexCodec.toText(HexCodec.take(buf, 40)).trim();
			meter.setRecordData(recordData);
		}

		public int readReading(Measurement target, String payload)
		{
			// The payload is used as given and its first two digits are skipped. Then come the
			// timer (2 digits), elapsed seconds (4) and current (8). The timer goes back to the
			// caller instead of into target.
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			int timer = HexCodec.toInt(HexCodec.take(buf, 2));
			int elapsedSeconds = HexCodec.toInt(HexCodec.take(buf, 4));
			// floatValue narrows the value to float precision before it is widened into the
			// double.
			double current = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();
			target.setElapsedSeconds(elapsedSeconds);
			target.setCurrent(current);
			return timer;
		}

		public void readDistance(Measurement target, String payload)
		{
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			// The same two-digit skip is applied, then an 8-digit loop current is read; the rest
			// of the payload is not read.
			double loopCurrent = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();
			target.setLoopCurrent(loopCurrent);
		}

		public boolean[] parseFlags(String payload)
		{
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			// Only the first 4 hex digits are decoded, giving the same bit array that readHeader
			// starts from.
			String hexS = HexCodec.take(buf, 4);
			return HexCodec.toBits(hexS);
		}

		public int parseCode(String payload)
		{
			// The code sits at digit offset 56, after four 4-digit and five 8-digit fields, one
			// field further than the date that parseDate4 reads.
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			int code = HexCodec.toInt(HexCodec.take(buf, 4));
			return code;
		}

		public int parseSequence(String payload)
		{
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			// The sequence number is the third 4-digit field, at offset 8.
			int seq = HexCodec.toInt(HexCodec.take(buf, 4));
			return seq;
		}

		public Date parseDate4(String payload)
		{
			// The date field starts at offset 48, after four 4-digit and four 8-digit fields. It
			// is 8 hex digits of local seconds, already cut out of the frame.
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			HexCodec.take(buf, 8);
			Date date = HexCodec.toDate(HexCodec.take(buf, 8));
			return date;
		}

		public Measurement parseReading2(String payload)
		{
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			// Layout: flags (4), elapsed seconds (4), two skipped 4-digit fields, then resistance,
			// current and loop current at 8 digits each, 44 digits in all.
			boolean[] flags = HexCodec.toBits(HexCodec.take(buf, 4));
			int elapsedSeconds = HexCodec.toInt(HexCodec.take(buf, 4));
			HexCodec.take(buf, 4);
			HexCodec.take(buf, 4);
			double resistance = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();
			double current = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();
			double loopCurrent = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();

			// The first set bit wins: bit 2 gives status 1, bit 3 gives 2 and bit 4 gives 4; with
			// none set the status is 0.
			int status = flags[2] ? 1 : (flags[3] ? 2 : (flags[4] ? 4 : 0));
			Measurement m = new Measurement(elapsedSeconds, resistance, current, loopCurrent, status);
			return m;
		}

		public void readFlags(boolean[] target, Measurement holder, String payload)
		{
			// target must have at least 16 elements. holder is updated in place rather than
			// replaced, and any field this method does not set keeps its value.
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			boolean[] bits = HexCodec.toBits(HexCodec.take(buf, 4));
			target[0] = bits[0];
			target[1] = bits[1];
			target[2] = bits[2];
			target[3] = bits[3];
			target[4] = bits[4];
			// Bit 5 alone is copied inverted, matching readHeader's timer setting.
			target[5] = !bits[5];
			target[6] = bits[6];
			target[7] = bits[7];
			target[8] = bits[8];
			target[9] = bits[9];
			target[10] = bits[10];
			target[11] = bits[11];
			target[12] = bits[12];
			target[13] = bits[13];
			target[14] = bits[14];
			target[15] = bits[15];

			// When bit 6 is clear, -1.0 marks the loop current in holder.
			if (!target[6]) {
				holder.setLoopCurrent(-1.0D);
			}
			// Resistance and then a 2-digit status follow the flag word, so 16 digits are read,
			// including the skipped prefix.
			double resistance = HexCodec.toFloat(HexCodec.take(buf, 8)).floatValue();
			holder.setResistance(resistance);
			int status = HexCodec.toInt(HexCodec.take(buf, 2));
			holder.setStatus(status);
		}

		public void readSurvey(Survey target, String payload)
		{
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			int testNumber = HexCodec.toInt(HexCodec.take(buf, 4));
			Date date = HexCodec.toDate(HexCodec.take(buf, 8));
			// addShot must come first because setLastDate writes to whichever shot is last. In the
			// reversed order, the date would go to the previous shot, or be dropped when the
			// survey is empty.
			target.addShot(testNumber);
			target.setLastDate(date);
		}

		public String parseName(String payload)
		{
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			// This uses the same layout as parseLabel: a skipped 2-digit prefix, then 14 digits of
			// text, not trimmed.
			String name = HexCodec.toText(HexCodec.take(buf, 14));
			return name;
		}

		public String parseLabel(String payload)
		{
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			String label = HexCodec.toText(HexCodec.take(buf, 14));
			return label;
		}

		public String parseSerial(String payload)
		{
			StringBuilder buf = new StringBuilder(payload);
			HexCodec.take(buf, 2);
			// Only 12 digits of text follow the prefix here.
			String serial = HexCodec.toText(HexCodec.take(buf, 12));
			return serial;
		}

		public String parseComment(String payload)
		{
			// This parser normalizes the payload and reads from its start with no prefix skip,
			// then trims the 40-digit text.
			StringBuilder buf = new StringBuilder(HexCodec.normalize(payload));
			String comment = HexCodec.toText(HexCodec.take(buf, 40)).trim();
			return comment;
		}
	}
}
