/*
 * A value holder for one meter reading: elapsed seconds, resistance, current, loop current, a
 * status code and an id. Its format methods hand each field to DisplayFormat, and formatValue uses
 * the status to choose between resistance text and a status label. Equality compares the five
 * reading fields and leaves out the id.
 */
package com.soldarix.meter.display;

import java.util.Locale;

/**
 * Holds one reading; id starts at -1, and that marks it unset.
 */
public class Measurement {
    private int elapsedSeconds;
    private double resistance;
    private double current;
    private double loopCurrent;
    private int status;
    private int id = -1;

    public Measurement() {
    }

    /**
     * The id is not set here, so a reading built this way stays at -1 until setId is called.
     */
    public Measurement(int elapsedSeconds, double resistance, double current, double loopCurrent, int status) {
        super();
        this.elapsedSeconds = elapsedSeconds;
        this.resistance = resistance;
        this.current = current;
        this.loopCurrent = loopCurrent;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    /**
     * The dash placeholder is the same text formatResistance returns for a negative resistance.
     */
    public String formatCurrentOrDash(boolean show) {
        if (show) {
            // The loop current is printed with the ampere format.
            return DisplayFormat.formatAmpere(loopCurrent);
        }
        return "- - -";
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setLoopCurrent(double loopCurrent) {
        this.loopCurrent = loopCurrent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    /**
     * The value is shown as minutes and seconds, so 75 gives "01:15".
     */
    public String formatTime() {
        return DisplayFormat.formatSeconds(elapsedSeconds);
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
            if (elapsedSeconds != that.elapsedSeconds) {
                return false;
            } else if (resistance != that.getResistance()) {
                return false;
            } else if (current != that.getCurrent()) {
                return false;
            } else if (loopCurrent != that.getLoopCurrent()) {
                return false;
            } else if (status != that.getStatus()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * This formats current, not loop current, with one decimal up to 20 A and whole amps above
     * that.
     */
    public String formatCurrentValue() {
        return DisplayFormat.formatCurrent(current);
    }

    public double getLoopCurrent() {
        return loopCurrent;
    }

    public double getResistance() {
        return resistance;
    }

    public String formatValue() {
        // Status 0 formats the resistance; any other status returns a label (1 wait, 2
        // OVER, 4 LOW, other values empty).
        if (status == 0) {
            return DisplayFormat.formatResistance(resistance);
        } else {
            // The label language comes from the JVM default locale, not from any setting held by
            // the meter.
            return DisplayFormat.getLocalizedLabel(status, Locale.getDefault().getLanguage());
        }
    }

}
