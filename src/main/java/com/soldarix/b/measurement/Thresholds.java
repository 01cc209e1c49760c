/*
 * Holds five integer limits (low, mid, high, peak and a general limit), all zero until set. Each
 * setter overwrites only its own value, and Settings2 keeps one instance through setThresholds.
 */
package com.soldarix.b.measurement;

public class Thresholds {
	private int low;
	private int mid;
	private int high;
	private int peak;
	private int limit;

	public Thresholds () {
		low=0;
		mid=0;
		high=0;
		peak=0;
		limit=0;
	}

	public int getLow () {
		return low;
	}

	public void setLow (int i) {
		low = i;
	}

	public int getMid () {
		return mid;
	}

	public void setMid (int i) {
		mid = i;
	}

	public int getHigh () {
		return high;
	}

	public void setHigh (int i) {
		high = i;
	}

	public int getPeak () {
		return peak;
	}

	public void setPeak (int i) {
		peak = i;
	}

	public int getLimit () {
		return limit;
	}

	public void setLimit (int i) {
		limit = i;
	}

}
