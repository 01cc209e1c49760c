/*
 * Holds one shot's test number, its readings in the order addReading receives them, its date, and
 * its timer, mode and flag settings. Survey creates shots through addShot and pushes its date
 * format, time format and mode into each one. formatDate hands the stored date and the two format
 * codes to DisplayFormat, so a shot's text follows whatever formats were last pushed into it.
 */
package com.soldarix.meter.display;

import java.util.ArrayList;
import java.util.Date;

/**
 * One shot in a survey: a test number, its readings in arrival order, and display format
 * settings.
 */
public class Shot
{
	private int testNumber;
	/**
	 * Both this and mode hold -1 until they are set.
	 */
	private int id = -1;
	private int timer;
	private int mode = -1;
	private int dateFormat = 0;
	private int timeFormat = 4;
	private int level = 0;

	private boolean timerEnabled;
	private boolean bsgEnabled;

	private Date date;
	/**
	 * Starts empty, so getLastReading has nothing to return until a reading is added.
	 */
	private ArrayList<Measurement> readings = new ArrayList<Measurement>();

	public int getId()
	{
		return id;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setFormat(int dateFormat, int timeFormat)
	{
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
	}

	public void addReading(Measurement m)
	{
		readings.add(m);
	}

	public void setReadings(ArrayList<Measurement> readings)
	{
		// A null argument keeps the current list; otherwise the caller's list object itself
		// becomes the readings, so later changes to it show up here.
		if (readings != null) this.readings = readings;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setTimerEnabled(boolean timerEnabled)
	{
		this.timerEnabled = timerEnabled;
	}

	public Date getDate()
	{
		return date;
	}

	public void setId(int index)
	{
		id = index;
	}

	public void setBsgEnabled(boolean bsgEnabled)
	{
		this.bsgEnabled = bsgEnabled;
	}

	public String formatDate()
	{
		return DisplayFormat.formatDate(date, dateFormat, timeFormat);
	}

	public void setTestNumber(int testNumber)
	{
		this.testNumber = testNumber;
	}

	public int getTestNumber()
	{
		return testNumber;
	}

	public void setTimer(int timer)
	{
		this.timer = timer;
	}

	public int getTimer()
	{
		return timer;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public ArrayList<Measurement> getReadings()
	{
		return readings;
	}

	public Measurement getLastReading()
	{
		// Throws IndexOutOfBoundsException when there are no readings.
		return readings.get(readings.size() - 1);
	}

	public int getMode()
	{
		return mode;
	}

	public boolean isTimerEnabled()
	{
		return timerEnabled;
	}

	public boolean isBsgEnabled()
	{
		return bsgEnabled;
	}
}
