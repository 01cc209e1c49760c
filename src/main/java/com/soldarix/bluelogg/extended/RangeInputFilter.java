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
            // Builds the text the edit would produce: the existing text with dest[dstart, dend)
            // replaced by source[start, end), so typing, inserting mid-text, replacing a
            // selection and deleting are all judged on the resulting value.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            int input = Integer.parseInt(result);
            if (inRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // non-numeric input is rejected below
        }
        // An empty string drops the keystroke; returning null above keeps it unchanged.
        return "";
    }
}
