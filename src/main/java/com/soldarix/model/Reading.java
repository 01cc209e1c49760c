package com.soldarix.model;

/** A text reading of the meter with the code that CodeTable gives it. */
public class Reading {

	private final int code;
	private final String value;
	/**
	 * Only value has a getter; code and unit are fixed at creation.
	 */
	private final String unit;

	public Reading(int code, String value, String unit) {
		this.code = code;
		this.value = value;
		this.unit = unit;
	}

	public String value() {
		return value;
	}
}
