package com.soldarix.measure;

import com.soldarix.meter.FormatUtils;

/**
 * One point of the dielectric discharge curve: the seconds since the discharge began and the
 * current in amperes.
 */
public class CurrentReading {

	private int time;
	private double current;

	public CurrentReading() {
	}

	public CurrentReading(int time, double current) {
		this.time = time;
		this.current = current;
	}

	public double getCurrent() {
		return current;
	}

	public void setCurrent(double current) {
		this.current = current;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/** The current in the largest unit that keeps it at 1 or more, for example "12.30 nA". */
	public String formatValue() {
		// Units are chosen on the absolute value so a negative current keeps its sign: -0.0000123
		// gives "-12.30 µA".
		double amps = Math.abs(current);
		if (amps >= 1E-3) return FormatUtils.twoDecFormat.format(current * 1E3) + " mA";
		if (amps >= 1E-6) return FormatUtils.twoDecFormat.format(current * 1E6) + " \u00b5A";
		if (amps >= 1E-9) return FormatUtils.twoDecFormat.format(current * 1E9) + " nA";
		// Anything under 1 nA, zero included, is shown in pA.
		return FormatUtils.twoDecFormat.format(current * 1E12) + " pA";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CurrentReading)) return false;
		CurrentReading other = (CurrentReading) obj;
		// Both fields must match exactly; there is no tolerance on the current.
		return time == other.time && current == other.current;
	}

	@Override
	public int hashCode() {
		return 31 * time + Double.hashCode(current);
	}
}
