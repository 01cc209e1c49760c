/*
 * Fragment that shows measurement samples either as a line chart of one quantity or as a text
 * table, chosen by the mode given to setMode (0 and 1 chart, 3 table). onCreateView fixes the time
 * origin at today's midnight, onStart builds the matching chart or list inside the chart layout,
 * and addSample or setSamples feed data into it. In the chart modes the first sample that falls in
 * one of scaleValue's ranges picks a prefix and divisor; scaleValue then applies that divisor to
 * every later sample until initChart or resetView clears it, and updateAxis recomputes the bounds
 * after each point. In the table mode a header row is kept first, and a row whose time repeats is
 * replaced.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.a.a_2;
import org.a.b_2;

import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.ValueFormatter;
import com.sourcetronic.remote.R;

public class ChartFragment extends androidx.fragment.app.Fragment {

    private final String tag = "Charts";

    private LinearLayout chartLayout;
    private org.a.c.e chart;
    private org.a.b.e series;
    private b_2 chartView;
    private ListView listView;
    private GloveTestTableAdapter tableAdapter;
    /**
     * Midnight of the current day in epoch milliseconds, set in onCreateView; every chart x value
     * is this plus the cycle count times 1000.
     */
    private long startTime = 0L;
    protected ValueFormatter formatter;
    private Context context;
    /**
     * Stays -1 until setMode runs; the switches in addSample, reloadChart and setSamples handle
     * only 0, 1 and 3, so any other value makes them do nothing.
     */
    protected int mode = -1;
    /**
     * Read from the chart in initChart and written back by resetView.
     */
    protected double defaultMin;
    protected double defaultMax;
    /**
     * 0 means no scale has been chosen yet. Otherwise it holds the power of 1000 picked by
     * scaleValue, which is used with scaleUp to divide or multiply every later value.
     */
    private long divisor = 0;
    /**
     * True when the first scaled value was below 1, so later values are multiplied by divisor
     * instead of divided.
     */
    private boolean scaleUp = false;
    protected String unit = "";

    public int getMode() {
        return mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Truncating to 00:00:00.000 makes startTime plus the cycle-count offset read as elapsed
        // time counted from 0:00:00 on the hour:minute:second axis.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        startTime = now.getTimeInMillis();
        context = inflater.getContext();
        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    /**
     * Stores only the mode, the unit and a new formatter; the view is rebuilt for the mode by
     * reloadChart on the next onStart, or by resetView when the layout or adapter is still
     * missing.
     */
    public void setMode(int mode, String unit) {
        this.mode = mode;
        this.unit = unit;
        formatter = new ValueFormatter();
    }

    /**
     * Turns one measurement into a chart point or a table row depending on mode; passing refresh
     * false lets callers add many samples and redraw once, as setSamples does.
     */
    public void addSample(Measurement m, boolean refresh) {
        // A cycle count of 75 gives 75000 ms, which appears as 0:01:15 past startTime.
        final long time = 1000 * m.getCycleCount();
        double voltage = m.getLeakageCurrent();
        double current = m.getBreakdownVoltage();

        // replace current times
        if(series != null && series.g() > 0) {
            int replace = series.g() - 1;
            if (series.b(replace) == startTime + time) {
                series.a(replace);
            }
        }

        // resetView hides the chart view; the first sample after that makes it visible again and
        // calls c with white on the chart.
        if(chartView != null && (chartView.getVisibility() != View.VISIBLE) && chart != null) {
            chartView.setVisibility(View.VISIBLE);
            chart.c(Color.WHITE);
        }
        switch (mode) {
            case 0:
                if(series != null) {
                    // Voltages under 10 become 0. While no scale exists, scaleValue leaves the
                    // scale unchosen for 0, so early near-zero readings do not fix the prefix.
                    if(voltage < 10.0) voltage = 0.0;
                    series.a(time + startTime, scaleValue(voltage, "V"));
                    updateAxis();
                    if(chartView != null && refresh) chartView.d();
                }
                break;
            case 1:
                if(series != null) {
                    // 1 µA threshold
                    if(current < 0.000001) current = 0.0;
                    series.a(time + startTime, scaleValue(current, "A"));
                    updateAxis();
                    if(chartView != null && refresh) chartView.d();
                }
                break;
            // This branch needs initListView to have created tableAdapter and setMode to have
            // created formatter.
            case 3: // table
                String timeStr = formatter.formatTime(m.getCycleCount());
                String leakage = formatter.formatVoltage(voltage);
                String breakdown = formatter.formatCurrent(current);

                // An empty adapter first gets a header row built from string resources, with the
                // voltage and current titles upper-cased.
                if(tableAdapter.getCount() == 0) {
                    tableAdapter.addRow(
                        context.getString(R.string.MMSS),
                        context.getString(R.string.voltage).toUpperCase(),
                        context.getString(R.string.current).toUpperCase()
                    );
                }

                // A new row whose formatted time equals the last row's time replaces that row, so
                // one row is kept per displayed time; right after a fresh header, the comparison
                // is made against the header's time text.
                if(tableAdapter.getCount() > 0) {
                    int lastIndex = tableAdapter.getCount() - 1;
                    if (tableAdapter.getRow(lastIndex).getTime().equals(timeStr)) {
                        tableAdapter.removeRow(lastIndex);
                    }
                }
                tableAdapter.addRow(timeStr, leakage, breakdown);
                if(refresh) tableAdapter.refresh();
                break;
        }
    }
    /**
     * Initialize the Chart
     */
    public void initChart(String title, String unit) {
        // Returns without building anything before the view exists or once the chart layout holds
        // a child. This keeps repeated onStart calls from stacking chart views and leaves the
        // existing series and scale in place.
        if(getView() == null) return;

        chartLayout = getView().findViewById(R.id.chart);
        if(chartLayout.getChildCount() > 0) return;

        // A new, empty series gets a fresh scale choice from its first sample.
        divisor = 0;

        org.a.b.d dataset = new org.a.b.d();
        chart = new org.a.c.e();
        series = new org.a.b.e("Chart");
        dataset.a(series);

        org.a.c.f renderer = new org.a.c.f();
        renderer.a(Color.RED);
        renderer.a(true);
        renderer.a(2.0F);

        // Read before any configuration call so that resetView can restore these starting values.
        defaultMin = chart.O();
        defaultMax = chart.P();

        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, since getDimension has
        // already converted the resource to pixels.
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        chart.b(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.chart_label), m
        ));
        chart.a(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.chart_title), m
        ));
        chart.d(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.chart_title), m
        ));
        chart.a(renderer);
        chart.g(false);
        chart.f(false);
        chart.c(unit);
        chart.a(Paint.Align.RIGHT);
        chart.b("h:mm:ss");
        chart.a(title);
        chart.a(true);
        chart.b(0);
        chart.v(Color.argb(0, 1, 1, 1));
        chart.c(0);
        chart.e(true);
        chart.x(Color.argb(60, 255, 255, 255));
        chart.u(6);
        chart.s(8);
        // Passes the same midnight value that every sample x value adds its offset to.
        chart.a((double) startTime);
        chart.a(new int[] { 25, 65, 0, 10 });
        chart.a(false, false);
        chart.b(false, false);

        // Without an activity no chart view is created, and chartView keeps its earlier value.
        if(getActivity() != null) {
            chartView = a_2.a(getActivity().getApplicationContext(), dataset, chart, "H:mm:ss");
            chartLayout.addView(chartView);
        }
    }

    /**
     * Mode 0 builds a chart with unit V and mode 1 one with A, each passing the unit field as the
     * title; mode 3 builds the list instead.
     */
    private void reloadChart() {
        switch(mode) {
            case 0:
                initChart(unit, "V");
                break;
            case 1:
                initChart(unit, "A");
                break;
            case 3:
                initListView();
                break;
        }
    }
    // reload
    @Override
    public void onStart() {
        super.onStart();
        reloadChart();
    }
    // set samples _and_ reload
    public void setSamples(ArrayList<Measurement> samples) {
        // An empty list returns at once and leaves the existing points or rows in place.
        if(samples.size() <= 0) return;

        switch(mode) {
            case 0:
                // c is called on the series, then every sample is replayed with refresh false, so
                // d on the chart view runs once after the loop instead of once per sample.
                series.c();
                for (Measurement m : samples) {
                    addSample(m, false);
                }
                chartView.d();
                break;
            case 1:
                series.c();
                for (Measurement m : samples) {
                    addSample(m, false);
                }
                chartView.d();
                break;
            case 3: // table
                // Rows are rebuilt from scratch, including the header row that the first replayed
                // addSample adds.
                tableAdapter.reset();
                for (Measurement m : samples) {
                    addSample(m, false);
                }
                tableAdapter.refresh();
                break;
        }
    }

    /**
     * Initialize the List View
     */
    public void initListView() {

        if(getView() == null) return;
        chartLayout = (LinearLayout) getView().findViewById(R.id.chart);

        // Allows one existing child other than the list before adding, unlike initChart which
        // stops at any child.
        if(chartLayout.getChildCount() > 1 || (listView != null && listView.getParent() == chartLayout)) return;

        // Each pass creates a new list and a new adapter, so rows held by an earlier adapter are
        // not carried over.
        listView = new ListView(chartLayout.getContext());
        listView.setDividerHeight(0);
        chartLayout.addView(listView);

        tableAdapter = new GloveTestTableAdapter(chartLayout.getContext());
        listView.setAdapter(tableAdapter);
        listView.setVisibility(View.VISIBLE);
    }
    /**
     * Reset the list / chart
     */
    public void resetView()
    {
        try {
            // In the chart modes tableAdapter stays null, so reloadChart runs on every reset;
            // initChart then returns early once the layout holds the chart.
            if(chartLayout == null || tableAdapter == null) {
                reloadChart();
            }

            if(mode == 3) {
                tableAdapter.reset();
                tableAdapter.refresh();
                // Removing all views and adding listView back leaves the list as the layout's only
                // child; it stays hidden until addRow or removeRowAt shows it.
                chartLayout.removeAllViews();
                chartLayout.addView(listView);
                setListVisible(false);
            } else {
                series.c();
                chartView.d();
                chartView.setVisibility(View.GONE);
                // Clearing divisor lets the next sample choose a fresh prefix, and the view stays
                // GONE until addSample shows it again.
                divisor = 0;

                // Writes back the values read in initChart, through the same b and c calls that
                // updateAxis uses.
                chart.b(defaultMin);
                chart.c(defaultMax);
            }
        } catch(Exception e) {
            // Any exception is logged with its message only, and the reset stops at the step that
            // threw.
            Log.e("ERROR",""+ e.getMessage());
        }
    }

    public void setHeader(String header) {
        if(tableAdapter != null) tableAdapter.setGloveClass(header);
    }

    /**
     * Add new Row to existing list
     */
    public void addRow(String serialNumber)
    {
        if(tableAdapter != null) {
            // Passes the serial to setSerial, adds the header when the table is empty, then
            // redraws the table and shows the list.
            tableAdapter.setSerial(serialNumber);
            if(tableAdapter.getCount() == 0) {
                tableAdapter.addRow(
                        context.getString(R.string.MMSS),
                        context.getString(R.string.voltage).toUpperCase(),
                        context.getString(R.string.current).toUpperCase()
                );
            }
            tableAdapter.refresh();
            setListVisible(true);
        }
    }

    /**
     * Remove Row
     */
    public void removeRowAt(int rows) {
        if(tableAdapter != null) {
            tableAdapter.setNumber(rows);
            if(tableAdapter.getCount() == 0) {
                tableAdapter.addRow(
                    context.getString(R.string.MMSS),
                    context.getString(R.string.voltage).toUpperCase(),
                    context.getString(R.string.current).toUpperCase()
                );
            }
            tableAdapter.refresh();
        }
        // Runs even without an adapter, because setListVisible checks listView itself.
        setListVisible(true);
    }

    /**
     * Remove Row by serial number
     */
    public void removeRow(String serialNumber) {
        if(tableAdapter != null) {
            tableAdapter.setDate(serialNumber);
            tableAdapter.refresh();
        }
    }

    /**
     * Highlight Row by index
     */
    public void highlightRow(int indexToSelect) {
        tableAdapter.applyTestStatus(indexToSelect);
    }

    /**
     * Scale Value to fit chart
     */
    private double scaleValue(double value, String unit) {
        // A scale is chosen only while divisor is 0. A first value of 2500 takes the k branch:
        // divisor becomes 1000, 2.5 is returned and the k-prefixed unit goes to c. A first value
        // of 0.0005 fails the m test (0.5) and takes µ, with divisor 1e6, returning 500.
        if(divisor == 0 && chart != null) {
            scaleUp = value < 1;
            if(value >= 1e12) {
                divisor = 1000000000000L;
                value = value / divisor;
                chart.c("T" + unit);
            } else if(value >= 1e9) {
                divisor = 1000000000L;
                value = value / divisor;
                chart.c("G" + unit);
            } else if(value >= 1e6) {
                divisor = 1000000L;
                value = value / divisor;
                chart.c("M" + unit);
            } else if(value > 1000) {
                divisor = 1000L;
                value = value / divisor;
                chart.c("k" + unit);
            } else if(value >= 1) {
                divisor = 1L;
                chart.c(unit);
            } else if(value * 1000 >= 1) {
                divisor = 1000L;
                value = value * divisor;
                chart.c("m" + unit);
            } else if(value * 1000000 >= 1) {
                divisor = 1000000L;
                value = value * divisor;
                chart.c("µ" + unit);
            } else if(value * 1000000000 >= 1) {
                divisor = 1000000000L;
                value = value * divisor;
                chart.c("n" + unit);
            } else if(value * 1000000000000L >= 1) {
                divisor = 1000000000000L;
                value = value * divisor;
                chart.c("p" + unit);
            } else {
                // Zero, negative values and values below 1e-12 return 0 and leave divisor at 0, so
                // the next call chooses again.
                value = 0;
            }
        } else {
            // Scale with the divisor already chosen
            if(!scaleUp) {
                value = ((double) value / divisor);
            } else {
                value = (double) value * divisor;
            }
        }
        return value;
    }

    private void updateAxis() {
        // Algebraically verticalSpace is i/k, so disTop equals i and nuMin is half of i. With k 10
        // and i 4: verticalSpace 0.4, disTop 4, nuMin 2, space 1, so b receives 2 and c receives
        // 11.
        double verticalSpace = (100 - (series.k() - series.i()) * 100 / series.k()) / 100;

        double disTop = verticalSpace * series.k();
        double nuMin = series.i() - (disTop / 2);

        double space = series.k() * 0.1;

        // the lower bound never goes below zero
        if(nuMin < 0) nuMin = 0;

        // When k is 0 every path through the division gives NaN, so b is skipped while c still
        // receives 0.
        if(nuMin != Double.POSITIVE_INFINITY && !Double.isNaN(nuMin)) chart.b(nuMin);
        chart.c(series.k() + space);
    }
    /**
     * Capture chart image
     */
    public Bitmap captureChart() {
        if(chart != null && chartView != null) {
            // Five values read from the chart are saved, dark values are applied for the capture,
            // the drawing cache is read, and the saved values are passed back to the matching
            // calls. Returns null when no chart or chart view exists.
            int backup = chart.w(0);
            int labels = chart.i();
            int grid = chart.A(0);
            int title = chart.af();
            int outline = chart.f();

            chart.x(Color.argb(150, 0, 0, 0));
            chart.f(Color.BLACK);
            chart.b(0, Color.BLACK);
            chart.B(Color.BLACK);
            chart.c(Color.BLACK);

            chartView.setDrawingCacheEnabled(true);
            Bitmap cache = chartView.getDrawingCache();

            chart.x(backup);
            chart.f(labels);
            chart.b(0, grid);
            chart.B(title);
            chart.c(outline);

            return cache;
        }
        return null;
    }
    /**
     * Show or hide the table list
     */
    public void setListVisible(boolean visible) {
        if(listView != null) {
            // GONE, unlike INVISIBLE, also frees the list's space in the layout.
            listView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
