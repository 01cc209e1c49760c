/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). c.c: the settings
 * of a dial gauge: unit title, text sizes, needle colour, angles, range and ticks.
 */
package org.a.c;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** How a value is shown on the dial. */
    public enum a { NEEDLE, ARROW }

    public final List<d> renderers = new ArrayList<>();
    public String title = "";
    public float titleSize = 15f;
    public float labelsSize = 10f;
    public int[] margins = {20, 30, 10, 20};
    public int labelsColor = Color.LTGRAY;
    public int backgroundColor = Color.TRANSPARENT;
    public double minAngle = 330;
    public double maxAngle = 30;
    public double tickSpacing;
    public double minValue = Double.NaN;
    public double maxValue = Double.NaN;
    public a[] types = {a.NEEDLE};
    public boolean showLabels = true;
    public boolean showTicks = true;
    public boolean showLegend = true;
    public boolean pan = true;
    public boolean zoom = true;

    /** The title under the dial (the unit). */
    public void a(String title) { this.title = title; }
    public String a() { return title; }

    /** Title and labels text sizes. */
    public void a(float size) { titleSize = size; }
    public void b(float size) { labelsSize = size; }

    /** Margins: top, left, bottom, right. */
    public void a(int[] margins) { this.margins = margins; }

    /** Adds the renderer (colour) of the next value. */
    public void a(d renderer) { renderers.add(renderer); }

    /** Labels and ticks colour; background colour. */
    public void f(int color) { labelsColor = color; }
    public void g(int color) { backgroundColor = color; }

    /** Angles of the minimum and maximum, in degrees clockwise from 12 o'clock. */
    public void a(double angle) { minAngle = angle; }
    public void b(double angle) { maxAngle = angle; }

    /** Spacing of the major ticks (0: ten divisions). */
    public void c(double spacing) { tickSpacing = spacing; }

    /** Maximum and minimum values. */
    public void d(double max) { maxValue = max; }
    public void e(double min) { minValue = min; }

    public void a(a[] types) { this.types = types; }

    /** Labels, ticks, legend, pan and zoom on/off. */
    public void j(boolean show) { showLabels = show; }
    public void b(boolean show) { showTicks = show; }
    public void f(boolean show) { showLegend = show; }
    public void i(boolean enabled) { pan = enabled; }
    public void h(boolean enabled) { zoom = enabled; }
}
