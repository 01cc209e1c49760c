/*
 * Feeds a TestSession the cycles 0, 3, 5, 10, 10 and 12. It then checks that two measurements
 * remain, the last at cycle 10, and that the observer passed to the constructor saw every event in
 * order.
 */
package com.soldarix.b.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A glove test keeps every fifth cycle, a repeated cycle replacing the last. */
public class TestSessionTest {

	private static Measurement at(int cycle) {
		Measurement m = new Measurement();
		m.setCycleCount(cycle);
		return m;
	}

	@Test
	public void onlyEveryFifthCycleIsKept() {
		List<Object> events = new ArrayList<>();
		// The observer keeps only the argument of each notification, which the final assertion
		// expects to be a SessionEvent.
		TestSession session = new TestSession((o, arg) -> events.add(arg), "DT70KV", "123");
		session.updateSaveState();
		for (int cycle : new int[] {0, 3, 5, 10, 10, 12}) {
			session.addMeasurement(at(cycle));
		}
		assertEquals(2, session.getMeasurements().size());
		assertEquals(10, session.getLastMeasurement().getCycleCount());
		session.updateSaveState();
		// The first two events come before any measurement is added. Three MEASUREMENT events
		// arrive although only two measurements remain. The second updateSaveState, with
		// measurements held, reports FILE_READY_TO_SAVE.
		assertEquals(List.of(TestSession.SessionEvent.RESET, TestSession.SessionEvent.FILE_NOT_READY_TO_SAVE,
				TestSession.SessionEvent.MEASUREMENT, TestSession.SessionEvent.MEASUREMENT,
				TestSession.SessionEvent.MEASUREMENT, TestSession.SessionEvent.FILE_READY_TO_SAVE), events);
	}
}
