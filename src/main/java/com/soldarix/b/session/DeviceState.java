/*
 * Holds the last known state of a tester and reports each change to java.util.Observable
 * observers, with a DeviceEvent as the notification argument. updateStatusFlags and
 * updateRampFlags compare the incoming 16-bit status and ramp words with the stored arrays. Each
 * changed bit becomes an event, and the two test bits also drive a new state through setState.
 * Several setters notify only on a real change, setFreeMemory notifies on every call, and the
 * format, language, date and enabled setters never notify. Values the device has not reported stay
 * at -1, and getters derive display values such as the standard name and the per-class step value.
 */
package com.soldarix.b.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;

public class DeviceState extends Observable {

	/**
	 * Display names indexed by the standard code; getStandardName returns "error" for any code
	 * outside 0 to 2.
	 */
	public static final String[] STANDARDS = new String[] {"IEC 60903",
			"ASTM D120", "ASTM F496-08"};

	/**
	 * Serves both as the value held in state and as the argument passed to notifyObservers, so one
	 * observer switch handles state changes and value updates alike.
	 */
	public static enum DeviceEvent {
		VERSION, MEMORY_MAP, HARDWARE, FIRMWARE, DISCONNECTED, CONNECTING,
		CONNECTED, NOT_RESPONDING, STANDY_BY, BUSY, TEST_STARTING,
		TEST_RUNNING, TEST_FINISHED, TEST_CANCELLED, GENERATION_LOCK,
		EMERGENCY_STOP, SPARK_DETECTED, OVERCURRENT, INTERNAL_PROTECTION,
		INTERNAL_ERROR, CONFIG_CHANGED, AUTO_PILOT, RAMP_STAND_BY, RAMP_UP,
		RAMP_FIX, RAMP_DOWN, RAMP_FINISHED, GLOVE_CLASS, MAX_AMP, FREE_MEMORY,
		RT_TEST_NUMBER, RT_DATE, RT_MEASUREMENT, RESULT_ABORTED, RESULT_PASS,
		RESULT_FAIL, RESULT_CLEAR, BUTTON_START, BUTTON_STOP, BUTTON_SETUP,
		REQUEST_START, STANDARD, TEST_DURATION
	}

	/**
	 * Null until the first setState, so the first call with any event notifies.
	 */
	private DeviceEvent state;
	private boolean enabled;
	/**
	 * The last status word as 16 bits; updateStatusFlags replaces it by reference and compares it
	 * index by index.
	 */
	private boolean[] statusFlags = new boolean[16];
	private boolean[] rampFlags = new boolean[16];
	private Date rtDate;
	private Measurement measurement;
	private int testNumber;
	private int freeMemory;
	private int maxAmp;
	private int dateFormat;
	private int timeFormat;
	private int language;
	private int hardwareVersion;
	private int firmwareVersion;
	private int memoryMap;
	private int gloveClass;
	private int standard;
	private int testDuration;
	private Date date;
	/**
	 * Set when BUSY is entered and cleared by the unchanged-flags branch of updateStatusFlags;
	 * this delays the fall back to STANDY_BY by one idle update.
	 */
	private boolean busySeen;
	private final int minTestTime = 60;
	private final int maxTestTime = 60 * 3;
	private final int defaultChannel = 1;
	private final int defaultMode = 0;
	/**
	 * Step tables indexed by glove class; getStepValue reads currentSteps when standard is 0 and
	 * voltageSteps otherwise.
	 */
	private final int[] voltageSteps = new int[] {10000, 20000, 40000, 50000,
			60000, 70000};
	private final int[] currentSteps = new int[] {4000, 10000, 20000, 30000,
			40000, 60000};

	private final int protocolVersion = 1;
	private int reserved;

	/**
	 * Unreported values start at -1, which keeps the firmware and hardware setters from sending
	 * VERSION until both are at least 0; timeFormat 4 matches the 24-hour pattern chosen in
	 * ValueFormatter.formatClock.
	 */
	public DeviceState() {
		dateFormat = 0;
		timeFormat = 4;
		language = -1;
		gloveClass = -1;
		memoryMap = -1;
		firmwareVersion = -1;
		hardwareVersion = -1;
		testNumber = -1;
		standard = -1;
		testDuration = -1;
	}

	public int getMinTestTime() {
		return minTestTime;
	}

	public int getMaxTestTime() {
		return maxTestTime;
	}

	public int getDefaultChannel() {
		return defaultChannel;
	}

	public int getDefaultMode() {
		return defaultMode;
	}

