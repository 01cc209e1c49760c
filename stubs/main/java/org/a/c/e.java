/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). c.e: the settings
 * of a time chart: titles, text sizes, colours, axis ranges, label counts and margins.
 */
package org.a.c;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class e {

    public final List<f> renderers = new ArrayList<>();
    public String chartTitle = "";
    public String xTitle = "";
    public String yTitle = "";
    public float axisTitleSize = 12f;
    public float labelsSize = 10f;
    public float chartTitleSize = 15f;
    public boolean showLegend = true;
    public boolean zoomButtons;
    public boolean showGrid;
    public boolean applyBackground;
    public int backgroundColor = Color.BLACK;
    public int marginsColor = Color.BLACK;
    public int labelsColor = Color.LTGRAY;
    public int axesColor = Color.LTGRAY;
    public int gridColor = Color.DKGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public int xLabelsColor = Color.LTGRAY;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public int xLabels = 5;
    public int yLabels = 5;
    public double xMin = Double.NaN;
    public double yMin = Double.NaN;
    public double yMax = Double.NaN;
    public int[] margins = {20, 30, 10, 20};
    public boolean panX = true, panY = true, zoomX = true, zoomY = true;

    /** Adds the renderer of the next series. */
    public void a(f renderer) { renderers.add(renderer); }

    /** Chart, x-axis and y-axis titles. */
    public void a(String title) { chartTitle = title; }
    public void b(String title) { xTitle = title; }
    public void c(String title) { yTitle = title; }

    /** Axis-title, labels and chart-title text sizes. */
    public void a(float size) { axisTitleSize = size; }
    public void b(float size) { labelsSize = size; }
    public void d(float size) { chartTitleSize = size; }

    /** Legend, zoom buttons, grid, background on/off. */
    public void g(boolean show) { showLegend = show; }
    public void f(boolean show) { zoomButtons = show; }
    public void e(boolean show) { showGrid = show; }
    public void a(boolean apply) { applyBackground = apply; }

    public void a(Paint.Align align) { yLabelsAlign = align; }

    /** Background (plot area) and margins colours. */
    public void b(int color) { backgroundColor = color; }
    public void v(int color) { marginsColor = color; }

    /** Labels and titles colour. */
    public void c(int color) { labelsColor = color; }
    public int f() { return labelsColor; }

    /** Axes colour. */
    public void f(int color) { axesColor = color; }
    public int i() { return axesColor; }

    /** Grid colour. */
    public void x(int color) { gridColor = color; }
    public int w(int scale) { return gridColor; }

    /** Y labels colour (of the given scale). */
    public void b(int scale, int color) { yLabelsColor = color; }
    public int A(int scale) { return yLabelsColor; }

    /** X labels colour. */
    public void B(int color) { xLabelsColor = color; }
    public int af() { return xLabelsColor; }

    /** Number of x and y labels. */
    public void u(int count) { xLabels = count; }
    public void s(int count) { yLabels = count; }

    /** X minimum; y minimum and maximum (NaN: from the data). */
    public void a(double min) { xMin = min; }
    public void b(double min) { yMin = min; }
    public void c(double max) { yMax = max; }
    public double O() { return yMin; }
    public double P() { return yMax; }

    /** Margins: top, left, bottom, right. */
    public void a(int[] margins) { this.margins = margins; }

    /** Pan and zoom on x and y. */
    public void a(boolean x, boolean y) { panX = x; panY = y; }
    public void b(boolean x, boolean y) { zoomX = x; zoomY = y; }
}
