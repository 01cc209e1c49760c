package com.soldarix.meter;

/**
 * One calibration value of a measurement; a negative value means it has not been read.
 */
public class Calibration {

	/**
	 * The id never changes; a negative initial value marks the calibration as unread.
	 */
	public final int id;
	private double value;

	public Calibration(int id, double initial) {
		this.id = id;
		this.value = initial;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
