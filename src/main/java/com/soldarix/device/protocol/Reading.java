package com.soldarix.device.protocol;

/**
 * Public class representing readings from the Meter device
 */
public class Reading
{
	private double voltage;
	private double current;
	/**
	 * Resistance and temperature start at -1, so an unset resistance formats as "- - -".
	 */
	private double resistance = -1;
	private float temperature = -1;
	/**
	 * Times are shorts, so values above 32767 seconds wrap negative, which covers only about nine
	 * hours after midnight.
	 */
	private short startTime;
	private short endTime;
	private int index,
		sampleCount;
	/**
	 * Stored through setValid only; this class has no getter for it.
	 */
	private boolean valid;
	
	public Reading()
	{
		
	}
	
	/**
	 * Set index
	 */
	public void setIndex(int index)
	{
		// Stored only; this class has no getter for the index.
		this.index = index;
	}
	
	
	/**
	 * Set measured voltage
	 */
	public void setVoltage(double value)
	{
		this.voltage = value;
	}
	
	public double getVoltage()
	{
		return voltage;
	}
	
	/**
	 * Set measured current
	 */
	public void setCurrent(double value)
	{
		this.current = value;
	}
	
	public double getCurrent()
	{
		return current;
	}

	/**
	 * Set resistance
	 */
	public void setResistance(double value)
	{
		this.resistance = value;
	}
	
	public double getResistance()
	{
		return resistance;
	}
	
	/**
	 * Set temperature
	 */
	public void setTemperature(float value)
	{
		this.temperature = value;
	}
	
	public float getTemperature()
	{
		return temperature;
	}

	/**
	 * Set sample count value
	 */
	public void setSampleCount(int count)
	{
		this.sampleCount = count;
	}
	
	public int getSampleCount()
	{
		return sampleCount;
	}
	
	/**
	 * Set start time
	 */
	public void setStartTime(short secondsAfterMidnig)
	{
		this.startTime = secondsAfterMidnig;
	}
	
	public short getStartTime()
	{
		return startTime;
	}
	
	/**
	 * Set end time
	 */
	public void setEndTime(short seconds)
	{
		this.endTime = seconds;
	}
	
	public short getEndTime()
	{
		return endTime;
	}
	
	/**
	 * Set whether the reading is valid
	 */
	public void setValid(boolean isValid)
	{
		this.valid = isValid;
	}
}
