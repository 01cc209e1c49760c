/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). b.e: a time series,
 * x in ms and y values in insertion order.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class e {

    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public e(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds a point. */
    public synchronized void a(double x, double y) {
        points.add(new double[] {x, y});
    }

    /** Removes the point at index. */
    public synchronized void a(int index) {
        points.remove(index);
    }

    /** The x value of the point at index. */
    public synchronized double b(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    /** Removes every point. */
    public synchronized void c() {
        points.clear();
    }

    /** The number of points. */
    public synchronized int g() {
        return points.size();
    }

    /** The smallest y value (+infinity when empty). */
    public synchronized double i() {
        double min = Double.POSITIVE_INFINITY;
        for (double[] p : points) min = Math.min(min, p[1]);
        return min;
    }

    /** The largest y value (-infinity when empty). */
    public synchronized double k() {
        double max = Double.NEGATIVE_INFINITY;
        for (double[] p : points) max = Math.max(max, p[1]);
        return max;
    }
}
