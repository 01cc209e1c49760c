/*
 * Tracks one glove test and broadcasts its changes: most setters store a value only when it
 * differs from the current one and then notify observers with the SessionEvent for that field.
 * Measurements collect in a list that keeps just every fifth cycle, and updateSaveState reports
 * whether that list has anything to save. Some values, such as the status, the ready flag, the
 * long timestamp, the model name and the serial number, are stored without any event. The observer
 * passed to the constructor is registered before the first RESET is sent.
 */
package com.soldarix.b.session;

import com.soldarix.meter.DeviceInfo;
import com.soldarix.meter.HexCodec;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

public class TestSession extends DeviceInfo {
	public enum SessionEvent {RESET, TEST_NUMBER, DATE, GLOVE_CLASS, GLOVE_SERIAL, MEASUREMENT, MEASUREMENT_ARRAY, RESULT_PASS_FAIL, GPS_LATITUDE, GPS_ALTITUDE, GPS_LONGITUDE, GPS_ACURACCY, STATUS, TEST_MODE, FILE_READY_TO_SAVE, FILE_NOT_READY_TO_SAVE, FILE_SAVED_OR_OPENED}
	private String gloveModel;
	private String operatorName;
	private String notes;
	private String gloveSerial;
	private long timestamp2;
	private int testNumber;
	private Date date;
	private int gloveClass;
	private int result;
	private boolean[] flags;
	private int status;
	private int testMode;
	private ArrayList<Measurement> measurements;
	private double latitude;
	private double altitude;
	private double longitude;
	private double accuracy;
	private boolean ready;

	/**
	 * Text fields start empty and the tracked numbers at -1, so a setter called with -1 right
	 * after construction fires no event; the GPS values start at 0.0 in the same way. With a null
	 * observer nothing is registered and no RESET is sent.
	 */
	public TestSession (Observer observer, String modelName, String serialNumber) {
		gloveModel = "";
		operatorName = "";
		notes = "";
		gloveSerial = "";
		timestamp2 = -1;
		testNumber = -1;
		gloveClass = -1;
		result = -1;
		status = -1;
		testMode = -1;
		measurements = new ArrayList<Measurement>();
		latitude = 0.0;
		altitude = 0.0;
		longitude = 0.0;
		accuracy = 0.0;
		ready=false;
		this.modelName = modelName;
		this.serialNumber = serialNumber;
		if (observer != null) {
			addObserver (observer);
			setChanged ();
			notifyObservers (SessionEvent.RESET);
		}
	}

	/**
	 * Always sends exactly one of the two events, chosen by whether the list holds at least one
	 * measurement.
	 */
	public void updateSaveState () {
		if (measurements != null && measurements.size() > 0) {
			setChanged ();
			notifyObservers (SessionEvent.FILE_READY_TO_SAVE);
		} else {
			setChanged ();
			notifyObservers (SessionEvent.FILE_NOT_READY_TO_SAVE);
		}
	}

	public void setLatitude (double latitude) {
		// Doubles are compared with !=, so repeating the same value sends nothing. Altitude,
		// longitude and accuracy follow the same rule.
		if (this.latitude != latitude) {
			this.latitude = latitude;
			setChanged ();
			notifyObservers (SessionEvent.GPS_LATITUDE);
		}
	}

	public void setResult  (int result) {
		if (this.result != result) {
			this.result = result;
			// The bit array is rebuilt only when the result changes, so it stays in step with
			// result; it is null until the first change.
			flags = HexCodec.intToBits (result);
			setChanged ();
			notifyObservers (SessionEvent.RESULT_PASS_FAIL);
		}
	}

	public void setTimestamp  (long timestamp2) {
		this.timestamp2 = timestamp2;
	}

	public void addMeasurement (Measurement measurement) {
		// only every fifth cycle is kept; a repeated cycle replaces the last entry
		if (measurement.getCycleCount() > 0 && measurement.getCycleCount() % 5 == 0) {
			// Only the last entry is compared. Cycles arriving as 5, 5, 10, 5 leave the second 5,
			// then 10, then 5. Cycle 0 or 7 is dropped with no event.
			if (measurements.size() > 0) {
				int index=measurements.size()-1;
				int lastCycleCount=measurements.get (index).getCycleCount();
				if (measurement.getCycleCount() == lastCycleCount) {
					measurements.remove (index);
				}
			}
			measurements.add (measurement);
			setChanged ();
			notifyObservers (SessionEvent.MEASUREMENT);
		}
	}

