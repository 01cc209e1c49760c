/*
 * Turns raw meter numbers into display strings for volts, current, resistance, temperature, dates,
 * times, status and range labels. The decimal output goes through four shared DecimalFormat
 * instances set to truncate in the static block. Range and option codes either index
 * MeterProtocol's arrays or choose thresholds and precision in switch statements. All methods are
 * static and keep no state between calls.
 */
package com.soldarix.device.protocol;

import com.soldarix.meter.HexCodec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A collection of helper functions to aid in display unit.
 */
public class UnitFormat 
{
	// Formatters -------------------------------------------------------------------------------
	
	protected final static SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
	/**
	 * RoundingMode.DOWN cuts toward zero, so 1.239 through the two-decimal format prints 1.23,
	 * never 1.24. The subclass reuses these protected instances.
	 */
	protected static DecimalFormat integerFormat = new DecimalFormat("0"),
			oneDecimalFormat,
			twoDecimalFormat,
			threeDecimalFormat;
	
	static
	{
		integerFormat.setRoundingMode(RoundingMode.DOWN);
		
		oneDecimalFormat = new DecimalFormat("0.0");
		oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		
		twoDecimalFormat = new DecimalFormat("0.00");
		twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
		
		threeDecimalFormat = new DecimalFormat("0.000");
		threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
	}
	
	//	formatVolts --------------------------------------------------------------------------
	
	public static String formatVolts(float value)
	{	
		// Values under 1, negatives included, print as whole millivolts: 0.4567 becomes 456 mV,
		// while 1.239 prints 1.23 V.
		String text;
		
		// Format to millivolts
		if (value < 1.0)
			text = integerFormat.format(value * 1000.0F) + " mV";
		
		// Format in Volts
		else
			text = twoDecimalFormat.format(value) + " V";
		
		return text;
	}
	
	/**
	 * Get material name
	 */
	public static String getMaterialName(int option)
	{
		// An option outside 0 to 8 matches no case and returns the empty string.
		String material = "";
		switch(option)
		{
		case 0: material = "Cu"; break;
		case 1: material = "Al"; break;
		case 2: material = "Au"; break;
		case 3: material = "Fe"; break;
		case 4: material = "Ni"; break;
		case 5: material = "Pt"; break;
		case 6: material = "Ag"; break;
		case 7: material = "Zn"; break;
		case 8: material = "Custom"; break;		
		}
		
		return material;
	}
	
	/**
	 * Get range string
	 */
	public static String getRangeLabel(int range, int option)
	{
		// Each range owns two consecutive entries in temperatureOptions, so range 2 with option 1
		// reads index 5. An index past the end returns Error instead of throwing.
		int index = range * 2 + option;
		
		// Check allowed index range
		if (index >= MeterProtocol.temperatureOptions.length)
			return "Error";
		else
			return MeterProtocol.temperatureOptions[index];
	}
	
	/**
	 * Get labels for current range
	 */
	public static String[] getRangeLabels(int range)
	{
		// Returns the pair at range*2 and range*2+1 with no bounds check, so a range beyond the
		// array throws ArrayIndexOutOfBoundsException.
		int index = range * 2;
		return new String[] {MeterProtocol.temperatureOptions[index],
				MeterProtocol.temperatureOptions[index + 1]};
	}
	
	/**
	 * Get status string from status code
	 */
	public static String getStatusText(int code, String language)
	{
		String message = "";
		
		// Only the language prefix matters, compared after lowercasing: pt-BR picks the Portuguese
		// wait text, es picks Spanish, and anything else picks English. Codes 0, 3 and any
		// unlisted code return the empty string.
		String lang = language.toLowerCase();
		
		switch (code) 
		{
		case 0: break;
		
		case 1:
			message = (lang.startsWith("pt") ? "Aguarde" : 
				lang.startsWith("es") ? "Aguardar" : "Wait");
			break;
		case 4: message = "LOW"; break;
		case 2: message = "OVER"; break;
		}
		
		return message;
	}

	/**
	 * Format time string
	 */
	public static String formatTime(int format, Date time)
	{
		// Any format other than 4 gives 12-hour hh:mm with no AM/PM marker.
		String formatString = "hh:mm";

		// Format 4 selects 24-hour time
		if (format == 4)
			formatString = "HH:mm";
		
		SimpleDateFormat timeFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
		
		return timeFormat.format(time);
	}
	
	/**
	 * Format date and time
	 */
	public static String formatDateTime(Date time, int dateFormat, int timeFormat)
	{
		return HexCodec.formatDateTime(time, dateFormat, timeFormat);
	}
	
