/*
 * Keeps a survey's descriptive fields, a location with its accuracy, and an ordered list of shots,
 * and is the place that formats shots: addShot, setShots and applyFormat each copy the current
 * date format, time format and mode (as level) into shots. The setLast methods and
 * addReadingToLast act only on the most recently added shot and do nothing while the list is
 * empty, so a caller must call addShot before filling in a shot's date, timer or readings. The
 * location text methods return empty strings until a non-zero accuracy is set.
 */
package com.soldarix.meter.display;

import java.util.ArrayList;
import java.util.Date;

/**
 * A survey holding an ordered list of shots. Its date format, time format and mode are pushed
 * down to every shot.
 */
public class Survey
{
	/**
	 * Holds -1 until setCode is called.
	 */
	private int code = -1;
	private int rank;
	private int tripIndex;
	private int unit;
	private int mode;
	private int dateFormat = 0;
	private int timeFormat = 4;

	private Date date;
	private String surveyor;
	private String instrument;
	private String remark;
	private String label = "";
	private String fromStation = "";
	private String toStation = "";

	private double longitude = 0.0D;
	private double latitude = 0.0D;
	private double altitude = 0.0D;
	private double accuracy = 0.0D;

	private ArrayList<Shot> shots = new ArrayList<Shot>();

	public int getCode()
	{
		return code;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public void applyFormat(int dateFormat, int timeFormat)
	{
		// The formats are stored first so that shots added later pick up the same formats.
		// Existing shots are rewritten in place and also get the survey's current mode as their
		// level.
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		if ((shots != null) && (shots.size() > 0)) {
			for (Shot shot : shots) {
				shot.setFormat(dateFormat, timeFormat);
				shot.setLevel(mode);
			}
		}
	}

	public void addReadingToLast(Measurement m)
	{
		int size = shots.size();
		if (size > 0) {
			shots.get(size - 1).addReading(m);
		}
	}

	public void setSurveyor(String surveyor)
	{
		this.surveyor = surveyor;
	}

	/**
	 * A null list is ignored and the old one kept. Otherwise the given list object becomes the
	 * survey's list, and each of its shots takes the current formats and mode.
	 */
	public void setShots(ArrayList<Shot> shots)
	{
		if (shots != null) {
			this.shots = shots;
			for (Shot shot : shots) {
				shot.setFormat(dateFormat, timeFormat);
				shot.setLevel(mode);
			}
		}
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setLastTimerEnabled(boolean timerEnabled)
	{
		// Like the other setLast methods, this touches only the latest shot and silently does
		// nothing when there are no shots.
		int size = shots.size();
		if (size > 0) {
			shots.get(size - 1).setTimerEnabled(timerEnabled);
		}
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
	}

	public void setInstrument(String instrument)
	{
		this.instrument = instrument;
	}

	public void setLastDate(Date date)
	{
		int size = shots.size();
		if (size > 0) {
			shots.get(size - 1).setDate(date);
		}
	}

	public void setLastBsgEnabled(boolean bsgEnabled)
	{
		int size = shots.size();
		if (size > 0) {
			shots.get(size - 1).setBsgEnabled(bsgEnabled);
		}
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public void setTripIndex(int index)
	{
		tripIndex = index;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String longitudeText()
	{
		// The text getters return an empty string while accuracy is exactly 0.
		if (accuracy != 0.0D) {
			// String concatenation uses Double.toString, so a longitude of 12.5 gives "12.5" with
			// no rounding, unlike altitudeText.
			return "" + longitude;
		}
		return "";
	}

	public void setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
	}

	public void setUnit(int unit)
	{
		this.unit = unit;
	}

	public String latitudeText()
	{
		if (accuracy != 0.0D) {
			return "" + latitude;
		}
		return "";
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public double getAltitude()
	{
		return altitude;
	}

	/**
	 * A new shot takes the current date format, time format and mode. Later changes reach it only
	 * through applyFormat or setShots.
	 */
	public void addShot(int testNumber)
	{
		Shot shot = new Shot();
		shot.setTestNumber(testNumber);
		shot.setFormat(dateFormat, timeFormat);
		shot.setLevel(mode);
		shots.add(shot);
	}

	public double getAccuracy()
	{
		return accuracy;
	}

	public void setLastMode(int value)
	{
		int size = shots.size();
		if (size > 0) {
			// This sets the shot's own mode, which is separate from the level that the survey's
			// mode supplies.
			shots.get(size - 1).setMode(value);
		}
	}

	public String getSurveyor()
	{
		return surveyor;
	}

	public String altitudeText()
	{
		if (accuracy != 0.0D) {
			// With accuracy set, an altitude of 12.34 gives "12.3 m" in the default locale.
			return String.format("%.1f m", new Object[] { Double.valueOf(altitude) });
		}
		return "";
	}

	public void setLastTimer(int timer)
	{
		int size = shots.size();
		if (size > 0) {
			shots.get(size - 1).setTimer(timer);
		}
	}

	public String accuracyText()
	{
		if (accuracy != 0.0D) {
			// An accuracy of 0.5 gives "± 0.5 m".
			return String.format("\u00b1 %.1f m", new Object[] { Double.valueOf(accuracy) });
		}
		return "";
	}

	public String getInstrument()
	{
		return instrument;
	}

	public String getRemark()
	{
		return remark;
	}

	public int getRank()
	{
		return rank;
	}

	public int getTripIndex()
	{
		return tripIndex;
	}

	public int getUnit()
	{
		return unit;
	}

	public int getMode()
	{
		return mode;
	}

	public ArrayList<Shot> getShots()
	{
		return shots;
	}

	public Shot getLastShot()
	{
		// Returns null for an empty list, whereas Shot.getLastReading throws instead.
		if ((shots != null) && (shots.size() > 0)) {
			int size = shots.size();
			return shots.get(size - 1);
		}
		return null;
	}
}
