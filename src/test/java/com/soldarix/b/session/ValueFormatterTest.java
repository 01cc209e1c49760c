/*
 * Pins ValueFormatter's output at its limits. Currents are checked against a 500 µA cap, voltages
 * are cut to three significant digits in kV, and seconds are shown as minutes:seconds. Dates and
 * clocks follow the meter's numbered formats.
 */
package com.soldarix.b.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;

/** Edges of the tester's value formats. */
public class ValueFormatterTest {

	private final ValueFormatter formatter = new ValueFormatter();

	@Test
	public void currentsAboveTheLimitShowAsOverLimit() {
		// The same text comes out whether the value is given in amperes (0.0005) or as 500, and
		// only values above the cap get the "> " prefix.
		assertEquals("> 500 \u00b5A", formatter.formatCurrent(0.000501));
		assertEquals("500 \u00b5A", formatter.formatCurrent(0.0005));
		assertEquals("123 \u00b5A", formatter.formatCurrent(0.000123));
		assertEquals("> 500 \u00b5A", formatter.formatCurrent(501));
		assertEquals("500 \u00b5A", formatter.formatCurrent(500));
	}

	@Test
	public void voltagesAndTimesTruncate() {
		// 9876 gives 9.87, not 9.88, and 12399 gives 12.3, so digits are dropped rather than
		// rounded.
		assertEquals("9.87 kV", formatter.formatVoltage(9876.0));
		assertEquals("12.3 kV", formatter.formatVoltage(12399.0));
		assertEquals("70.0 kV", formatter.formatVoltage(70000));
		// Minutes are not wrapped into hours: 3665 seconds is 61 minutes and 5 seconds, shown as
		// 61:05.
		assertEquals("03:00", formatter.formatTime(180));
		assertEquals("61:05", formatter.formatTime(3665));
	}

	@Test
	public void datesFollowTheMeterFormats() {
		// Month 0 is January in GregorianCalendar. The time 15:04 shows as 15:04 under clock
		// format 4 and as 03:04 under format 3, with no day-half marker.
		Date d = new GregorianCalendar(2024, 0, 31, 15, 4).getTime();
		assertEquals("01/31/2024", formatter.formatDateByPattern(1, d));
		assertEquals("31/01/2024", formatter.formatDateByPattern(2, d));
		assertEquals("2024-01-31", formatter.formatDateByPattern(0, d));
		assertEquals("15:04", formatter.formatClock(4, d));
		assertEquals("03:04", formatter.formatClock(3, d));
	}
}
