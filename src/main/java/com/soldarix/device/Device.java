package com.soldarix.device;

import com.soldarix.ControllerView;
import com.soldarix.DeviceIdentity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

/**
 * A meter model that the screen observes: who the meter is, the screen it sends its frames
 * through, and the general settings it shares with the app (battery, free memory, clock, date
 * and time formats, language, auto-connection).
 */
public abstract class Device extends Observable {

	protected ControllerView view;
	protected DeviceIdentity identity;
	/**
	 * -1 until the meter reports a level.
	 */
	protected int batteryLevel = -1;
	protected int freeMemory;
	protected Date date;

	// date format 0 yyyy-MM-dd, 1 MM/dd/yyyy, 2 dd/MM/yyyy; time format 3 12 h, 4 24 h
	private int dateFormat = 0;
	/**
	 * Defaults are yyyy-MM-dd and 24-hour.
	 */
	private int timeFormat = 4;
	private int language = 0;
	private boolean autoConnection;

	public Device(DeviceIdentity id) {
		this.identity = id;
	}

	/** Adjusts the voltage-dependent limits to the meter's maximum voltage. */
	protected abstract void applyLimits(int maxVoltage);

	public DeviceIdentity getDevice() {
		return identity;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public String formatFreeMemory() {
		// A free memory of 42 gives "42 %".
		return freeMemory + " %";
	}

	public Date getDeviceDate() {
		return date;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
	}

	public int getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public boolean isAutoConnection() {
		return autoConnection;
	}

	public void setAutoConnection(boolean autoConnection) {
		this.autoConnection = autoConnection;
	}

	private String datePattern() {
		// Any date format other than 1 or 2, including unset values, falls back to yyyy-MM-dd.
		return dateFormat == 1 ? "MM/dd/yyyy" : dateFormat == 2 ? "dd/MM/yyyy" : "yyyy-MM-dd";
	}

	private String timePattern() {
		// Only 4 gives 24-hour; 3 or any other value gives "hh:mm" with no AM/PM marker.
		return timeFormat == 4 ? "HH:mm" : "hh:mm";
	}

	/** The date and time pattern of the chosen formats. */
	public String getDateFormatter() {
		// Formats 2 and 4 give "dd/MM/yyyy HH:mm".
		return datePattern() + " " + timePattern();
	}

	public String formatDeviceDate() {
		// A null date gives "". Locale.ENGLISH keeps the output the same whatever the phone's
		// locale; a new SimpleDateFormat per call avoids sharing one between threads.
		return date == null ? "" : new SimpleDateFormat(datePattern(), Locale.ENGLISH).format(date);
	}

	public String formatDeviceTime() {
		return date == null ? "" : new SimpleDateFormat(timePattern(), Locale.ENGLISH).format(date);
	}
}
