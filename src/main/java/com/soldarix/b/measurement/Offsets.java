/*
 * Holds three independent integer offsets that start at zero; Settings2 stores one instance
 * through setOffsets and returns it from getOffsets.
 */
package com.soldarix.b.measurement;

public class Offsets {
	private int first;
	private int second;
	private int third;

	public Offsets () {
		first = 0;
		second = 0;
		third = 0;
	}

	public int getSecond () {
		return second;
	}

	public void setFirst (int o1) {
		first = o1;
	}

	public int getThird () {
		return third;
	}

	public void setSecond (int o2) {
		second = o2;
	}

	public int getFirst () {
		return first;
	}

	public void setThird (int o3) {
		third = o3;
	}
}
