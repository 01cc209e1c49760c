/*
 * Keeps the configuration for a measurement run: timing values, scale and unit, display switches,
 * flag arrays, and references to a Range, Offsets and Thresholds supplied by the caller. The
 * constructor fills in defaults, and setLevel and applyProfile then overwrite groups of timing
 * values, so whichever runs last decides them. Two ChannelValue objects, one per channel, hold the
 * primary and secondary values, and observers attach to them by channel number. Range, Offsets,
 * Thresholds, the date and both flag arrays stay null until their setters run.
 */
package com.soldarix.b.measurement;

import com.soldarix.meter.ChannelValue;

import java.util.Date;
import java.util.Observer;

public class Settings2 {
	
	private Date date;
	private Range range;
	private Offsets offsets;
	private Thresholds thresholds;
	private boolean[] alarmFlags;
	private boolean[] rangeFlags;
	private boolean visible;
	private boolean enabled;

	private int sampleRate;
	private int refreshRate;
	private int timeoutMs;
	private int averaging;
	private int delay;
	private int interval;
	private int step;
	public int pulseCount;
	public int holdTime;
	public int startValue;
	public int stopValue;
	public int limit;
	public int increment;
	public final double lowThreshold;
	public final double highThreshold;
	public final String lowRangeLabel;
	public final String highRangeLabel;
	public double currentScale;
	private String unit;
	private int mode;
	private int index;
	private int selection;
	private int level;
	private int lastRange;
	private ChannelValue primaryChannel;
	private ChannelValue secondaryChannel;

	public String getUnit () {
		return unit;
	}

	/**
	 * Levels of 8 and up switch to averaging 50, delay 6000, step 10 and interval 2000. Lower
	 * levels put averaging, delay and step back to the constructor values but leave interval as it
	 * was, so after setLevel(9) and then setLevel(3) interval is still 2000. Scale and unit come
	 * out the same on both paths.
	 */
	public void setLevel (int lvl) {
		level = lvl;
		if (lvl >= 8) {
			averaging = 50;
			delay = 6000;
			step = 10;
			currentScale = 0.001;
			unit = "mA";
			interval = 2000;
		} else {
			averaging = 1;
			delay = 6;
			step = 1;
			currentScale = 0.001;
			unit = "mA";
		}
	}

	public void setRange (Range range) {
		this.range = range;	
	}

	public void setThresholds (Thresholds thldz) {
		thresholds = thldz;	
	}

	public void setOffsets (Offsets off) {
		offsets = off;	
	}

	public void setDate (Date date) {
		this.date = date;
	}

	/**
	 * Channel 1 goes to the primary ChannelValue and 2 to the secondary; any other number
	 * registers nothing and reports nothing.
	 */
	public void addObserver (Observer observer, int channel) {
		switch (channel) {
			case 1:
				primaryChannel.addObserver (observer);
				break;
			case 2:
				secondaryChannel.addObserver (observer);
				break;
		}
	}

	public void setEnabled (boolean enabled) {
		this.enabled = enabled;	
	}

	/**
	 * The caller's array itself is stored, so later changes to it show up in isAlarm;
	 * setRangeFlags and isRangeFlag work the same way.
	 */
	public void setAlarmFlags  (boolean[] flags) {
		alarmFlags = flags;	
	}

	public int getInterval () {
		return interval;
	}

	public void setVisible (boolean visible) {
		this.visible = visible;
	}

	public void setRangeFlags  (boolean[] flags) {
		rangeFlags = flags;	
	}

	/**
	 * Only 30000 and 80000 are recognised; any other level leaves every value unchanged.
	 */
	public final void applyProfile(int level) {
		// Both recognised profiles share averaging 50, step 10 and interval 2000 and differ only
		// in timeout and delay.
		switch (level) {
		case 30000:
			timeoutMs = 30000;
			delay = 20000;
			averaging = 50;
			step = 10;
			interval = 2000;
			break;
		case 80000:
			timeoutMs = 80000;
			delay = 10000;
			averaging = 50;
			step = 10;
			interval = 2000;
			break;
		}
	}

	public int getSampleRate () {
		return sampleRate;
	}

	/**
	 * The array is null until setAlarmFlags runs, so calling this first throws
	 * NullPointerException, and an index past the array's end throws as well.
	 */
	public boolean isAlarm (int which) {
		return alarmFlags[which];
	}

	public int getTimeout () {
		return timeoutMs;
	}

	public boolean isRangeFlag (int which) {
		return rangeFlags[which];
	}

	public int getRefreshRate () {
		return refreshRate;
	}

	public void setPrimaryValue (int value) {
		primaryChannel.setValue (value);
	}

	public int getAveraging () {
		return averaging;
	}

	/**
	 * The two thresholds and their labels are final and assigned only here; ValueFormatter reads
	 * them as the lower and upper bounds of its resistance text.
	 */
	public Settings2 () {
		sampleRate = 2000;
		refreshRate = 100;
		timeoutMs = 60000;
		averaging = 1;
		delay = 6;
		interval = 1000;
		step = 1;
		pulseCount = 15;
		holdTime = 1200;
		startValue = 1;
		stopValue = 100;
		limit = 9900;
		increment = 100;
		lowThreshold = 500000.0;
		highThreshold = 32000000000.0;
		lowRangeLabel = "500 kΩ";
		highRangeLabel = "32 GΩ";
		currentScale = 0.001;
		unit = "mA";
		mode = 0;
		index = 4;
		selection = -1;
		level = 0;
		lastRange = -1;
		primaryChannel = new ChannelValue (1, -1);
		secondaryChannel = new ChannelValue (2, -1);
	}

	public void setMode (int setting) {
		mode = setting;
	}

	public int getDelay () {
		return delay;
	}

	public void setIndex (int setting) {
		index = setting;
	}

	public int getStep () {
		return step;
	}

	public void setSelection (int setting) {
		selection = setting;
	}

	// maps the range flags to a mode code: 1, 2, both -> 3, third -> 4, none -> 0
	public int getRangeMode () {
		int result = 0;
		// Needs at least three entries. The checks run in this order, so index 0 wins over index
		// 2: {true, false, true} gives 1, and only {false, false, true} reaches 4.
		if (rangeFlags[0] && rangeFlags[1]) {
			result=3;
		} else {
			if (rangeFlags[0]) {
				result=1;
			} else {
				if (rangeFlags[1]) {
					result=2;
				} else {
					if (rangeFlags[2]) {
						result=4;
					}
				}
			}
		}
		return result;
	}

	public void setSecondaryValue (int value) {
		secondaryChannel.setValue (value);
	}

	public int getPrimaryValue () {
		return primaryChannel.getValue ();
	}

	public void setLastRange (int setting) {
		lastRange = setting;
	}

	public boolean isEnabled () {
		return enabled;
	}

	public boolean isVisible () {
		return visible;
	}

	public int getMode () {
		return mode;
	}

	public int getIndex () {
		return index;
	}

	public int getSelection () {
		return selection;
	}

	public int getSecondaryValue () {
		return secondaryChannel.getValue ();
	}

	public Date getDate () {
		return date;
	}

	public int getLastRange () {
		return lastRange;
	}

	public Range getRange () {
		return range;
	}

	public Offsets getOffsets () {
		return offsets;
	}

	public Thresholds getThresholds () {
		return thresholds;
	}
}