	public void setGloveSerial (String gloveSerial) {
		// Compared with equals, so the same text in a new String sends nothing.
		if (!this.gloveSerial.equals (gloveSerial)) {
			this.gloveSerial = gloveSerial;
			setChanged ();
			notifyObservers (SessionEvent.GLOVE_SERIAL);
		}
	}

	@Override
	public void setTimestamp (Date date) {
		// Compared by reference, so a different Date object holding the same time is still stored
		// and still sends DATE.
		if (this.date != date) {
			this.date = date;
			setChanged ();
			notifyObservers (SessionEvent.DATE);
		}
	}

	public void setReady (boolean ready) {
		this.ready = ready;
	}

	public void announceFileSavedOrOpened () {
		setChanged ();
		notifyObservers (SessionEvent.FILE_SAVED_OR_OPENED);
	}

	public void setAltitude (double altitude) {
		if (this.altitude != altitude) {
			this.altitude = altitude;
			setChanged ();
			notifyObservers (SessionEvent.GPS_ALTITUDE);
		}
	}

	/**
	 * The inherited type slot holds the test number: getType returns the same value, and a change
	 * sends TEST_NUMBER.
	 */
	@Override
	public void setType  (int testNumber) {
		if (this.testNumber != testNumber) {
			this.testNumber = testNumber;
			setChanged ();
			notifyObservers (SessionEvent.TEST_NUMBER);
		}
	}

	@Override
	public void setModelName (String modelName) {
		this.modelName = modelName;
	}

	public void setLongitude (double longitude) {
		if (this.longitude != longitude) {
			this.longitude = longitude;
			setChanged ();
			notifyObservers (SessionEvent.GPS_LONGITUDE);
		}
	}

	@Override
	public void setSerialNumber (String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isReady () {
		return ready;
	}

	public long getTimestamp2 () {
		return timestamp2;
	}

	public void setAccuracy (double accuracy) {
		if (this.accuracy != accuracy) {
			this.accuracy = accuracy;
			setChanged ();
			notifyObservers (SessionEvent.GPS_ACURACCY);
		}
	}

	public void setGloveClass  (int gloveClass) {
		if (this.gloveClass != gloveClass) {
			this.gloveClass = gloveClass;
			setChanged ();
			notifyObservers (SessionEvent.GLOVE_CLASS);
		}
	}

	@Override
	public String getModelName () {
		return this.modelName;
	}

	@Override
	public int getType () {
		return this.testNumber;
	}

	public void setTestMode (int mode) {
		if (testMode != mode) {
			testMode = mode;
			setChanged ();
			notifyObservers (SessionEvent.TEST_MODE);
		}
	}

	public int getStatus () {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Sends RESET only; no field or measurement is cleared here.
	 */
	public void reset () {
		setChanged ();
		notifyObservers (SessionEvent.RESET);
	}

	@Override
	public Date getTimestamp () {
		return date;
	}

	@Override
	public String getSerialNumber () {
		return serialNumber;
	}

	public Measurement getLastMeasurement () {
		// Throws IndexOutOfBoundsException while no measurement has been kept.
		return measurements.get (measurements.size() - 1);
	}

	public ArrayList<Measurement> getMeasurements () {
		// Returns the session's own list, so changes made through it skip the fifth-cycle rule and
		// send no event.
		return measurements;
	}

	public int getTestMode () {
		return testMode;
	}

	@Override
	public void setPatchVersion (int patch) {
		this.patchVersion = patch;
	}

	public int getGloveClass  () {
		return this.gloveClass;
	}

	public double getLatitude () {
		return latitude;
	}

	@Override
	public void setMinorVersion (int minor) {
		this.minorVersion = minor;
	}

	public double getAltitude () {
		return altitude;
	}

	public double getLongitude () {
		return longitude;
	}

	public double getAccuracy () {
		return accuracy;
	}

	public int getResult () {
		return result;
	}

	public String getGloveSerial () {
		return gloveSerial;
	}
}
