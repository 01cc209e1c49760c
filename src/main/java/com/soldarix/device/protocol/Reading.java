package com.soldarix.device.protocol;

/**
 * Public class representing readings from the Meter device
 */
public class Reading
{
	private double resistance;
	private double current;
	/**
	 * Compensated resistance and temperature start at -1, so an unset compensated resistance
	 * formats as "- - -".
	 */
	private double compensatedResistance = -1;
	private float temperature = -1;
	/**
	 * Both are shorts, so elapsed seconds above 32767 wrap negative, which covers only about nine
	 * hours.
	 */
	private short elapsedSeconds;
	private short currentRange;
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
	 * Set measured resistance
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
	 * Set compensated resistance
	 */
	public void setCompensatedResistance(double value)
	{
		this.compensatedResistance = value;
	}
	
	public double getCompensatedResistance()
	{
		return compensatedResistance;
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
	 * Set elapsed seconds
	 */
	public void setElapsedSeconds(short seconds)
	{
		this.elapsedSeconds = seconds;
	}
	
	public short getElapsedSeconds()
	{
		return elapsedSeconds;
	}
	
	/**
	 * Set current range
	 */
	public void setCurrentRange(short range)
	{
		this.currentRange = range;
	}
	
	public short getCurrentRange()
	{
		return currentRange;
	}
	
	/**
	 * Set whether the reading is valid
	 */
	public void setValid(boolean isValid)
	{
		this.valid = isValid;
	}
}
