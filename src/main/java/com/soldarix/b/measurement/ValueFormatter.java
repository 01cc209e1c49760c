/*
 * Turns raw meter numbers into display strings: voltages in kilovolts, resistances in kilo-, mega-
 * or gigaohms, currents in micro- or milliamps, plus clock, date and elapsed-time text. The
 * fractional and integer formats truncate rather than round, so 2.567 becomes 2.56. Resistance
 * bounds come from a private Settings2 built with its defaults. The current formats depend on the
 * timeout given to setTimeout, which starts at 0.
 */
package com.soldarix.b.measurement;

import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterProtocol;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueFormatter {
	protected final SimpleDateFormat timeFormat;
	private Settings2 settings;
	private int timeout;
	protected final DecimalFormat localeFormat;
	protected final DecimalFormat integerFormat;
	protected final DecimalFormat tenthsFormat;
	protected final DecimalFormat hundredthsFormat;
	protected final DecimalFormat thousandthsFormat;
	protected final DecimalFormat twoDigitFormat;

	public ValueFormatter() {
		timeFormat = new SimpleDateFormat ("mm:ss");
		settings = new Settings2 ();
		timeout = 0;
		localeFormat = (DecimalFormat) NumberFormat.getInstance (Locale.getDefault());
		localeFormat.setDecimalFormatSymbols (localeFormat.getDecimalFormatSymbols());
		integerFormat = new DecimalFormat ("0");
		integerFormat.setRoundingMode (RoundingMode.DOWN);
		tenthsFormat = new DecimalFormat ("0.0");
		tenthsFormat.setRoundingMode (RoundingMode.DOWN);
		hundredthsFormat = new DecimalFormat ("0.00");
		hundredthsFormat.setRoundingMode (RoundingMode.DOWN);
		thousandthsFormat = new DecimalFormat ("0.000");
		thousandthsFormat.setRoundingMode (RoundingMode.DOWN);
		twoDigitFormat = new DecimalFormat ("00");
	}

	public String formatVoltage (int value) {
		// Below 10000 two decimals are kept, otherwise one: 9876 gives 9.87 kV and 12345 gives
		// 12.3 kV, both truncated.
		if (value < 10000) {
			return hundredthsFormat.format (value / 1000.0) + " kV";
		}
		return tenthsFormat.format (value / 1000.0) + " kV";
	}

	public String formatVoltage (double value) {
		return hundredthsFormat.format (value / 1000.0) + " kV";
	}

	public String formatResistance (double d, int status) {
		// Copying into a 16-entry array pads a shorter bit array with false, so indexes 3 to 5 can
		// always be read.
		boolean[] adB = new boolean[16];
		boolean[] bp = HexCodec.toBits (status);
		System.arraycopy (bp, 0, adB, 0, bp.length);
		// status bits 3, 4 and 5: wait, overrange, invalid
		if (adB[3]) {
			return "wait";
		}
		if (adB[4]) {
			return "overrange";
		}
		if (adB[5]) {
			return "invalid";
		}
		// Status bits take precedence over the value. The bounds are the Settings2 defaults 500000
		// and 32000000000, since no method here replaces this formatter's Settings2. For example,
		// 2567890 lands in the second mega band and shows as 2.56 MΩ.
		if (d < settings.lowThreshold) {
			return "< " + settings.lowRangeLabel;
		}
		if (d < 1.0E6) {
			return integerFormat.format (d / 1000.0) + " k" + "Ω";
		}
		if (d < 1.0E8) {
			return hundredthsFormat.format (d / 1000000.0) + " M" + "Ω";
		}
		if (d < 1.0E9) {
			return tenthsFormat.format (d / 1000000.0) + " M" + "Ω";
		}
		if (d < settings.highThreshold) {
			return hundredthsFormat.format (d / 1.0E9) + " G" + "Ω";
		}
		return "overrange";
	}

	public String formatClock (int timeFormat, Date date) {
		String format = "hh:mm";
		// Only 4 selects the 24-hour pattern; any other value gives 12-hour hh:mm with no AM/PM
		// marker.
		if (timeFormat == 4) {
			format = "HH:mm";
		}
		return new SimpleDateFormat (format, Locale.ENGLISH).format (date);
	}

	public String formatMilliamps (int microAmps, int range) {
		// The whole-number branch needs both a static MeterProtocol result below 8 and a timeout
		// of exactly 60000. Otherwise the value is divided by 1000, so 1234 shows as 1.23 mA.
		if (MeterProtocol.lastResult < 8 && timeout == 60000) {
			return microAmps + " mA";
		}
		return hundredthsFormat.format (microAmps / 1000.0) + " mA";
	}

	public String formatCurrent (double d, int rg) {
		// With any timeout other than 60000, or a range code of 12 or more, the text always has
		// three decimals in mA. Otherwise ranges 7 and 8 get a below-50 µA floor, ranges 2 to 6
		// and 9 to 11 switch from µA to mA above 0.00095 A, and any other code falls to the
		// two-decimal mA line at the end. For example, d=0.002 with range 8 gives 2.00 mA.
		if (rg < 12 && timeout == 60000) {
			if (rg <= 8 && rg >= 7) {
				if (d < 4.9999999999999996e-05) {
					return "< 50 " + "µ" + "A";
				}
				if (d <= 9.5E-4) {
					return integerFormat.format (d / 1.0E-6) + " " + "µ" + "A";
				}
				return hundredthsFormat.format (d / 0.001) + " mA";
			}
			if (rg <= 11 && rg >= 9 || rg <= 6 && rg >= 2) {
				if (d > 9.5E-4) {
					return hundredthsFormat.format (d / 0.001) + " mA";
				}
				return integerFormat.format (d / 1.0E-6) + " " + "µ" + "A";
			}
		} else {
			return thousandthsFormat.format (d / 0.001) + " mA";
		}
		return hundredthsFormat.format (d / 0.001) + " mA";
	}

	/**
	 * For example, 125 seconds gives 02:05. Minutes are not wrapped into hours, so 7200 seconds
	 * gives 120:00.
	 */
	public String formatElapsed (int seconds) {
		int elapsed = seconds % 60;
		int minutes = seconds /= 60;
		return twoDigitFormat.format (minutes) + ":" + twoDigitFormat.format (elapsed);
	}

	public String formatDate (Date date, int dateStyle, int timeStyle) {
		return HexCodec.formatDate (date, dateStyle, timeStyle);
	}

	public String formatDateStyle (int dateStyle, Date date) {
		String format = "yyyy-MM-dd";
		// 2 gives day-first, 1 gives month-first, and any other value gives year-month-day.
		if (dateStyle == 2) {
			format = "dd/MM/yyyy";
		} else if (dateStyle == 1) {
			format = "MM/dd/yyyy";
		}
		return new SimpleDateFormat (format, Locale.ENGLISH).format (date);
	}

	public void setTimeout(int to) {
		timeout = to;
	}

	public String formatOrDash(double d) {
		// Negative values and anything from 100000 up show as dashes instead of a number.
		if (d >= 100000.0 || d < 0.0) {
			return " - - - ";
		}
		return hundredthsFormat.format (d);
	}
}
