/*
 * Static helpers that turn meter values and dates into display strings, using shared DecimalFormat
 * instances that truncate rather than round.
 */
package com.soldarix.protocol.meter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ValueFormat {
    protected static final DecimalFormat localeFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    protected static final DecimalFormat twoDigitFormat;
    protected static final DecimalFormat integerFormat = new DecimalFormat("0");
    protected static final DecimalFormat oneDecimalFormat;
    protected static final DecimalFormat twoDecimalFormat;
    protected static final DecimalFormat threeDecimalFormat;

    static {
        localeFormat.setDecimalFormatSymbols(localeFormat.getDecimalFormatSymbols());

        // RoundingMode.DOWN cuts toward zero, so twoDecimalFormat prints 19.999 as 19.99; these
        // formats take their separators from the default locale.
        integerFormat.setRoundingMode(RoundingMode.DOWN);
        oneDecimalFormat = new DecimalFormat("0.0");
        oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        twoDecimalFormat = new DecimalFormat("0.00");
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        threeDecimalFormat = new DecimalFormat("0.000");
        threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        twoDigitFormat = new DecimalFormat("00");
    }

    public ValueFormat() {
    }

    public static String formatOhms(double ohms) {
        DecimalFormat nf;
        String formatted;
        // Values of 310 and above print "> 300"; from 200 up to 310 they print as whole ohms, so
        // 305.7 gives "305 Ω"; from 20 up to 200 they get one decimal; anything lower, negatives
        // included, gets two decimals.
        if (ohms >= 310.0D) {
            formatted = "> 300";
        } else {
            if (ohms >= 200.0D) {
                nf = integerFormat;
            } else if (ohms >= 20.0D) {
                nf = oneDecimalFormat;
            } else {
                nf = twoDecimalFormat;
            }

            formatted = nf.format(ohms);
        }

        return formatted + " \u03a9";
    }

    /**
     * Zero and negative values show the placeholder instead of a number; formatMicrohenries below
     * does the same.
     */
    public static String formatNanofarads(int nf) {
        return nf > 0 ? nf + " nF" : "- - -";
    }

    public static String formatDate(int mode, Date date) {
        String pattern;
        // Mode 1 puts the month first, mode 2 the day first, and any other mode, including 0, the
        // year first.
        if (mode == 1) {
            pattern = "MM/dd/yyyy";
        } else if (mode == 2) {
            pattern = "dd/MM/yyyy";
        } else {
            pattern = "yyyy-MM-dd";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    public static String formatMicrohenries(int valUh) {
        return valUh > 0 ? valUh + " \u00b5H" : "- - -";
    }

    public static String formatTime(int mode, Date date) {
        String pattern;
        // Only mode 4 gives a 24-hour clock; other modes use hh with no AM/PM marker, so 14:05
        // shows as 02:05.
        if (mode == 4) {
            pattern = "HH:mm";
        } else {
            pattern = "hh:mm";
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return timeFormat.format(date);
    }
}
