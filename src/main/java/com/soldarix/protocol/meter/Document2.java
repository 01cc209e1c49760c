package com.soldarix.protocol.meter;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Observer codes: 1 group changed, 2 model changed, 3 sent on construction and reset. Most other
 * setters notify nobody.
 */
public class Document2 extends Observable {
    private boolean modified = false;
    private String model = "";
    private String operatorName = "";
    private String operatorEmail = "";
    private String operatorExtension = "";
    private String location = "";
    private String operator = "";
    private String comment = "";
    private String units = "";
    private String mode = "";
    private String range = "";
    private String status = "";
    private String equipmentModel = "";
    private String equipmentSerial = "";
    private File inputFile;
    private File outputFile;
    private ArrayList<Sample> samples = new ArrayList<>();
    private SampleGroup group;

    public Document2() {
        // Only the first notify is sent, since notifyObservers clears the changed flag; no
        // observer can be registered yet anyway.
        this.setChanged();
        this.notifyObservers(1);
        this.notifyObservers(2);
        this.notifyObservers(3);
    }

    public void reset() {
        this.inputFile = null;
        this.outputFile = null;
        this.group = null;
        // Sample list becomes null, not empty, so callers reading samples after reset must handle
        // null.
        this.samples = null;
        this.modified = false;
        this.model = "";
        this.operatorName = "";
        this.operatorEmail = "";
        this.operatorExtension = "";
        this.location = "";
        this.operator = "";
        this.comment = "";
        this.units = "";
        this.mode = "";
        this.range = "";
        this.status = "";
        this.equipmentModel = "";
        this.equipmentSerial = "";
        // setChanged is repeated before each notify because each notify clears the flag.
        this.setChanged();
        this.notifyObservers(1);
        this.setChanged();
        this.notifyObservers(2);
        this.setChanged();
        this.notifyObservers(3);
    }

    public void setGroup(SampleGroup group) {
        this.group = group;
        this.setChanged();
        this.notifyObservers(1);
    }

    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }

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

    public String getModel() {
        return this.model;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Throws NullPointerException when no group exists; getGroupName has the same precondition.
     */
    public void setGroupName(String name) {
        this.group.setName(name);
        this.setChanged();
        this.notifyObservers(1);
    }

    public SampleGroup getGroup() {
        return this.group;
    }

    public void closeGroup(String pathname) {
        // The group closes only when its name equals the given path; a group with a null name
        // throws here.
        if (this.group != null && this.group.getName().equals(pathname)) {
            this.group = null;
            this.setChanged();
            this.notifyObservers(1);
        }

    }

    public String getGroupName() {
        return this.group.getName();
    }

    public void setModel(String model) {
        this.model = model;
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

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOperatorExtension() {
        return this.operatorExtension;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getLocation() {
        return this.location;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getComment() {
        return this.comment;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getUnits() {
        return this.units;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getMode() {
        return this.mode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRange() {
        return this.range;
    }

    public void setEquipmentModel(String equipmentModel) {
        this.equipmentModel = equipmentModel;
    }

    public String getStatus() {
        return this.status;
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
