/*
 * Holds one observation: a header of station id, timestamp and record count (which
 * StationProtocol's parseHeader sets), optional bounds, an offset, location values, and two
 * ordered lists whose adders filter and collapse entries. The pressure and wind summaries are
 * allocated once per instance and overwritten field by field through the copy methods, so objects
 * handed out by their getters reflect later copies. The format methods turn stored values into
 * display strings through FormatUtils or String.format. The four location strings stay empty while
 * accuracy is 0.
 */
package com.soldarix.device.control;

import com.soldarix.DeviceIdentity;
import com.soldarix.measure.CurrentReading;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;
import com.soldarix.meter.FormatUtils;

import java.util.ArrayList;
import java.util.Date;

public class Observation {
    private final DeviceIdentity transport;

    private int stationId;
    private Date timestamp;
    private int count;

    private String label = "";
    private String sourceName = "";
    private String remark = "";
    /**
     * Starts at -15 until setOffset runs; formatOffset hands the stored int to
     * FormatUtils.formatCapacity.
     */
    private int offset = -15;
    /**
     * Minimum and maximum both start at -1 and keep it until their setters run; formatMinimum and
     * formatMaximum format whatever is stored, that default included.
     */
    private double minimum = -1;
    private double maximum = -1;
    /**
     * Both lists are returned directly by their getters, so changes made through getLevels or
     * getSamples bypass the filtering in addLevel and addSample.
     */
    private ArrayList<CurrentReading> levels = new ArrayList<>();
    private ArrayList<Measurement> samples = new ArrayList<>();
    private final SecondsValue pressureSummary;
    private final MinutesValue windSummary;
    private double latitude = 0;
    private double altitude = 0;
    private double longitude = 0;
    private double accuracy = 0;

    public Observation(DeviceIdentity transport) {
        this.transport = transport;
        this.pressureSummary = new SecondsValue();
        this.windSummary = new MinutesValue();
    }

    public DeviceIdentity getTransport() { return transport; }

    public String formatTimestamp(String template) { return FormatUtils.formatDate(timestamp, template); }

    public void setMinimum(double next_min) { this.minimum = next_min; }

    public void setStationId(int stationId) { this.stationId = stationId; }

    /**
     * Keeps only ranges of at least 10 that are multiples of 5, and a range equal to the last kept
     * one replaces it. Only the last entry is compared: adding ranges 10, 15, 15, 12, 10 leaves
     * 10, the second 15, then 10, since 12 is dropped and the final 10 differs from 15.
     */
    public void addSample(Measurement next_sample) {
        if(next_sample.getRange() < 10) return;
        if(next_sample.getRange() % 5 != 0) return;
        if(samples.size() > 0) {
            int last_measurement = samples.size() - 1;
            int last_range = (samples.get(last_measurement)).getRange();
            int range = next_sample.getRange();
            if(range == last_range) samples.remove(last_measurement);
        }
        samples.add(next_sample);
    }

    public void addLevel(CurrentReading next_level) {
        // Times below 1 are ignored. A time equal to that of the last kept level replaces that
        // level instead of being appended.
        if(next_level.getTime() < 1) return;
        if(levels.size() > 0) {
            int last_level = levels.size() - 1;
            int last_time = levels.get(last_level).getTime();
            int time = next_level.getTime();
            // As with samples, only the neighbouring entry is checked, so times 3, 4, 3 are all
            // kept.
            if(time == last_time) { levels.remove(last_level); }
        }
        levels.add(next_level);
    }

    /**
     * Copies value, seconds and second interval one at a time; the argument itself is not kept, so
     * later changes to it do not reach this observation.
     */
    public void copyPressureSummary(SecondsValue pressureSummary) {
        this.pressureSummary.setValue(pressureSummary.getValue());
        this.pressureSummary.setSeconds(pressureSummary.getSeconds());
        this.pressureSummary.setSecondInterval(pressureSummary.getSecondInterval());
    }

    public void copyWindSummary(MinutesValue windSummary) {
        this.windSummary.setValue(windSummary.getValue());
        this.windSummary.setMinutes(windSummary.getMinutes());
        this.windSummary.setSecondInterval(windSummary.getSecondInterval());
    }

    public void setTimestamp(Date next_time) { this.timestamp = next_time; }

    public int getStationId() {return stationId; }

    public void setMaximum(double next_max) { this.maximum = next_max; }

    public void setOffset(int offset) { this.offset = offset; }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public void setCount(int next_records) { this.count = next_records; }

    public ArrayList<CurrentReading> getLevels() { return levels; }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * Requires at least one sample: on an empty list the index is -1 and ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public Measurement getLatestSample() {
        int last_sample = (samples.size() - 1);
        return samples.get(last_sample);
    }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public ArrayList<Measurement> getSamples() { return samples; }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public SecondsValue getPressureSummary() { return pressureSummary; }

    public MinutesValue getWindSummary() { return windSummary; }

    public int getOffset() { return offset; }

    public String formatOffset() { return FormatUtils.formatCapacity(offset); }

    public double getMinimum() {
        return minimum;
    }

    public String formatMinimum() {
        return FormatUtils.formatValue(minimum);
    }

    public double getMaximum() {
        return maximum;
    }

    public String formatMaximum() {
        return FormatUtils.formatValue(maximum);
    }

    public int getCount() {
        return count;
    }

    public double getLatitude() { return latitude; }

    public double getAltitude() { return altitude; }

    public double getLongitude() { return longitude; }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * The longitude and altitude strings are also gated on accuracy: with an accuracy of 0 they
     * are empty even if a longitude or altitude is set.
     */
    public String formatLongitude() { return accuracy != 0 ? "" + (longitude) : ""; }

    /**
     * String concatenation prints the double with Double.toString, so 51.5 becomes "51.5".
     */
    public String formatLatitude() { return accuracy != 0 ? "" + latitude : ""; }

    /**
     * One decimal in the default locale, so 12.34 gives "12.3 m"; any nonzero accuracy, negative
     * included, enables it.
     */
    public String formatAltitude() { return accuracy != 0 ? String.format("%.1f m", altitude) : ""; }

    public String formatAccuracy() {
        // An accuracy of 4 gives "± 4.0 m"; only exactly 0 yields the empty string.
        return accuracy != 0 ? String.format("± %.1f m", accuracy) : "";
    }
}
