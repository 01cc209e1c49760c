/*
 * Holds one measurement as display-ready strings plus an optional file, notifying observers on
 * every set with a code that names the field: 0 label, 1 capacitance, 2 inductance, 3 resistance,
 * 4 impedance, 5 timestamp, 6 file. Protocol's parser fills the four measurement values and the
 * timestamp, so one parsed reply produces five notifications.
 */
package com.soldarix.protocol.meter;

import java.io.File;
import java.util.Observable;

public class Sample extends Observable {
    private File file;
    private String label;
    private String resistance;
    private String capacitance;
    private String inductance;
    private String impedance;
    private String timestamp;

    public Sample() {
    }

    public String getLabel() {
        return this.label;
    }

    public void setFile(File file) {
        this.file = file;
        // Because setChanged runs before every notify, observers hear each set, even one that
        // stores the same value again.
        this.setChanged();
        this.notifyObservers(6);
    }

    /**
     * The label is what SampleGroup.removeSample matches on.
     */
    public void setLabel(String label) {
        this.label = label;
        this.setChanged();
        this.notifyObservers(0);
    }

    public String getCapacitance() {
        return this.capacitance;
    }

    public void setCapacitance(String capacitance) {
        this.capacitance = capacitance;
        this.setChanged();
        this.notifyObservers(1);
    }

    public String getInductance() {
        return this.inductance;
    }

    public void setInductance(String inductance) {
        this.inductance = inductance;
        this.setChanged();
        this.notifyObservers(2);
    }

    public String getResistance() {
        return this.resistance;
    }

    public void setResistance(String resistance) {
        this.resistance = resistance;
        this.setChanged();
        this.notifyObservers(3);
    }

    public String getImpedance() {
        return this.impedance;
    }

    public void setImpedance(String impedance) {
        this.impedance = impedance;
        this.setChanged();
        this.notifyObservers(4);
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        this.setChanged();
        this.notifyObservers(5);
    }

    public File getFile() {
        return this.file;
    }
}
