package com.soldarix.device.control;

import com.soldarix.meter.FormatUtils;

/**
 * A voltage held for a span of time, with a resistance limit.
 */
public class Bias extends ValueFormatter {

    private int voltage = 0, span = 0;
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

    /**
     * The span is stored as given and rendered by FormatUtils.formatDuration.
     */
    public void setSpan(int time) {
        this.span = time;
    }

    public double getResistanceLimit() {
        return this.resistanceLimit;
    }

    public String formatResistanceLimit() {
        // The limit is narrowed to float before formatting, so very large or small values lose
        // precision.
        return this.formatOhms((float) this.resistanceLimit);
    }

    public int getSpan() {
        return this.span;
    }

    public String formatSpan() {
        return FormatUtils.formatDuration(this.span);
    }

}
