/*
 * Robolectric tests of TestFileManager's XML files. setUp writes the company and sites files, with
 * site "Depot" and operator Bea as the default. A test writes through one manager and reads back
 * through another from open(), which is given only the folder name. The checks therefore cover
 * what was stored, not what one object holds.
 */
package com.soldarix.bluelogg.em4058;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The test files' XML: what is written comes back by id, and the default operator mark. */
@RunWith(RobolectricTestRunner.class)
public class TestFileManagerTest {
	private Activity activity;
	private TestFileManager files;

	@Before
	public void setUp() {
		Em4058Host.preparePhone(false);
		activity = Robolectric.setupActivity(Activity.class);
		files = open();
		files.createCompanyFile();
		files.createTestSitesFile();
		files.addTestSite("Depot", "Ann", "Main St 1", "Porto", "PT", "4000", "22", "23");
		files.addOperator("Bea", "12", "bea@example.org");
		files.setDefaultOperator("Bea");
	}

	/**
	 * Each manager has its equipment set before initStorage, and initStorage must succeed before
	 * the files are used.
	 */
	private TestFileManager open() {
		TestFileManager manager = new TestFileManager(activity, "EM4058");
		manager.setEquipment("EM4058", "1234");
		assertTrue(manager.initStorage());
		return manager;
	}

	@Test
	public void readingAndLocationComeBackFromTheSavedTest() throws Exception {
		files.beginTest("Depot", "Bea");
		files.createTestFile();
		files.addObject("Rod 1");
		files.addObject("Rod 2");
		files.setObjectId("Rod 1");
		// Reading 7 is added to Rod 1, the current object, then filled through getLastReading and
		// saved.
		files.addReading(7);
		TestFileManager.Reading reading = files.getLastReading();
		reading.setDate("13/12/26 14:30");
		reading.setType("Earth resistance");
		reading.setDistance("Rx");
		reading.setFrequency("SCAN");
		reading.setVoltage("10.0 V");
		reading.setResult("15.00 Ω");
		reading.set270Hz("12.50 Ω");
		reading.set1470Hz("14.50 Ω");
		files.saveReading(reading);
		// The location array holds object, longitude, latitude, altitude and accuracy. Coordinates
		// come back cut to six decimals, so -8.6123456 reads -8.612345, not the rounded -8.612346.
		files.updateReading(new String[] {"Rod 1", "-8.6123456", "41.15", "80", "4.0"});
		String folder = files.getTestDir().getName();

		TestFileManager reopened = open();
		reopened.openTestFolder(folder);
		List<TestFileManager.Reading> back = reopened.getObjectReadings("Rod 1");
		assertEquals(1, back.size());
		assertEquals(Arrays.asList(reading.getValues()), Arrays.asList(back.get(0).getValues()));
		assertEquals("Rod 1", back.get(0).getObjectName());
		assertEquals(0, reopened.getObjectReadings("Rod 2").size());
		assertArrayEquals(new String[] {"-8.612345", "41.150000"}, Arrays.copyOf(reopened.getObjectLocation("Rod 1"), 2));
		assertEquals("41.150000", reopened.readObjectLocation("Rod 1", folder)[1]);
		// An object without a fix gives an empty first entry.
		assertEquals("", reopened.getObjectLocation("Rod 2")[0]);
		assertArrayEquals(new String[] {"Bea", "12", "bea@example.org"}, reopened.getTestOperatorInfo(folder));
		String[] summary = reopened.getTestSummary(folder);
		assertEquals("2", summary[4]);
		assertEquals("1", summary[5]);

		// A reading is removed by its object's name and its number as text.
		assertTrue(reopened.removeReading("Rod 1", "7"));
		assertEquals(0, reopened.getObjectReadings("Rod 1").size());
		// A note for Rod_20 shares the Rod_2 prefix, and deleting Rod 2 must leave it in place.
		File otherNote = new File(reopened.getTestDir(), "object_Rod_20_test-1_annotation.3gp");
		assertTrue(otherNote.createNewFile());
		assertTrue(reopened.deleteObject("Rod 2"));
		assertFalse(reopened.hasObject("Rod 2"));
		assertTrue(reopened.hasObject("Rod 1"));
		assertTrue(otherNote.exists());

		// a second test of the same site in the same minute is written beside the first
		files.beginTest("Depot", "Bea");
		files.createTestFile();
		// The new test gets its own folder, and the first folder still opens with its object.
		assertFalse(folder.equals(files.getTestDir().getName()));
		TestFileManager first = open();
		first.openTestFolder(folder);
		assertTrue(first.hasObject("Rod 1"));
	}

	@Test
	public void defaultOperatorIsMarkedInTheListButFoundByItsName() {
		// The mark is a space plus the defaults string, added to the default operator's name in
		// getOperatorNames.
		String mark = " " + activity.getString(com.sourcetronic.remote.R.string.defaults);
		assertArrayEquals(new String[] {"Bea" + mark}, files.getOperatorNames());
		assertTrue(files.containsOperator("Bea"));
		// A duplicate name is refused, and the stored details keep the first values.
		assertFalse(files.addOperator("Bea", "99", "other@example.org"));
		assertArrayEquals(new String[] {"12", "bea@example.org"}, Arrays.copyOf(files.getOperatorDetails("Bea"), 2));
		files.addOperator("Carl", "13", "carl@example.org");
		// The default operator comes first in this list, without the mark.
		assertArrayEquals(new String[] {"Bea", "Carl"}, files.getOperatorsOrderedByDefault());
		assertTrue(files.removeOperator("Bea"));
		assertFalse(files.containsOperator("Bea"));
		// the stored default names no operator now: the list starts with the blank entry
		assertArrayEquals(new String[] {"", "Carl"}, files.getOperatorsOrderedByDefault());
	}
}
