/*
 * Formats meter readings for display and turns text back into numbers, resistances and minute
 * counts. Formatting uses shared static DecimalFormat instances that all truncate toward zero,
 * plus one shared SimpleDateFormat whose pattern is reset on each formatDate call. The parsers
 * build on each other: parseScaledValue combines parseFirstNumber for the digits with extractUnit
 * for the prefix letter, and parseHours and parseMinutes both come from parseTime. The parsers
 * return -1 or "err" for text they cannot read.
 */
package com.soldarix.meter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

    private static final SimpleDateFormat
            dateFormat = new SimpleDateFormat();

    // Formatters
    private static final DecimalFormat
            twoDigitFormat = new DecimalFormat("00");

    /**
     * The grouping separator is read from the default locale once, at class load, so
     * parseFirstNumber does not see a later locale change.
     */
    private static final char groupSeparator = ((DecimalFormat)NumberFormat.getInstance(
            Locale.getDefault())).getDecimalFormatSymbols().getGroupingSeparator();

    /******************************************************
     * Helper patterns
     * ****************************************************/
    public static final DecimalFormat intFormat = new
            DecimalFormat("0");
    static {
        // DOWN truncates toward zero instead of rounding, so 1.99 gives "1" here and "1.9" with
        // oneDecFormat; every formatter below is set the same way.
        intFormat.setRoundingMode(RoundingMode.DOWN);
    }

    public static final DecimalFormat flexFormat = new
            DecimalFormat("#.#");
    static {
        flexFormat.setRoundingMode(RoundingMode.DOWN);
    }

    public static final DecimalFormat oneDecFormat = new
            DecimalFormat("0.0");
    static {
        oneDecFormat.setRoundingMode(RoundingMode.DOWN);
    }

    public static final DecimalFormat twoDecFormat = new
            DecimalFormat("0.00");
    static {
        twoDecFormat.setRoundingMode(RoundingMode.DOWN);
    }

    public static final DecimalFormat threeDecFormat = new
            DecimalFormat("0.000");
    static {
        threeDecFormat.setRoundingMode(RoundingMode.DOWN);
    }

    public static int parseFirstNumber(String s) {
        try {
            // Grouping separators are removed first, so in a locale that groups with commas "1,234
            // V" reads as 1234 and not 1; decimal points stay, so "12.5" yields 12.
            s = s.replace(groupSeparator + "", "");
            Pattern pattern = Pattern.compile("-?\\d+");
            Matcher matcher = pattern.matcher(s);
            int result = -1;
            if (matcher.find()) {
                // A digit run too long for an int makes parseInt throw, and the catch returns -1.
                // That is the same value returned when no digits are found or when the number
                // itself is -1.
                result = Integer.parseInt(matcher.group());
            }
            return result;
        }catch (Exception e){
            return -1;
        }
    }

    public static String formatValue(double value) {
        String lblPrefix;
        // Values of 10000 or more and negative values get the placeholder; all others keep two
        // truncated decimals, so 3.456 gives "3.45".
        if ((value >= 10000) || (value < 0)) {
            lblPrefix = "- - -";
        }
        else {
            lblPrefix = FormatUtils.twoDecFormat.format(value);
        }
        return lblPrefix;
    }

    public static String formatDuration(int minutes) {
        // Hours do not wrap at 24, so 1505 minutes gives "25:05"; each part is padded to at least
        // two digits.
        int value = minutes / 60;
        int value2 = minutes % 60;
        String hrs = FormatUtils.twoDigitFormat.format(value);
        String min = FormatUtils.twoDigitFormat.format(value2);

        return hrs + ":" + min;
    }

    /**
     * Format a value in Ohms with the proper unit prefix
     * 
     * @param value
     *            : Resistance in Ohms
     * @return String
     */
    public static String formatOhms(long value) {
        String unitLabel;
        // Each branch uses long integer division, so the scaled figure is truncated: 1,500,000
        // gives "1 MΩ", and 999 stays "999 Ω".
        if (value >= 1000000000000L) {
            unitLabel = (value / 1000000000000L) + " T\u03A9";
        }
        else if (value >= 1000000000L) {
            unitLabel = (value / 1000000000L) + " G\u03A9";
        }
        else if (value >= 1000000L) {
            unitLabel = (value / 1000000L) + " M\u03A9";
        }
        else if (value >= 1000L) {
            unitLabel = (value / 1000L) + " k\u03A9";
        }
        else {
            unitLabel = value + " \u03A9";
        }
        return unitLabel;
    }

    public static String formatDate(Date t, String pattern) {
        // The pattern is applied to the shared formatter before the null check and stays set until
        // the next call.
        dateFormat.applyPattern(pattern);
        if (t != null) {
            return dateFormat.format(t);
        }
        else {
            return "Err";
        }
    }

    public static String formatCapacity(int capacity) {
        String retval;
        // The accepted range is 1 to 10000 inclusive. From 1000 up the value is divided by 1000
        // and shown with two truncated decimals, so 1500 gives "1.50 µF", while 470 gives "470
        // nF".
        if ((capacity > 10000) || (capacity <= 0)) {
            retval = "- - -";
        }
        else {
            if (capacity >= 1000) {
                // Use µF
                retval = FormatUtils.twoDecFormat.format(
                        (double) capacity / 1000)
                        + " " + "\u00B5" + "F";
            }
            else {
                // Use nF
                retval = capacity + " nF";
            }
        }
        return retval;
    }

    /**
     * Extract unit of measure from a string
     *
     * @return Unit of measure enclosed in the string
     */
    public static String extractUnit(String value) {
        String regex;
        String unit;
        String local;
        Matcher matcher;
        Pattern pattern;
        try {
            unit = value;
            local = unit;// Save a copy of the value to preserve the
//			 original value
            local = local.replace(".", "");
            local = local.replace(",", "");
            local = local.replace("-", "");
            local = local.replace("+", "");
            regex = "\\d+";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(local);
            if (matcher.find()) {
                // String.replace removes every occurrence of the matched digit run, not only the
                // first. The trimmed remainder, such as "kΩ", is returned as the unit.
                unit = local.replace(matcher.group(), "");
                unit = unit.trim();
                return unit;
            }
            else {
                // Reached when the text contains no digit at all.
                return "err";
            }
        } catch (NumberFormatException nfe) {
            return "err";
        }
    }

    public static long parseScaledValue(String value) {
        int raw = 0;
        String unit = "";
        long factor = 1L;
        try {
            // Trace of "12.5 kΩ": raw is 12 and the unit is "kΩ", so the factor is 1000 and the
            // result is 12000. The fraction is lost because parseFirstNumber stops at the decimal
            // point.
            raw = FormatUtils.parseFirstNumber(value);
            // Prefixes are tested with contains in the order T, G, M, k, so the first of these
            // letters found anywhere in the unit wins; "err" matches none of them and keeps factor
            // 1.
            unit = FormatUtils.extractUnit(value);// units are located
            // after the numeric value
            // in the string
            if (unit.contains("T")) {
                factor = 1000000000000L;
            }
            else if (unit.contains("G")) {
                factor = 1000000000L;
            }
            else if (unit.contains("M")) {
                factor = 1000000L;
            }
            else if (unit.contains("k")) {
                factor = 1000L;
            }
            else {
                factor = 1L;
            }
            // raw is widened to long before the multiply, so results past int range, such as 5 TΩ,
            // are kept. With no digits raw is -1 and the unit is "err", so the result is -1.
            return raw * factor;
        } catch (Exception e) {
            return -1L;
        }
    }

    public static int parseTime(String timeString) {
        try {
            // Remove all spaces in between HH and MM
            timeString = timeString.replaceAll(" ", "");
            int hours = 0, minutes = 0;
            // "1 : 30" arrives here as "1:30" and gives 90. ":45" gives 45 because an empty hour
            // part counts as 0, and "2:" gives 120 because split drops the trailing empty part;
            // parts after the second are ignored.
            if (timeString.contains(":")) {
                String[] parts = timeString.split(":");
                // Parse the hour and minutes parts
                hours = parts[0].length() > 0
                        ? Integer.parseInt(parts[0]) : 0;
                minutes = parts.length > 1
                        ? Integer.parseInt(parts[1]) : 0;
                return hours * 60 + minutes;
            }
            else {
                // No separator: the whole value is taken as the total
                // in minutes
                return Integer.parseInt(timeString.replace(":", ""));
            }
        } catch (Exception e) {
            // Non-numeric hour or minute parts end up here.
            return -1;
        }
    }

    public static int parseHours(String timeString) {
        int raw = FormatUtils.parseTime(timeString);
        // The test is strictly positive, so a total of 0 also gives -1; 150 minutes gives 2.
        return (raw > 0 ? raw / 60 : -1);
    }

    public static int parseMinutes(String timeString) {
        int raw = FormatUtils.parseTime(timeString);
        // 150 minutes gives 30, while "01:00" gives 0 because its total of 60 is positive.
        return (raw > 0 ? raw % 60 : -1);
    }
}