	/**
	 * Format elapsed time
	 */
	public static String formatElapsedTime(short seconds)
	{
		// Minutes are not cut at the hour: 5400 seconds (the longest timer) reads "90:00".
		return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Get current range strings
	 */
	public static String[] getUnitNames()
	{
		return MeterProtocol.currentRanges;
	}
	
	/**
	 * Format current reading
	 */
	public static String formatCurrent(int index, double value)
	{
		// The index picks unit and precision: 0 to 2 show milliamps with two, one and no decimals,
		// 3 and 4 show amps with two, and 5 shows amps with one. For example, 0.01234 at index 1
		// prints 12.3 mA, and any other index gives the empty string.
		String text = "";
		
		switch (index)
		{
		case 0: text = twoDecimalFormat.format(value * 1000.0) + " mA"; break;
		case 1: text = oneDecimalFormat.format(value * 1000.0) + " mA"; break;
		case 2: text = integerFormat.format(value * 1000.0) + " mA"; break;
		case 3: text = twoDecimalFormat.format(value) + " A"; break;
		case 4: text = twoDecimalFormat.format(value) + " A"; break;
		case 5: text = oneDecimalFormat.format(value) + " A"; 
		}
	
		return text;
	}

	/**
	 * Format date
	 */
	public static String formatDateOnly(int format, Date time)
	{
		String formatString;
		
		// Format 1 puts the month first and 2 the day first. Every other value, -1 included, falls
		// to year-month-day.
		switch (format)
		{
		case 1: formatString = "MM/dd/yyyy"; break;
		case 2: formatString = "dd/MM/yyyy"; break;
		default: formatString = "yyyy-MM-dd";
		}
		
		SimpleDateFormat dateFromat = new SimpleDateFormat(formatString, Locale.ENGLISH);
		
		return dateFromat.format(time);
	}

	/**
	 * Format resistance according to range
	 */
	public static String formatOhms(int range, double resistance)
	{
		
		String text = "";
		
		// A negative value, such as the -1 a Reading holds before compensation is set, shows
		// dashes before the range is checked.
		if (resistance < 0.0)
			return "- - -";
		
		// Each range has its own ceiling above which OVER is shown, and precision drops as the
		// value grows: in range 0, 150 prints 150.00 Ω and 500 prints 500.0 Ω. Range 3 includes
		// its bound, and a range outside 0 to 5 returns the empty string.
		switch (range)
		{
			case 0:
				if (resistance < 200.0)
					text = twoDecimalFormat.format(resistance) + " Ω";
				else if (resistance < 2200.0)
					text = oneDecimalFormat.format(resistance) + " Ω";
				else
					text = "OVER";
			break;
			case 1:
				if (resistance < 22.0)
					text = threeDecimalFormat.format(resistance) + " Ω";
				else
					text = "OVER";
			break;
			case 2:
				if (resistance < 0.2)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 2.2) 
					text = oneDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "OVER";
			break;
			case 3:
				if (resistance <= 0.22)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "OVER";
			break;
			case 4:
				if (resistance < 0.2)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 1.1) 
					text = oneDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "OVER";
			break;
			case 5:
				// Range 5 switches units twice: 0.001 prints 1000.0 µΩ and 0.015 prints 15.000 mΩ.
				if (resistance <= 0.0022)
					text = (oneDecimalFormat.format(resistance * 1000000.0)) + " " + "µ" + "Ω";
				else if (resistance <= 0.022)
					text = threeDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 0.22)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "OVER";
			break;
			
		}
		
		return text;
	}

	/**
	 * Format temperature to unit
	 */
	public static String formatTemperature(int temperatureUnit, double temperatureCelsius)
	{
		
		String text = "";
		
		// Unit 0 is Celsius and 1 is Fahrenheit, computed as C*1.8+32, so 25 prints 77.0 ℉. Values
		// above maxRange show as a lower bound, with the Fahrenheit bound cut to an int. Negatives
		// clamp to 0 ℃ or 32 ℉, and any other unit returns the empty string.
		switch (temperatureUnit)
		{
		case 0:
			if (temperatureCelsius > MeterProtocol.maxRange)
				text = "> " + MeterProtocol.maxRange + " ℃";
			else if (temperatureCelsius < 0)
				text = "0 ℃";
			else
				text = oneDecimalFormat.format(temperatureCelsius) + " ℃";
			break;
		case 1:
			if (temperatureCelsius > MeterProtocol.maxRange)
				text = "> " + (int) (MeterProtocol.maxRange * 1.8 + 32) + " ℉";
			else if (temperatureCelsius < 0)
				text = "32 ℉";
			else
				text = oneDecimalFormat.format(temperatureCelsius * 1.8 + 32) + " ℉";
			break;
		}
		
		return text;
	}
}
