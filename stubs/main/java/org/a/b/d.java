/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). b.d: the data set
 * of a time chart, a list of series.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d {

    public final List<e> series = new ArrayList<>();

    /** Adds a series. */
    public void a(e s) {
        series.add(s);
    }

    public List<e> getSeries() {
        return series;
    }
}
