/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). c.f: how one
 * line series is drawn (colour, dots on the points, line width).
 */
package org.a.c;

public class f extends d {

    private boolean fillPoints;
    private float lineWidth = 1f;

    /** Draws a dot on each point. */
    public void a(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    /** Sets the line width in pixels. */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
