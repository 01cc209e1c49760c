/*
 * Turns raw meter readings, elapsed seconds and dates into short display strings. The shared
 * DecimalFormat instances are set up once in the static block to truncate toward zero instead of
 * rounding, so a shown value never exceeds the measured one. Resistance picks its unit by
 * magnitude, both current formatters raise negatives to zero, and the date and time helpers build
 * a new English-locale formatter per call, while formatSeconds reuses the shared UTC mm:ss
 * formatter.
 */
package com.soldarix.meter.display;

import com.soldarix.meter.HexCodec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DisplayFormat {
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    protected static final DecimalFormat integerFormat = new DecimalFormat("0");
    protected static final DecimalFormat oneDecimalFormat;
    protected static final DecimalFormat twoDecimalFormat;
    protected static final DecimalFormat threeDecimalFormat;

    static {
        // Truncation applies to every shared number format, so 25.9 through this one shows 25, not
        // 26.
        integerFormat.setRoundingMode(RoundingMode.DOWN);
        // Elapsed seconds become a Date counted from the epoch, and UTC keeps the local zone
        // offset from being added to the minutes.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        oneDecimalFormat = new DecimalFormat("0.0");
        oneDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        twoDecimalFormat = new DecimalFormat("0.00");
        twoDecimalFormat.setRoundingMode(RoundingMode.DOWN);
        threeDecimalFormat = new DecimalFormat("0.000");
        threeDecimalFormat.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Thresholds are in ohms and inclusive: up to 0.002 is shown in micro-ohms, up to 0.300 in
     * milli-ohms, and anything larger in ohms with three truncated decimals. For example, 0.001
     * gives "1000.0 µΩ", 0.25 gives "250.00 mΩ" and 1.5 gives "1.500 Ω".
     */
    public static String formatResistance(double value) {
        if (value < 0) {
            return "- - -";
        }
        if (value <= 0.002) {
            return oneDecimalFormat.format(value * 1000000) + " " + "\u00b5" + "\u03a9";
        } else if (value <= 0.300) {
            return twoDecimalFormat.format(value * 1000) + " m" + "\u03a9";
        } else {
            return threeDecimalFormat.format(value) + " " + "\u03a9";
        }
    }

    public static String formatSeconds(int value) {
        // Multiplies as long so large second counts do not overflow int. The mm:ss pattern drops
        // hours and uses UTC, so 3661 shows 01:01.
        Date date = new Date(value * 1000L);
        return timeFormat.format(date);
    }

    /**
     * The language is lowercased and only its prefix is checked, so "PT_br" gives "Aguarde". Only
     * type 1 depends on the language, types 2 and 4 are fixed, and any other type yields an empty
     * string. The language must not be null.
     */
    public static String getLocalizedLabel(int type, String language) {
        String label = "";
        language = language.toLowerCase();
        switch (type) {
            case 1:
                if (language.startsWith("pt")) {
                    label = "Aguarde";
                } else if (language.startsWith("es")) {
                    label = "Aguardar";
                } else {
                    label = "Wait";
                }
                break;
            case 2:
                label = "OVER";
                break;
            case 4:
                label = "LOW";
                break;
        }
        return label;
    }

    /**
     * Only style 4 selects the 24-hour clock. Any other style uses hh:mm with no AM/PM marker, so
     * 15:30 shows as 03:30.
     */
    public static String formatTimeOfDay(int style, Date time) {
        String pattern = "hh:mm";
        if (style == 4) {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(time);
    }

    /**
     * The timeFormat parameter hides the static field of the same name here and is passed straight
     * through.
     */
    public static String formatDate(Date date, int dateFormat, int timeFormat) {
        return HexCodec.formatDate(date, dateFormat, timeFormat);
    }

    /**
     * Values up to and including 20 keep one decimal, and larger ones drop to whole amps: 20.0
     * gives "20.0 A", 20.7 gives "20 A" and -3 gives "0.0 A".
     */
    public static String formatCurrent(double value) {
        if (value < 0) {
            value = 0;
        }
        if (value <= 20) {
            return oneDecimalFormat.format(value) + " A";
        } else {
            return integerFormat.format(value) + " A";
        }
    }

    /**
     * Style 1 puts the month first and style 2 puts the day first. Every other style falls back to
     * yyyy-MM-dd.
     */
    public static String formatDateStyle(int style, Date date) {
        String format = "yyyy-MM-dd";
        switch (style) {
            case 1:
                format = "MM/dd/yyyy";
                break;
            case 2:
                format = "dd/MM/yyyy";
                break;
        }
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    /**
     * Unlike formatCurrent, this keeps one decimal at any size, so 25.75 gives "25.7 A".
     */
    public static String formatAmpere(double value) {
        if (value < 0) {
            value = 0;
        }
        return oneDecimalFormat.format(value) + " A";
    }
}
