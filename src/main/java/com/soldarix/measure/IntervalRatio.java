package com.soldarix.measure;

import com.soldarix.meter.FormatUtils;

/**
 * An insulation index: the ratio of the resistances read at two times of a test (first the
 * longer, then the shorter) and the two times themselves, in the unit of the subclass. The value
 * is -1 until the meter reports it.
 */
public abstract class IntervalRatio {

	private double value = -1;
	private int first;
	private int second;

	/** The unit of both intervals, as shown after the number. */
	protected abstract String unit();

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public int getFirstInterval() {
		return first;
	}

	public void setFirstInterval(int first) {
		this.first = first;
	}

	public int getSecondInterval() {
		return second;
	}

	public void setSecondInterval(int second) {
		this.second = second;
	}

	/**
	 * These write the same fields as setFirstInterval and setSecondInterval.
	 */
	public void setFirstTime(int first) {
		this.first = first;
	}

	public void setSecondTime(int second) {
		this.second = second;
	}

	/** "60 s": the number first, so that the setup dialogs read it and its unit back. */
	public String formatFirstTime() {
		return first + " " + unit();
	}

	public String formatSecondTime() {
		return second + " " + unit();
	}

	/**
	 * Interval and time texts are identical.
	 */
	public String formatFirstInterval() {
		return formatFirstTime();
	}

	public String formatSecondInterval() {
		return formatSecondTime();
	}

	public String getFirstLabel() {
		// Labels have no space: "60s", where formatFirstTime gives "60 s".
		return first + unit();
	}

	public String getSecondLabel() {
		return second + unit();
	}

	public String getIndexText() {
		// First 10 and second 1 in minutes give "10min/1min = " followed by formatValue's text.
		return getFirstLabel() + "/" + getSecondLabel() + " = " + formatValue();
	}

	/** The ratio with two decimals, or a placeholder while there is none. */
	public String formatValue() {
		return FormatUtils.formatValue(value);
	}

	public String formatRatio() {
		return formatValue();
	}
}
