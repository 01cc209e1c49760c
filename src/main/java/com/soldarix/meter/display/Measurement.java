package com.soldarix.meter.display;

import java.util.Locale;

/**
 * Holds one reading; range starts at -1, and that marks it unset.
 */
public class Measurement {
    private int type;
    private double voltage;
    private double current;
    private double resistance;
    private int scale;
    private int range = -1;

    public Measurement() {
    }

    public Measurement(int type, double voltage, double amperage, double resistance, int scale) {
        super();
        this.type = type;
        this.voltage = voltage;
        this.current = amperage;
        this.resistance = resistance;
        this.scale = scale;
    }

    public int getRange() {
        return range;
    }

    public String formatCurrentOrDash(boolean show) {
        if (show) {
            // The value shown is resistance, printed with the ampere format.
            return DisplayFormat.formatAmpere(resistance);
        }
        return "- - -";
    }

    public void setCurrent(double amperage) {
        this.current = amperage;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getScale() {
        return scale;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getType() {
        return type;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String formatTime() {
        // Type holds a time in seconds for this view.
        return DisplayFormat.formatSeconds(type);
    }

    public double getCurrent() {
        return current;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Measurement)) {
            return false;
        } else {
            Measurement that = (Measurement) other;
            if (type != that.type) {
                return false;
            } else if (voltage != that.getVoltage()) {
                return false;
            } else if (current != that.getCurrent()) {
                return false;
            } else if (resistance != that.getResistance()) {
                return false;
            } else if (scale != that.getScale()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public String formatCurrentValue() {
        return DisplayFormat.formatCurrent(current);
    }

    public double getResistance() {
        return resistance;
    }

    public double getVoltage() {
        return voltage;
    }

    public String formatValue() {
        // Scale 0 formats voltage as a resistance; any other scale returns a label (1 wait, 2
        // OVER, 4 LOW, other values empty).
        if (scale == 0) {
            return DisplayFormat.formatResistance(voltage);
        } else {
            return DisplayFormat.getLocalizedLabel(scale, Locale.getDefault().getLanguage());
        }
    }

}
