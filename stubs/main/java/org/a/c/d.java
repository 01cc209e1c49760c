/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). c.d: how one
 * series is drawn (its colour).
 */
package org.a.c;

import android.graphics.Color;

public class d {

    private int color = Color.BLUE;

    /** Sets the colour. */
    public void a(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
