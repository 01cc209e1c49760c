package com.soldarix;

import com.soldarix.meter.Command;

/**
 * The screen that owns the link to the meter: a device model hands each request frame to it.
 */
public interface ControllerView {

	/**
	 * Called once for each request frame that a device model wants sent to the meter.
	 */
	void send(Command frame);
}
