package com.soldarix.meter.display;

import java.util.ArrayList;
import java.util.Date;

/**
 * One shot in a survey: a station number, its readings in arrival order, and display format
 * settings.
 */
public class Shot
{
	private int stationNo;
	/**
	 * Both this and sequence hold -1 until they are set.
	 */
	private int seriesIndex = -1;
	private int angle;
	private int sequence = -1;
	private int layout = 0;
	private int precision = 4;
	private int level = 0;

	private boolean flagged;
	private boolean hidden;

	private Date date;
	private ArrayList<Measurement> readings = new ArrayList<Measurement>();

	public int getSeriesIndex()
	{
		return seriesIndex;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setFormat(int layout, int precision)
	{
		this.layout = layout;
		this.precision = precision;
	}

	public void addReading(Measurement m)
	{
		readings.add(m);
	}

	public void setReadings(ArrayList<Measurement> readings)
	{
		// A null list is ignored and the current readings are kept.
		if (readings != null) this.readings = readings;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	public Date getDate()
	{
		return date;
	}

	public void setSeriesIndex(int index)
	{
		seriesIndex = index;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public String formatDate()
	{
		return DisplayFormat.formatDate(date, layout, precision);
	}

	public void setStationNo(int stationNo)
	{
		this.stationNo = stationNo;
	}

	public int getStationNo()
	{
		return stationNo;
	}

	public void setAngle(int angle)
	{
		this.angle = angle;
	}

	public int getAngle()
	{
		return angle;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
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

	public int getSequence()
	{
		return sequence;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public boolean isHidden()
	{
		return hidden;
	}
}
