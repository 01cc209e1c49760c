/*
 * Pins ValueFormat's labels for ohms, capacitance, inductance, dates and times. The default locale
 * is set to US once so decimal points are '.'.
 */
package com.soldarix.protocol.meter;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Edges of the labels the TM25R info page, results table and equipment dialog show. */
public class Tm25rValueFormatTest {

	@BeforeClass
	public static void locale() {
		Locale.setDefault(Locale.US);
	}

	@Test
	public void ohmsTruncateAndLoseDecimalsAsTheyGrow() {
		// Decimals fall from two to one at 20 and to none at 200, and each case shown truncates;
		// for example, 19.999 gives 19.99.
		assertEquals("19.99 \u03a9", ValueFormat.formatOhms(19.999));
		assertEquals("20.0 \u03a9", ValueFormat.formatOhms(20.0));
		assertEquals("199.9 \u03a9", ValueFormat.formatOhms(199.99));
		assertEquals("200 \u03a9", ValueFormat.formatOhms(200.0));
		// 309.99 still prints as 309 while 310 becomes "> 300", so the cutoff sits at 310 rather
		// than 300.
		assertEquals("309 \u03a9", ValueFormat.formatOhms(309.99));
		assertEquals("> 300 \u03a9", ValueFormat.formatOhms(310.0));
		assertEquals("0.00 \u03a9", ValueFormat.formatOhms(0.0));
	}

	@Test
	public void zeroCapacitanceAndInductanceShowThePlaceholder() {
		// Zero shows the placeholder, while one unit already prints with its unit.
		assertEquals("- - -", ValueFormat.formatNanofarads(0));
		assertEquals("1 nF", ValueFormat.formatNanofarads(1));
		assertEquals("- - -", ValueFormat.formatMicrohenries(0));
		assertEquals("1 \u00b5H", ValueFormat.formatMicrohenries(1));
	}

	@Test
	public void dateAndTimeFollowTheChosenFormats() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 7, 15, 4, 0);
		Date date = c.getTime();
		// Style 1 puts the month first, style 2 the day first and style 0 the year first. Time
		// style 4 is 24-hour, and style 0 prints 15:04 as 03:04 with no marker.
		assertEquals("03/07/2024", ValueFormat.formatDate(1, date));
		assertEquals("07/03/2024", ValueFormat.formatDate(2, date));
		assertEquals("2024-03-07", ValueFormat.formatDate(0, date));
		assertEquals("15:04", ValueFormat.formatTime(4, date));
		assertEquals("03:04", ValueFormat.formatTime(0, date));
	}
}
