package com.soldarix.bluelogg.em4058;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.data.TestFile;
import com.sourcetronic.remote.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

/**
 * General functions for the EM4058 application
 *
 * Do the following to implement
 *
 * 1. Make an instance of TestFileManager
 * 2. Call initStorage() to boot up the external storage references
 * 3. Use objectId to keep where its writing to or reading from
 */

public class TestFileManager {

    private String logTag = "EM4058test";
    private String companyFileName = "company.xml";
    private String testSitesFileName = "testsites.xml";

    private String testFileName = "";
	private String siteName = "";
	private String operatorName = "";
    private String equipmentModel = "";
    private String serialNumber = "";
	private String objectId = "";
	private String lastReadingNumber = "";
	private ArrayList<Reading> readings = new ArrayList<Reading>();
    private int readingCount = 0;


    private File companyDir;
	private File libDir;
    private File dataDir;
	// tests dir holds the folder for the test in progress
	private File testDir;


	private DocumentBuilder builder;

	private Context context;
    private Activity activity;
    private String companyFolderName = "";

    public TestFileManager(Activity activity, String folderName) {
		context = activity.getApplicationContext();
        this.activity = activity;
        companyFolderName = folderName;

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try {
			builder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

 	public class Reading {
 		private String objectName = "";
 		private String audioPath = "";
 		private int number;
 		private String date = "";
 		private String type = "";
 		private String distance = "";
 		private String frequency = "";
 		private String voltage = "";
 		private String result = "";
 		private String hz270 = "";
 		private String hz570 = "";
 		private String hz870 = "";
 		private String hz1170 = "";
 		private String hz1470 = "";

 		public Reading(int number) {
 			this.number = number;
 		}

 		public String getObjectName() {
 			return objectName;
 		}

 		public void setObjectName(String name) {
 			this.objectName = name;
 		}

 		public String getAudioPath() {
 			return audioPath;
 		}

 		public void setAudioPath(String path) {
 			this.audioPath = path;
 		}

 		public int getNumber() {
 			return number;
 		}

 		public void setDate(String date) {
 			this.date = date;
 		}

 		public String getDate() {
 			return date;
 		}

 		public void setType(String type) {
 			this.type = type;
 		}

 		public String getType() {
 			return type;
 		}

 		public void setDistance(String distance) {
 			this.distance = distance;
 		}

 		public String getDistance() {
 			return distance;
 		}

 		public void setFrequency(String freq) {
 			this.frequency = freq;
 		}

 		public String getFrequency() {
 			return frequency;
 		}

 		public void setVoltage(String voltage) {
 			this.voltage = voltage;
 		}

 		public String getVoltage() {
 			return voltage;
 		}

 		public void setResult(String result) {
 			this.result = result;
 		}

 		public String getResult() {
 			return result;
 		}

 		public void set270Hz(String val) {
 			this.hz270 = val;
 		}
 		public String get270Hz() {
 			return hz270;
 		}

 		public void set570Hz(String val) {
 			this.hz570 = val;
 		}
 		public String get570Hz() {
 			return hz570;
 		}

 		public void set870Hz(String val) {
 			this.hz870 = val;
 		}
 		public String get870Hz() {
 			return hz870;
 		}

 		public void set1170Hz(String val) {
 			this.hz1170 = val;
 		}
 		public String get1170Hz() {
 			return hz1170;
 		}

 		public void set1470Hz(String val) {
 			this.hz1470 = val;
 		}
 		public String get1470Hz() {
 			return hz1470;
 		}

 		public String[] getValues() {
 			String[] values = new String[11];
 			values[0] = ""+this.number;
 			values[1] = this.date;
 			values[2] = this.type;
 			values[3] = this.distance;
 			values[4] = this.frequency;
 			values[5] = this.result;
 			values[6] = this.hz270;
 			values[7] = this.hz570;
 			values[8] = this.hz870;
 			values[9] = this.hz1170;
 			values[10] = this.hz1470;
 			return values;
 		}

 		public String toString() {
 			return this.number+" | "+this.date+""+" | "+this.type+" | "+this.distance+" | "+this.frequency
 				+" | "+this.result+" | "+this.hz270+" | "+this.hz570
 				+" | "+this.hz870+" | "+this.hz1170+" | "+this.hz1470;
 		}
 	}

	/**
	 * Create a directory and file for the test
	 */
	private void createTestFolder() {
		// build the file name
		if (siteName.equals("")) siteName = "testsite";

		// The name is built to minute precision; a further test for the same site started within
		// one minute takes the next free minute, so the earlier test file is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault());
		long when = System.currentTimeMillis();
		String filename = AppUtils.toFileName(siteName)+"_"+
				sdf.format(new Date(when));
		while (new File(dataDir+"/"+filename).exists()) {
			when += 60000;
			filename = AppUtils.toFileName(siteName)+"_"+sdf.format(new Date(when));
		}
		testFileName = filename;

		// folder will hold all of the data for the test
		testDir = new File(dataDir+"/"+filename);
		// mkdir creates one level only; dataDir must already exist from initStorage.
		if (!testDir.exists()) testDir.mkdir();
		Log.e(logTag, "PATH: "+testDir.getAbsolutePath());

		// The folder name has no extension and the file name adds ".xml"; the readers that take a
		// folder id rebuild the path in this same way.
		testFileName += ".xml";
	}


	public void addReading(int number) {
		Reading r = new Reading(number);
		readings.add(r);
	}

	/**
	 * Helper method for calculating a string of the file size
	 *
	 * @param  size The size of the file in bytes
	 * @return A string of the size in KB, MB, or GB
	 */
	private String formatSize(float size) {
		String hrSize = "";

		DecimalFormat dec = new DecimalFormat("#.##");

		// 1536 bytes shows as "1.5 KB" and 3221225472 as "3 GB"; the "#.##" pattern drops trailing
		// zeros.
		if (size >= 1024*1024*1024) {
			hrSize = dec.format(size/(1024*1024*1024)).concat(" GB");
		} else if (size >= 1024*1024) {
			hrSize = dec.format(size/(1024*1024)).concat(" MB");
		} else if (size >= 1024) {
			hrSize = dec.format(size/1024).concat(" KB");
		} else {
			hrSize = dec.format(size).concat(" bytes");
		}
		return hrSize;
	}

	/**
	 * Helper method for creating a new element node
	 *
	 * @param  name The name of the node
	 * @param  value The value of the node
	 * @param  doc The document instance
	 * @return The generated node element
	 */
	private Element createTextElement(String name, String value, Document doc) {
		Element element = doc.createElement(name);
		element.appendChild(doc.createTextNode(value));
		return element;
	}

	/**
	 * Return the xml node for the active object being read/written to
	 *
	 * @return a xml node for the object
	 */
	private Node findObjectNode(Document doc) {
		// iterate through the objects to find the one that matches objectId
		NodeList objects = doc.getElementsByTagName("objects").item(0).getChildNodes();
		for (int i = 0; i < objects.getLength(); i++) {
			Node object = objects.item(i);
			// Relies on <name> being each object's first child and <readings> its last, which
			// addObject guarantees; whitespace text nodes in the file would break both.
			Node nameNode = object.getFirstChild();

			if (objectId.equals(nameNode.getTextContent())) {
				return object.getLastChild();
			}
		}

		return null;
	}


	/*
	 * General Methods
	 */

	/*
	 * Return an array with the test site details of the current test:
	 * contact, address, city, state, zipcode, phone, fax
	 */
	public String[] getCurrentTestSite() {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			Node testSite = doc.getElementsByTagName("testsite").item(0);
			NodeList values = testSite.getChildNodes();

			// Child 0 of <testsite> is <sitename>, so items 1 to 7 hold contact through fax. A
			// file written with no site has no <testsite>, item(0) is null, and null is returned.
			String[] info = { values.item(1).getTextContent(),
												values.item(2).getTextContent(),
												values.item(3).getTextContent(),
												values.item(4).getTextContent(),
												values.item(5).getTextContent(),
												values.item(6).getTextContent(),
												values.item(7).getTextContent() };

			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getDefaultOperator() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getString("default_op", "");
	}

	/*********************************
	 * Methods for viewing the last reading for an object
	 *********************************/

	public Reading getLastReading() {
		if (readings.size() > 0) {
			return readings.get(readings.size()-1);
		}
		return null;
	}

	/*
	 * Set up folder and files before getting input information
	 */
	public void beginTest(String siteName, String operatorName) {
		this.siteName = siteName;
		this.operatorName = operatorName;
		this.createTestFolder();
	}

	public void saveReading(Reading r) {
		try {
			// The first reading with no object chosen uses one object named "object", creating it
			// if needed. When hasObject finds none, addObject sets objectId itself.
			if (objectId.equals("")) {
				if (this.hasObject("object")) {
					objectId = "object";
				} else {
					this.addObject("object");
				}
			}

			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);
			// findObjectNode returns null if objectId matches no object, and appendChild then
			// throws; the reading is not written and lastReadingNumber keeps its old value.
			Node objectNode = this.findObjectNode(doc);

			Element element = doc.createElement("read");
			objectNode.appendChild(element);

			// Element: number, with the value from the reading object
			element.appendChild(this.createTextElement("number", ""+r.getNumber(), doc));

			// Element: date
			element.appendChild(this.createTextElement("date", r.getDate(), doc));

			// Element: type
			element.appendChild(this.createTextElement("type", r.getType(), doc));

			// Element: distance
			element.appendChild(this.createTextElement("distance", r.getDistance(), doc));

			// Element: frequency
			element.appendChild(this.createTextElement("frequency", r.getFrequency(), doc));

			// Element: voltage
			element.appendChild(this.createTextElement("voltage", r.getVoltage(), doc));

			// Element: result
			element.appendChild(this.createTextElement("result", r.getResult(), doc));

			element.appendChild(this.createTextElement("r270Hz", r.get270Hz(), doc));
			element.appendChild(this.createTextElement("r570Hz", r.get570Hz(), doc));
			element.appendChild(this.createTextElement("r870Hz", r.get870Hz(), doc));
			element.appendChild(this.createTextElement("r1170Hz", r.get1170Hz(), doc));
			element.appendChild(this.createTextElement("r1470Hz", r.get1470Hz(), doc));

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Each save re-parses the whole file and rewrites it in full. The FileOutputStream is
			// never closed here, so flushing is left to the stream's finalizer.
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			// Set only after the write has succeeded, so it names the last reading actually
			// stored.
			lastReadingNumber = ""+r.getNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateReading(String[] values) {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			// values[0] is an object id and values[1..4] are longitude, latitude, altitude and
			// accuracy. The id lookup has the same parser dependence as deleteObject.
			Element element = doc.getElementById(values[0]);
			NodeList readValues =  element.getChildNodes();

			// The separator is forced to '.' so stored coordinates read the same in any locale,
			// and DOWN truncates rather than rounds: -46.1234569 is stored as -46.123456.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
	    	symbols.setDecimalSeparator('.');
	    	DecimalFormat df = new DecimalFormat("#.000000", symbols);
	    	df.setRoundingMode(RoundingMode.DOWN);

			Double longitude = Double.parseDouble(values[1]);
			// Child 0 of an object is <name>; items 1 to 4 are the location elements in the order
			// addObject creates them (the longitude element's tag is spelled "longititude").
			readValues.item(1).setTextContent(df.format(longitude));

			Double latitude = Double.parseDouble(values[2]);
			readValues.item(2).setTextContent(df.format(latitude));

	    	// altitude
	    	if (values[3].contains("m")) {
	    		readValues.item(3).setTextContent(values[3]);
	    	} else {
	    		Double alt = Double.parseDouble(values[3]);
	   			readValues.item(3).setTextContent(alt.intValue()+" m");
	    	}

	    	// accuracy
	    	if (values[4].contains("m")) {
	    		readValues.item(4).setTextContent(values[4]);
	    	} else {
	    		// Char 177 is '±', so "5" is stored as "±5 m"; a value already holding "m" is kept
	    		// as given.
	    		readValues.item(4).setTextContent((char)177+values[4]+" m");
	    	}

			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 *  Modify files on database
	 */

	/**
	 * Add a record to the company files for an operator
	 *
	 * @param opname The name of the operator
	 * @param extension The extension for the operator
	 * @param email The email for the operator
	 * @return If it was successful, return true, otherwise false
	 */
	public boolean addOperator(String opname, String extension, String email) {
		try {
			// add record to the company file
			File file = new File(libDir, companyFileName);
			Document doc = builder.parse(file);
			Node operatorsNode = doc.getElementsByTagName("operators").item(0);

			NodeList operators = operatorsNode.getChildNodes();

			//check for equal name
			for (int i = 0; i < operators.getLength(); i++){

				// A duplicate name is refused, and nothing is written in that case.
				if(opname.equals(operators.item(i).getFirstChild().getFirstChild().getNodeValue())) return false;

			}

			Element operatorNode = doc.createElement("operator");
			operatorsNode.appendChild(operatorNode);

			// operator, name, extension, email
			operatorNode.appendChild(this.createTextElement("name", opname, doc));
			operatorNode.appendChild(this.createTextElement("extension", extension, doc));
			operatorNode.appendChild(this.createTextElement("email", email, doc));

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// addOperator closes no streams and re-parses the file on every call; replaceOperator
			// therefore parses and writes the company file twice.
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(new File(libDir, companyFileName))));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Add or modify the company info record for the company file
	 *
	 * @param name The name of the company
	 * @param address The address of the company
	 * @param city The city for the address
	 * @param state The state for the address
	 * @param zipcode The zipcode
	 * @param phone A phone number for the company
	 * @param fax A fax number for the company
	 * @return If the data was saved successfully return true, otherwise false
	 */
	public boolean updateCompanyInfo(String name, String address, String city, String state, String zipcode, String phone, String fax) {
		try {
			// add record to the company file
			File file = new File(libDir, companyFileName);
			Document doc = builder.parse(file);

			// These tags are the first of their name in the company file. The tag "company" is
			// matched, not the "companydetails" element that contains it.
			doc.getElementsByTagName("company").item(0).setTextContent(name);
			doc.getElementsByTagName("address").item(0).setTextContent(address);
			doc.getElementsByTagName("city").item(0).setTextContent(city);
			doc.getElementsByTagName("state").item(0).setTextContent(state);
			doc.getElementsByTagName("zipcode").item(0).setTextContent(zipcode);
			doc.getElementsByTagName("phone").item(0).setTextContent(phone);
			doc.getElementsByTagName("fax").item(0).setTextContent(fax);

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(new File(libDir, companyFileName))));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Add a record for a test site
	 *
	 * @param testsite The test site name
	 * @param contact The name of the contact for the test site
	 * @param address The address for the test site
	 * @param city The city for the test site
	 * @param state The state for the test site
	 * @param zipcode The zipcode
	 * @param phone A phone number
	 * @param fax A fax number
	 * @return If the data was saved successfully return true, otherwise false
	 */
	public boolean addTestSite(String testsite, String contact, String address, String city, String state, String zipcode, String phone, String fax) {
		// add record to the test site file
		try {
			File file = new File(libDir, testSitesFileName);

			// Unlike the company file, a missing sites file is not created here;
			// createTestSitesFile has to run first.
			if (!file.exists()) {
				return false;
			}

			Document doc = builder.parse(file);
			Node testSitesNode = doc.getElementsByTagName("testsites").item(0);

			NodeList testSites = testSitesNode.getChildNodes();

			//check for equal name
			for (int i = 0; i < testSites.getLength(); i++){

				if(testsite.equals(testSites.item(i).getFirstChild().getFirstChild().getNodeValue())) return false;

			}

			Element testSiteElement = doc.createElement("site");
			testSitesNode.appendChild(testSiteElement);

			testSiteElement.appendChild(this.createTextElement("sitename", testsite, doc));
			testSiteElement.appendChild(this.createTextElement("contact", contact, doc));
			testSiteElement.appendChild(this.createTextElement("address", address, doc));
			testSiteElement.appendChild(this.createTextElement("city", city, doc));
			testSiteElement.appendChild(this.createTextElement("state", state, doc));
			testSiteElement.appendChild(this.createTextElement("zipcode", zipcode, doc));
			testSiteElement.appendChild(this.createTextElement("phone", phone, doc));
			testSiteElement.appendChild(this.createTextElement("fax", fax, doc));

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Change the test site info on the test xml file
	 *
	 * @param contact The name of the contact for the test site
	 * @param address The address for the test site
	 * @param city The city for the test site
	 * @param state The state for the test site
	 * @param zipcode The zipcode
	 * @param phone A phone number
	 * @param fax A fax number
	 * @return If the data was saved successfully return true, otherwise false
	 */
	public boolean updateTestInfo(String contact, String address, String city, String state, String zipcode, String phone, String fax, String opname, String extension, String email) {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			// Tags are matched by name across the whole test file, so the first <address> found is
			// taken. In a test file only <testsite> holds these names, and a test with no site
			// makes item(0) null, which returns false.
			doc.getElementsByTagName("contact").item(0).setTextContent(contact);
			doc.getElementsByTagName("address").item(0).setTextContent(address);
			doc.getElementsByTagName("city").item(0).setTextContent(city);
			doc.getElementsByTagName("state").item(0).setTextContent(state);
			doc.getElementsByTagName("zipcode").item(0).setTextContent(zipcode);
			doc.getElementsByTagName("phone").item(0).setTextContent(phone);
			doc.getElementsByTagName("fax").item(0).setTextContent(fax);
			doc.getElementsByTagName("opname").item(0).setTextContent(opname);
			doc.getElementsByTagName("extension").item(0).setTextContent(extension);
			doc.getElementsByTagName("email").item(0).setTextContent(email);

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			return true;
		} catch (Exception e) {
			Log.e("Error", e.toString());
			e.printStackTrace();
		}

		return false;
	}

	/*********************************
	 * Test and Data file functions
	 *********************************/

	/**
	 * Get array details of an operator:
	 * name, extension, email
	 *
	 */
   	public String[] getTestOperatorInfo(String date) {
   		File testDir = new File(dataDir+"/"+date);
    	String filename = date+".xml";
 		File file = new File(testDir, filename);
    	String[] params = new String[3];

    	try {
			Document doc = builder.parse(file);
			Node nameNode = doc.getElementsByTagName("opname").item(0);
			Node extNode = doc.getElementsByTagName("extension").item(0);
			Node emailNode = doc.getElementsByTagName("email").item(0);

			params[0] = (nameNode != null)?nameNode.getTextContent():"";
			params[1] = (extNode != null)?extNode.getTextContent():"";
			params[2] = (emailNode != null)?emailNode.getTextContent():"";

			return params;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
			return null;
		}
    }

    public int getReadingCount() {
    	return this.readingCount;
    }

    /**
     * Get readings for an object inside of a test folder
     * @param  folderName The name of the folder to read
     * @param  objectName The name of the test object
     * @return An array of Reading objects
     */
    public ArrayList<Reading> getReadingsFromFolder(String folderName, String objectName) {
    	try {
    		File testDir = new File(dataDir+"/"+folderName);
    		String filename = folderName+".xml";
	    	File file = new File(testDir, filename);

			Document doc = builder.parse(file);
			ArrayList<Reading> readings = new ArrayList<Reading>();

			NodeList objects = doc.getElementsByTagName("objects").item(0).getChildNodes();
			for (int i = 0; i < objects.getLength(); i++) {
				Node object = objects.item(i);
				Node nameNode = object.getFirstChild();
				String name = nameNode.getTextContent();
				if (objectName.equals(name)) {

					NodeList readingNodes = object.getLastChild().getChildNodes();
					// Each <read> is walked by sibling position in the fixed order saveReading
					// writes: number, date, type, distance, frequency, voltage, result, then the
					// five band values. A missing or reordered element shifts every later field.
					for (int ii=0; ii<readingNodes.getLength(); ii++) {
						Node rNode = readingNodes.item(ii);
						Node numberNode = rNode.getFirstChild();
						Node dateNode = numberNode.getNextSibling();
						Node typeNode = dateNode.getNextSibling();
						Node distanceNode = typeNode.getNextSibling();
						Node frequencyNode = distanceNode.getNextSibling();
						Node voltageNode = frequencyNode.getNextSibling();
						Node resultNode = voltageNode.getNextSibling();
						Node f270Node = resultNode.getNextSibling();
						Node f570Node = f270Node.getNextSibling();
						Node f870Node = f570Node.getNextSibling();
						Node f1170Node = f870Node.getNextSibling();
						Node f1470Node = f1170Node.getNextSibling();

						// audio annotations are looked up in the given test folder
						String audioName = "object_"+AppUtils.toFileName(name)+"_test-"+numberNode.getTextContent()+"_annotation.3gp";
						File audioFile = new File(testDir, audioName);
						String audioPath = "";
						if (audioFile.exists()) {
							audioPath = audioFile.toString();
						}

						// A non-numeric <number> throws, the catch returns null, and readings
						// already collected for the folder are lost.
						int number = Integer.parseInt(numberNode.getTextContent());
						Reading r = new Reading(number);
						r.setObjectName(objectName);
						r.setAudioPath(audioPath);
						r.setDate(dateNode.getTextContent());
						r.setType(typeNode.getTextContent());
						r.setDistance(distanceNode.getTextContent());
						r.setFrequency(frequencyNode.getTextContent());
						r.setVoltage(voltageNode.getTextContent());
						r.setResult(resultNode.getTextContent());
						r.set270Hz(f270Node.getTextContent());
						r.set570Hz(f570Node.getTextContent());
						r.set870Hz(f870Node.getTextContent());
						r.set1170Hz(f1170Node.getTextContent());
						r.set1470Hz(f1470Node.getTextContent());

						readings.add(r);
					}
				}

			}
			return readings;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    public void setReadingCount(int count) {
    	this.readingCount = count;
    }

	/**
	 * Replaces the details of an existing operator
	 *
	 * @param opname The operator's name
	 * @param extension The extension for the operator
	 * @param email The email for the operator
	 * @return If it was successful, return true, otherwise false
	 */
	public boolean replaceOperator(String opname, String extension, String email) {
		// If the operator is removed and the add then fails, the operator is gone from the file.
		if (!removeOperator(opname))  return false;
		return addOperator(opname, extension, email);
	}

    /**
     * Given a folder name (a test id / folder name) return an array containing the
     * name of the test site, contact, and full address (address, city, state, zipcode,
     * phone, fax).
     *
     * @param  name The name of the folder for the test
     * @return a string array of the folder details
     */
    public String[] readTestSiteInfo(String name) {
    	File testDir = new File(dataDir+"/"+name);
    	String filename = name+".xml";
 		File file = new File(testDir, filename);

    	try {
			Document doc = builder.parse(file);
			Node testSite = doc.getElementsByTagName("testsite").item(0);
			NodeList values = testSite.getChildNodes();

			// The length follows the stored child count, so it is eight with sitename first,
			// unlike getCurrentTestSite, which drops sitename and returns seven.
			String[] results = new String[values.getLength()];
			for (int i=0; i<values.getLength(); i++) {
				results[i] = values.item(i).getTextContent();
			}

			return results;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
			return null;
		}
    }

	/**
	 * Resets the application to a state where the user has not started a test yet
	 */
	public void reset() {
		// The storage directories and the in-memory readings list are kept; only the state of the
		// current test is cleared.
		testDir = null;
		testFileName = "";
		siteName = "";
		operatorName = "";

		objectId = "";

		lastReadingNumber = "";
	}

	/**
	 * Given an id of a folder, extract the objects from it and return the names
	 *
	 * @param id The name of the test folder
	 * @return The object names, or null on error
	 */
	public String[] getObjectIdsInFolder(String id) {
		try {
    		File testDir = new File(dataDir+"/"+id);
    		String filename = id+".xml";
    		File file = new File(testDir, filename);

			Document doc = builder.parse(file);
			Node objectNode = doc.getElementsByTagName("objects").item(0);
			NodeList objects =  objectNode.getChildNodes();
			String[] result = new String[objects.getLength()];
			for (int i=0; i<objects.getLength(); i++) {
				result[i] = objects.item(i).getFirstChild().getTextContent();
			}
			return result;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
	}

	public String[] readObjectLocation(String objectId, String folderName) {
		try {
			File testDir = new File(dataDir+"/"+folderName);
    		String filename = folderName+".xml";
    		File file = new File(testDir, filename);
    		Document doc = builder.parse(file);

			Node objectNode = doc.getElementById(objectId);
			NodeList values =  objectNode.getChildNodes();

			String[] result = new String[4];
			// An object written by addObject has seven children, so this branch is always taken
			// for it; items 1 to 4 are the location fields.
			if (values.getLength() > 2) {
				result[0] = values.item(1).getTextContent();	// longitude
				result[1] = values.item(2).getTextContent();	// latitude
				result[2] = values.item(3).getTextContent();	// altitude
				result[3] = values.item(4).getTextContent();	// accuracy
			} else {
				result[0] = "";
				result[1] = "";
				result[2] = "";
				result[3] = "";
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Opens an existing test folder and loads its site and operator names
	 *
	 * @param id The name of the test folder
	 */
	public void openTestFolder(String id) {
		testDir = new File(dataDir+"/"+id);
    	testFileName = id+".xml";
    	File file = new File(testDir, testFileName);

    	try {
			Document doc = builder.parse(file);
			Node siteNode = doc.getElementsByTagName("sitename").item(0);
			Node opNode = doc.getElementsByTagName("opname").item(0);

			if (siteNode != null) siteName = siteNode.getTextContent();
			if (opNode != null) operatorName = opNode.getTextContent();

		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}

	/**
	 * Returns the file for a taken photo
	 * @param  id The folder id of the test to get the file
	 * @param  name The name of the file
	 * @return A file to the object
	 */
    public File getTestPhotoFile(String id, String name) {
   		File testDir = new File(dataDir+"/"+id);

    	String filename = AppUtils.toFileName(name)+".jpg";
    	File file = new File(testDir, filename);

    	return file;
    }

    /**
     * Called on boot to start up the storage.
     * Creates the data folder if it is not already created.
     *
     * @return If the company folder exists
     */
    public boolean initStorage() {
    	// All directory fields remain null when storage is not mounted; later calls then build
    	// paths such as "null/…".
    	if (!isStorageMounted()) return false;

    	String sdPath = Environment.getExternalStorageDirectory().toString();
		String companycode = context.getResources().getString(R.string.company);

		File companyFolder = new File(sdPath+"/"+companycode);
		// Each level is created separately because mkdir does not make parents.
		if (!companyFolder.exists()) companyFolder.mkdir();
		companyDir = new File(sdPath+"/"+companycode+"/"+this.companyFolderName);
		libDir = new File(companyDir+"/lib");
		dataDir = new File(companyDir+"/data");

		if (!companyDir.exists()) companyDir.mkdir();
		if (!libDir.exists()) libDir.mkdir();
		if (!dataDir.exists()) dataDir.mkdir();

        return companyDir.exists();
    }

    /**
     * Get the summary of the test
     * @param  name The file id of the test date
     * @return A string array with the summary details:
     * file size, # of voice files, # of photos, operator, # of objects, # of readings
     */
	public String[] getTestSummary(String name) {
		try {
            File dir = new File(dataDir, name);
            File xmlFile = new File(dir, name+".xml");
            String[] d = new String[6];
            String operator = "";
            String objects = "";
            String readings = "";

            Document doc = builder.parse(xmlFile);
            Node operatorNode = doc.getElementsByTagName("opname").item(0);
            if (operatorNode != null) operator = operatorNode.getTextContent();

            NodeList objectNodes = doc.getElementsByTagName("object");
            if (objectNodes != null) objects = objectNodes.getLength()+"";

            NodeList readingNodes = doc.getElementsByTagName("read");
            if (readingNodes != null) readings = readingNodes.getLength()+"";

            long size = 0;
            int photosCount = 0;
            int voiceCount = 0;
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles can return null on an I/O error; that case is caught and null is
                // returned.
                for (File f : files) {
                    if (f.getName().contains(".3gp")) voiceCount++;
                    // The snapshot image is counted in the total size but not as a photo.
                    if (f.getName().contains(".jpg") && !f.getName().contains("snapshot")) photosCount++;
                    size += f.length();
                }

                d[0] = this.formatSize(size);
                d[1] = String.valueOf(voiceCount);
                d[2] = String.valueOf(photosCount);
                d[3] = operator;
                d[4] = objects;
                d[5] = readings;
            }

            return d;
        } catch (Exception e) {
            Log.e("getDataFileDetails", e.getMessage());
            return null;
        }
	}

	public void setEquipment(String model, String serial) {
		equipmentModel = model;
		serialNumber = serial;
	}

	/*
	 * Create the basic test xml file
	 */
	public void createTestFile()
	{
		try
		{
			File file = new File(testDir, testFileName);

			Document doc = builder.newDocument();
			Element testElement = doc.createElement("test");
			doc.appendChild(testElement);

			// Operator: opname, extension, email
			if (!operatorName.equals("")) {

				// The operator must be in the company file, or only be the "operator" placeholder;
				// an unknown name gives the three-blank fallback, which still supplies indexes 0
				// and 1.
				String[] objectDetails = this.getOperatorDetails(operatorName);

				Element op = doc.createElement("operator");
				testElement.appendChild(op);

				op.appendChild(this.createTextElement("opname", operatorName, doc));
				op.appendChild(this.createTextElement("extension", objectDetails[0], doc));
				op.appendChild(this.createTextElement("email", objectDetails[1], doc));
			} else {
                Element op = doc.createElement("operator");
                testElement.appendChild(op);

                op.appendChild(this.createTextElement("opname", "", doc));
                op.appendChild(this.createTextElement("extension", "", doc));
                op.appendChild(this.createTextElement("email", "", doc));
            }

            // EQUIPMENT: model, serial number
            if (!equipmentModel.equals("") || !serialNumber.equals("")) {

            	Element equipment = doc.createElement("equipment");
            	testElement.appendChild(equipment);

            	equipment.appendChild(this.createTextElement("model", equipmentModel, doc));
            	equipment.appendChild(this.createTextElement("serial", serialNumber, doc));

            }

			// TEST SITE
			if (!siteName.equals("")) {
				String[] siteDetails = getTestSiteDetails(siteName);
				if (siteDetails == null) siteDetails = new String[] { "", "", "", "", "", "", "" };
				Element site = doc.createElement("testsite");
				testElement.appendChild(site);

				site.appendChild(this.createTextElement("sitename", siteName, doc));
				site.appendChild(this.createTextElement("contact", siteDetails[0], doc));
				site.appendChild(this.createTextElement("address", siteDetails[1], doc));
				site.appendChild(this.createTextElement("city", siteDetails[2], doc));
				site.appendChild(this.createTextElement("state", siteDetails[3], doc));
				site.appendChild(this.createTextElement("zipcode", siteDetails[4], doc));
				site.appendChild(this.createTextElement("phone", siteDetails[5], doc));
				site.appendChild(this.createTextElement("fax", siteDetails[6], doc));
			}

			// Objects
			Element objects = doc.createElement("objects");
			testElement.appendChild(objects);

			Element comments = doc.createElement("comments");
			testElement.appendChild(comments);

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Delete a test folder from data.
	 * @param  name The name of the date folder to get rid of
	 */
	public void deleteTestFolder(String name) {
		File dir = new File(dataDir+"/"+name);
		try {
			// File.delete does not remove a non-empty directory, so every file inside is deleted
			// first. Nested subfolders are not handled.
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File file : files) {
					file.delete();
				}
			}

			dir.delete();
		} catch (Exception e) {
			Log.e("deletDataFile", e.getMessage());
		}
	}

	public void deleteReadingFile(String objName, String readName) {
		String filename = "object_"+AppUtils.toFileName(objName)+"_test-"+readName+"_annotation.3gp";
		File audioFile = new File(testDir, filename);
		if (audioFile.exists()) {
			audioFile.delete();
		}
	}

	/**
	 * Adds a new object node to the test xml file
	 *
	 * @param  name The name of the object
	 */
	public void addObject(String name) {
		try {
			// objectId is changed before anything is written, so it stays set to the new name even
			// if the write fails.
			this.objectId = name;

			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);
			Node objectsNode = doc.getElementsByTagName("objects").item(0);

			Element objectNode = doc.createElement("object");
			objectsNode.appendChild(objectNode);

			objectNode.setAttribute("id", this.objectId);
			objectNode.appendChild(this.createTextElement("name", this.objectId, doc));
			objectNode.appendChild(this.createTextElement("longititude", "", doc));
			objectNode.appendChild(this.createTextElement("latitude", "", doc));
			objectNode.appendChild(this.createTextElement("altitude", "", doc));
			objectNode.appendChild(this.createTextElement("accuracy", "", doc));

			// Element: readings
			objectNode.appendChild(this.createTextElement("readings", "", doc));

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove a reading from the test xml file
	 *
	 * @param  objName The name of the object
	 * @param  readName The name of the reading
	 * @return If it was successful returns true
	 */
	public boolean removeReading(String objName, String readName) {
		try {
            // The audio annotation is deleted before the XML is parsed, so a parse or lookup
            // failure below still leaves the audio removed.
            this.deleteReadingFile(objName, readName);

			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			// Same lookup by id as deleteObject: a null result makes getLastChild throw, so the
			// audio file deleted just above is gone while the reading stays in the XML and the
			// method returns false.
			Node objectNode = doc.getElementById(objName);
			Node readingsNode = objectNode.getLastChild();

			NodeList reads = readingsNode.getChildNodes();
			// reads is a live NodeList, so removeChild shifts later items down one index and the
			// loop skips the node straight after a removed one; two adjacent reads with the same
			// number leave the second in place.
			for (int i = 0; i < reads.getLength(); i++) {
				Node readNode = reads.item(i);
				Node nameNode = readNode.getFirstChild();
				if (readName.equals(nameNode.getTextContent())) {
					readingsNode.removeChild(readNode);
				}
			}

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

            return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

        return false;
	}

	/**
	 * Return an array of the current operator details:
	 * opname, extension, email
	 */
	public String[] getCurrentOperatorInfo() {
		File file = new File(testDir, testFileName);
    	String[] params = new String[3];

    	try {
			Document doc = builder.parse(file);
			Node nameNode = doc.getElementsByTagName("opname").item(0);
			Node extNode = doc.getElementsByTagName("extension").item(0);
			Node emailNode = doc.getElementsByTagName("email").item(0);

			params[0] = (nameNode != null)?nameNode.getTextContent():"";
			params[1] = (extNode != null)?extNode.getTextContent():"";
			params[2] = (emailNode != null)?emailNode.getTextContent():"";

			return params;
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
			// On error this returns three blanks, not null, unlike getTestOperatorInfo.
			return new String[] { "", "", "" };
		}
	}

	public String getSiteName() {
		return this.siteName;
	}

	/**
	 * Update the comments section in the test xml file
	 *
	 * @param  comments The comments to write to the file
	 */
	public void setComments(String comments) {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			doc.getElementsByTagName("comments").item(0).setTextContent(comments);

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public File getCompanyDir() {
		return this.companyDir;
	}

	/**
	 * Get the test comments from the given test folder
	 * @param  id The name of the folder
	 * @return A string of the comments
	 */
	public String readComments(String id) {
		try {
    		File testDir = new File(dataDir+"/"+id);
    		String filename = id+".xml";
    		File file = new File(testDir, filename);

			Document doc = builder.parse(file);
			Node nodes =  doc.getElementsByTagName("comments").item(0);
			return nodes.getTextContent();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return "";
    	}
    }

	public File getTestDir()
	{
		return testDir;
	}

	/**
	 * Get the array holding the location details of an object:
	 * longitude, latitude, altitude, accuracy
	 *
	 * @param id The name of the object
	 * @return String array with the location details
	 */
	public String[] getObjectLocation(String id) {
		try {
			File file = new File(testDir, testFileName);
    		Document doc = builder.parse(file);

			Element objectNode = doc.getElementById(id);
			NodeList values =  objectNode.getChildNodes();

			String[] result = new String[4];
			if (values.getLength() > 2) {
				result[0] = values.item(1).getTextContent();	// longitude
				result[1] = values.item(2).getTextContent();	// latitude
				result[2] = values.item(3).getTextContent();	// altitude
				result[3] = values.item(4).getTextContent();	// accuracy
			} else {
				result[0] = "";
				result[1] = "";
				result[2] = "";
				result[3] = "";
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getLastReadingNumber(){
		return this.lastReadingNumber;
	}

	public void setObjectId(String id) {
		this.objectId = id;
	}



	/*
	 * Return the comments from the current test
	 */
	public String getComments() {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			Node comments = doc.getElementsByTagName("comments").item(0);

			return comments.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Return if the test file has an object name
	 * @param  id The object id
	 * @return If the object exists in the test xml file
	 */
	public boolean hasObject(String id) {
		boolean hasObject = false;
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);
			// The result depends on the parser treating "id" as an ID attribute; without that this
			// returns false even when the object exists, and saveReading would then add another
			// "object".
			Element element = doc.getElementById(id);
			if (element != null) hasObject = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasObject;
	}

	/*********************************
	 * Methods for the objects on a test xml file
	 *********************************/

	/*
	 * Return the id of the current object
	 */
	public String getObjectId()
	{
		return objectId;
	}

	public boolean containsOperator(String op){
		String[] operators = getOperatorNames();

		// getOperatorNames returns null on a parse error, and this loop would then throw.
		for(String operator : operators){

			if (operator.replace(" " + activity.getResources().getString(R.string.defaults), "").equals(op)) return true;
			
		}

		return false;
	}

	// Return the object name changed to a file parsable format
	public String getObjectKey() {
		return AppUtils.toFileName(objectId);
	}

	/**
	 * Return if a test site with the given name exists
	 *
	 * @param site The test site name
	 * @return true if the site is in the test sites file
	 */
	public boolean containsTestSite(String site){
		// The list has a leading blank entry, so an empty site name always counts as present.
		String[] siteNames = getTestSiteNamesWithBlank();

		for(String siteName : siteNames){

			if (siteName.equals(site)) return true;
			
		}

		return false;
	}

	public File getObjectPhotoFile(String id) {
		String filename = AppUtils.toFileName(id)+".jpg";
    	File dir = this.getTestDir();
    	File file = new File(dir, filename);
    	return file;
	}

	/**
	 * Get all of the ids of the objects
	 * @return an array of object ids
	 */
	public String[] getObjectIds() {
		try {
			File file = new File(testDir, testFileName);
    		Document doc = builder.parse(file);

			Node objectsNode = doc.getElementsByTagName("objects").item(0);
			NodeList objects =  objectsNode.getChildNodes();
			String[] result = new String[objects.getLength()];
			for (int i=0; i<objects.getLength(); i++) {
				result[i] = objects.item(i).getFirstChild().getTextContent();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Return the snapshot file from a test with the given id
	 * @param  id The id of the test folder
	 * @return The file of the snapshot
	 */
	public File getSnapshotFile(String id) {
		String filename = AppUtils.toFileName("snapshot")+".jpg";
    	File file = new File(dataDir+"/"+id, filename);
    	return file;
	}

	/**
	 * Return list of object ids
	 *
	 * @return the object ids, or a list with one empty entry on error
	 */
	public List<String> getObjectIdList(){

		List<String>list = new ArrayList<String>();

		try{

			File file = new File(testDir, testFileName);

			Document doc = builder.parse(file);

			Node objectsNode = doc.getElementsByTagName("objects").item(0);

			NodeList objectIds =  objectsNode.getChildNodes();

			for(int i = 0; i < objectIds.getLength(); i++){

				list.add(objectIds.item(i).getFirstChild().getTextContent());
			
			}

		}catch(Exception e){
			e.printStackTrace();
			// On error the list holds a single empty id, so callers see one entry, not an empty
			// list.
			list.add("");
		}

		return list;
	}

	/**
	 * Return the names of the files in the data folder
	 *
	 * @return the sorted test folders, or null on error
	 */
	public ArrayList<TestFile> listTests() {

		try{

			String[] list = dataDir.list();

			// list() returns null when dataDir is missing, and sort then throws, giving null.
			// Folder names begin with the site then the date, so sorting orders by site and then
			// by time.
			Arrays.sort(list);

			ArrayList<TestFile> result = new ArrayList<TestFile>();
			for (int i=0; i<list.length; i++) {
				result.add(new TestFile(list[i]));
			}
			return result;

		}catch(Exception e){

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Get the readings for an object id
	 * @param  id The id of the object to find the readings for
	 * @return an array of Reading objects
	 */
	public ArrayList<Reading> getObjectReadings(String id) {
		try {
    		File file = new File(testDir, testFileName);
    		Document doc = builder.parse(file);

			ArrayList<Reading> readings = new ArrayList<Reading>();

			NodeList objects = doc.getElementsByTagName("objects").item(0).getChildNodes();
			for (int i = 0; i < objects.getLength(); i++) {
				Node object = objects.item(i);
				Node nameNode = object.getFirstChild();
				String name = nameNode.getTextContent();
				if (id.equals(name)) {

					NodeList readingNodes = object.getLastChild().getChildNodes();
					for (int ii=0; ii<readingNodes.getLength(); ii++) {
						Node rNode = readingNodes.item(ii);
						Node numberNode = rNode.getFirstChild();
						Node dateNode = numberNode.getNextSibling();
						Node typeNode = dateNode.getNextSibling();
						Node distanceNode = typeNode.getNextSibling();
						Node frequencyNode = distanceNode.getNextSibling();
						Node voltageNode = frequencyNode.getNextSibling();
						Node resultNode = voltageNode.getNextSibling();
						Node f270Node = resultNode.getNextSibling();
						Node f570Node = f270Node.getNextSibling();
						Node f870Node = f570Node.getNextSibling();
						Node f1170Node = f870Node.getNextSibling();
						Node f1470Node = f1170Node.getNextSibling();

						// The file name pattern must match deleteReadingFile and the "object_"
						// prefix test in deleteObject, or annotations are missed or left behind.
						String audioName = "object_"+AppUtils.toFileName(name)+"_test-"+numberNode.getTextContent()+"_annotation.3gp";
						File audioFile = new File(testDir, audioName);
						String audioPath = "";
						if (audioFile.exists()) {
							audioPath = audioFile.toString();
						}

						int number = Integer.parseInt(numberNode.getTextContent());
						Reading r = new Reading(number);
						// The object id is stored as the reading's object name.
						r.setObjectName(id);
						r.setAudioPath(audioPath);
						r.setDate(dateNode.getTextContent());
						r.setType(typeNode.getTextContent());
						r.setDistance(distanceNode.getTextContent());
						r.setFrequency(frequencyNode.getTextContent());
						r.setVoltage(voltageNode.getTextContent());
						r.setResult(resultNode.getTextContent());
						r.set270Hz(f270Node.getTextContent());
						r.set570Hz(f570Node.getTextContent());
						r.set870Hz(f870Node.getTextContent());
						r.set1170Hz(f1170Node.getTextContent());
						r.set1470Hz(f1470Node.getTextContent());

						readings.add(r);
					}
				}

			}
			return readings;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the file of the current photo
	 * @return A file that represents the photo to the object
	 */
	public File getCurrentPhotoFile() {
    	String filename = AppUtils.toFileName(objectId)+".jpg";
    	File file = new File(testDir, filename);
    	return file;
	}


	public boolean removeOperator(String opname)
	{
		try{

			File file = new File(libDir, companyFileName);

			Document doc = builder.parse(file);

			Node operatorsNode = doc.getElementsByTagName("operators").item(0);

			NodeList operators = operatorsNode.getChildNodes();

			for (int i = 0; i < operators.getLength(); i++){

				Node currentOperator = operators.item(i);

				// The same live-list shift applies here: after a removal, index i now holds the
				// next operator and i++ passes over it. The name is read as operator > first child
				// element > its text node, which is the layout addOperator writes.
				if(opname.equals(currentOperator.getFirstChild().getFirstChild().getNodeValue()))
				{

					operatorsNode.removeChild(currentOperator);

				}

			}

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(new File(libDir, companyFileName))));

			return true;

		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns Equipment Label
	 */

	public String getEquipmentLabel(){
		return equipmentModel + " - " + serialNumber;
	}

	// Delete an object from a test folder
	public boolean deleteObject(String objId) {
		try {
			File file = new File(testDir, testFileName);
			Document doc = builder.parse(file);

			// remove the object node from the test file
			Node objectsNode = doc.getElementsByTagName("objects").item(0);

			// doc.getElementById only finds the object if the parser knows "id" is an ID
			// attribute; a document parsed with no DTD or schema normally declares none, so this
			// can return null and removeChild then throws, which the catch turns into false with
			// nothing deleted.
			objectsNode.removeChild(doc.getElementById(objId));

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			// Photo and audio files are removed only after the XML has been saved, so a failed
			// save leaves them in place.
			File file2 = this.getObjectPhotoFile(objId);
			if (file2.exists()) file2.delete();

			// delete all of the audio files for the object
			String fileName = AppUtils.toFileName(objId);
			if (testDir.isDirectory()) {
				File[] files = testDir.listFiles();
				for (File f : files) {
					String name = f.getName();
					// Only files named for this object and followed by "_test-" are matched,
					// so audio of objects such as "ab" is kept when "a" is deleted.
					if (name.startsWith("object_"+fileName+"_test-")) {
						File audioFile = new File(testDir, name);
						if (audioFile.exists()) audioFile.delete();
					}
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Make sure that the company file is created
	public boolean createCompanyFile()
	{
		try
		{
			File file = new File(libDir, companyFileName);

			if (file.exists()) return true;

			Document doc = builder.newDocument();
			Element rootElement = doc.createElement("companydata");
			doc.appendChild(rootElement);

			Element company = doc.createElement("companydetails");
			rootElement.appendChild(company);

			company.appendChild(this.createTextElement("company", "", doc));
			company.appendChild(this.createTextElement("address", "", doc));
			company.appendChild(this.createTextElement("city", "", doc));
			company.appendChild(this.createTextElement("state", "", doc));
			company.appendChild(this.createTextElement("zipcode", "", doc));
			company.appendChild(this.createTextElement("phone", "", doc));
			company.appendChild(this.createTextElement("fax", "", doc));

			Element doperators = doc.createElement("operators");
			rootElement.appendChild(doperators);

			// Write file method
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Only the root element is serialized, not the whole Document; the string is then
			// written with the platform default charset.
			DOMSource source = new DOMSource(doc.getDocumentElement());
			ByteArrayOutputStream strResult = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(strResult);
			transformer.transform(source, result);

			String xmlDoc = strResult.toString();
			FileOutputStream fop = new FileOutputStream(file);
			fop.write(xmlDoc.getBytes());
			fop.close();

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Get the fields for a test operator
	 *
	 * @param name The operator's name
	 * @return extension and email of the operator
	 */
	public String[] getOperatorDetails(String name){
		try{

			// "operator" is the placeholder name saveReading gives an object; it is answered with
			// blanks and the company file is not opened.
			if (name.equals("operator")) return new String[] { "", "" };

			Document doc = builder.parse(new File(libDir, companyFileName));

			Node operatorNode = doc.getElementsByTagName("operators").item(0);

			NodeList operatorNodes = operatorNode.getChildNodes();

			String[] operatorDetails = new String[2];

			for(int i =0; i < operatorNodes.getLength(); i++){

				// Index i counts children of the first <operators> node, while the lookup below
				// counts every <operator> element in the document; the two agree only while
				// <operators> holds nothing but operator elements with no whitespace nodes.
				if(name.equals(operatorNodes.item(i).getFirstChild().getFirstChild().getNodeValue())){
					Node detail = doc.getElementsByTagName("operator").item(i);
					NodeList valueUncast = detail.getChildNodes();

					// Child 0 is <name>, so items 1 and 2 are <extension> and <email>, in the
					// order addOperator writes them.
					operatorDetails[0] = valueUncast.item(1).getTextContent();
					operatorDetails[1] = valueUncast.item(2).getTextContent();

					return operatorDetails;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// When the name is not found, three empties come back, but the matched case above returns
		// two; createTestFile only reads indexes 0 and 1, so both shapes work for it.
		return new String[] { "", "", "" };
	}

	/**
	 * Make sure that the test sites file is created
	 */

	public boolean createTestSitesFile()
	{		// Create the file
		try
		{
			File file = new File(libDir, testSitesFileName);

			if (file.exists()) return true;

			Document doc = builder.newDocument();
			// The root is left empty. Sites appended later are written without whitespace, which
			// the positional child lookups in this class depend on.
			Element rootElement = doc.createElement("testsites");

			// add test site nodes
			doc.appendChild(rootElement);

			// Write file method
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
			Log.e(logTag, e.getStackTrace().toString());
		}
		return false;
	}

	/**
	 * Get the details of an existing test site.
	 *
	 * @param name The test site name
	 * @return contact, address, city, state, zipcode, phone and fax, or null if not found
	 */

	public String[] getTestSiteDetails(String name){

		try{

			// "testsite" is the default site name createTestFolder uses when none was given, so it
			// is given seven blank fields and never looked up in the sites file.
			if (name.equals("testsite")) return new String[] { "", "", "", "", "", "", "" };

			Document doc = builder.parse(new File(libDir, testSitesFileName));

			Node testSiteNode = doc.getElementsByTagName("testsites").item(0);

			NodeList testSiteNodes = testSiteNode.getChildNodes();

			String[] siteDetails = new String[7];

			for(int i =0; i < testSiteNodes.getLength(); i++){

				// Like getOperatorDetails, index i must line up with document-wide <site>
				// elements; this holds only because createTestSitesFile writes a root with no
				// whitespace between sites.
				if(name.equals(testSiteNodes.item(i).getFirstChild().getFirstChild().getNodeValue())){

					Node detail = doc.getElementsByTagName("site").item(i);
					NodeList valueUncast = detail.getChildNodes();

					// Child 0 is <sitename>, so items 1 to 7 hold contact through fax, in the
					// order addTestSite appends them.
					siteDetails[0] = valueUncast.item(1).getTextContent();
					siteDetails[1] = valueUncast.item(2).getTextContent();
					siteDetails[2] = valueUncast.item(3).getTextContent();
					siteDetails[3] = valueUncast.item(4).getTextContent();
					siteDetails[4] = valueUncast.item(5).getTextContent();
					siteDetails[5] = valueUncast.item(6).getTextContent();
					siteDetails[6] = valueUncast.item(7).getTextContent();

					return siteDetails;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// A name not in the file returns null, and createTestFile then writes blank site
		// fields.
		return null;
	}


	/**
	 * Remove Test Site
	 */

	public boolean removeTestSite(String siteName){

		try{

			File file = new File(libDir, testSitesFileName);

			Document doc = builder.parse(file);

			Node testSitesNode = doc.getElementsByTagName("testsites").item(0);

			NodeList testSites = testSitesNode.getChildNodes();

			for (int i = 0; i < testSites.getLength(); i++){

				Node currentOperator = testSites.item(i);

				// Same live-list shift as removeOperator; a site straight after a removed
				// duplicate is not checked.
				if(siteName.equals(currentOperator.getFirstChild().getFirstChild().getNodeValue()))
				{
					testSitesNode.removeChild(currentOperator);

				}

			}

			// save it
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(doc), new StreamResult(new FileOutputStream(file)));

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	public String[] getCompanyInfo(){
		try{

			String[] companyInfo = new String[7];

			Document doc = builder.parse(new File(libDir, companyFileName));

			Node companyNode = doc.getElementsByTagName("company").item(0);
			companyInfo[0] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("address").item(0);
			companyInfo[1] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("city").item(0);
			companyInfo[2] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("state").item(0);
			companyInfo[3] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("zipcode").item(0);
			companyInfo[4] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("phone").item(0);
			companyInfo[5] = companyNode.getTextContent();

			companyNode = doc.getElementsByTagName("fax").item(0);
			companyInfo[6] = companyNode.getTextContent();

			return companyInfo;


		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	public void setDefaultOperator(String name) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String def = "";
		// Choosing the operator that is already the default clears it, so this call toggles the
		// default on and off.
		if (!name.equals(this.getDefaultOperator())) {
			def = name;
		}
		editor.putString("default_op", def);
		editor.commit();
	}

	public String[] getOperatorNames(){
		try{

			Document doc = builder.parse(new File(libDir, companyFileName));

			Node operatorNode = doc.getElementsByTagName("operators").item(0);

			NodeList nodes = operatorNode.getChildNodes();

			String[] operatorNames = new String[nodes.getLength()];

			for(int i = 0; i < nodes.getLength(); i++){

				Node currentOperator = nodes.item(i).getFirstChild().getFirstChild();
				// The default is marked by appending the localized "defaults" string, so an entry
				// from this array no longer equals the raw name; callers strip the mark.
				if (currentOperator.getNodeValue().equals(this.getDefaultOperator())) {
					operatorNames[i] = currentOperator.getNodeValue() + " " + activity.getResources().getString(R.string.defaults);
				} else {
					operatorNames[i] = currentOperator.getNodeValue();
				}
			}



			return operatorNames;

		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	public String[] getOperatorsOrderedByDefault(){
		try{

			NodeList testSitesNode = builder.parse(new File(libDir, companyFileName)).getElementsByTagName("operators");

			NodeList list = testSitesNode.item(0).getChildNodes();

			String[] result;

			// With a default set that names an existing operator, the array length equals the
			// operator count: slot 0 is the default and the loop fills slots 1 onward with the
			// others. For 3 operators with default "B", the result is {B, A, C}.
			if(!this.getDefaultOperator().equals("") && this.containsOperator(this.getDefaultOperator())){

				result = new String[list.getLength()];
				result[0] = this.getDefaultOperator();

			}else{

				// With no default, one extra slot is kept for a leading blank. For operators A and
				// B the result is {"", A, B}.
				result = new String[list.getLength() + 1];
				result[0] = "";

			}

			// the remaining operators follow the first entry in document order
			int index = 1;
			for(int i = 0; i < list.getLength(); i++){

				Node currentNode = list.item(i).getFirstChild().getFirstChild();

				// If the stored default names no existing operator, the blank-first layout is
				// used and all n names are written from index 1.
				if(!currentNode.getNodeValue().equals(this.getDefaultOperator())){
					result[index++] = currentNode.getNodeValue();
				}

			}


			return result;

		}catch(Exception e){
			Log.e("getOperatorsOrderByDef", e.toString());
			Log.e("getOperatorsOrderByDef", e.getMessage());
		}

		return new String[]{""};
	}

	/**
	 * Return list of test site names
	 *
	 * @return the test site names, or null on error
	 */
	public List<String> getTestSiteNames(){

		try{

			NodeList testSitesNode = builder.parse(new File(libDir, testSitesFileName)).getElementsByTagName("testsites");

			NodeList list = testSitesNode.item(0).getChildNodes();

			List<String>result = new ArrayList<String>();

			for(int i = 0; i < list.getLength(); i++){

				Node currentNode = list.item(i).getFirstChild().getFirstChild();

				result.add(currentNode.getNodeValue());

			}

			return result;

		}catch(Exception e){
			e.printStackTrace();
		}

		// Unlike getTestSiteNamesWithBlank, a read failure here returns null.
		return null;
	}

	/**
	 * Return edited list of test site names
	 *
	 * @return edited string array of test site names
	 */
	public String[] getTestSiteNamesWithBlank(){

		try{

			NodeList testSitesNode = builder.parse(new File(libDir, testSitesFileName)).getElementsByTagName("testsites");

			NodeList list = testSitesNode.item(0).getChildNodes();

			String[] result = new String[list.getLength() + 1];

			result[0] = "";

			for(int i = 0; i < list.getLength(); i++){

				Node currentNode = list.item(i).getFirstChild().getFirstChild();

				result[i + 1] = currentNode.getNodeValue();

			}

			return result;

		}catch(Exception e){
			e.printStackTrace();
		}

		// An error gives an empty array, not null, so containsTestSite can loop over it and
		// returns false.
		return new String[0];
	}

}
