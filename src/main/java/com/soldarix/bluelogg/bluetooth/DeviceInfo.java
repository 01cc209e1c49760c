/*
 * Bare holder of a device's model, serial, address, type and state as public fields, with no
 * behavior.
 */
package com.soldarix.bluelogg.bluetooth;

public class DeviceInfo {
	public String model;
	public String serial;
	public String address;
	public int type;
	public int state;
}
