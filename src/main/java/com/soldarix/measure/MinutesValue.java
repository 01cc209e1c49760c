package com.soldarix.measure;

/**
 * The polarisation index: intervals in minutes.
 */
public class MinutesValue extends IntervalRatio {

	@Override
	protected String unit() {
		return "min";
	}

	/**
	 * Minutes map to the first interval only; the second is set separately.
	 */
	public int getMinutes() {
		return getFirstInterval();
	}

	public void setMinutes(int minutes) {
		setFirstInterval(minutes);
	}
}
