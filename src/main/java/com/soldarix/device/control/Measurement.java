/*
 * Holds one reading of range, voltage, resistance and current, and turns each into display text.
 * formatSummary passes voltage and resistance to formatBoth, which asks toRangeIndex whether the
 * current counts as off. If it does, the text is a lower bound scaled from the voltage; otherwise
 * it is the measured resistance from formatMagnitude. isOff, formatCurrent and toRangeIndex all
 * use the same current threshold, so they agree on when nothing flows. The setters do no checks.
 */
package com.soldarix.device.control;

import com.soldarix.meter.FormatUtils;

public class Measurement {

    private int range;
    private int voltage;
    private double resistance, current;

    /**
     * An off reading gives an index of at least 1 and shows "> … Ω"; a live reading gets -1 and
     * shows the measured value. Index 1 prints a fixed 500 G text. Higher indexes are scaled by
     * 0.5 T, so 2 becomes "> " + 1 formatted + " TΩ".
     */
    private String formatBoth(int voltage, double resistance) {
        int rangeIndex = this.toRangeIndex(voltage);
        String text;
        if (rangeIndex > 0) {
            if (rangeIndex == 1) {
                text = "> 500 G";
            } else {
                text = "> " + FormatUtils.flexFormat.format(rangeIndex * 0.5) + " T";
            }
            text += "\u03a9";
        } else {
            text = this.formatMagnitude(resistance);
        }
        return text;
    }

    /**
     * The bands run upward and the first match wins. For example, 2.5E6 passes the 1.05E7 test, is
     * divided by 1E6, formatted with twoDecFormat and given " M" and then "Ω". Anything above
     * 9.5E11 is shown in T.
     */
    private String formatMagnitude(double resistance) {
        String text;
        if (resistance <= 9.5E5) {
            text = FormatUtils.intFormat.format(resistance / 1.0E3) + " k";
        } else if (resistance <= 1.05E7) {
            text = FormatUtils.twoDecFormat.format(resistance / 1.0E6) + " M";
        } else if (resistance <= 1.05E8) {
            text = FormatUtils.oneDecFormat.format(resistance / 1.0E6) + " M";
        } else if (resistance <= 1.05E9) {
            text = FormatUtils.intFormat.format(resistance / 1.0E6) + " M";
        } else if (resistance <= 1.05E10) {
            text = FormatUtils.twoDecFormat.format(resistance / 1.0E9) + " G";
        } else if (resistance <= 9.5E10) {
            text = FormatUtils.oneDecFormat.format(resistance / 1.0E9) + " G";
        } else if (resistance <= 9.5E11) {
            text = FormatUtils.intFormat.format(resistance / 1.0E9) + " G";
        } else {
            text = FormatUtils.twoDecFormat.format(resistance / 1.0E12) + " T";
        }
        text += "\u03a9";
        return text;

    }

    public int getRange() {
        return this.range;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * The range is passed to the shared duration formatter, so it is shown as a time rather than
     * as a number.
     */
    public String formatRange() {
        return FormatUtils.formatDuration(this.range);
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public double getResistance() {
        return this.resistance;
    }

    // Over-range step in units of 500 V (at least 1) when no current flows; -1 otherwise.
    public int toRangeIndex(int voltage) {
        int rangeIndex;
        if (this.current < 9.999999999999999e-10) {
            // Integer division rounds the step down, and a remainder of at least 90% of 500 adds
            // one. So 950 V goes from 1 to 2, while 200 V gives 0 and is raised to 1 by the clamp
            // below.
            rangeIndex = voltage / 500;
            if ((double) (voltage % 500) / 500 >= 0.9) {
                rangeIndex += 1;
            }
            if (rangeIndex < 1) {
                rangeIndex = 1;
            }
        } else {
            rangeIndex = -1;
        }
        return rangeIndex;
    }

    public String formatSummary() {
        return this.formatBoth(this.voltage, this.resistance);
    }

    public int getVoltage() {
        return this.voltage;
    }

    /**
     * Up to 999 V the value shows as whole volts. Larger values are divided by 1000 and shown in
     * kV, using twoDecFormat up to 9999 V and oneDecFormat above that. So 2500 V becomes 2.5
     * formatted by twoDecFormat plus " kV".
     */
    public String formatVoltage() {
        return (this.voltage <= 999 ? FormatUtils.intFormat.format(this.voltage)
                + " V" : (this.voltage <= 9999 ? FormatUtils.twoDecFormat
                        : FormatUtils.oneDecFormat).format(this.voltage / 1.0E3)
                + " kV");
    }

    public double getCurrent() {
        return this.current;
    }

    /**
     * Below 1e-9 A the reading counts as off, which matches isOff. The nA bands multiply by 1e9,
     * the µA bands by 1e6, and the rest is shown in mA. For 5e-8 A the first nA band applies, and
     * 50 is formatted with oneDecFormat.
     */
    public String formatCurrent() {
        String text;
        if (this.current < 9.999999999999999e-10) {
            text = "0 A";
        } else if (this.current < 9.909999999999998e-08) {
            text = FormatUtils.oneDecFormat.format(1.0000000000000001E09 * this.current) + " nA";
        } else if (this.current < 9.900999999999998e-07) {
            text = FormatUtils.intFormat.format(1.0000000000000001E09 * this.current) + " nA";
        } else if (this.current < 9.91E-6) {
            text = FormatUtils.twoDecFormat.format(1.0E6 * this.current) + " " + "\u00b5" + "A";
        } else if (this.current < 9.991E-5) {
            text = FormatUtils.oneDecFormat.format(1.0E6 * this.current) + " " + "\u00b5" + "A";
        } else if (this.current < 9.901E-4) {
            text = FormatUtils.intFormat.format(1.0E6 * this.current) + " " + "\u00b5" + "A";
        } else {
            text = FormatUtils.twoDecFormat.format(1000 * this.current) + " mA";
        }
        return text;
    }

    @Override
    public int hashCode() {
        // Only range and resistance feed the hash, with resistance folded by XOR of the high and
        // low halves of its 64-bit pattern. Voltage and current are left out.
        int code = 7;
        code = 67 * code + this.range;
        code = 67 * code
                + (int) (Double.doubleToLongBits(this.resistance) ^ Double.doubleToLongBits(this.resistance) >>> 32);
        return code;
    }

    public boolean isOff() {
        return this.current < 9.999999999999999e-10;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof rejects null and also accepts subclasses.
        if (!(obj instanceof Measurement)) {
            return false;
        }
        final Measurement other = (Measurement) obj;
        if (this.range != other.range) {
            return false;
        }
        // The doubles are compared with != directly, so the stored values must match exactly.
        if (this.resistance != other.getResistance()) {
            return false;
        }
        if (this.current != other.getCurrent()) {
            return false;
        }
        return this.voltage == other.getVoltage();
    }
}
