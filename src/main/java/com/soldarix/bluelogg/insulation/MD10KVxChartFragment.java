/*
 * Shows live samples from an MD10KVx device in one of four modes, which setMode must pick before
 * the fragment starts. Modes 0, 1 and 2 plot resistance, voltage or current as a series, and mode
 * 3 fills a table of formatted rows. onStart calls refreshChart, which builds either the chart or
 * the table inside the layout's chart container. onSample then sends each sample to the series or
 * to the table adapter, according to the mode. Chart values pass through scaleValue, which picks a
 * unit prefix from the first usable sample and tracks the running min and max that bound the
 * plotted range.
 */
package com.soldarix.bluelogg.insulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.soldarix.bluelogg.extended.ChartSample;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.a.a_2;
import org.a.b_2;

public class MD10KVxChartFragment extends androidx.fragment.app.Fragment implements DeviceCallback {

    private final String tag = "MD10KVxFragmentChart";
    /**
     * Stays -1 until setMode is called, and no switch case matches -1, so refresh, refreshChart
     * and onSample do nothing until then.
     */
    private int mode = -1;

    // chart components
    private b_2 chartView;
    private org.a.b.e series;
    private org.a.c.e renderer;
    private LinearLayout chartContainer;

    // scale
    private final long kiloFactor = 1000;
    /**
     * Each factor is 1000 times the one before it, so teraFactor is 10^12, well within a long.
     */
    private final long megaFactor = kiloFactor * 1000;
    private final long gigaFactor = megaFactor * 1000;
    private final long teraFactor = gigaFactor * 1000;

    private final long kiloDivisor = 1000;
    private final long megaDivisor = kiloDivisor * 1000;
    private final long gigaDivisor = megaDivisor * 1000;
    private final long teraDivisor = gigaDivisor * 1000;

    // factor of the unit prefix chosen for the first value, 0 while none is chosen
    private long currentScale = 0;

    // true when values are divided by currentScale (unit and larger prefixes), false when multiplied
    private boolean scaleDivides = true;

    // max/min values
    private double minValue, maxValue;

    // values for chart
    private List<ChartSample> entries = new ArrayList<>();
    /**
     * Midnight of the day the view was created, in milliseconds; each sample's offset is added to
     * it to form the X value.
     */
    private long baseTime = 0;

    // list of measurements
    private ListView listView;
    /**
     * Created only by buildTable, so it stays null unless mode 3 has built the table; getRowCount
     * checks for that.
     */
    private ResultTableAdapter adapter;

    // timestamp
    private Calendar calendar;

    private Context context;
    private String title = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Truncates the current local time to midnight, so baseTime and the value later passed to
        // the renderer in createChart share a day-start origin.
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        baseTime = calendar.getTimeInMillis();

        context = inflater.getContext();

        // Inflated without attaching; createChart and buildTable both expect this layout to
        // contain the R.id.chart container.
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    @Override
    public void refresh() {
        // Chart modes call chartView.d() and table mode refreshes the adapter; any other mode
        // value is ignored.
        switch (mode) {
            case 0:
            case 1:
            case 2:
                chartView.d();
                break;

            case 3:
                adapter.refresh();
                break;
        }
    }

    /**
     * Must run before onStart, because refreshChart reads mode and title there to decide what to
     * build.
     */
    public void setMode(int _mode, String title) {
        mode = _mode;
        this.title = title;
    }

    /**
     * For example, if the first value is 2.5e9 with unit Ω, the 1e9 branch returns 2.5, sets "GΩ"
     * and fixes currentScale to 10^9 with division, so a later 5e8 becomes 0.5. If the first value
     * is 0.002 instead, the milli branch returns 2, and scaleDivides is false with currentScale
     * 1000, so a later 0.0005 becomes 0.5.
     */
    private double scaleValue(double value, String unit) {
        double scaledValue;

        if (currentScale == 0) {
            // Prefixes below the unit are stored as multipliers, so the direction is fixed by
            // whether the first value reached 1.
            scaleDivides = (value >= 1.0);
            if (value >= 1e12) {
                scaledValue = value / 1e12;
                renderer.c("T" + unit);
                currentScale = teraFactor;
            }

            else if (value >= 1e9) {
                scaledValue = value / 1e9;
                renderer.c("G" + unit);
                currentScale = gigaFactor;
            }

            else if (value >= 1e6) {
                scaledValue = value / 1e6;
                renderer.c("M" + unit);
                currentScale = megaFactor;
            }

            else if (value > 1e3) {
                scaledValue = value / 1e3;
                renderer.c("k" + unit);
                currentScale = kiloFactor;
            }

            else if (value >= 1.0) {
                scaledValue = value;
                renderer.c(unit);
                currentScale = 1;
            }

            else if ((value * 1e3) >= 1.0) {
                scaledValue = value * 1e3;

                renderer.c("m" + unit);
                currentScale = 1000;
            }

            else if ((value * 1e6) >= 1.0) {
                scaledValue = value * 1e6;
                renderer.c("\u00b5" + unit);
                currentScale = 1000000;
            }

            else if ((value * 1e9) >= 1.0) {
                scaledValue = value * 1e9;
                renderer.c("n" + unit);
                currentScale = 1000000000;
            }
            else if ((value * 1e12) >= 1.0) {
                scaledValue = value * 1e12;
                renderer.c("p" + unit);
                currentScale = 1000000000000L;
            }
            else {
                // Below 1e-12, including the 0 that onSample substitutes on overflow, currentScale
                // stays 0, so the next sample gets another chance to choose a prefix.
                scaledValue = 0.0;
            }
        }
        else {
            if (scaleDivides) {
                scaledValue = value / currentScale;
            }
            else {
                scaledValue = value * currentScale;
            }
        }

        // Every returned value, including the one that chose the prefix, widens the running
        // min/max.
        updateRange(scaledValue);

        return scaledValue;
    }

