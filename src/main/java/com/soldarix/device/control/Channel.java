package com.soldarix.device.control;

import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;

/**
 * A channel's voltage and resistance limit, with minute and second values kept as owned, final
 * objects.
 */
public class Channel extends ValueFormatter {

    private int voltage = 0;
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

    public double getResistanceLimit() {
        return this.resistanceLimit;
    }

    public String formatResistanceLimit() {
        // The limit is narrowed to float and shown with the same truncating ohm-scale formatter
        // as the other classes.
        return this.formatOhms((float) this.resistanceLimit);
    }

    public MinutesValue getSettings() {
        // Returns the owned instance itself, so callers change this channel's state directly.
        return settings;
    }

    public SecondsValue getOptions() {
        return options;
    }

}
