package com.soldarix.device.control;

/**
 * A pulse step with a base voltage, a peak voltage and a delay in seconds.
 */
public class Pulse extends ValueFormatter {

    private int voltage = 0, delay = 0, peakVoltage = 0;
    private double current = 0;

    public int getVoltage() {
        return this.voltage;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public String formatVoltage() {
        return String.valueOf(this.voltage) + " V";
    }

    /**
     * Stored independently of voltage; no ordering between the two is enforced here.
     */
    public void setPeakVoltage(int voltage) {
        this.peakVoltage = voltage;
    }

    public double getCurrent() {
        return this.current;
    }

    public void setDelay(int time) {
        this.delay = time;
    }

    public String formatCurrent() {
        // The current is narrowed to float and shown with the inherited truncating formatter.
        return this.formatOhms((float) this.current);
    }

    public int getPeakVoltage() {
        return this.peakVoltage;
    }

    public String formatPeakVoltage() {
        return String.valueOf(this.peakVoltage) + " V";
    }

    public int getDelay() {
        return this.delay;
    }

    public String formatDelay() {
        // The delay is shown as raw whole seconds, unlike the span durations elsewhere, which use
        // formatDuration.
        return String.valueOf(this.delay) + " s";
    }

}
