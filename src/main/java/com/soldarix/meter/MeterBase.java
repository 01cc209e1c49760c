package com.soldarix.meter;

import java.util.Date;
import java.util.Observable;

/**
 * What every survey meter model keeps about the connected instrument: firmware numbers, serial,
 * clock, free memory and the display settings (date format, time format, language). Observers
 * are told of each step of the model.
 */
public abstract class MeterBase extends Observable {

	/** Firmware major, minor and patch numbers. */
	protected int tripIndex;
	protected int unit;
	protected int deviceMode;
	/** Date format: 0 yyyy-MM-dd, 1 MM/dd/yyyy, 2 dd/MM/yyyy. */
	protected int dateFormat = 0;
	/** Time format: 3 is 12-hour, 4 is 24-hour. */
	protected int timeFormat = 4;
	/**
	 * 0 is the first language of the list.
	 */
	protected int language = 0;
	protected int percentFree;
	protected int serialNumber;
	protected Date deviceDate;

	protected abstract void onDeviceChanged(int code);

	public String progressText() {
		// The bare number without "%", so 42 gives "42".
		return percentFree + "";
	}

	public String getFreeMemory() {
		return progressText();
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

	/** The meters speak the three languages of the language list. */
	public boolean isBilingual() {
		// Always true in this class.
		return true;
	}

	public Date getDeviceDate() {
		return deviceDate;
	}

	public int getTripIndex() {
		return tripIndex;
	}

	public int getUnit() {
		return unit;
	}

	public int getEntryMode() {
		return deviceMode;
	}
}
