/*
 * Turns raw device values into display strings: voltages in kV, durations as mm:ss, clock and date
 * by the device's format codes, and currents in microamps capped at
 * TesterProtocol.HIGH_CURRENT_LIMIT. The decimal formats round toward zero, so shown values are
 * truncated, never rounded up.
 */
package com.soldarix.b.session;

import com.soldarix.meter.HexCodec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueFormatter {

	protected final SimpleDateFormat timeFormat;
	protected final DecimalFormat numberFormat;
	protected final DecimalFormat integerFormat;
	protected final DecimalFormat oneDecimalFormat;
	protected final DecimalFormat twoDecimalFormat;
	protected final DecimalFormat threeDecimalFormat;
	protected final DecimalFormat twoDigitFormat;

	public ValueFormatter() {
		timeFormat = new SimpleDateFormat("mm:ss");
		numberFormat = (DecimalFormat) NumberFormat.getInstance(
			Locale.getDefault());
		numberFormat.setDecimalFormatSymbols(numberFormat.getDecimalFormatSymbols());
		integerFormat = new DecimalFormat("0");
		// RoundingMode.DOWN truncates, so 1.999 formats as 1.99 with two decimals and as 1 with
		// the integer format.
		integerFormat.setRoundingMode(RoundingMode.DOWN);
		oneDecimalFormat = new DecimalFormat("0.0");
		oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		twoDecimalFormat = new DecimalFormat("0.00");
		twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		threeDecimalFormat = new DecimalFormat("0.000");
		threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		twoDigitFormat = new DecimalFormat("00");
	}

	public String formatVoltage(double volts) {
		// Below 10000 V two decimals are shown, otherwise one: 9876 gives 9.87 kV and 12345 gives
		// 12.3 kV, both truncated.
		return (volts < 10000 ? twoDecimalFormat : oneDecimalFormat).format(volts /
			1000.0) + " kV";
	}

	public String formatVoltage(int volts) {
		return oneDecimalFormat.format(volts / 1000.0) + " kV";
	}

	public String formatTime(int seconds) {
		// 125 seconds gives 02:05; minutes do not wrap at 60, so 3600 gives 60:00.
		int sec = seconds % 60;
		int min = seconds / 60;
		return twoDigitFormat.format(min) + ":" + twoDigitFormat.format(sec);
	}

	public String formatClock(int clockMode, Date datetime) {
		// Clock mode 4 selects 24-hour time; any other value gives 12-hour time without an AM/PM
		// marker.
		String pattern = clockMode == 4 ? "HH:mm" : "hh:mm";
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(datetime);
	}

	public String formatDateByPattern(int dateFormat, Date datetime) {
		String pattern = "yyyy-MM-dd";
		
		// Code 1 gives month-first and code 2 day-first order; any other code keeps the year-first
		// default.
		switch (dateFormat) {
			case 1:
				pattern = "MM/dd/yyyy";
				break;
			case 2:
				pattern = "dd/MM/yyyy";
				break;
		}
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(datetime);
	}

	public String formatDate(Date date, int offset, int maxLength) {
		return HexCodec.formatDate(date, offset, maxLength);
	}

	public String formatCurrent(int microAmps) {
		// Only values above the limit show as "> limit µA"; with the default limit of 500, a
		// reading of exactly 500 still prints as 500 µA.
		return microAmps > TesterProtocol.HIGH_CURRENT_LIMIT
			? ("> " + TesterProtocol.HIGH_CURRENT_LIMIT + " " + TesterProtocol.MICROAMP_UNIT)
			: (integerFormat.format(microAmps) + " " + TesterProtocol.MICROAMP_UNIT);
	}

	/**
	 * The limit is in microamps, so it is scaled to amps before the comparison.
	 */
	public String formatCurrent(double amps) {
		// The quotient is truncated, so floating-point error just below a whole number shows one
		// microamp less.
		return amps > TesterProtocol.HIGH_CURRENT_LIMIT * TesterProtocol.MICROAMP_SCALE
			? ("> " + TesterProtocol.HIGH_CURRENT_LIMIT + " " + TesterProtocol.MICROAMP_UNIT)
			: (integerFormat.format(amps / TesterProtocol.MICROAMP_SCALE) + " " + TesterProtocol.MICROAMP_UNIT);
	}
}
