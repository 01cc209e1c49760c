/*
 * Holds a timed stage made of a voltage, a span in time units and a resistance limit, plus one
 * owned minutes value and one owned seconds value. The span is formatted as a duration and the
 * voltage as plain volts.
 */
package com.soldarix.device.control;

import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;
import com.soldarix.meter.FormatUtils;

/**
 * A timed step combining a voltage, a span and the resistance limit, plus owned minute and second
 * value objects.
 */
public class Stage extends ValueFormatter {

    private int voltage = 0, span = 0;
    /**
     * These objects are created once per Stage and never replaced. The getters hand out these same
     * instances, so callers change them in place.
     */
    private final MinutesValue settings = new MinutesValue();
    private final SecondsValue options = new SecondsValue();
    private double resistanceLimit = 0;

    public int getVoltage() {
        return this.voltage;
    }

    public void setResistanceLimit(double resistanceLimit) {
        this.resistanceLimit = resistanceLimit;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public String formatVoltage() {
        return String.valueOf(this.voltage) + " V";
    }

    public void setSpan(int time) {
        this.span = time;
    }

    public double getResistanceLimit() {
        return this.resistanceLimit;
    }

    /**
     * The limit is narrowed to float and then truncated, so 4.7e6 is divided by 1e6 to give 4.7,
     * which is cut to "4 MΩ".
     */
    public String formatResistanceLimit() {
        return this.formatOhms((float) this.resistanceLimit);
    }

    public int getSpan() {
        return this.span;
    }

    public String formatSpan() {
        return FormatUtils.formatDuration(this.span);
    }

    public MinutesValue getSettings() {
        return this.settings;
    }

    public SecondsValue getOptions() {
        return this.options;
    }

}
