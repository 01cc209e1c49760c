/*
 * Stand-in for the chart library that the app imports as org.a (an obfuscated chart library that
 * no package registry serves). Only the members the app calls exist; written from those callers.
 * a_2: the chart factory.
 */
package org.a;

import android.content.Context;

public class a_2 {

    /** A time chart of every series in the data set, x values in ms, labels in the given format. */
    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.e renderer, String format) {
        return new b_2(context, new org.a.a.b(dataset, renderer, format));
    }
}
