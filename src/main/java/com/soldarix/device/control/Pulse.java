/*
 * Holds a pulse setting: a base voltage, a peak voltage, a delay and a resistance limit, each
 * defaulting to zero. The voltages print as plain volts and the limit goes through the inherited
 * truncating ohm formatter.
 */
package com.soldarix.device.control;

public class Pulse extends ValueFormatter {

    private int voltage = 0, delay = 0, peakVoltage = 0;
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

    public void setPeakVoltage(int voltage) {
        this.peakVoltage = voltage;
    }

    public double getResistanceLimit() {
        return this.resistanceLimit;
    }

    public void setDelay(int time) {
        this.delay = time;
    }

    public String formatResistanceLimit() {
        // The limit is narrowed to float and shown with the inherited truncating formatter.
        return this.formatOhms((float) this.resistanceLimit);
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

    /**
     * The delay is printed as raw seconds, so 90 gives "90 s" rather than a duration text.
     */
    public String formatDelay() {
        return String.valueOf(this.delay) + " s";
    }

}
