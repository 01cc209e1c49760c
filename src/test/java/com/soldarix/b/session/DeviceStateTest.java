/*
 * Drives DeviceState with 16-flag status and ramp words, records every argument it sends its
 * observers, and checks the exact events and their order: test start, run, result and end;
 * cancellation; alarm bits; repeated config flags; recovery from busy and not responding; ramp
 * phases; version announcement; and the step voltage.
 */
package com.soldarix.b.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldarix.b.session.DeviceState.DeviceEvent;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The status word's decoding and the tester's state machine. */
public class DeviceStateTest {

	private DeviceState state;
	private final List<Object> events = new ArrayList<>();

	@Before
	public void observe() {
		state = new DeviceState();
		// Each argument is appended, so the list keeps both order and repeats.
		state.addObserver((o, arg) -> events.add(arg));
	}

	private static boolean[] bits(int... set) {
		boolean[] flags = new boolean[16];
		for (int b : set) {
			flags[b] = true;
		}
		return flags;
	}

	@Test
	public void testRunsFromStartingThroughRunningToFinishedWithItsResult() {
		state.updateStatusFlags(bits(0));
		state.updateStatusFlags(bits(0, 1));
		state.setTestNumber(7);
		state.updateStatusFlags(bits(6, 7));
		assertEquals(List.of(DeviceEvent.TEST_STARTING, DeviceEvent.TEST_RUNNING, DeviceEvent.RT_TEST_NUMBER,
				DeviceEvent.RESULT_PASS), events.subList(0, 4));
		// the state change comes after the result events
		assertEquals(DeviceEvent.TEST_FINISHED, events.get(events.size() - 1));
		// bits 7..4 packed: pass is 1100
		assertEquals(12, state.getStatusCode());
	}

	@Test
	public void startFlagFallingBeforeRunningCancels() {
		state.updateStatusFlags(bits(0));
		// Bit 0 drops without bit 1 ever being set, so the test ends aborted and cancelled rather
		// than finished.
		state.updateStatusFlags(bits(6));
		assertEquals(List.of(DeviceEvent.TEST_STARTING, DeviceEvent.RESULT_ABORTED, DeviceEvent.TEST_CANCELLED), events);
	}

	@Test
	public void resultBitsAndAlarmsDecodeToTheirEvents() {
		// The events come in a fixed order that does not follow the order of the bits passed; bit
		// 7 without bit 6 means fail.
		state.updateStatusFlags(bits(7, 2, 3, 4, 5, 9, 13));
		assertEquals(List.of(DeviceEvent.GENERATION_LOCK, DeviceEvent.EMERGENCY_STOP, DeviceEvent.SPARK_DETECTED,
				DeviceEvent.OVERCURRENT, DeviceEvent.RESULT_FAIL, DeviceEvent.INTERNAL_PROTECTION,
				DeviceEvent.AUTO_PILOT), events);
		events.clear();
		state.updateStatusFlags(bits());
		assertTrue(events.contains(DeviceEvent.RESULT_CLEAR));
	}

	@Test
	public void configChangedIsReportedOncePerRaisedFlag() {
		state.updateStatusFlags(bits(12));
		// A flag still set on the next poll is reported again, not only when it first rises.
		state.updateStatusFlags(bits(12));
		assertEquals(List.of(DeviceEvent.CONFIG_CHANGED, DeviceEvent.CONFIG_CHANGED), events);
	}

	@Test
	public void busyReturnsToStandByOnTheSecondIdlePollAndNotRespondingRecovers() {
		state.setState(DeviceEvent.BUSY);
		// From BUSY one idle poll is not enough and the second gives STANDY_BY, while
		// NOT_RESPONDING recovers on the first.
		state.updateStatusFlags(bits());
		assertEquals(DeviceEvent.BUSY, events.get(events.size() - 1));
		state.updateStatusFlags(bits());
		assertEquals(DeviceEvent.STANDY_BY, events.get(events.size() - 1));
		state.setState(DeviceEvent.NOT_RESPONDING);
		state.updateStatusFlags(bits());
		assertEquals(DeviceEvent.STANDY_BY, events.get(events.size() - 1));
	}

	@Test
	public void rampPhasesAndInternalError() {
		state.updateRampFlags(bits(0));
		state.updateRampFlags(bits(1));
		state.updateRampFlags(bits(0, 1));
		// Five words give seven events, so some words raise more than one, and the internal error
		// event is sent twice.
		state.updateRampFlags(bits(2, 6));
		state.updateRampFlags(bits());
		assertEquals(List.of(DeviceEvent.RAMP_UP, DeviceEvent.RAMP_FIX, DeviceEvent.RAMP_DOWN,
				DeviceEvent.RAMP_FINISHED, DeviceEvent.INTERNAL_ERROR, DeviceEvent.RAMP_STAND_BY,
				DeviceEvent.INTERNAL_ERROR), events);
	}

	@Test
	public void versionIsAnnouncedOnceBothPartsAreKnown() {
		state.setHardwareVersion(1);
		// VERSION follows only once the firmware part joins the hardware part.
		state.setFirmwareVersion(2);
		assertEquals(List.of(DeviceEvent.HARDWARE, DeviceEvent.VERSION), events);
		assertEquals("v1.1.2", state.getVersionString());
	}

	@Test
	public void stepVoltageFollowsStandardAndGloveClass() {
		// The step value is 0 before a standard and class are set; standard 0 with class 5 gives
		// 60000, and unknown standard 3 is named error.
		assertEquals(0, state.getStepValue());
		state.setStandard(1);
		state.setGloveClass(5);
		assertEquals(70000, state.getStepValue());
		assertEquals("ASTM D120", state.getStandardName());
		state.setStandard(0);
		assertEquals(60000, state.getStepValue());
		state.setStandard(3);
		assertEquals("error", state.getStandardName());
	}
}