    /**
     * The margin works out to min/max, so the bounds are min/2 and max + min/2. With min 2 and max
     * 10: delta 8, margin (100 − 80)/100 = 0.2, minRange 2 − 1 = 1, maxRange 10 + 1 = 11.
     */
    private void updateRange(double value) {
        if (value < minValue) minValue = value;
        if (value > maxValue) maxValue = value;

        double delta = (maxValue - minValue);
        double margin = ((100 - delta * 100 / maxValue) / 100);
        double minRange = minValue - (margin * maxValue) / 2;
        double maxRange = maxValue + (margin * maxValue) / 2;
        // The lower bound is clamped so it never drops below zero.
        if (minRange < 0.0) minRange = 0.0;

        renderer.b(minRange);
        renderer.c(maxRange);
    }

    private void createChart(String title, String unit) {
        if (getView() == null) {
            return;
        }

        chartContainer = (LinearLayout) getView().findViewById(R.id.chart);
        // Returns if the container already has children, so restarting the fragment reuses the
        // existing chart, series and renderer instead of building a second one.
        if (chartContainer.getChildCount() > 0) {
            return;
        }

        // Double.MIN_VALUE is the smallest positive double, so the first positive sample replaces
        // both extremes.
        minValue = Double.MAX_VALUE;
        maxValue = Double.MIN_VALUE;

        org.a.b.d dataset = new org.a.b.d();
        renderer = new org.a.c.e();

        series = new org.a.b.e("Chart");
        dataset.a(series);

        org.a.c.f seriesRenderer = new org.a.c.f();
        seriesRenderer.a(Color.RED);
        seriesRenderer.a(true);
        seriesRenderer.a(2.0f);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dimension is already in pixels, and COMPLEX_UNIT_PX returns it unchanged.
        renderer.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_label), metrics));
        renderer.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));
        renderer.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));

        renderer.a(seriesRenderer);

        renderer.g(false);
        renderer.f(false);

        renderer.c(unit);
        renderer.a(Paint.Align.RIGHT);
        renderer.b("h:mm:ss");
        renderer.a(title);
        renderer.a(true);
        renderer.b(0);
        // An alpha of 0 makes this colour fully transparent.
        renderer.v(Color.argb(0, 1, 1, 1));
        renderer.c(0);
        renderer.e(true);
        // White at alpha 60; getImage swaps this for black at the same alpha while it captures the
        // image.
        renderer.x(Color.argb(60, 255, 255, 255));
        renderer.u(6);
        renderer.s(8);
        renderer.a((double) calendar.getTimeInMillis());
        renderer.a(new int[]{25, 65, 0, 10});
        renderer.a(false, false);
        renderer.b(false, false);

        // The application context is passed here, not the fragment's own context.
        chartView = a_2.a(context.getApplicationContext(), dataset, renderer, "H:mm:ss");
        chartContainer.addView(chartView);
    }

    /**
     * Maps the mode to a starting unit string; scaleValue later replaces it with a prefixed unit
     * built from Ω, V or A.
     */
    private void refreshChart() {
        switch(mode) {
            case 0:
                createChart(title, "GOhm");
                break;

            case 1:
                createChart(title, "V");
                break;

            case 2:
                createChart(title, "A");
                break;

            case 3:
                buildTable();
                break;
        }
    }

    @Override
    public void onSample(MD10KVx device, long sampleTime, float r, float u, float v, boolean repaint) {
        // Current is the normalized voltage divided by resistance, worked out before the mode
        // switch so the chart and table modes share it.
        float a = device.normalizeVoltage(u) / r;
        // A resistance of 1e13 (10 TΩ) or more counts as overflow, and so does a negative v; both
        // zero the resistance and current below.
        boolean overflow = (r >= 1e13f);
        boolean negative = (v < 0.);

        if (overflow || negative) {
            r = 0.0f;
            a = 0.0f;
        }

        switch (mode) {
            case 0:
                // Called only for the sample whose offset is exactly 5000 ms.
                if (sampleTime == 5000) renderer.c(Color.WHITE);
                if (overflow || negative) r = 0.0f;
                series.a(baseTime + sampleTime, scaleValue(r, "\u03A9"));
                if (repaint)
                    chartView.d();
                break;

            case 1:
                if (sampleTime == 5000) renderer.c(Color.WHITE);
                series.a(baseTime + sampleTime, scaleValue(u, "V"));
                if (repaint)
                    chartView.d();
                break;

            case 2:
                if (sampleTime == 5000) renderer.c(Color.WHITE);
                if (overflow || negative) a *= 0.0f;
                series.a(baseTime + sampleTime, scaleValue(a, "A"));
                if (repaint)
                    chartView.d();
                break;

            case 3:
                String rStr = device.formatResistance(r);
                // sampleTime is in milliseconds; for example, 125000 gives 125 s, shown as
                // "02:05". Minutes are not wrapped at 60.
                String tStr = String.format(Locale.US, "%02d", (sampleTime / 1000) / 60) + ":" +
                              String.format(Locale.US, "%02d", (sampleTime / 1000) % 60);
                // Dividing u by 1000 shows the voltage in kV.
                String vStr = device.formatNumber(u / 1000) + " kV";
                String iStr = device.formatCurrent(a);

                // Replaces the zeroed values with fixed overflow text, so the row shows ">10TΩ"
                // and "0nA" instead of formatted zeros.
                if (overflow || negative) {
                    iStr = "0nA";
                    rStr = ">10T\u03A9";
                }

                adapter.addRow(tStr, rStr, vStr, iStr);

                if (repaint)
                    adapter.refresh();
                break;
        }
    }

    @Override
    public void setTableVisible(boolean visible) {
        // listView exists only after buildTable has run, so chart modes ignore this call.
        if (listView != null) {
            int visibility = ListView.GONE;
            if (visible) {
                visibility = ListView.VISIBLE;
            }

            listView.setVisibility(visibility);
        }
    }

    /**
     * Adds a header row of four equal-weight labels (time, R, V, A) to the chart container, then a
     * divider-less ListView backed by a new ResultTableAdapter.
     */
    public void buildTable() {
        if (getView() == null) {
            return;
        }

        chartContainer = (LinearLayout)getView().findViewById(R.id.chart);
        // Once the header and list are added, the container holds two children, so a later onStart
        // returns here instead of adding them again.
        if (chartContainer.getChildCount() > 1) {
            return;
        }

        // header labels
        LinearLayout layout = new LinearLayout(chartContainer.getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        TextView label;

        label = new TextView(chartContainer.getContext());
        label.setText(context.getString(R.string.mmss).toUpperCase());
        label.setTextColor(Color.WHITE);
        label.setBackground(getResources().getDrawable(R.drawable.box_white));
        label.setPadding(9, 0, 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

        label = new TextView(chartContainer.getContext());
        label.setText("R");
        label.setTextColor(Color.WHITE);
        label.setBackground(getResources().getDrawable(R.drawable.box_white));
        label.setPadding(9, 0, 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

        label = new TextView(chartContainer.getContext());
        label.setText("V");
        label.setTextColor(Color.WHITE);
        label.setBackground(getResources().getDrawable(R.drawable.box_white));
        label.setPadding(9, 0, 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

        label = new TextView(chartContainer.getContext());
        label.setText("A");
        label.setTextColor(Color.WHITE);
        label.setBackground(getResources().getDrawable(R.drawable.box_white));
        label.setPadding(9, 0, 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

        chartContainer.addView(layout);

        // table data
        listView = new ListView(chartContainer.getContext());
        listView.setDividerHeight(0);
        chartContainer.addView(listView);

        // create the adapter
        adapter = new ResultTableAdapter(chartContainer.getContext());
        listView.setAdapter(adapter);
    }

    @Override
    public int getRowCount() {
        if (adapter != null) {
            return adapter.getCount();
        }

        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; the child-count guards in createChart and buildTable keep it from
        // building views twice.
        refreshChart();
    }

    @Override
    public Bitmap getImage() {
        // Reads the five current colours through their getters so each can be restored after the
        // capture.
        int orig_event_bg_colour = renderer.w(0);
        int orig_axes_colour = renderer.i();
        int orig_label_colour = renderer.A(0);
        int orig_legend_colour = renderer.af();
        int orig_grid_colour = renderer.f();

        renderer.x(Color.argb(60, 0, 0, 0));
        renderer.f(Color.BLACK);
        renderer.b(0, Color.BLACK);
        renderer.B(Color.BLACK);
        renderer.c(Color.BLACK);

        chartView.setDrawingCacheEnabled(true);
        Bitmap bmp = chartView.getDrawingCache();

        renderer.x(orig_event_bg_colour);
        renderer.f(orig_axes_colour);
        renderer.b(0, orig_label_colour);
        renderer.B(orig_legend_colour);
        renderer.c(orig_grid_colour);

        return bmp;
    }

    @Override
    public int getMode() {
        return mode;
    }
}
