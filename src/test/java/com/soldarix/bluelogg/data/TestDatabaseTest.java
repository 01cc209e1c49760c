/*
 * Checks the XML storage of saved TM25R tests through TestDatabase on Robolectric's mounted
 * external storage. setUp builds the store on a plain activity and requires initStorage to
 * succeed. savedTest makes a test with site, operator, address and one object, saving it once with
 * one sample and again after adding a second. The tests then reload, set coordinates, delete
 * objects and readings, and rename operators, checking both returned values and files on disk.
 */
package com.soldarix.bluelogg.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.protocol.meter.Document2;
import com.soldarix.protocol.meter.Sample;
import com.soldarix.protocol.meter.SampleGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The XML files behind saved TM25R tests: save, reload, coordinates, deletions. */
@RunWith(RobolectricTestRunner.class)
public class TestDatabaseTest {

	private TestDatabase storage;

	@Before
	public void setUp() {
		// The phone XML parser and the mounted state are set before the store is built, and
		// initStorage is asserted straight after.
		ScreenHost.usePhoneXmlParser();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		storage = new TestDatabase(activity, "TM25R", "123");
		assertTrue(storage.initStorage());
	}

	/**
	 * Only label and resistance vary between calls; the last three readings are all the - - -
	 * placeholder.
	 */
	private static Sample sample(String label, String r) {
		Sample sample = new Sample();
		sample.setLabel(label);
		sample.setTimestamp("2024-03-07 15:04");
		sample.setResistance(r);
		sample.setImpedance("- - -");
		sample.setCapacitance("- - -");
		sample.setInductance("- - -");
		return sample;
	}

	private Document2 savedTest() {
		Document2 test = new Document2();
		test.setSiteName("Site A");
		test.setOperatorName("Ann");
		test.setSiteAddress("1 Main Street");
		test.createGroup("Pole 1");
		test.getGroup().addSample(sample("7", "12.34 \u03a9"));
		// The second save of the same test updates its folder rather than making a new one: the
		// reload below finds two samples in one group.
		storage.saveTest(test);
		test.getGroup().addSample(sample("8", "> 300 \u03a9"));
		storage.saveTest(test);
		return test;
	}

	@Test
	public void savedReadingsLoadBackUnderTheirObject() {
		Document2 test = savedTest();
		File folder = test.getInputFile();
		// The space in the site name becomes an underscore in the folder name, which goes on after
		// Site_A_. The XML file is named after its folder.
		assertTrue(folder.getPath().contains("/Soldarix/TM25R/data/Site_A_"));
		assertEquals(new File(folder, folder.getName() + ".xml"), test.getOutputFile());

		Document2 loaded = new Document2();
		ArrayList<SampleGroup> groups = storage.loadObjects(folder.getName(), loaded);
		assertEquals("Site A", loaded.getSiteName());
		assertEquals("Ann", loaded.getOperatorName());
		assertEquals("1 Main Street", loaded.getSiteAddress());
		assertEquals(1, groups.size());
		assertEquals("Pole 1", groups.get(0).getName());
		assertEquals(2, groups.get(0).getSamples().size());
		assertEquals("> 300 \u03a9", groups.get(0).getSamples().get(1).getResistance());

		// loadObject gives each sample its audio file, named from object and label, inside the
		// test folder.
		SampleGroup object = storage.loadObject(test, "Pole 1");
		assertEquals(new File(folder, storage.getAudioFileName("Pole 1", "7")), object.getSamples().get(0).getFile());

		// a second new test of the same site in the same minute gets a folder of its own
		Document2 second = new Document2();
		second.setSiteName("Site A");
		second.createGroup("Pole 9");
		second.getGroup().addSample(sample("1", "1.00 \u03a9"));
		storage.saveTest(second);
		assertFalse(folder.equals(second.getInputFile()));
		// The first test's folder still holds its two samples after the second test is saved.
		assertEquals(2, storage.loadObjects(folder.getName(), new Document2()).get(0).getSamples().size());
		for (TestFile saved : storage.listTests()) {
			assertEquals("Site A", saved.getSiteName().trim());
		}

		// Removing label 7 from Pole 1 leaves one sample.
		assertTrue(storage.removeReading(test.getOutputFile(), "Pole 1", "7"));
		assertEquals(1, storage.loadObject(test, "Pole 1").getSamples().size());

		// a reading saved into a new object of the saved test keeps the objects already there
		test.createGroup("Pole 2");
		test.getGroup().addSample(sample("9", "0.50 \u03a9"));
		storage.saveTest(test);
		groups = storage.loadObjects(folder.getName(), new Document2());
		assertEquals(2, groups.size());
		assertEquals(1, groups.get(0).getSamples().size());
		assertEquals("0.50 \u03a9", groups.get(1).getSamples().get(0).getResistance());
	}

	@Test
	public void coordinatesAreStoredLongitudeFirstAndFormatted() {
		Document2 test = savedTest();
		SampleGroup group = test.getGroup();
		// Longitude and latitude are cut to six decimals, altitude to whole metres, and accuracy
		// gets a ± prefix. So 8.5412345 gives 8.541234 and 408.7 gives 408 m, and longitude comes
		// first in the array.
		group.setLongitude("8.5412345");
		group.setLatitude("47.3769");
		group.setAltitude("408.7");
		group.setAccuracy("5");
		storage.updateObjectCoordinates(test.getOutputFile(), group);
		assertArrayEquals(new String[]{"8.541234", "47.376900", "408 m", "\u00b15 m"},
				storage.getObjectCoordinates(test.getOutputFile(), "Pole 1"));
	}

	@Test
	public void deletingAnObjectRemovesItsPhotoAndVoiceNotes() throws Exception {
		Document2 test = savedTest();
		File folder = test.getInputFile();
		File photo = storage.getPhotoFile(folder, "Pole 1");
		File audio = new File(folder, storage.getAudioFileName("Pole 1", "7"));
		// Pole 10 starts with the same characters as Pole 1, so its file surviving shows that
		// deletion matches the whole object name.
		File otherAudio = new File(folder, storage.getAudioFileName("Pole 10", "8"));
		assertTrue(photo.createNewFile());
		assertTrue(audio.createNewFile());
		assertTrue(otherAudio.createNewFile());

		assertTrue(storage.deleteObject(test.getOutputFile(), "Pole 1"));
		assertFalse(storage.hasObject(test.getOutputFile(), "Pole 1"));
		assertFalse(photo.exists());
		assertFalse(audio.exists());
		assertTrue(otherAudio.exists());
		// Deleting the object keeps the test's XML file.
		assertTrue(test.getOutputFile().exists());
	}

	@Test
	public void operatorsStayListedAfterTheDefaultIsRenamed() {
		storage.addOperator("Ann", "", "");
		storage.addOperator("Bob", "", "");
		storage.setDefaultOperator("Ann");
		assertArrayEquals(new String[]{"Ann", "Bob"}, storage.getOperatorsOrdered());
		// a rename removes the old name and adds the new one; the stored default stays "Ann"
		storage.removeOperator("Ann");
		storage.addOperator("Anna", "", "");
		// Three entries for two operators: an empty string leads, then Bob and Anna in the order
		// added.
		assertArrayEquals(new String[]{"", "Bob", "Anna"}, storage.getOperatorsOrdered());
	}
}
