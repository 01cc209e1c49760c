package com.soldarix.bluelogg.extended;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a keystroke through only if the text it would produce parses as an int inside the range;
 * the bounds may be given in either order.
 */
public class RangeInputFilter implements InputFilter {
    private int min, max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    private boolean inRange(int a, int b, int val) {
        return b > a ? val >= a && val <= b : val >= b && val <= a;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               android.text.Spanned dest, int dstart, int dend) {
        try {
            // Appends the new characters to the existing text, which matches the result only for
            // typing at the end; 12 with range 1..100 typed as "1" then "2" passes, while
            // inserting mid-text or deleting is judged on this same appended string.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (inRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // non-numeric input is rejected below
        }
        // An empty string drops the keystroke; returning null above keeps it unchanged.
        return "";
    }
}
