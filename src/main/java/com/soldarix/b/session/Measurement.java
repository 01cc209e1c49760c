/*
 * Plain value holder for one real-time sample, built by
 * TesterProtocol.ResponseParser.parseMeasurement and kept in DeviceState; fields missing from a
 * short reply keep their zero defaults.
 */
package com.soldarix.b.session;

public class Measurement {

	private int timeSeconds;
	/**
	 * Stored as double but decoded from a 32-bit float, so the value carries float precision only.
	 */
	private double leakageCurrent;
	private double breakdownVoltage;
	private int sampleIndex;
	private int cycleCount;

	public int getCycleCount() {
		return cycleCount;
	}

	public double getLeakageCurrent() {
		return leakageCurrent;
	}

	public void setLeakageCurrent(double leakageCurrent) {
		this.leakageCurrent = leakageCurrent;
	}

	public void setCycleCount(int cycleCount) {
		this.cycleCount = cycleCount;
	}

	public int getTimeSeconds() {
		return timeSeconds;
	}

	public double getBreakdownVoltage() {
		return breakdownVoltage;
	}

	public void setBreakdownVoltage(double breakdownVoltage) {
		this.breakdownVoltage = breakdownVoltage;
	}

	public void setTimeSeconds(int timeSeconds) {
		this.timeSeconds = timeSeconds;
	}

	public int getSampleIndex() {
		return sampleIndex;
	}

	public void setSampleIndex(int sampleIndex) {
		this.sampleIndex = sampleIndex;
	}
}
