package com.soldarix.measure;

/**
 * The dielectric absorption index: intervals in seconds.
 */
public class SecondsValue extends IntervalRatio {

	@Override
	protected String unit() {
		return "s";
	}

	/**
	 * Seconds map to the first interval only; the second is set separately.
	 */
	public int getSeconds() {
		return getFirstInterval();
	}

	public void setSeconds(int seconds) {
		setFirstInterval(seconds);
	}
}
