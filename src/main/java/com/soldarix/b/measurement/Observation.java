/*
 * Holds one device observation: the inherited identity fields, a private Settings2 header, a flag
 * word with its cached bits, summary values, two calibration offsets and an ordered list of Sample
 * entries. addEntry keeps the list free of back-to-back entries with the same sample count by
 * replacing the last one. setFlags must run before isFlagSet or isFlagAltSet, because only it
 * fills the bit array.
 */
package com.soldarix.b.measurement;

import com.soldarix.meter.Calibration;
import com.soldarix.meter.DeviceInfo;
import com.soldarix.meter.HexCodec;

import java.util.ArrayList;
import java.util.Date;

public class Observation extends DeviceInfo {

    public Settings2 getHeader() {
        // Null until copyHeader has been called.
        return header;
    }

    public void setLowOffset(double val) {
        calibrationLow.setValue(val);
    }

    public void setFlags(int flags) {
        this.flags = flags;
        // The bits are derived here once, so isFlagSet and isFlagAltSet reflect the last value
        // passed in.
        flagBits = HexCodec.toBits(flags);
    }

    public void copyHeader(Settings2 header) {
        // A fresh Settings2 receives only date, mode, secondary value, range, thresholds, offsets,
        // last range and index; selection and the enabled flag stay at the new object's defaults.
        this.header = new Settings2();
        this.header.setDate( header.getDate() );
        this.header.setMode( header.getMode());
        this.header.setSecondaryValue( header.getSecondaryValue());
        this.header.setRange( header.getRange() );
        this.header.setThresholds( header.getThresholds() );
        this.header.setOffsets( header.getOffsets() );
        this.header.setLastRange( header.getLastRange() );
        this.header.setIndex( header.getIndex() );
    }

    public void addEntry(Sample entry) {
        // Replaces instead of appending when the new sample count equals the last entry's: counts
        // 5, 6 followed by another 6 leave 5 and the new 6. Only the last entry is compared, so an
        // earlier equal count stays.
        if(entries.size() > 0){
            int lastIndex = entries.size() - 1;
            int lastValue = entries.get(lastIndex).getSampleCount();
            if(entry.getSampleCount() == lastValue) {
                entries.remove(lastIndex);
            }
        }
        entries.add(entry);
    }

    @Override
    public void setTimestamp(Date timestamp) {
        // Stored in timestamp3, the field getTimestamp returns.
        this.timestamp3 = timestamp;
    }

    public Sample lastEntry() {
        // Throws IndexOutOfBoundsException while no entry has been added.
        return entries.get(entries.size() - 1 );
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public ArrayList<Sample> getEntries() {
        // Returns the live list, so changes made through it bypass the duplicate check in
        // addEntry.
        return entries;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setIndex(int index) {
        this.sequence = index;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public double getLowOffset() {
        return calibrationLow.getValue();
    }

    public void setAverageValue(double averageValue) {
        this.averageValue = averageValue;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public Date getTimestamp() {
        return timestamp3;
    }

    public double getHighOffset() {
        return calibrationHigh.getValue();
    }

    public int getIndex() {
        return sequence;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getAverageValue() {
        return averageValue;
    }

    public double getLastValue() {
        return lastValue;
    }

    public boolean isFlagSet() {
        // Throws NullPointerException until setFlags has been called.
        return flagBits[0];
    }

    public boolean isFlagAltSet() {
        return flagBits[1];
    }

    public int getFlags() {
        return flags;
    }

    public int getCount() {
        return count;
    }
    @Override
    public int getPatchVersion() {
        return patchVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }
    private Settings2 header;
    private boolean[] flagBits;
    private String label = "";
    private String note = "";
    private String tag = "";
    private ArrayList<Sample> entries = new ArrayList<>();


    public Observation(){
        // Both calibrations are final, so every constructor must create them; the two constructors
        // use the same arguments.
        calibrationLow = new Calibration(1, -0.1);
        calibrationHigh = new Calibration(2, -0.1);
    }
    public Observation(String modelName, String serialNumber){
        this.modelName = modelName;
        this.serialNumber = serialNumber;
        calibrationLow = new Calibration(1, -0.1);
        calibrationHigh = new Calibration(2, -0.1);
    }

    private int flags;
    private int count;
    private Date timestamp3;
    private double minValue = 0.0;
    private double maxValue = 0.0;
    private double averageValue = 0.0;
    private double lastValue = 0.0;
    private int sequence;
    private final Calibration calibrationLow;
    private final Calibration calibrationHigh;
}
