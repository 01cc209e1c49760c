/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). b.a: a list of
 * named values; a dial shows the first one.
 */
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class a {

    private final String title;
    private final List<String> names = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public a(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds a value. */
    public synchronized void a(String name, double value) {
        names.add(name);
        values.add(value);
    }

    /** Replaces the value at index. */
    public synchronized void a(int index, String name, double value) {
        names.set(index, name);
        values.set(index, value);
    }

    /** Removes every value. */
    public synchronized void a() {
        names.clear();
        values.clear();
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }
}
