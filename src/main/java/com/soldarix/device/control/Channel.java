package com.soldarix.device.control;

import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;

/**
 * A channel's voltage and current, with minute and second values kept as owned, final objects.
 */
public class Channel extends ValueFormatter {

    private int voltage = 0;
    private final MinutesValue settings = new MinutesValue();
    private final SecondsValue options = new SecondsValue();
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

    public double getCurrent() {
        return this.current;
    }

    public String formatCurrent() {
        // The current is narrowed to float and shown with the same truncating ohm-scale formatter
        // as the other classes.
        return this.formatOhms((float) this.current);
    }

    public MinutesValue getSettings() {
        // Returns the owned instance itself, so callers change this channel's state directly.
        return settings;
    }

    public SecondsValue getOptions() {
        return options;
    }

}
