/*
 * Stores meter test records as XML files on external storage. A company file and a test-site file
 * live in a lib folder, and each test gets its own folder under a data folder holding one XML file
 * named after the folder plus audio and photo files. initStorage must run first because it sets
 * libDir and dataDir, which every later path is built from. Each write method parses the whole
 * file into a DOM, changes nodes and writes the full document back with a Transformer. Readers
 * find nodes by tag name, by id and by child position, so they depend on the exact layout that
 * saveTest, addObject, addReading, addOperator and addTestSite write.
 */
package com.soldarix.bluelogg.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.protocol.meter.Document2;
import com.soldarix.protocol.meter.Sample;
import com.soldarix.protocol.meter.SampleGroup;
import com.sourcetronic.remote.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class TestDatabase {

	/**
	 * Tag under which several methods send errors and stack frames to the Android log.
	 */
	private final String logTag = "tm25r.Database";
	
	/**
	 * Supplies the string resources for the company folder name and the default-operator suffix,
	 * and the private preferences that hold the default operator.
	 */
	private Activity activity;
	/**
	 * Folder that holds company.xml and testsites.xml; it stays null until initStorage runs on
	 * mounted storage.
	 */
	private File libDir;
	/**
	 * Folder that holds one subfolder per test; it is set by initStorage along with libDir.
	 */
	private File dataDir;
	/**
	 * The model names the per-model storage folder in initStorage and, with the serial, is written
	 * into the equipment element of every new test file.
	 */
	private String equipmentModel = "";
	private String equipmentSerial = "";
	/**
	 * Read once when the object is constructed, so a storage change after that is not seen.
	 */
	private String storageRoot = Environment.getExternalStorageDirectory().toString();
	private String companyFileName = "company.xml";
	private String testSitesFileName = "testsites.xml";
	
	/**
	 * Only stores the values; no file access happens until initStorage.
	 */
	public TestDatabase(Activity activity, String equipmentModel, String equipmentSerial)
	{
		this.activity = activity;
		this.equipmentModel = equipmentModel;
		this.equipmentSerial = equipmentSerial;
	}
	
	/**
	 * Divides by 1024 per step and picks the largest unit whose value is at least 1, with up to
	 * two decimals and the default locale's separator. For example, 1536 gives k = 1.5 and m below
	 * 1, so the result is "1.5 KB"; 2621440 gives m = 2.5, so "2.5 MB".
	 */
	private String formatSize(float size)
	{
		String hrSize = "";
		DecimalFormat df = new DecimalFormat("#.##");
		float b = size;
		float k = size/1024.0f;
		float m = ((size/1024.0f)/1024.0f);
		float g = (((size/1024.0f)/1024.0f)/1024.0f);
		
		if(g>=1)
			hrSize = df.format(g) + " GB";
		else if(m>=1)
			hrSize = df.format(m) + " MB";
		else if(k>=1)
			hrSize = df.format(k) + " KB";
		else
			hrSize = df.format(b) + " bytes";
		
		return hrSize;
	}
	
	/*
	 * Get the text content of the element with name name inside of node
	 */
	private String getElementText(Element node, String name)
	{
		// getElementsByTagName searches all descendants, not only direct children. Any exception,
		// such as a null node or no match making item(0) null, is swallowed, so a missing field
		// reads as an empty string. The loaders rely on this to accept files that lack some
		// fields.
		String content = "";
		try {
			content = node.getElementsByTagName(name).item(0).getTextContent();
		} catch (Exception ex) {
		}
		return content;
	}
	
	/**
	 * The element gets one text child holding the content. It is returned unattached, so the
	 * caller must append it where it belongs.
	 */
	private Element createTextElement(String tagName, String content, Document doc)
	{
		Element newEl = doc.createElement(tagName);
		Text txt = doc.createTextNode(content);
		newEl.appendChild(txt);
		
		return newEl;
	}
	
	/**
	 * Compares the text of each object's first child, the name element written by addObject,
	 * against id and returns that object's last child, which addObject makes the readings element.
	 * This expects every child of objects to be an element laid out by addObject. It returns null
	 * when no name matches.
	 */
	private Node findObjectNode(Document doc, String id)
	{
		NodeList objects = doc.getElementsByTagName("objects").item(0).getChildNodes();
		for(int i=0; i<objects.getLength(); i++)
			if(id.equals(objects.item(i).getFirstChild().getTextContent()))
				return objects.item(i).getLastChild();
		
		return null;
	}
	
	/**
	 * A null file yields a new empty document for building a file from scratch. Otherwise the file
	 * is parsed, with a fresh builder each call.
	 */
	private Document loadDocument(File file) throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		if(file == null)
			return docBuilder.newDocument();
		return docBuilder.parse(file);
	}
	
	/**
	 * Writes the company.xml skeleton with empty detail fields and an empty operators list;
	 * updateCompany and addOperator later fill it. It needs libDir from initStorage.
	 */
	private void createCompanyFile()
	{
		try {
			File companyFile = new File(libDir, companyFileName);
			// An existing file is never overwritten, so stored company data and operators survive
			// repeated initStorage calls.
			if(companyFile.exists()) return; // company already exists
			Document companyDoc = loadDocument(null);
			Element companyEl = companyDoc.createElement("companydata");
			companyDoc.appendChild(companyEl);
			// sub elements
			Element companyDetailsEl = companyDoc.createElement("companydetails");
			companyEl.appendChild(companyDetailsEl);
			companyDetailsEl.appendChild(createTextElement("company", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("address", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("city", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("state", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("zipcode", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("phone", "", companyDoc));
			companyDetailsEl.appendChild(createTextElement("fax", "", companyDoc));
			// Starts empty; addOperator appends one operator element per name.
			companyEl.appendChild(companyDoc.createElement("operators"));
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			// Only the root element is serialized, into memory first, so the file is opened only
			// after the transform has produced the text. The text is turned back into bytes with
			// the default charset.
			DOMSource domSource = new DOMSource(companyDoc.getDocumentElement());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			trans.transform(domSource, new StreamResult(bos));
			String xml = bos.toString();
			FileOutputStream fos = new FileOutputStream(companyFile);
			fos.write(xml.getBytes());
			fos.close();
		} catch (Exception ex) {
			// A failure is only printed; initStorage carries on and still reports on folder
			// creation alone.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parses the test's output file and builds the group for the object whose id matches,
	 * converting old-style dates and attaching each sample's audio path. A missing id makes objEl
	 * null and the method returns null through the catch.
	 */
	public SampleGroup loadObject(Document2 testData, String objID)
	{
		try {
			Document testDoc = loadDocument(testData.getOutputFile());
			Element objEl = testDoc.getElementById(objID);
			
			NodeList reads = objEl.getElementsByTagName("read");
			SampleGroup group = new SampleGroup();
			group.setName(getElementText(objEl, "name"));
			// Tag names must match exactly what addObject writes, including this spelling, or the
			// field reads as empty.
			group.setLongitude(getElementText(objEl, "longititude"));
			group.setLatitude(getElementText(objEl, "latitude"));
			group.setAltitude(getElementText(objEl, "altitude"));
			group.setAccuracy(getElementText(objEl, "accuracy"));
			// Both formats use the default locale and are reused for every read in this object.
			SimpleDateFormat oldForm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			SimpleDateFormat newForm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for(int i=0; i<reads.getLength(); i++)
			{
				Element readEl;
				if(reads.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
					readEl = (Element) reads.item(i);
					Sample sample = new Sample();
					sample.setLabel(getElementText(readEl, "number"));
					
					String date = getElementText(readEl, "date");
					try {
						// Only a value shaped exactly like dd/MM/yyyy HH:mm is reordered into
						// yyyy-MM-dd HH:mm with the same fields. Values already in the new form,
						// or in any other shape, pass through unchanged.
						if(date.matches("\\d{2}/\\d{2}/\\d{4}\\s\\d{2}:\\d{2}"))
						{
							Date oldDate = oldForm.parse(date);
							date = newForm.format(oldDate);
						}
					} catch (ParseException ex) {
						// leave the date
					}
					sample.setTimestamp(date);
					
					sample.setResistance(getElementText(readEl, "r"));
					sample.setImpedance(getElementText(readEl, "rc"));
					sample.setCapacitance(getElementText(readEl, "c"));
					sample.setInductance(getElementText(readEl, "l"));
					// The audio path is the test folder plus the name from getAudioFileName;
					// whether the file exists is not checked here.
					String audioFileName = getAudioFileName(objID, sample.getLabel());
					File audioFile = new File(testData.getInputFile(), audioFileName);
					sample.setFile(audioFile);
					group.addSample(sample);
				}
			}
			return group;
			
		} catch (Exception ex) {
		}
		// Reached only when an exception was swallowed, for example when the file is missing or
		// has no such object.
		return null;
	}
	
	/*
	 * Load all the data in a saved test file
	 */
	public Document2 loadTest(String filename, Document2 test)
	{
		// Reads data/<name>/<name>.xml, the layout saveTest creates, and fills the passed test in
		// place. It returns that same object, or null when the folder or file is missing or
		// parsing fails.
		try {
			File dataFile = new File(dataDir + "/" + filename);
			File xmlFile = new File(dataFile + "/" + filename + ".xml");
			if(!dataFile.exists()) return null;
			if(!xmlFile.exists()) return null;
			
			// The file references are set before parsing, so the test points at these files even
			// if parsing then fails and null is returned.
			test.setInputFile(dataFile);
			test.setOutputFile(xmlFile);
			
			// create the document for parsing
			Document testDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile); 
			
			// If one of these sections is absent, the element is null and getElementText turns
			// each of its fields into an empty string.
			Element operatorEl = (Element) testDoc.getElementsByTagName("operator").item(0);
			Element equipmentEl = (Element) testDoc.getElementsByTagName("equipment").item(0);
			Element testsiteEl = (Element) testDoc.getElementsByTagName("testsite").item(0);
			// Dates are stored exactly as found here; only loadObject converts the old format.
			NodeList objectList = testDoc.getElementsByTagName("object");
			
			// set the metadata
			test.setOperatorName(getElementText(operatorEl, "opname"));
			test.setOperatorExtension(getElementText(operatorEl, "extension"));
			test.setOperatorEmail(getElementText(operatorEl, "email"));
			test.setEquipmentModel(getElementText(equipmentEl, "model"));
			test.setEquipmentSerial(getElementText(equipmentEl, "serial"));
			test.setSiteName(getElementText(testsiteEl, "sitename"));
			test.setSiteContact(getElementText(testsiteEl, "contact"));
			test.setSiteAddress(getElementText(testsiteEl, "address"));
			test.setSiteCity(getElementText(testsiteEl, "city"));
			test.setSiteState(getElementText(testsiteEl, "state"));
			test.setSiteZip(getElementText(testsiteEl, "zipcode"));
			test.setSitePhone(getElementText(testsiteEl, "phone"));
			test.setSiteFax(getElementText(testsiteEl, "fax"));
			
			// set the reading data
			for(int i=0; i<objectList.getLength(); i++)
			{
				Element objectEl;
				if(objectList.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
					// element node found, fill the data
					objectEl = (Element) objectList.item(i);
					SampleGroup group = new SampleGroup();
					group.setName(getElementText(objectEl, "name"));
					group.setLongitude(getElementText(objectEl, "longititude"));
					group.setLatitude(getElementText(objectEl, "latitude"));
					group.setAltitude(getElementText(objectEl, "altitude"));
					group.setAccuracy(getElementText(objectEl, "accuracy"));
					NodeList reads = objectEl.getElementsByTagName("read");
					for(int j=0; j<reads.getLength(); j++)
					{
						Element readEl;
						if(reads.item(j).getNodeType()==Node.ELEMENT_NODE)
						{
							readEl = (Element) reads.item(j);
							Sample sample = new Sample();
							sample.setLabel(getElementText(readEl, "number"));
							sample.setTimestamp(getElementText(readEl, "date"));
							sample.setResistance(getElementText(readEl, "r"));
							sample.setImpedance(getElementText(readEl, "rc"));
							sample.setCapacitance(getElementText(readEl, "c"));
							sample.setInductance(getElementText(readEl, "l"));
							group.addSample(sample);
						}
					}
					// setGroup is called once per object, in document order.
					test.setGroup(group);
				}
			}
			return test;
			
		} catch (Exception ex) {
			// Logs the message and then each stack frame, and the caller gets null.
			Log.e(logTag, "Error: " + ex.getMessage());
			StackTraceElement[] elements = ex.getStackTrace();
			for(StackTraceElement element : elements)
				Log.e(logTag, element.toString());
		}
		return null;
	}
	
	/**
	 * Builds "object_" plus the file-safe object id, "_test-", the sample number and
	 * "_annotation.3gp". For sample "3", the name ends in "_test-3_annotation.3gp". deleteObject
	 * removes audio by the "object_<id>_test-" prefix, so this format and that prefix must stay in
	 * step.
	 */
	public String getAudioFileName(String objectId, String sampleNo)
	{
		return "object_" + AppUtils.toFileName(objectId) + "_test-" + sampleNo + "_annotation.3gp";
	}
	
	/*
	 * Parses test xml file and gives a list of objects inside it
	 */
	public List<String> readObjectIds(File testFile)
	{
		// Collects the text of the first child of each child of objects, which is the object name
		// in the layout addObject writes.
		List<String> objectIds = new ArrayList<String>();
		try {
			Document testDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(testFile);
			NodeList objectsList = testDoc.getElementsByTagName("objects").item(0).getChildNodes();
			for(int i=0; i<objectsList.getLength(); i++)
				objectIds.add(objectsList.item(i).getFirstChild().getTextContent());
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure, ids gathered before the error are kept and one empty string is appended,
			// so callers get a non-empty list rather than an exception.
			objectIds.add("");
		}
		return objectIds;
	}
	
	/*
	 * Opens the serveral write options of the current data. Objects should have unique names. Document2
	 * must have a group and groupname
	 */
	public void saveTest(Document2 test)
	{
		// Has two paths. If the output file already exists and a group is set, only the object
		// (when new) and the last reading are added. Otherwise a folder and a fresh XML skeleton
		// are created first, and then the same object and reading steps follow.
		try {
			if(test.getOutputFile() != null && test.getGroup() != null && test.getOutputFile().exists()) {
				// the test file exists: the object is added when missing, then the reading
				if(!hasObject(test.getOutputFile(), test.getGroupName()))
					addObject(test);
				addReading(test);
				return;
			}
			if(test.getInputFile() == null) {
				// getSiteName must not be null here; an empty name is replaced so the folder name
				// is never just the timestamp.
				if(test.getSiteName().equals(""))
					test.setSiteName("testsite");
				// The folder name is the site name plus a minute-resolution timestamp, which TestFile
				// reads back from the last 15 characters. A further new test for the same site within
				// one minute takes the next free minute.
				String parentDir = dataDir + "/" + AppUtils.toFileName(test.getSiteName()) + "_";
				SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault());
				long when = System.currentTimeMillis();
				File parentFile = new File(parentDir + stamp.format(new Date(when)));
				// If the folder stamped _1430 exists, the loop tries _1431, then _1432, and so on
				// until a free name is found; Date formatting rolls the hour and day over.
				while(parentFile.exists()) {
					when += 60000;
					parentFile = new File(parentDir + stamp.format(new Date(when)));
				}
				test.setInputFile(parentFile);
			}
			// mkdir creates only the last level, so dataDir must already exist from initStorage or
			// the later write fails.
			if(!test.getInputFile().exists()) {
				test.getInputFile().mkdir();
			}
			if(test.getOutputFile() == null) {
				// The XML file sits inside the test folder and takes the folder's name, which is
				// the path loadTest and loadObjects rebuild.
				test.setOutputFile(new File(test.getInputFile() + "/" + test.getInputFile().getName() + ".xml"));
			}
			// A new test file starts from an empty document.
			Document testDoc = loadDocument(null);
			Element rootEl = testDoc.createElement("test");
			testDoc.appendChild(rootEl);
			// operator subtree
			Element operator = testDoc.createElement("operator");
			rootEl.appendChild(operator);
			operator.appendChild(createTextElement("opname", test.getOperatorName(), testDoc));
			operator.appendChild(createTextElement("extension", test.getOperatorExtension(), testDoc));
			operator.appendChild(createTextElement("email", test.getOperatorEmail(), testDoc));
			
			// equipment data
			Element equipment = testDoc.createElement("equipment");
			rootEl.appendChild(equipment);
			// Model and serial come from the constructor, not from the test object.
			equipment.appendChild(createTextElement("model", equipmentModel, testDoc));
			equipment.appendChild(createTextElement("serial", equipmentSerial, testDoc));
			
			// test site info
			Element testsite = testDoc.createElement("testsite");
			rootEl.appendChild(testsite);

			testsite.appendChild(createTextElement("sitename", test.getSiteName(), testDoc));
			testsite.appendChild(createTextElement("contact", test.getSiteContact(), testDoc));
			testsite.appendChild(createTextElement("address", test.getSiteAddress(), testDoc));
			testsite.appendChild(createTextElement("city", test.getSiteCity(), testDoc));
			testsite.appendChild(createTextElement("state", test.getSiteState(), testDoc));
			testsite.appendChild(createTextElement("zipcode", test.getSiteZip(), testDoc));
			testsite.appendChild(createTextElement("phone", test.getSitePhone(), testDoc));
			testsite.appendChild(createTextElement("fax", test.getSiteFax(), testDoc));
			// objects ( the readings will be looped and placed in here
			rootEl.appendChild(testDoc.createElement("objects"));
			// objects and comments start empty; addObject and setComments fill them later.
			rootEl.appendChild(testDoc.createElement("comments"));
			// write the new document to the file
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(testDoc), new StreamResult(new FileOutputStream(test.getOutputFile())));
			
			// hasObject, addObject and addReading each re-read the file from disk and rewrite it
			// in turn, so the skeleton must be written before they run.
			if(!hasObject(test.getOutputFile(), test.getGroupName()))
				addObject(test);
			
			addReading(test);
		} catch (Exception ex) {
			// Errors are only logged, so the caller cannot tell whether the test was saved.
			Log.e(logTag, "ERROR: " + ex.getMessage());
		}
	}
	
	/*
	 * Updates the object coordinates on the database
	 */
	public void updateObjectCoordinates(File testFile, SampleGroup data)
	{
		// The object is found by the group name as id, its position-based children are
		// overwritten, and the whole file is rewritten. Any failure, such as a non-numeric
		// coordinate or an unknown object, leaves the file unwritten.
		try {
			// create the document for parsing
			Document testDoc = loadDocument(testFile); 

			// format with six decimals, rounding down
	        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
	        // Forcing '.' makes the stored value independent of the device locale.
	        otherSymbols.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat("#.000000", otherSymbols);
			// Six fixed decimals, truncated: 12.3456789 becomes "12.345678". Because the integer
			// part is '#', 0.5 becomes ".500000".
			df.setRoundingMode(RoundingMode.DOWN);

			// Children 1 to 4 are longitude, latitude, altitude and accuracy, after the name at 0,
			// as addObject orders them. Positions only line up when there are no whitespace text
			// nodes between elements.
			NodeList nl = testDoc.getElementById(data.getName()).getChildNodes();
			
			// update the info in the document
			Double newDouble = Double.parseDouble(data.getLongitude());
			nl.item(1).setTextContent(df.format(newDouble));
			newDouble = Double.parseDouble(data.getLatitude());
			nl.item(2).setTextContent(df.format(newDouble));
			// A value already containing "m" is kept as is. Otherwise it is parsed and truncated
			// to whole units, so "123.9" becomes "123 m".
			if(data.getAltitude().contains("m"))
				nl.item(3).setTextContent(data.getAltitude());
			else {
				newDouble = Double.parseDouble(data.getAltitude());
				nl.item(3).setTextContent(newDouble.intValue() + " m");
			}
			// A bare value such as "5" is stored as a plus-minus sign, then "5 m".
			if(data.getAccuracy().contains("m"))
				nl.item(4).setTextContent(data.getAccuracy());
			else
				nl.item(4).setTextContent("\u00B1" + data.getAccuracy() + " m");
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * Sets up the lib and data folders under Company or Company/model.
	 * Returns true only if the folders were all created by this call.
	 */
	public boolean initStorage()
	{	
		// check to see to make sure the external storage is mounted
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// create base folder
			boolean companyDir = false;
			// Each flag records whether this call created that folder; they feed the final result,
			// not whether the folders exist.
			boolean modelDir = false;
			boolean libMade = false;
			boolean dataMade = false;
			// The company folder name comes from a string resource, so it is the same on each run
			// of this build.
			String companyName = activity.getResources().getString(R.string.company);
			File companyFolder = new File(storageRoot + "/" + companyName);
			// The company-level lib and data folders are tried first. If that lib folder exists
			// they are kept; otherwise both move under Company/<model>.
			libDir = new File(companyFolder + "/lib");
			dataDir = new File(companyFolder + "/data");
			
			if(!libDir.exists())
			{
				if(!companyFolder.exists())
					companyDir = companyFolder.mkdir();
				companyFolder = new File(storageRoot + "/" + companyName + "/" + equipmentModel);
				libDir = new File(companyFolder + "/lib");
				dataDir = new File(companyFolder + "/data");
			}
			// modelDir starts as whether the company folder was made here, and is replaced when
			// the model folder is created. On a fresh card every flag becomes true and the call
			// returns true. On a later run nothing is created and it returns false even though
			// storage is usable.
			modelDir = companyDir;
			if(!companyFolder.exists())
			{
				modelDir = companyFolder.mkdir();
			}
			if(!libDir.exists())
			{
				libMade = libDir.mkdir();
			}
			if(!dataDir.exists())
			{
				dataMade = dataDir.mkdir();
			}
			// create company info file if it doesnt exist
			createCompanyFile();
			createTestSitesFile();
			if(!modelDir || !libMade || !dataMade)
			{
				return false;
			}
		}
		else
			return false;
		
		return true;
	}
	
	/*
	 * Looks through and xml file to see if an object already exists
	 */
	public boolean hasObject(File testFile, String objectId)
	{
		// A parse failure is reported as false, the same as a missing object, so a caller may then
		// add an object to an unreadable file.
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document xmlDoc = docBuilder.parse(testFile);
			Element object = xmlDoc.getElementById(objectId);
			if(object==null) return false;
			else return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Removes a single reading in an object
	 */
	public boolean removeReading(File testFile, String objectId, String sampleNo)
	{
		// Removes the read elements whose number matches from the object's readings element,
		// rewrites the file, then deletes the matching audio file. An unknown object or a parse
		// error gives false.
		try {
			Document testDoc = loadDocument(testFile);
			Element objectEl = testDoc.getElementById(objectId);
			// Reads are removed from this element, since addReading appends them here.
			Element readingsEl = (Element) objectEl.getElementsByTagName("readings").item(0);
			NodeList reads = objectEl.getElementsByTagName("read");
			// remove any readings with that number (there should only be one in the document)
			for(int i=0; i<reads.getLength(); i++)
			{
				Element readEl = (Element) reads.item(i);
				if(readEl.getNodeType()==Node.ELEMENT_NODE)
					if(sampleNo.equals(readEl.getElementsByTagName("number").item(0).getTextContent()))
						readingsEl.removeChild(readEl);
			}
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
			
			// remove the audio file of the reading
			String folderUrl = testFile.getAbsolutePath().replace(testFile.getName(), "");
			String audioFileName = getAudioFileName(objectId, sampleNo);
			File audioFile = new File(folderUrl + audioFileName);
			// Audio is deleted only after the XML is written; a missing audio file is not an
			// error.
			if(audioFile.exists())
				audioFile.delete();
			return true;
		} catch (Exception ex) {
			Log.e(logTag, ex.getMessage());
			StackTraceElement[] elements = ex.getStackTrace();
			for(StackTraceElement element : elements)
				Log.e(logTag, element.toString());
		}
		return false;
	}
	
	/*
	 * Updates operator info
	 */
	public boolean updateOperator(String op, String ext, String email)
	{
		// removeOperator returns true even when no operator had that name, so this also adds a new
		// operator. If the add fails after the remove, the operator stays removed.
		if(removeOperator(op))
			return addOperator(op, ext, email);
		return false;
	}
	
	public boolean updateCompany(String name, String add, String city, String state, String zip, String phone, String fax)
	{
		// Sets the first element of each tag; the skeleton from createCompanyFile has exactly one
		// of each. A missing file returns false.
		try {
			// create the document for parsing
			Document companyDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(libDir, companyFileName)); 
			// update the info in the document
			companyDoc.getElementsByTagName("company").item(0).setTextContent(name);
			companyDoc.getElementsByTagName("address").item(0).setTextContent(add);
			companyDoc.getElementsByTagName("city").item(0).setTextContent(city);
			companyDoc.getElementsByTagName("state").item(0).setTextContent(state);
			companyDoc.getElementsByTagName("zipcode").item(0).setTextContent(zip);
			companyDoc.getElementsByTagName("phone").item(0).setTextContent(phone);
			companyDoc.getElementsByTagName("fax").item(0).setTextContent(fax);
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(companyDoc);
			StreamResult result = new StreamResult(new FileOutputStream(new File(libDir, companyFileName)));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Add the a test site to the testsites.xml file
	 */
	public boolean addTestSite(String sitename, String contact, String address, String city, String state, String zip, String phone, String fax)
	{
		try {
			// create the document for parsing
			File testSitesFile = new File(libDir, testSitesFileName);
			// Returns false when testsites.xml is absent; initStorage creates it through
			// createTestSitesFile.
			if(!testSitesFile.exists()) return false;

			Document testSitesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(testSitesFile); 
			Node testsitesEl = testSitesDoc.getElementsByTagName("testsites").item(0);
			NodeList testsites = testsitesEl.getChildNodes();
			// make sure the test site is not already there
			for(int i=0; i<testsites.getLength(); i++)
				if(sitename.equals(testsites.item(i).getFirstChild().getFirstChild().getNodeValue()))
					return false;
			// add the new test site
			Element testsiteEl = testSitesDoc.createElement("site");
			// New sites go at the end, so getTestSiteNames lists them in the order they were
			// added.
			testsitesEl.appendChild(testsiteEl);
			// add the attributes for the site
			testsiteEl.appendChild(createTextElement("sitename", sitename, testSitesDoc));
			testsiteEl.appendChild(createTextElement("contact", contact, testSitesDoc));
			testsiteEl.appendChild(createTextElement("address", address, testSitesDoc));
			testsiteEl.appendChild(createTextElement("city", city, testSitesDoc));
			testsiteEl.appendChild(createTextElement("state", state, testSitesDoc));
			testsiteEl.appendChild(createTextElement("zipcode", zip, testSitesDoc));
			testsiteEl.appendChild(createTextElement("phone", phone, testSitesDoc));
			testsiteEl.appendChild(createTextElement("fax", fax, testSitesDoc));
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testSitesDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testSitesFile));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Get the operator info for the operator
	 */
	public String[] getOperator(String operator)
	{
		// Returns the extension and email of the operator whose name element matches exactly.
		try {
			Document companyDoc = loadDocument(new File(libDir, companyFileName));
			NodeList nl = companyDoc.getElementsByTagName("operators").item(0).getChildNodes();
			String[] ret = new String[]{"",""};
			for(int i=0; i<nl.getLength(); i++)
				if(operator.equals(nl.item(i).getFirstChild().getFirstChild().getNodeValue())) {
					// Index i into every operator element lines up with the operators children
					// because company.xml has operator elements only under operators. Items 1 and
					// 2 are extension and email in the order addOperator writes them.
					NodeList info = companyDoc.getElementsByTagName("operator").item(i).getChildNodes();
					ret[0] = info.item(1).getTextContent();
					ret[1] = info.item(2).getTextContent();
					return ret;
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An unknown name or a failure returns three empty strings, while a match returns two.
		return new String[]{"","",""};
	}
	
	public File getSnapshotFile(File path)
	{
		String safeFileName = AppUtils.toFileName("snapshot");
		File snapshot = new File(path, safeFileName + ".jpg");
		return snapshot;
	}
	
	/*
	 * Load objects from a test file to calculate data or display plot
	 */
	public ArrayList<SampleGroup> loadObjects(String filename, Document2 test)
	{
		// Does the same reading as loadTest, including setting the test's files and metadata in
		// place, but returns every object as a separate group. It returns null when the folder or
		// file is missing or parsing fails.
		try {
			File dataFile = new File(dataDir + "/" + filename);
			File xmlFile = new File(dataFile + "/" + filename + ".xml");
			if(!dataFile.exists()) return null;
			if(!xmlFile.exists()) return null;
			
			test.setInputFile(dataFile);
			test.setOutputFile(xmlFile);
			
			// create the document for parsing
			Document testDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile); 
			
			Element operatorEl = (Element) testDoc.getElementsByTagName("operator").item(0);
			Element equipmentEl = (Element) testDoc.getElementsByTagName("equipment").item(0);
			Element testsiteEl = (Element) testDoc.getElementsByTagName("testsite").item(0);
			NodeList objectList = testDoc.getElementsByTagName("object");
			
			// set the metadata
			test.setOperatorName(getElementText(operatorEl, "opname"));
			test.setOperatorExtension(getElementText(operatorEl, "extension"));
			test.setOperatorEmail(getElementText(operatorEl, "email"));
			test.setEquipmentModel(getElementText(equipmentEl, "model"));
			test.setEquipmentSerial(getElementText(equipmentEl, "serial"));
			test.setSiteName(getElementText(testsiteEl, "sitename"));
			test.setSiteContact(getElementText(testsiteEl, "contact"));
			test.setSiteAddress(getElementText(testsiteEl, "address"));
			test.setSiteCity(getElementText(testsiteEl, "city"));
			test.setSiteState(getElementText(testsiteEl, "state"));
			test.setSiteZip(getElementText(testsiteEl, "zipcode"));
			test.setSitePhone(getElementText(testsiteEl, "phone"));
			test.setSiteFax(getElementText(testsiteEl, "fax"));
			
			// set the reading data
			ArrayList<SampleGroup> groups = new ArrayList<SampleGroup>();
			for(int i=0; i<objectList.getLength(); i++)
			{
				Element objectEl;
				if(objectList.item(i).getNodeType()==Node.ELEMENT_NODE)
				{
					// element node found, fill the data
					objectEl = (Element) objectList.item(i);
					SampleGroup group = new SampleGroup();
					group.setName(getElementText(objectEl, "name"));
					group.setLongitude(getElementText(objectEl, "longititude"));
					group.setLatitude(getElementText(objectEl, "latitude"));
					group.setAltitude(getElementText(objectEl, "altitude"));
					group.setAccuracy(getElementText(objectEl, "accuracy"));
					NodeList reads = objectEl.getElementsByTagName("read");
					for(int j=0; j<reads.getLength(); j++)
					{
						Element readEl;
						if(reads.item(j).getNodeType()==Node.ELEMENT_NODE)
						{
							readEl = (Element) reads.item(j);
							Sample sample = new Sample();
							sample.setLabel(getElementText(readEl, "number"));
							sample.setTimestamp(getElementText(readEl, "date"));
							sample.setResistance(getElementText(readEl, "r"));
							sample.setImpedance(getElementText(readEl, "rc"));
							sample.setCapacitance(getElementText(readEl, "c"));
							sample.setInductance(getElementText(readEl, "l"));
							group.addSample(sample);
						}
					}
					groups.add(group);
				}
			}
			return groups;
			
		} catch (Exception ex) {
			Log.e(logTag, "Error: " + ex.getMessage());
			StackTraceElement[] elements = ex.getStackTrace();
			for(StackTraceElement element : elements)
				Log.e(logTag, element.toString());
		}
		return null;
	}
	
	/*
	 * Add new object to the xml
	 */
	public void addObject(Document2 testData)
	{
		// Appends an object skeleton to the objects element of the test's output file, which
		// saveTest must already have created. This method does not check for duplicates; saveTest
		// calls hasObject first.
		try {
			File testFile = testData.getOutputFile();
			Document testDoc = loadDocument(testFile);
			Node objectsEl = testDoc.getElementsByTagName("objects").item(0);
			Element objectEl = testDoc.createElement("object");
			objectsEl.appendChild(objectEl);
			// name the object
			objectEl.setAttribute("id", testData.getGroupName());
			objectEl.appendChild(createTextElement("name", testData.getGroupName(), testDoc));
			// add the attributes for the object
			objectEl.appendChild(createTextElement("longititude", "", testDoc));
			objectEl.appendChild(createTextElement("latitude", "", testDoc));
			objectEl.appendChild(createTextElement("altitude", "", testDoc));
			objectEl.appendChild(createTextElement("accuracy", "", testDoc));
			objectEl.appendChild(createTextElement("readings", "", testDoc));
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * Creates the testsites.xml file if it doesn't exist
	 */
	public boolean createTestSitesFile()
	{
		// Returns true if the file already exists or was written, and false only when writing
		// fails.
		try {
			File testSitesFile = new File(libDir, testSitesFileName);
			if(testSitesFile.exists()) return true; // file already exists
			Document testSitesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// An empty testsites root; addTestSite appends site elements to it.
			Element testsitesEl = testSitesDoc.createElement("testsites");
			testSitesDoc.appendChild(testsitesEl);
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testSitesDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testSitesFile));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Removes the operator in the company.xml file
	 */
	public boolean removeOperator(String name)
	{
		// Removes every operator whose first child's text equals the name and rewrites the file.
		// It returns true even when nothing matched, and false only on failure.
		try {
			// create the document for parsing
			Document companyDoc = loadDocument(new File(libDir, companyFileName)); 
			Node operatorsEl = companyDoc.getElementsByTagName("operators").item(0);
			NodeList operators = operatorsEl.getChildNodes();
			// remove any operator with that name (there should only be one in the document)
			for(int i=0; i<operators.getLength(); i++)
			{
				Node opEl = operators.item(i);
				if(name.equals(opEl.getFirstChild().getFirstChild().getNodeValue()))
					operatorsEl.removeChild(opEl);
			}
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(companyDoc);
			StreamResult result = new StreamResult(new FileOutputStream(new File(libDir, companyFileName)));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Adds an operator to the company.xml file
	 */
	public boolean addOperator(String name, String ext, String email)
	{
		try {
			// create the document for parsing
			Document companyDoc = loadDocument(new File(libDir, companyFileName)); 
			Node operatorsEl = companyDoc.getElementsByTagName("operators").item(0);
			NodeList operators = operatorsEl.getChildNodes();
			// make sure the operator is not already there
			for(int i=0; i<operators.getLength(); i++)
				if(name.equals(operators.item(i).getFirstChild().getFirstChild().getNodeValue()))
					return false;
			// add the new operator
			Element operatorEl = companyDoc.createElement("operator");
			operatorsEl.appendChild(operatorEl);
			// add the attributes for the operator
			operatorEl.appendChild(createTextElement("name", name, companyDoc));
			operatorEl.appendChild(createTextElement("extension", ext, companyDoc));
			operatorEl.appendChild(createTextElement("email", email, companyDoc));
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(companyDoc);
			StreamResult result = new StreamResult(new FileOutputStream(new File(libDir, companyFileName)));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Gets the coordinates stored for an object
	 */
	public String[] getObjectCoordinates(File testFile, String objName)
	{
		// Returns longitude, latitude, altitude and accuracy text from positions 1 to 4 of the
		// object's children. It returns null if the object is missing or parsing fails.
		try {
			Document testDoc = loadDocument(testFile);
			Element object = testDoc.getElementById(objName);
			NodeList coordinates = object.getChildNodes();
			String[] data = new String[4];
			// More than two children means the full layout from addObject; otherwise four empty
			// strings are returned.
			if(coordinates.getLength()>2)
			{
				data[0] = coordinates.item(1).getTextContent();
				data[1] = coordinates.item(2).getTextContent();
				data[2] = coordinates.item(3).getTextContent();
				data[3] = coordinates.item(4).getTextContent();
			}
			else
			{
				data[0] = "";
				data[1] = "";
				data[2] = "";
				data[3] = "";
			}
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Get the test comments from the xml test file
	 */
	public String getComments(File testFile)
	{
		try {
			Document testDoc = loadDocument(testFile);
			Element comments = (Element) testDoc.getElementsByTagName("comments").item(0);
			// getTextContent joins all text under comments, as setComments stores it. Any failure
			// returns an empty string.
			return comments.getTextContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/*
	 * Adds the last sample of the group to the readings of its object
	 */
	public void addReading(Document2 testData)
	{
		try {
			File testFile = testData.getOutputFile();
			Document testDoc = loadDocument(testFile);
			// Finds the readings element of the object named by the group name.
			Node readingsEl = findObjectNode(testDoc, testData.getGroupName());
			Element readEl = testDoc.createElement("read");
			
			// Only the last sample of the group is written, so this runs once per new sample;
			// calling it twice writes the same reading twice.
			Sample sample = testData.getGroup().getLastSample();
			// With no sample or no matching object, nothing is written and the file is unchanged.
			if(sample ==null || readingsEl == null) return;
			readingsEl.appendChild(readEl);
			
			// create the xml element data
			readEl.appendChild(createTextElement("number", sample.getLabel(), testDoc));
			readEl.appendChild(createTextElement("date", sample.getTimestamp(), testDoc));
			readEl.appendChild(createTextElement("r", sample.getResistance(), testDoc));
			readEl.appendChild(createTextElement("rc", sample.getImpedance(), testDoc));
			readEl.appendChild(createTextElement("c", sample.getCapacitance(), testDoc));
			readEl.appendChild(createTextElement("l", sample.getInductance(), testDoc));
			
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
		} catch (Exception ex) {
			// Only stack frames are logged, and the caller gets no result.
			StackTraceElement[] elements = ex.getStackTrace();
			for(StackTraceElement element : elements)
				Log.e(logTag, element.toString());
		}
	}
	
	/*
	 * Removes object name from the object tree if exists
	 */
	public boolean deleteObject(File testFile, String objectName)
	{
		try {
			// create the document for parsing
			Document testDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(testFile); 
			
			Node objectsEl = testDoc.getElementsByTagName("objects").item(0);
			Node objEl = testDoc.getElementById(objectName);
			// An unknown name makes removal throw, so the method returns false with nothing
			// written or deleted.
			objectsEl.removeChild(objEl);

			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
			
			// The photo file is named after the object through getPhotoFile, and is deleted only
			// after the XML is rewritten.
			File photo = getPhotoFile(testFile.getParentFile(), objectName);
			if(photo.exists())
				photo.delete();
			
			String inName = AppUtils.toFileName(objectName);
			
			File parent = testFile.getParentFile();
			if(parent.isDirectory())
			{
				for(File f : parent.listFiles())
				{
					String fName = f.getName();
					// The prefix matches every audio name getAudioFileName builds for this object,
					// whatever the sample number.
					if(fName.startsWith("object_" + inName + "_test-"))
					{
						File obFile = new File(parent, fName);
						if(obFile.exists())
							obFile.delete();
					}
				}
			}
			
			// Returns true once the XML is written, even if a file deletion fails.
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/*
	 * Returns true if the operator exists in the company.xml file
	 */
	public boolean hasOperator(String operatorName)
	{
		// Matches exactly against the entries built by getOperatorNames, where the default
		// operator carries an extra suffix.
		for(String op : getOperatorNames())
			if(op.equals(operatorName))
				return true;
		return false;
	}
	
	/*
	 * Returns a string array of operator names
	 */
	public String[] getOperatorNames()
	{
		try {
			// create the document for parsing
			Document companyDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(libDir, companyFileName)); 
			
			NodeList nl = companyDoc.getElementsByTagName("operators").item(0).getChildNodes();
			// One entry per child of operators, in file order.
			String[] operators = new String[nl.getLength()];
			for(int i=0; i<nl.getLength(); i++)
			{
				Node op = nl.item(i).getFirstChild().getFirstChild();
				// The default operator's entry gets a space and a localized suffix.
				// getDefaultOperator re-reads preferences for each operator.
				if(op.getNodeValue().equals(getDefaultOperator()))
					operators[i] = op.getNodeValue() + " " + activity.getResources().getString(R.string.defaults);
				else
					operators[i] = op.getNodeValue();
			}
			return operators;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The name is trimmed, made file-safe and given ".jpg". deleteObject removes this file, and
	 * getTestDetails counts it as a picture.
	 */
	public File getPhotoFile(File path, String objectName)
	{
		return new File(path, AppUtils.toFileName(objectName.trim()) + ".jpg");
	}
	
	/*
	 * Updates the metadata in the test
	 */
	public boolean updateTest(Document2 test)
	{
		try {
			// Rewrites the site contact details and the operator fields of an existing test file
			// in place. sitename, model and serial are left as they are. Returns false on any
			// failure.
			Document xmlDoc = loadDocument(test.getOutputFile());
			
			// In a test file, each of these tag names occurs once, inside testsite or operator;
			// objects and reads use other tags. So item(0) is always the intended field.
			xmlDoc.getElementsByTagName("contact").item(0).setTextContent(test.getSiteContact());
			xmlDoc.getElementsByTagName("address").item(0).setTextContent(test.getSiteAddress());
			xmlDoc.getElementsByTagName("city").item(0).setTextContent(test.getSiteCity());
			xmlDoc.getElementsByTagName("state").item(0).setTextContent(test.getSiteState());
			xmlDoc.getElementsByTagName("zipcode").item(0).setTextContent(test.getSiteZip());
			xmlDoc.getElementsByTagName("phone").item(0).setTextContent(test.getSitePhone());
			xmlDoc.getElementsByTagName("fax").item(0).setTextContent(test.getSiteFax());
			xmlDoc.getElementsByTagName("opname").item(0).setTextContent(test.getOperatorName());
			xmlDoc.getElementsByTagName("extension").item(0).setTextContent(test.getOperatorExtension());
			xmlDoc.getElementsByTagName("email").item(0).setTextContent(test.getOperatorEmail());
			
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xmlDoc);
			StreamResult result = new StreamResult(new FileOutputStream(test.getOutputFile()));
			trans.transform(source, result);
			
			return true;
		} catch (Exception ex) {
			Log.e("Error", ex.toString());
			ex.printStackTrace();
		}
		return false;
	}
	
	public String[] getCompanyDetails()
	{
		try {
			// The order is company, address, city, state, zipcode, phone, fax, matching the
			// skeleton from createCompanyFile.
			String[] ret = new String[7];
			// create the document for parsing
			Document companyDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(libDir, companyFileName)); 
			ret[0] = companyDoc.getElementsByTagName("company").item(0).getTextContent();
			ret[1] = companyDoc.getElementsByTagName("address").item(0).getTextContent();
			ret[2] = companyDoc.getElementsByTagName("city").item(0).getTextContent();
			ret[3] = companyDoc.getElementsByTagName("state").item(0).getTextContent();
			ret[4] = companyDoc.getElementsByTagName("zipcode").item(0).getTextContent();
			ret[5] = companyDoc.getElementsByTagName("phone").item(0).getTextContent();
			ret[6] = companyDoc.getElementsByTagName("fax").item(0).getTextContent();
			
			return ret;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Returns the details of the test site with the given name
	 */
	public String[] getTestSiteDetails(String name)
	{
		try {
			Document testSitesDoc = loadDocument(new File(libDir, testSitesFileName));
			NodeList testSites = testSitesDoc.getElementsByTagName("testsites").item(0).getChildNodes();
			// A matching name returns these seven fields. With no match the loop ends and null is
			// returned.
			String[] details = new String[]{"","","","","","",""};
			// search for the put in name
			for(int i=0; i<testSites.getLength(); i++)
				if(name.equals(testSites.item(i).getFirstChild().getFirstChild().getNodeValue())) {
					// Index i into all site elements lines up with the children of testsites.
					// Items 1 to 7 are contact through fax, after sitename at 0, in addTestSite's
					// order.
					NodeList nl = testSitesDoc.getElementsByTagName("site").item(i).getChildNodes();
					details[0] = nl.item(1).getTextContent();
					details[1] = nl.item(2).getTextContent();
					details[2] = nl.item(3).getTextContent();
					details[3] = nl.item(4).getTextContent();
					details[4] = nl.item(5).getTextContent();
					details[5] = nl.item(6).getTextContent();
					details[6] = nl.item(7).getTextContent();
					return details;
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Gets a list of root folders saved on SD card
	 */
	public ArrayList<TestFile> listTests() {
		try {
			// Folder names have the form site_yyyy-MM-dd_HHmm, so sorting by name groups each site
			// and orders its tests by time. If dataDir is unset or not a folder, the failure ends
			// in null.
			String[] fileNames = dataDir.list();
			Arrays.sort(fileNames);
			
			ArrayList<TestFile> testFiles = new ArrayList<TestFile>();
			for(String file : fileNames)
				testFiles.add(new TestFile(file));
			return testFiles;
		} catch (Exception ex) {
			Log.e(logTag, ex.getMessage());
		}
		return null;
	}
	
	/*
	 * Update the comments in the test file
	 */
	public void setComments(File testFile, String comment)
	{
		try {
			Document xmlDoc = loadDocument(testFile);
			// Replaces all content of the first comments element with one text node. A file
			// without comments makes the call fail and nothing is written.
			xmlDoc.getElementsByTagName("comments").item(0).setTextContent(comment);
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(xmlDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testFile));
			trans.transform(source, result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * Removes test site from the testsite.xml
	 */
	public boolean removeTestSite(String sitename)
	{
		// Removes every site whose sitename text matches and rewrites the file. It returns true
		// even when nothing matched, and false only on failure.
		try {
			// create the document for parsing
			File testSitesFile = new File(libDir, testSitesFileName);
			Document testSitesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(testSitesFile); 
			Node testSitesEl = testSitesDoc.getElementsByTagName("testsites").item(0);
			NodeList testsites = testSitesEl.getChildNodes();
			// remove any test site with that name (there should only be one in the document)
			for(int i=0; i<testsites.getLength(); i++)
			{
				Node testsiteEl = testsites.item(i);
				if(sitename.equals(testsiteEl.getFirstChild().getFirstChild().getNodeValue()))
					testSitesEl.removeChild(testsiteEl);
			}
			// write the new document to the file
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(testSitesDoc);
			StreamResult result = new StreamResult(new FileOutputStream(testSitesFile));
			trans.transform(source, result);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/*
	 * Returns true if the testsite exists in the testsite.xml file
	 */
	public boolean hasTestSite(String sitename)
	{
		// Exact, case-sensitive match against the names in testsites.xml.
		for(String site : getTestSiteNames())
			if(site.equals(sitename))
				return true;
		return false;
	}
	
	/*
	 * Gets a list of all the operator names to show in the drop down. The default is first
	 */
	public String[] getOperatorsOrdered()
	{
		// Puts the default operator first when it names an existing operator; otherwise the first
		// entry is blank and all operators follow in file order.
		try {
			// create the document for parsing
			Document companyDoc = loadDocument(new File(libDir, companyFileName));
			NodeList nl = companyDoc.getElementsByTagName("operators").item(0).getChildNodes();
			
			String[] operators;
			
			if(!getDefaultOperator().equals(""))
			{
				// One extra slot for the first entry. With operators A, B, C and default B, the
				// array has 4 slots, [B] plus A and C gives loc 3, and [B, A, C] is returned. With
				// default Z, loc reaches 4, the first entry is cleared, and [blank, A, B, C] is
				// returned.
				operators = new String[nl.getLength()+1];
				operators[0] = getDefaultOperator();
			}
			else
			{
				operators = new String[nl.getLength()+1]; // this array will have a blank entry for the default change when the user selects it
				operators[0] = "";
			}
			int loc = 1;
			for(int i=0; i<nl.getLength(); i++)
			{
				Node op = nl.item(i).getFirstChild().getFirstChild();
				if(!op.getNodeValue().equals(getDefaultOperator()))
				{
					operators[loc++] = op.getNodeValue();
				}
			}
			// A default that names an existing operator takes one slot less; a stale default gives
			// the blank first entry, as when none is set.
			if(!getDefaultOperator().equals(""))
			{
				if(loc < operators.length)
					return Arrays.copyOf(operators, loc);
				operators[0] = "";
			}
			return operators;
		} catch (Exception ex) {
			Log.e("getOperatorsOrderByDef", ex.toString());
			Log.e("getOperatorsOrderByDef", ex.getMessage());
		}
		// Any failure gives a single blank entry.
		return new String[]{""};
	}
	
	/**
	 * Reads "default_op" from this activity's private preferences; an empty string means none is
	 * set.
	 */
	public String getDefaultOperator()
	{
		String op = "";
		SharedPreferences preferences = this.activity.getPreferences(Activity.MODE_PRIVATE);
		op = preferences.getString("default_op", "");
		return op;
	}
	
	/**
	 * Works as a toggle. With default A, passing A clears it and passing B stores B. apply writes
	 * the change in the background.
	 */
	public void setDefaultOperator(String operator)
	{
		String op = operator;
		SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		if(operator.equals(getDefaultOperator()))
			op = "";
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("default_op", op);
		editor.apply();
	}
	
	/*
	 * Get the names of all the test sites stored in testsites.xml
	 */
	public List<String> getTestSiteNames()
	{
		try {
			// Each site's first grandchild is the sitename text node, so names come back in file
			// order. Any failure returns null.
			Document testSitesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(libDir, testSitesFileName)); 
			NodeList nl = testSitesDoc.getElementsByTagName("testsites").item(0).getChildNodes();
			List<String> siteNames = new ArrayList<String>();
			for(int i=0; i<nl.getLength(); i++)
				siteNames.add(nl.item(i).getFirstChild().getFirstChild().getNodeValue());
			return siteNames;
		} catch (Exception ex) {
			Log.e(logTag, ex.getMessage());
		}
		return null;
	}
	
	public void deleteTestData(String fileName)
	{
		// Deletes only the direct children and then the folder. File.delete returns false for a
		// non-empty folder rather than throwing, so a nested subfolder leaves the test folder in
		// place.
		File testDir = new File(dataDir + "/" + fileName);
		try {
			if(testDir.isDirectory())
			{
				File[] children = testDir.listFiles();
				for(File file : children)
					file.delete();
			}
			testDir.delete();
		} catch (Exception ex) {
			Log.e("deletDataFile", ex.getMessage());
		}
	}
	
	/*
	 * Get the details for the test of name filename
	 */
	public String[] getTestDetails(String filename)
	{
		// Fills six entries: size used, audio count, picture count, operator name, object count
		// and reading count. Parse or file errors return null.
		try {
			File root = new File(dataDir, filename);
			File xmlFile = new File(root, filename+".xml");
			
			String opname = "";
			String objectCount = "";
			String readingCount = "";
			String[] details = new String[6];
			Document testDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile); 
			// pull the information from the xml
			Node opnameEl = testDoc.getElementsByTagName("opname").item(0);
			if(opnameEl!= null)
				opname = opnameEl.getTextContent();
			
			NodeList objectList = testDoc.getElementsByTagName("object");
			if(objectList!=null)
				objectCount = "" + objectList.getLength();
			
			// Counts every read in the file, across all objects; the counts become "0" when there
			// are none.
			NodeList readings = testDoc.getElementsByTagName("read");
			if(readings!= null)
				readingCount = "" + readings.getLength();
			
			// go through the files in the folder to count audio files and pictures
			long availSize;
			availSize = 0l;
			int audioCount = 0;
			int pictureCount = 0;
			if (root.isDirectory()) {				
				for (File f : root.listFiles()) {
					String fName = f.getName();
					// Names containing ".3gp" count as audio. Names containing ".jpg" count as
					// pictures unless they also contain "snapshot".
					if (fName.contains(".3gp"))
						audioCount++;
					if(fName.contains(".jpg"))
					{
						if(!fName.contains("snapshot"))
							pictureCount++;
					}
					// Sums the size of every file in the folder, the XML included, before
					// formatSize turns it into text.
					availSize += f.length();
				}
				
				details[0] = formatSize(availSize); // space used 
				details[1] = String.valueOf(audioCount); // amount of audios
				details[2] = String.valueOf(pictureCount); // amount of pictures
				details[3] = opname; // operator name
				details[4] = objectCount; // object count
				details[5] = readingCount; // reading count
			} 
			return details;
		} catch (Exception ex) {
			Log.e("getDataFileDetails", ex.getMessage());
		}
		return null;
	}
	
}
