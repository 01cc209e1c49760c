/*
 * Holds the state of one open measurement session: site, operator and equipment text fields, the
 * input and output files, and at most one current SampleGroup. Observers registered through
 * java.util.Observable hear about changes only through codes 1 and 2 from the group and site-name
 * methods, and through all three codes from reset. The other setters change fields silently, so a
 * view that shows them must re-read the getters after any code. A group must exist, through
 * createGroup or setGroup, before setGroupName or getGroupName is called.
 */
package com.soldarix.protocol.meter;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Observer codes: 1 group changed, 2 site name changed, 3 sent on construction and reset. Most other
 * setters notify nobody.
 */
public class Document2 extends Observable {
    /**
     * Cleared by reset and otherwise changed only through setModified, which notifies no
     * observers.
     */
    private boolean modified = false;
    private String siteName = "";
    private String operatorName = "";
    private String operatorEmail = "";
    private String operatorExtension = "";
    private String siteContact = "";
    private String siteAddress = "";
    private String siteCity = "";
    private String siteState = "";
    private String siteZip = "";
    private String sitePhone = "";
    private String siteFax = "";
    private String equipmentModel = "";
    private String equipmentSerial = "";
    private File inputFile;
    private File outputFile;
    private ArrayList<Sample> samples = new ArrayList<>();
    /**
     * The single current group: null until createGroup or setGroup, and null again after reset or
     * a matching closeGroup.
     */
    private SampleGroup group;

    public Document2() {
        this.setChanged();
        this.notifyObservers(1);
        this.notifyObservers(2);
        this.notifyObservers(3);
    }

    public void reset() {
        this.inputFile = null;
        this.outputFile = null;
        this.group = null;
        this.samples = null;
        this.modified = false;
        this.siteName = "";
        this.operatorName = "";
        this.operatorEmail = "";
        this.operatorExtension = "";
        this.siteContact = "";
        this.siteAddress = "";
        this.siteCity = "";
        this.siteState = "";
        this.siteZip = "";
        this.sitePhone = "";
        this.siteFax = "";
        this.equipmentModel = "";
        this.equipmentSerial = "";
        // Observable clears its changed flag after every notifyObservers call, so setChanged is
        // repeated before each code; without it only code 1 would reach observers.
        this.setChanged();
        this.notifyObservers(1);
        this.setChanged();
        this.notifyObservers(2);
        this.setChanged();
        this.notifyObservers(3);
    }

    /**
     * Replaces any current group, dropping the old one rather than closing it; observers get code
     * 1 even when the same group is set again.
     */
    public void setGroup(SampleGroup group) {
        this.group = group;
        this.setChanged();
        this.notifyObservers(1);
    }

    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * Makes a fresh, empty SampleGroup with the given name the current group, discarding any
     * previous one, then reports code 1.
     */
    public void createGroup(String name) {
        SampleGroup group = new SampleGroup();
        group.setName(name);
        this.group = group;
        this.setChanged();
        this.notifyObservers(1);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getSiteName() {
        return this.siteName;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Renames the current group in place; with no group present this throws a NullPointerException
     * before any notification is sent.
     */
    public void setGroupName(String name) {
        this.group.setName(name);
        this.setChanged();
        this.notifyObservers(1);
    }

    public SampleGroup getGroup() {
        return this.group;
    }

    /**
     * Clears the group only if its name equals pathname; for example, a group named a.csv stays
     * open when closeGroup("b.csv") is called, and no code is sent.
     */
    public void closeGroup(String pathname) {
        if (this.group != null && this.group.getName().equals(pathname)) {
            this.group = null;
            this.setChanged();
            this.notifyObservers(1);
        }

    }

    /**
     * Needs a current group, like setGroupName.
     */
    public String getGroupName() {
        return this.group.getName();
    }

    /**
     * Among the text-field setters, only this one notifies observers, with code 2.
     */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
        this.setChanged();
        this.notifyObservers(2);
    }

    public File getInputFile() {
        return this.inputFile;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    public void setOperatorEmail(String operatorEmail) {
        this.operatorEmail = operatorEmail;
    }

    public String getOperatorName() {
        return this.operatorName;
    }

    public void setOperatorExtension(String operatorExtension) {
        this.operatorExtension = operatorExtension;
    }

    public String getOperatorEmail() {
        return this.operatorEmail;
    }

    public void setSiteContact(String siteContact) {
        this.siteContact = siteContact;
    }

    public String getOperatorExtension() {
        return this.operatorExtension;
    }

    public void setSiteAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    public String getSiteContact() {
        return this.siteContact;
    }

    public void setSiteCity(String siteCity) {
        this.siteCity = siteCity;
    }

    public String getSiteAddress() {
        return this.siteAddress;
    }

    public void setSiteState(String siteState) {
        this.siteState = siteState;
    }

    public String getSiteCity() {
        return this.siteCity;
    }

    public void setSiteZip(String siteZip) {
        this.siteZip = siteZip;
    }

    public String getSiteState() {
        return this.siteState;
    }

    public void setSitePhone(String sitePhone) {
        this.sitePhone = sitePhone;
    }

    public String getSiteZip() {
        return this.siteZip;
    }

    public void setSiteFax(String siteFax) {
        this.siteFax = siteFax;
    }

    public String getSitePhone() {
        return this.sitePhone;
    }

    public void setEquipmentModel(String equipmentModel) {
        this.equipmentModel = equipmentModel;
    }

    public String getSiteFax() {
        return this.siteFax;
    }

    public void setEquipmentSerial(String equipmentSerial) {
        this.equipmentSerial = equipmentSerial;
    }

    public String getEquipmentModel() {
        return this.equipmentModel;
    }

    public String getEquipmentSerial() {
        return this.equipmentSerial;
    }
}
