package com.soldarix.meter;

import java.util.Date;
import java.util.Observable;

/**
 * Information about the device.
 * */
public abstract class DeviceInfo extends Observable {

	// Date/time values
	private Date timestamp;

	protected int type;
	protected String modelName = "";
	protected String serialNumber = "";
	protected String majorVersion = "1";
	/**
	 * The -1 value marks a version part that has not been read. getVersionString and hasVersion
	 * rely on it.
	 */
	protected int patchVersion = -1;
	protected int minorVersion = -1;

	/**
	 * @param date
	 *            the timestamp to set
	 */
	public void setTimestamp(Date date) {
		this.timestamp = date;
		setChanged();
		notifyObservers(-7);
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
		setChanged();
		notifyObservers(-6);
	}

	/**
	 * @param modelName
	 *            the modelName to set
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
		setChanged();
		notifyObservers(-1);
	}

	/**
	 * @param serialNumber
	 *            the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		setChanged();
		notifyObservers(-2);
	}

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param patchVersion
	 *            the patchVersion to set
	 */
	public void setPatchVersion(int patchVersion) {
		this.patchVersion = patchVersion;
		setChanged();
		notifyObservers(-3);
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param minorVersion
	 *            the minorVersion to set
	 */
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
		setChanged();
		notifyObservers(-4);
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	public int getPatchVersion() {
		return patchVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * The result falls back to "-1.-1.-1" unless both minor and patch have been set.
	 */
	public String getVersionString() {
		return patchVersion != -1 && minorVersion != -1
				? majorVersion + "." + minorVersion + "." + patchVersion
						: "-1.-1.-1";
	}

	public boolean hasVersion() {
		return patchVersion > -1 && minorVersion > -1;
	}

}
