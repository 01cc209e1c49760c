/*
 * Base class that gives each subclass its own whole-number, round-down formatter for ohm values.
 */
package com.soldarix.device.control;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ValueFormatter {

    protected DecimalFormat formatter;

    public ValueFormatter() {
        this.formatter = new DecimalFormat("0");
        // DOWN truncates toward zero, so 1.9 shows as 1.
        this.formatter.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * The prefix is the largest one below the value. For example, 999999 divided by 1000 gives
     * 999.999, shown as "999 kΩ". Negative values fall into the k branch.
     */
    public String formatOhms(float ohms) {

        String text;
        if (ohms < 1.0e6f) {
            text = formatter.format(ohms / 1.0e3f) + " k";
        } else if (ohms < 1.0e9f) {
            text = formatter.format(ohms / 1.0e6f) + " M";
        } else if (ohms < 1.0e12f) {
            text = formatter.format(ohms / 1.0e9f) + " G";
        } else {
            text = formatter.format(ohms / 1.0e12f) + " T";
        }
        text += "\u03A9";
        return text;

    }

}
