package com.soldarix.bluelogg.bluetooth;

/**
 * One entry of R.array.equipment_list ("prefix:label:type"): the model prefix a Bluetooth name
 * must contain, the activity label that serves it and the type passed on as the "ID" extra.
 */
public class EquipmentEntry {
	private final String prefix;
	private final String label;
	/**
	 * Passed on as the "ID" extra, which Main keeps in deviceId.
	 */
	private final int deviceType;

	public EquipmentEntry(String prefix, String label, int deviceType) {
		this.prefix = prefix;
		this.label = label;
		this.deviceType = deviceType;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getLabel() {
		return label;
	}

	public int getDeviceType() {
		return deviceType;
	}
}
