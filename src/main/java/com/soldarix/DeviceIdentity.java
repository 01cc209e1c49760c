package com.soldarix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Who the connected meter is: the name it was opened under, the model text it reports, its serial
 * number, firmware and hardware versions and its type code. The insulation testers build it from
 * the link name; the survey meters from the device code that the meter reports.
 */
public class DeviceIdentity {

	/**
	 * Digits, an optional space, then "KV" in any case: "HP60kV" gives 60.
	 */
	private static final Pattern KILOVOLTS = Pattern.compile("(\\d+)\\s*KV", Pattern.CASE_INSENSITIVE);

	private final String name;
	private final int code;
	private String model;
	private String serial = "";
	private String firmware;
	private String hardware;
	/**
	 * -1 until the meter reports a type code; getLevel returns this same value.
	 */
	private int deviceType = -1;

	/**
	 * Built from the link name, so the model starts as that name and the code stays -1.
	 */
	public DeviceIdentity(String name) {
		this.name = name;
		this.model = name;
		this.code = -1;
	}

	/**
	 * Built from a reported device code: the name is its decimal text, and the model stays empty
	 * until setVersion or setModel.
	 */
	public DeviceIdentity(int code) {
		this.code = code;
		this.name = String.valueOf(code);
		this.model = "";
	}

	public String getName() {
		return name;
	}

	public int code() {
		return code;
	}

	public String getModel() {
		return model;
	}

	public String model() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** The model text that the meter reports (its version reply). */
	public void setVersion(String version) {
		// Replaces the model, so getMaxVoltage reads the reported text from then on.
		this.model = version;
	}

	public String getSerial() {
		return serial;
	}

	public String serial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/** The firmware number as text, or null before the meter has reported it. */
	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(int firmware) {
		this.firmware = String.valueOf(firmware);
	}

	public void setDeviceInfo(int firmware) {
		setFirmware(firmware);
	}

	public String getHardware() {
		return hardware;
	}

	public void setHardware(int hardware) {
		this.hardware = String.valueOf(hardware);
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/** The option level: the last type code that the meter reported. */
	public int getLevel() {
		return deviceType;
	}

	public boolean hasParameters() {
		return true;
	}

	/** The test voltage class in volts from the "NN KV" in the model text, or 0 when it has none. */
	public int getMaxVoltage() {
		Matcher matcher = KILOVOLTS.matcher(model == null ? "" : model);
		// Only the first match counts, so "HP60KV 5KV" gives 60000. Digits too long for an int
		// throw NumberFormatException.
		return matcher.find() ? Integer.parseInt(matcher.group(1)) * 1000 : 0;
	}
}