	/**
	 * Clears the per-test values when a new run begins; it assigns the fields directly, so no
	 * RT_TEST_NUMBER, RT_DATE or RT_MEASUREMENT notification is sent.
	 */
	public void reset() {
		testNumber = -1;
		rtDate = null;
		measurement = null;
	}

	/**
	 * Notifies only on a real change, so repeated polls that report the same state do not resend
	 * it.
	 */
	public void setState(DeviceEvent state) {

		if (this.state != state) {
			this.state = state;

			if (this.state == DeviceEvent.BUSY) {

				busySeen = true;
			}

			// Observable skips its observers unless setChanged was called first, so every
			// notifyObservers in this class is preceded by it.
			setChanged();
			notifyObservers(state);
		}

	}

	public void setMeasurement(Measurement measurement) {
		// Compares by reference, so a freshly parsed Measurement notifies even when its values
		// match the previous one.
		if (this.measurement != measurement) {
			this.measurement = measurement;

			setChanged();
			notifyObservers(DeviceEvent.RT_MEASUREMENT);
		}
	}

	public void setRtDate(Date rtDate) {
		if (this.rtDate != rtDate) {
			this.rtDate = rtDate;

			setChanged();
			notifyObservers(DeviceEvent.RT_DATE);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Diffs the new status word against the stored one bit by bit. Bits 2 to 5, 9, 12 and 13 each
	 * map to one event, bits 6 and 7 to a result event, and bits 0 and 1 decide the next state.
	 * When nothing has changed, the same call handles BUSY timing out and recovery from
	 * NOT_RESPONDING.
	 */
	public void updateStatusFlags(final boolean[] statusFlags) {

		DeviceEvent newEvent = null;

		if (!Arrays.equals(this.statusFlags, statusFlags)) {

			ArrayList<DeviceEvent> events = new ArrayList<DeviceEvent>();

			int biggerLength = this.statusFlags.length > statusFlags.length
					? this.statusFlags.length
					: statusFlags.length;

			for (int i = 0; i < biggerLength; i++)
				if (this.statusFlags[i] != statusFlags[i]) {

					DeviceEvent sendEvent = null;

					switch (i) {
						case 0 : // start test

							// Bit 0 rising means a start is pending; if it drops while still
							// TEST_STARTING and bit 1 has not come up, the start counts as
							// cancelled.
							if (statusFlags[0]) {
								newEvent = DeviceEvent.TEST_STARTING;
							} else {

								if (state == DeviceEvent.TEST_STARTING) {
									if (!statusFlags[1]) {
										newEvent = DeviceEvent.TEST_CANCELLED;
									}
								}
							}

							break;
						case 1 : // test running

							// Bit 1 rising starts a run, so the per-test values are cleared first.
							// This case runs after bit 0 and overrides its newEvent: bit 0 falling
							// while bit 1 rises in the same word gives TEST_RUNNING.
							if (statusFlags[1]) {
								reset();
								newEvent = DeviceEvent.TEST_RUNNING;
							} else {

								if (state == DeviceEvent.TEST_RUNNING) {
									newEvent = DeviceEvent.TEST_FINISHED;
								}
							}

							break;
						// These bits send their event on either edge; observers read the current
						// level through isFlagSet.
						case 2 :
							sendEvent = DeviceEvent.GENERATION_LOCK;

							break;
						case 3 :
							sendEvent = DeviceEvent.EMERGENCY_STOP;

							break;
						case 4 :
							sendEvent = DeviceEvent.SPARK_DETECTED;

							break;
						case 5 :
							sendEvent = DeviceEvent.OVERCURRENT;

							break;
						case 9 :
							sendEvent = DeviceEvent.INTERNAL_PROTECTION;

							break;
						case 12 :

							// Only the rising edge reports CONFIG_CHANGED. The bit is then cleared
							// in the incoming array, which becomes the stored array, so the next
							// word with bit 12 set reports it again.
							if (statusFlags[12]) {
								statusFlags[12] = false;
								sendEvent = DeviceEvent.CONFIG_CHANGED;
							}

							break;
						case 13 :
							sendEvent = DeviceEvent.AUTO_PILOT;

							break;
						case 6 :
						case 7 :

							// Either bit changing re-evaluates both: 6 and 7 set gives
							// RESULT_PASS, only 6 gives RESULT_ABORTED, only 7 gives RESULT_FAIL
							// and neither gives RESULT_CLEAR. The event is queued once for each of
							// the two bits that changed.
							sendEvent = statusFlags[6] && statusFlags[7]
									? DeviceEvent.RESULT_PASS
									: statusFlags[6]
									? DeviceEvent.RESULT_ABORTED
									: statusFlags[7]
									? DeviceEvent.RESULT_FAIL
									: DeviceEvent.RESULT_CLEAR;

							break;
						default :
							break;
					}

					if (sendEvent != null) {
						events.add(sendEvent);
					}
				}

			// Stored before any notification, so observers that call isFlagSet or getStatusCode
			// see the new word; the caller's array is kept by reference.
			this.statusFlags = statusFlags;

			for (DeviceEvent event : events) {
				setChanged();
				notifyObservers(event);
			}

			if (newEvent != null) { // state change is published after all
										// other status events
				setState(newEvent);
			}

		} else {

			// With unchanged flags and test bits 0 and 1 clear, the first update after entering
			// BUSY only clears busySeen, and the next such update switches to STANDY_BY.
			if (state == DeviceEvent.BUSY) {

				if (!statusFlags[0] && !statusFlags[1]) {

					if (!busySeen) {
						setState(DeviceEvent.STANDY_BY);
					}

					busySeen = false;
				}
			}

			// A status word that matches the stored one moves NOT_RESPONDING to the state the test
			// bits imply, with bit 0 taking precedence over bit 1.
			if (state == DeviceEvent.NOT_RESPONDING) {
				setState(statusFlags[0]
						? DeviceEvent.TEST_STARTING
						: statusFlags[1]
						? DeviceEvent.TEST_RUNNING
						: DeviceEvent.STANDY_BY);
			}
		}
	}

	public boolean isFlagSet(int flagIndex) {
		// There is no bounds check; an index outside the stored array throws
		// ArrayIndexOutOfBoundsException.
		return this.statusFlags[flagIndex];
	}

	public Date getRtDate() {
		return rtDate;
	}

	public void setDate(Date date) {

		this.date = date;
	}

	public void updateRampFlags(final boolean[] rampFlags) {

		// Bits 0 to 2 encode the ramp phase and bit 6 an internal error; other bits are stored but
		// raise no event. A phase pattern outside the five listed, such as bits 0 and 2 together,
		// sends nothing.
		if (!Arrays.equals(this.rampFlags, rampFlags)) {

			ArrayList<DeviceEvent> events = new ArrayList<DeviceEvent>();

			if (this.rampFlags[0] != rampFlags[0]
					|| this.rampFlags[1] != rampFlags[1]
					|| this.rampFlags[2] != rampFlags[2]) {

				if (!rampFlags[0] && !rampFlags[1] && !rampFlags[2]) {
					events.add(DeviceEvent.RAMP_STAND_BY);

				} else if (rampFlags[0] &&!rampFlags[1] &&!rampFlags[2]) {
					events.add(DeviceEvent.RAMP_UP);

				} else if (!rampFlags[0] && rampFlags[1] &&!rampFlags[2]) {
					events.add(DeviceEvent.RAMP_FIX);

				} else if (rampFlags[0] && rampFlags[1] &&!rampFlags[2]) {
					events.add(DeviceEvent.RAMP_DOWN);

				} else if (!rampFlags[0] &&!rampFlags[1] && rampFlags[2]) {
					events.add(DeviceEvent.RAMP_FINISHED);
				}
			}

			// INTERNAL_ERROR is sent on either edge of bit 6.
			if (this.rampFlags[6] != rampFlags[6]) {
				events.add(DeviceEvent.INTERNAL_ERROR);
			}

			this.rampFlags = rampFlags;

			for (DeviceEvent event : events) {
				setChanged();
				notifyObservers(event);
			}
		}
	}

	public boolean isRampFlagSet(int flagIndex) {
		return this.rampFlags[flagIndex];
	}
	
	public void requestStart() {
		// The press and request methods store nothing and notify on every call.
		setChanged();
		notifyObservers(DeviceEvent.REQUEST_START);
	}

	public void setTestNumber(int testNumber) {
		if (this.testNumber != testNumber) {
			this.testNumber = testNumber;

			setChanged();
			notifyObservers(DeviceEvent.RT_TEST_NUMBER);
		}
	}

	public void pressStart() {
		setChanged();
		notifyObservers(DeviceEvent.BUTTON_START);
	}

	public void setMaxAmp(int maxAmp) {
		if (this.maxAmp != maxAmp) {
			this.maxAmp = maxAmp;

			setChanged();
			notifyObservers(DeviceEvent.MAX_AMP);
		}
	}

	public void pressStop() {
		setChanged();
		notifyObservers(DeviceEvent.BUTTON_STOP);
	}

	public void setMemoryMap(int memoryMap) {
		if (this.memoryMap != memoryMap) {
			this.memoryMap = memoryMap;

			setChanged();
			notifyObservers(DeviceEvent.MEMORY_MAP);
		}
	}

	public void pressSetup() {
		setChanged();
		notifyObservers(DeviceEvent.BUTTON_SETUP);
	}

	public void setFirmwareVersion(int firmwareVersion) {
		// Sends VERSION once both the firmware and hardware versions are non-negative, otherwise
		// only FIRMWARE; setHardwareVersion mirrors this, so whichever value arrives second
		// produces VERSION.
		if (this.firmwareVersion != firmwareVersion) {
			this.firmwareVersion = firmwareVersion;

			if (this.firmwareVersion >= 0 && this.hardwareVersion >= 0) {
				setChanged();
				notifyObservers(DeviceEvent.VERSION);

			} else {
				setChanged();
				notifyObservers(DeviceEvent.FIRMWARE);
			}
		}
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	public void setHardwareVersion(int hardwareVersion) {
		if (this.hardwareVersion != hardwareVersion) {
			this.hardwareVersion = hardwareVersion;

			if (this.firmwareVersion >= 0 && this.hardwareVersion >= 0) {
				setChanged();
				notifyObservers(DeviceEvent.VERSION);

			} else {
				setChanged();
				notifyObservers(DeviceEvent.HARDWARE);
			}
		}
	}

	public int getTestNumber() {
		return testNumber;
	}

	public void setFreeMemory(int freeMemory) {
		// Unlike the other valued setters, this one notifies even when the value is unchanged.
		this.freeMemory = freeMemory;

		setChanged();
		notifyObservers(DeviceEvent.FREE_MEMORY);
	}

	// packs status flags 7..4 into a 4-bit number
	public int getStatusCode() {
		// Flag 7 is the most significant digit: with flags 7 and 5 set the string is "1010", which
		// parses to 10.
		String binaryFlags = "";

		binaryFlags += statusFlags[7] ? "1" : "0";
		binaryFlags += statusFlags[6] ? "1" : "0";
		binaryFlags += statusFlags[5] ? "1" : "0";
		binaryFlags += statusFlags[4] ? "1" : "0";

		try {
			return Integer.parseInt(binaryFlags, 2);

		} catch (Exception e) {
			return 0;
		}
	}

	public void setDateFormat(int dateFormat) {
		// The format and language setters only store the value, with no notification.
		this.dateFormat = dateFormat;
	}

	public int getMaxAmp() {
		return maxAmp;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public int getMemoryMap() {
		return memoryMap;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setStandard(int standard) {
		if (this.standard != standard) {
			this.standard = standard;

			setChanged();
			notifyObservers(DeviceEvent.STANDARD);
		}
	}

	public int getHardwareVersion() {
		return hardwareVersion;
	}

	public void setTestDuration(int testDuration) {
		if (this.testDuration != testDuration) {
			this.testDuration = testDuration;

			setChanged();
			notifyObservers(DeviceEvent.TEST_DURATION);
		}
	}

	public String getVersionString() {
		// Hardware 2 and firmware 5 give v1.2.5; before either is reported the -1 defaults appear,
		// as in v1.-1.-1.
		return "v1." + hardwareVersion + "." + firmwareVersion;
	}

	public void setGloveClass(int gloveClass) {
		if (this.gloveClass != gloveClass) {
			this.gloveClass = gloveClass;

			setChanged();
			notifyObservers(DeviceEvent.GLOVE_CLASS);
		}
	}

	public int getFreeMemory() {
		return freeMemory;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	public int getTimeFormat() {
		return timeFormat;
	}

	public int getLanguage() {
		return language;
	}

	public int getReserved() {
		return reserved;
	}

	public Date getDate() {
		return date;
	}

	public int getStandard() {
		return standard;
	}

	public String getStandardName() {
		return standard >= 0 && standard < STANDARDS.length
				? STANDARDS[standard]
				: "error";
	}

	public int getTestDuration() {
		return testDuration;
	}

	public int getGloveClass() {
		return gloveClass;
	}

	public int getStepValue() {
		// Standard 0 selects currentSteps and any other value voltageSteps; standard 1 with glove
		// class 2 gives 40000, and an unset class of -1 gives 0.
		int[] stepValues = standard == 0 ? this.currentSteps : this.voltageSteps;

		return gloveClass >= 0 && gloveClass < stepValues.length
				? stepValues[gloveClass]
				: 0;
	}
}
