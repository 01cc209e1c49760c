/*
 * Carries one reading: its index and count within a run, the measured and raw values as doubles,
 * an integer range code and integer flags. There is no constructor or logic, so every field is
 * zero until its setter is called, and nothing ties the measured value to the raw one.
 */
package com.soldarix.b.measurement;

public class Sample {
	private int sampleIndex;
	private int sampleCount;
	private double measuredValue;
	private int range;
	private int flags;
	private double rawValue;

	public int getSampleIndex () {
		return sampleIndex;
	}

	public void setMeasuredValue (double v) {
		this.measuredValue = v;
	}

	public void setSampleIndex (int i) {
		this.sampleIndex = i;
	}

	public int getSampleCount () {
		return sampleCount;
	}

	public void setRawValue (double v) {
		this.rawValue = v;
	}

	public void setSampleCount (int c) {
		this.sampleCount = c;
	}

	public double getMeasuredValue () {
		return measuredValue;
	}

	public void setRange (int i) {
		this.range = i;
	}

	public int getRange () {
		return range;
	}

	public void setFlags (int i) {
		this.flags = i;
	}

	public double getRawValue () {
		return rawValue;
	}

	public int getFlags () {
		return flags;
	}
}
