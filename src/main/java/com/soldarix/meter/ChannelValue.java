package com.soldarix.meter;

import java.util.Observable;

/**
 * One observed setting of the meter (1 = memory %, 2 = operation mode): setting a value notifies
 * the observers, which read the channel from id.
 */
public class ChannelValue extends Observable {

	public final int id;
	private int value;

	public ChannelValue(int id, int initial) {
		this.id = id;
		this.value = initial;
	}

	public void setValue(int value) {
		// setChanged must come first or notifyObservers sends nothing; it fires even when the
		// value is unchanged.
		this.value = value;
		setChanged();
		notifyObservers(id);
	}

	public int getValue() {
		return value;
	}
}
