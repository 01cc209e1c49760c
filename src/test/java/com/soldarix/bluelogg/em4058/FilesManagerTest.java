/*
 * Drives the EM4058 files manager through the screen's own dialogs and then checks the files
 * written under Soldarix/EM4058 on external storage. No meter is paired, so every step works
 * without a link. Each test starts a fresh screen in setUp. Em4058Host.dialog() idles the looper
 * and returns the latest dialog, so after each click that opens or rebuilds a dialog, the test
 * fetches it again before looking up its views.
 */
package com.soldarix.bluelogg.em4058;

import static com.soldarix.bluelogg.em4058.Em4058Host.click;
import static com.soldarix.bluelogg.em4058.Em4058Host.dialog;
import static com.soldarix.bluelogg.em4058.Em4058Host.pick;
import static com.soldarix.bluelogg.em4058.Em4058Host.pickAt;
import static com.soldarix.bluelogg.em4058.Em4058Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.soldarix.host.ShadowDialogTabHost;

import java.io.File;
import java.nio.file.Files;

/** Files manager, new test and test details, from the screen's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogTabHost.class)
public class FilesManagerTest {
	/**
	 * The screen under test, started again for each test.
	 */
	private EM4058 em;
	/**
	 * Root of the model's storage: data/ holds one folder per test, and lib/ holds testsites.xml
	 * and company.xml, which read() opens.
	 */
	private File modelDir;

	@Before
	public void setUp() {
		// False keeps the screen from linking at start; no MeterStandIn is paired in these tests.
		Em4058Host.preparePhone(false);
		em = Em4058Host.start("1234").get();
		modelDir = new File(Environment.getExternalStorageDirectory(), "Soldarix/EM4058");
	}

	/**
	 * The data folder (the XML's grandparent) must hold exactly one entry, because
	 * Em4058Host.newTest takes the first listed folder; with two folders the returned XML could
	 * belong to either.
	 */
	private File newTest(String site, String object) {
		File xml = Em4058Host.newTest(em, site, object);
		assertEquals(1, xml.getParentFile().getParentFile().list().length);
		return xml;
	}

	@Test
	public void newTestWritesFolderAndXml() throws Exception {
		File xml = newTest("Plant A", "Rod 1");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(text, text.contains("<sitename>Plant A</sitename>"));
		assertTrue(text, text.contains("<contact>Ann</contact>"));
		assertTrue(text, text.contains("Rod 1"));
		assertTrue(text, text.contains("<model>EM4058</model>"));
		// Creating a test turns on the objects button on the main screen.
		assertTrue(em.findViewById(R.id.btn_objects).isEnabled());
	}

	@Test
	public void savedTestIsListedLoadedMailedAndDeleted() throws Exception {
		File xml = newTest("Plant A", "Rod 1");
		em.showSavedFiles(null);
		Dialog manager = dialog();
		assertEquals(1, ((ListView) manager.findViewById(R.id.list_savedfiles)).getCount());
		// Row 0 is the only saved test, as checked just above.
		pickAt(manager, R.id.list_savedfiles, 0);
		click(manager, R.id.btn_load);
		Dialog details = dialog();
		assertEquals("Plant A", ((TextView) details.findViewById(R.id.txt_testsite)).getText().toString());

		// The manager is opened again, and the same row is picked before mailing.
		em.showSavedFiles(null);
		manager = dialog();
		pickAt(manager, R.id.list_savedfiles, 0);
		click(manager, R.id.btn_email);
		File pdf = new File(modelDir, xml.getParentFile().getName() + ".pdf");
		// The PDF and the share intent can depend on work that runs outside the looper. Each round
		// sleeps 100 ms of real time and runs 50 ms of looper time, for up to 100 rounds (about 10
		// s), until an activity start is recorded.
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			Em4058Host.idle(50);
		}
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(share);
		// The PDF is named after the test folder and written in the model folder, beside data/.
		assertTrue(pdf.length() > 0);

		// The manager from before the mail is still used; deleting needs the yes of a confirmation
		// dialog and removes the whole test folder.
		click(manager, R.id.btn_delete);
		click(dialog(), R.id.btn_yes);
		assertFalse(xml.getParentFile().exists());
	}

	@Test
	public void sitesOperatorsAndFirmAreKept() throws Exception {
		em.showSavedFiles(null);
		Dialog manager = dialog();
		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the sites, tab 2 the operators and tab 3 the firm details.
		click(manager, R.id.btn_sites_new);
		Dialog site = dialog();
		type(site, R.id.txt_site, "Depot");
		click(site, R.id.btn_site_save);
		// Saving a site leads back to the manager, which is fetched anew before picking.
		manager = dialog();
		pick(manager, R.id.list_sites, "Depot");
		click(manager, R.id.btn_sites_edit);
		site = dialog();
		type(site, R.id.txt_site_city, "Porto");
		click(site, R.id.btn_site_save);
		String sites = read("lib/testsites.xml");
		assertTrue(sites, sites.contains("Porto"));

		manager = dialog();
		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(2);
		click(manager, R.id.btn_operator_new);
		Dialog op = dialog();
		type(op, R.id.txt_operator, "Bea");
		type(op, R.id.txt_email, "bea@example.org");
		click(op, R.id.btn_operator_save);
		manager = dialog();
		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(2);
		pick(manager, R.id.list_operator, "Bea");
		click(manager, R.id.btn_operator_edit);
		// Making the operator the default stores the operator's e-mail in company.xml.
		click(dialog(), R.id.btn_operator_default);
		String company = read("lib/company.xml");
		assertTrue(company, company.contains("bea@example.org"));

		manager = dialog();
		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(3);
		type(manager, R.id.txt_company, "Volt Ltd");
		click(manager, R.id.btn_firm_save);
		assertTrue(read("lib/company.xml").contains("Volt Ltd"));
		// Clean empties the firm field on screen; the file saved just before is not read again.
		click(manager, R.id.btn_firm_clean);
		assertEquals("", ((TextView) manager.findViewById(R.id.txt_company)).getText().toString());

		((android.widget.TabHost) manager.findViewById(R.id.tabhost)).setCurrentTab(1);
		pick(manager, R.id.list_sites, "Depot");
		click(manager, R.id.btn_site_delete);
		click(dialog(), R.id.btn_yes);
		assertFalse(read("lib/testsites.xml").contains("Depot"));
	}

	/**
	 * Reads a file under the model folder as UTF-8 text.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(modelDir, path).toPath()), "UTF-8");
	}
}
