/*
 * Holds a minimum and maximum, both zero at first, each set on its own with no ordering kept
 * between them.
 */
package com.soldarix.b.measurement;

public class Range {

	private int min;
	private int max;

	public Range (){
		min=0;
		max=0;
	}

	public int getMin () {
		return min;
	}

	public void setMin (int min) {
		this.min = min;
	}

	public int getMax () {
		return max;
	}

	public void setMax (int max) {
		this.max = max;
	}
}
