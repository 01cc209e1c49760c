package com.soldarix.device.protocol;

import java.util.Date;

/**
 * Keeps track of the current device state
 */
public class MeterState 
{
	private short code = 0;
	private Date time;
	
	/**
	 * Date and time formats, language, index, temperature settings, metal and range start at -1,
	 * which reads as not yet set.
	 */
	private int mode = 0,
		dateFormat = -1, timeFormat = -1, language = -1,
		index = -1, temperatureUnit = -1, temperatureReference = -1, metal = -1, resistanceRange = -1,
		sampleRate = 0, threshold = 0, minValue = 0, calibration = 0, sampleCount = 0;
	
	private double rawValue = 0;
	
	private boolean autoSave = false,
		hold = false,
		flagA, flagB, flagC, flagD, flagE, flagF, flagG, flagH;
	
	/**
	 * Unused within this class; kept as a fixed constant.
	 */
	private final double gainFactor = 0.200;

	/**
	 * Set the mode; a change resets the sample count
	 */
	public void setMode(int mode)
	{
		// Only a real change of mode clears the sample count; setting the same mode again keeps
		// it.
		if (this.mode != mode)
			sampleCount = 0;
		
		this.mode = mode;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Set calibration value
	 */
	public void setCalibration(int value)
	{
		calibration = value;
	}
	
	public int getCalibration()
	{
		return calibration;
	}

	/**
	 * Set threshold value
	 */
	public void setThreshold(int value)
	{
		threshold = value;
	}
	
	public int getThreshold()
	{
		return threshold;
	}

	/**
	 * Set minimum value
	 */
	public void setMinValue(int value)
	{
		minValue = value;
	}
	
	public int getMinValue()
	{
		return minValue;
	}
	
	/**
	 * Set the sample rate
	 */
	public void setSampleRate(int code)
	{
		this.sampleRate = code;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	
	/**
	 * Set the temperature unit
	 */
	public void setTemperatureUnit(int unit)
	{
		temperatureUnit = unit;
	}
	
	public int getTemperatureUnit()
	{
		return temperatureUnit;
	}
	
	/**
	 * Set the temperature reference
	 */
	public void setTemperatureReference(int reference)
	{
		temperatureReference = reference;
	}
	
	public int getTemperatureReference()
	{
		return temperatureReference;
	}

	/**
	 * Set the metal
	 */
	public void setMetal(int code)
	{
		metal = code;
	}
	
	public int getMetal()
	{
		return metal;
	}

	/**
	 * Set auto save
	 */
	public void setAutoSave(boolean value)
	{
		autoSave = value;
	}
	
	public boolean isAutoSave()
	{
		return autoSave;
	}
	
	/**
	 * Set hold mode
	 */
	public void setHold(boolean mode)
	{
		hold = mode;
	}
	
	public boolean isHold()
	{
		return hold;
	}
	
	/**
	 * Set the resistance range index; a change resets the sample count
	 */
	public void setResistanceRange(int range)
	{
		// The range starts at -1, so the first range set always clears the sample count.
		if (resistanceRange != range)
			sampleCount = 0;
		
		resistanceRange = range;
	}
	
	public int getResistanceRange()
	{
		return resistanceRange;
	}
	
	/**
	 * Set number of samples
	 */
	public void setSampleCount(int count)
	{
		sampleCount = count;
	}
	
	public int getSampleCount()
	{
		return sampleCount;
	}
	
	/**
	 * Store raw value
	 */
	public void setRawValue(double value)
	{
		rawValue = value;
	}
	
	/**
	 * Get the value of the current resistance range
	 */
	public double getRangeValue()
	{
		double value = 0;
		
		// Ranges outside 0 to 5, including the initial -1, give 0.
		switch(resistanceRange)
		{
		// The float literals widen to double with float error, so 0.0005f is not exactly 0.0005.
		case 0: value = 0.0005f; break;
		case 1: value = 0.002f; break;
		case 2: value = 0.02f; break;
		case 3: value = 0.2; break;
		case 4: value = 1.0; break;
		case 5: value = 2.0; break;
		}
		return value;
	}
	
	/**
	 * Set index
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Set meter time
	 */
	public void setTime(Date time)
	{
		this.time = time;
	}
	
	public Date getTime()
	{
		return time;
	}

	/**
	 * Set the date format
	 */
	public void setDateFormat(int dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	public int getDateFormat()
	{
		return dateFormat;
	}
	
	/**
	 * Set the time format
	 */
	public void setTimeFormat(int timeFormat)
	{
		this.timeFormat = timeFormat;
	}

	public int getTimeFormat()
	{
		return timeFormat;
	}
	
	/**
	 * Set the language
	 */
	public void setLanguage(int language)
	{
		this.language = language;
	}

	public int getLanguage()
	{
		return language;
	}
	
	/**
	 * Set flags state from entries 0-3 and 12-15
	 */
	public void setFlags(boolean[] flags)
	{
		// Reads entries 0-3, skips 4-11 and reads 12-15, so the array needs at least 16 entries or
		// this throws ArrayIndexOutOfBoundsException.
		int index = 0;
		flagA = flags[index++];
		flagB = flags[index++];
		flagC = flags[index++];
		flagD = flags[index++];
		index +=  8;
		flagE = flags[index++];
		flagF = flags[index++];
		flagG = flags[index++];
		flagH = flags[index++];
	}
	
	public boolean isFlagA()
	{
		return flagA;
	}

	public boolean isFlagC()
	{
		return flagC;
	}
	
	public boolean isFlagD()
	{
		return flagD;
	}
	
	/**
	 * Set code
	 */
	public void setCode(short code)
	{
		this.code = code;
	}
	
	public short getCode()
	{
		return code;
	}
	
	public boolean isFlagE()
	{
		return flagE;
	}
	
	public boolean isFlagF()
	{
		return flagF;
	}

}
