/*
 * Shows a measurement run inside the layout's chart container, either as a time chart (types 0, 1
 * and 2, in V, A and Ω units) or as a table (type 3). setType must come before onStart, which
 * builds the chart or table through resetChart. addSample then adds one sample at a time, and
 * loadSamples replaces everything. Chart values pass through scaleValue, which chooses an SI
 * prefix from the first value of a series and keeps that factor. They then pass through
 * updateRange, which widens the tracked bounds and the margins given to the chart. clearChart
 * empties the view and resets the prefix and range state for the next run.
 */
package com.soldarix.bluelogg.chart2;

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

import com.soldarix.b.measurement.Sample;
import com.soldarix.b.measurement.ValueFormatter;
import com.soldarix.meter.HexCodec;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.a.a_2;
import org.a.b_2;

public class ChartFragment extends androidx.fragment.app.Fragment {

    /**
     * Shared by the table rows built in addSample and loadSamples; setPrecision configures it, and
     * the change applies only to rows formatted afterwards.
     */
    protected final ValueFormatter formatter;

    private final String tag = "ChartFragment";

    private LinearLayout chartContainer;

    private b_2 chartView;

    private org.a.c.e chart;

    private ListView listView;

    private ResultTableAdapter adapter;

    private Context context;

    private org.a.b.e series;

    /**
     * Stays -1 until setType is called; 0, 1 and 2 draw a chart and 3 builds the table. Any other
     * value makes resetChart build nothing and loadSamples return at once.
     */
    private int selectedType = -1;

    /**
     * Unless forced, addSample keeps only sample counts that are multiples of this: 5, 10 and 15
     * pass, 7 does not.
     */
    private final int sampleModulus = 5;

    /**
     * Samples with count*1000 below this, that is counts 0 to 4, are dropped even when forced.
     */
    private final int minIntervalMs = 5000;

    /**
     * Local midnight of the day the view was created; each point's x is this plus sampleCount*1000
     * ms.
     */
    private long startTime = 0;

    /**
     * Bounds of the scaled values, reset by setupChart and clearChart; updateRange only moves them
     * outward and derives the chart margins from them.
     */
    private double minValue;

    private double maxValue;

    /**
     * 0 means no prefix has been chosen yet; scaleValue then picks one from the next value and
     * stores its power of 1000 here.
     */
    private long unitScale;

    /**
     * True when the chosen prefix is below the base unit (milli and smaller), so values are
     * multiplied by unitScale rather than divided.
     */
    private boolean unitScaleMultiplies;

    private String title = "";

    public ChartFragment() {
        formatter = new ValueFormatter();
    }

    /**
     * Converts value to the prefixed unit: a first value of 2500 with V gives 2.5, kV and
     * unitScale 1000, and a later 500 then gives 0.5. A first value of 0.004 gives 4, mV and
     * unitScaleMultiplies true.
     */
    private double scaleValue(double value, String unit) {
        double result;

        // Infinity is plotted at twenty times the current maximum and skips updateRange, so it
        // does not stretch the range.
        if (value == Double.POSITIVE_INFINITY) {
            return maxValue*20;
        }
        else if ((unitScale == 0) && (chart != null)) {
            if (value >= 1000000000000.0) {
                result = value / 1000000000000.0d;
                chart.c("T" + unit);
                unitScale = 1000000000000l;
            }
            else if (value >= 1000000000) {
                result = value / 1000000000.0d;
                chart.c("G" + unit);
                unitScale = 1000000000l;
            }
            else if (value >= 1000000) {
                result = value / 1000000.0d;
                chart.c("M" + unit);
                unitScale = 1000000l;
            }
            else if (value > 1000) {
                result = value / 1000.0d;
                chart.c("k" + unit);
                unitScale = 1000l;
            }
            else if (value >= 1) {
                result = value;
                chart.c(unit);
                unitScale = 1l;
            }
            else if ((value * 1000) >= 1) {
                result = value * 1000.0d;
                chart.c("m" + unit);
                unitScale = 1000l;
            }
            else if ((value * 1000000) >= 1) {
                result = value * 1000000.0d;
                chart.c("\u00B5" + unit);
                unitScale = 1000000l;
            }
            else if ((value * 1000000000) >= 1) {
                result = value * 1000000000.0d;
                chart.c("n" + unit);
                unitScale = 1000000000l;
            }
            else if ((value * 1000000000000.0) >= 1) {
                result = value * 1000000000000.0d;
                chart.c("p" + unit);
                unitScale = 1000000000000l;
            }
            else {
                result = 0;
            }
            unitScaleMultiplies = (value < 1);
        }
        else {
            // The stored factor is applied in the direction of the prefix that set it: divided for
            // prefixes of 1 or more, multiplied for smaller ones.
            if (!unitScaleMultiplies) {
                result = (value / unitScale);
            }
            else {
                result = (unitScale * value);
            }
        }

        updateRange(result);

        return result;
    }

    /**
     * Example: min 2 and max 10 give range 8, rel 0.2 and padding 1, so chart.b gets 1 and chart.c
     * gets 11. The closer min is to max, the larger the padding.
     */
    private void updateRange(final double value) {
        double minMargin = 0d;

        // A zero or negative value sets the minimum to 0 and passes 0 to chart.b, leaving maxValue
        // and chart.c untouched.
        if (value <= 0) {
            minValue = 0d;
        }
        else {
            if (value < minValue) {
                minValue = value;
            }
            if (value > maxValue) {
                maxValue = value;
            }

            final double range = maxValue - minValue;
            final double rel = (100d - (range * 100d / maxValue)) / 100d;
            minMargin = minValue - (rel*maxValue/2d);
            final double maxMargin = maxValue + (rel*maxValue/2d);

            if (minMargin < 0d) {
                minMargin = 0d;
            }
            chart.c(maxMargin);
        }
        chart.b(minMargin);
    }

    /**
     * Builds the chart only when the container is empty; otherwise it returns and keeps the
     * existing chart, series and unit state.
     */
    private void setupChart(String label, String unit) {
        double p, r, b, l;

        if (getView() != null) {
            chartContainer = (LinearLayout) getView().findViewById(R.id.chart);

            if (chartContainer.getChildCount() > 0)
                return;

            // A new, empty series picks its unit and range from its first values.
            unitScale = 0;
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;

            final org.a.b.d dataSet = new org.a.b.d();

            chart = new org.a.c.e();

            series = new org.a.b.e("Chart");
            dataSet.a(series);

            org.a.c.f renderer = new org.a.c.f();
            renderer.a(Color.RED);
            renderer.a(true);
            renderer.a(2.0f);

            // The dimension resources are already in pixels, and applyDimension with
            // COMPLEX_UNIT_PX returns them unchanged.
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            chart.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_label), metrics));
            chart.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));
            chart.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));
            chart.a(renderer);

            chart.g(false);
            chart.f(false);
            chart.c(unit);
            chart.a(Paint.Align.RIGHT);
            chart.b("h:mm:ss");
            chart.a(label);
            chart.a(true);
            chart.b(0);
            chart.v(Color.argb(0, 1, 1, 1));
            chart.c(0);
            chart.e(true);
            chart.x(Color.argb(60, 255, 255, 255));
            chart.u(6);
            chart.s(8);

            chart.a((double) startTime);

            chart.a(false, false);
            chart.b(false, false);

            // The four margin integers are read and passed in the order top, left, bottom, right.
            // The chart view is created and added only when an activity is attached.
            if (getActivity() != null) {
                p = getActivity().getResources().getInteger(R.integer.chart_margin_top);
                l = getActivity().getResources().getInteger(R.integer.chart_margin_left);
                b = getActivity().getResources().getInteger(R.integer.chart_margin_bottom);
                r = getActivity().getResources().getInteger(R.integer.chart_margin_right);

                chart.a(new int[]{(int) p, (int) l, (int) b, (int) r});
                chartView = a_2.a(getActivity().getApplicationContext(), dataSet, chart, "H:mm:ss");
                chartContainer.addView(chartView);
            }
        }
    }

    /**
     * Called from onStart and clearChart; setType must run first, since the default -1 matches no
     * case.
     */
    private void resetChart() {
        switch(selectedType) {
            case 0:
                setupChart(title, "V");
                break;
            case 1:
                setupChart(title, "A");
                break;
            case 2:
                setupChart(title, "GOhm");
                break;
            case 3:
                setupTable();
                break;
        }
    }

    public int getSelectedType() {
        return selectedType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Date startDate;
        final Calendar calendar;

        // Clearing the time fields gives local midnight, so adding elapsed milliseconds yields a
        // time of day that reads as the elapsed h:mm:ss.
        calendar = Calendar.getInstance();
        startDate = new Date();
        calendar.setTime(startDate);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        startTime = calendar.getTimeInMillis();

        context = inflater.getContext();

        return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
    }

    public void setType(int type, String label) {
        this.selectedType = type;
        this.title = label;
    }

    /**
     * Example: count 10 unforced gives time 10000 and x startTime+10000. Count 7 unforced returns,
     * and count 3 returns even when forced.
     */
    public void addSample(final Sample p_Sample, final int precision, boolean force) {
        long time = 0;
        String tmpTime = null;
        String tmpValue = null;
        String tmpCurrent = null;
        String tmpFlags = null;
        int range = 0;
        double current = 0;
        double value = 0;

        if (!force) {
            if ((p_Sample.getSampleCount() % sampleModulus) != 0)
                return;
        }

        if ((p_Sample.getSampleCount() * 1000) < minIntervalMs)
            return;

        time = (p_Sample.getSampleCount() * 1000);

        range = p_Sample.getRange();
        current = p_Sample.getRawValue();
        value = p_Sample.getMeasuredValue();

        // If the last point already has this x, series.a is given its index before the new point
        // is added, much as the table branch replaces a row whose time text repeats.
        if ((series != null) && (series.g() > 0)) {
            if (series.b(series.g() - 1) == (time + startTime))
                series.a(series.g() - 1);
        }

        if (time >= 5000l) {
            if (chart != null) {
                chartView.setVisibility(View.VISIBLE);
                chart.c(-1);
            }
        }

        // Case 0 plots getRange and case 1 plots getRawValue, each scaled in its own unit.
        switch(selectedType) {
            case 0:
                if (series != null)
                    series.a((time + startTime), scaleValue(range, "V"));
                break;
            case 1:
                if (series != null)
                    series.a((time + startTime), scaleValue(current, "A"));
                break;
            case 2:
                if (series != null) {
                    value = p_Sample.getMeasuredValue();

                    // Flag bits are copied into a 16-slot array, and missing bits stay false. Bit
                    // 4 forces infinity, drawn above the range, and bit 5 or 3 forces 0, which
                    // resets minValue.
                    boolean[] flags = new boolean[16];
                    boolean[] tmpFlagsBits = HexCodec.toBits(p_Sample.getFlags());

                    System.arraycopy(tmpFlagsBits, 0, flags, 0, tmpFlagsBits.length);

                    if (flags[4]) {
                        value = Double.POSITIVE_INFINITY;
                    }
                    else if (flags[5] || flags[3]) {
                        value = 0;
                    }
                    series.a((time + startTime), scaleValue(value, "\u03a9"));
                }
                break;
            case 3:
                // Elapsed seconds are cast to short, so counts above 32767 wrap before formatting.
                tmpTime = formatter.formatElapsed((short)(time / 1000l));
                tmpValue = formatter.formatVoltage(range);
                tmpCurrent = formatter.formatCurrent(current, precision);
                tmpFlags = formatter.formatResistance(value, p_Sample.getFlags());

                // A row whose time text equals the last row's replaces it instead of being added
                // twice.
                if (adapter.getCount() > 0) {
                    final int lastIndex = adapter.getCount() - 1;
                    if (adapter.getRow(lastIndex).getTime().equals(tmpTime)) {
                        adapter.removeRow(lastIndex);
                    }
                }
                adapter.addRow(tmpTime, tmpValue, tmpCurrent, tmpFlags);
                adapter.refresh();
                break;
        }

        // chartView.d runs after every accepted sample, in table mode too whenever a chart view
        // exists.
        if (chartView != null)
            chartView.d();
    }

    /**
     * Clearing the series does not reset unitScale, so the prefix chosen earlier still applies to
     * the reloaded values.
     */
    public void loadSamples(final ArrayList<Sample> samples, final int precision) {
        String tmpTime = null;
        String tmpVoltage = null;
        String tmpCurrent = null;
        String tmpFlags = null;
        double value = 0;

        switch(selectedType) {
            case 0:
                series.c();
                for (Sample sample:samples) {
                    series.a(((sample.getSampleCount() * 1000) + startTime), scaleValue(sample.getRange(), "V"));
                }
                break;
            case 1:
                series.c();
                for (Sample sample:samples) {
                    value = sample.getRawValue();
                    series.a(((sample.getSampleCount() * 1000) + startTime), scaleValue(value, "A"));
                }
                break;
            case 2:
                series.c();
                for (Sample sample:samples) {
                    value = sample.getMeasuredValue();

                    boolean[] flags = new boolean[16];
                    boolean[] tmpFlagsBits = HexCodec.toBits(sample.getFlags());

                    System.arraycopy(tmpFlagsBits, 0, flags, 0, tmpFlagsBits.length);

                    if (flags[4]) {
                        value = Double.POSITIVE_INFINITY;
                    }
                    else if (flags[5] || flags[3]) {
                        value = 0;
                    }
                    series.a((sample.getSampleCount() * 1000) + startTime, scaleValue(value, "\u03a9"));
                }
                break;
            case 3:
                adapter.clearRows();

                for (Sample sample:samples) {
                    // The count is passed uncast here, unlike the short cast in addSample.
                    tmpTime = formatter.formatElapsed(sample.getSampleCount());
                    tmpVoltage = formatter.formatVoltage(sample.getRange());
                    tmpCurrent = formatter.formatCurrent(sample.getRawValue(), precision);
                    tmpFlags = formatter.formatResistance(sample.getMeasuredValue(), sample.getFlags());

                    adapter.addRow(tmpTime, tmpVoltage, tmpCurrent, tmpFlags);
                }
                adapter.refresh();
                // The table path returns before any chart object is touched.
                return;
            default:
                return;
        }

        chartView.setVisibility(View.VISIBLE);
        chart.c(-1);
        chartView.d();
    }

    public void setListVisible(boolean visible) {
        if (listView != null) {
            listView.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The bitmap is taken from the drawing cache while the dark colours are set, then the saved
     * colours are written back. The drawing cache stays enabled after the call.
     */
    public Bitmap captureBitmap() {
        //saving current colors
        final int backgroundColor = chart.w(0);
        final int axesColor = chart.i();
        final int gridColor = chart.A(0);
        final int axisLabelsColor = chart.af();
        final int chartLineColor = chart.f();

        //applying new colors
        chart.x(Color.argb(60, 0, 0, 0));
        chart.f(Color.BLACK);
        chart.b(0, Color.BLACK);
        chart.B(Color.BLACK);
        chart.c(Color.BLACK);

        chartView.setDrawingCacheEnabled(true);
        final Bitmap image = chartView.getDrawingCache();

        //reverting to original values
        chart.x(backgroundColor);
        chart.f(axesColor);
        chart.b(0, gridColor);
        chart.B(axisLabelsColor);
        chart.c(chartLineColor);

        return image;
    }

    /**
     * Only one ListView is added; if the list is already in the container, it returns without
     * changing anything.
     */
    public void setupTable() {
        if (getView() != null) {
            chartContainer = (LinearLayout) getView().findViewById(R.id.chart);

            // Any list that is not in this container is replaced by a new ListView and a fresh
            // adapter, so earlier rows are lost.
            if ((listView != null) && (listView.getParent() == chartContainer))
                return;

            listView = new ListView(chartContainer.getContext());
            listView.setDividerHeight(0);

            chartContainer.addView(listView);

            adapter = new ResultTableAdapter(chartContainer.getContext());
            listView.setAdapter(adapter);

            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A chart also forgets its prefix and range, so the next value picks them again.
     */
    public void clearChart() {
        try {
            // Builds the view first if nothing has been set up yet.
            if (chartContainer == null) {
                resetChart();
            }

            if (selectedType == 3) {
                adapter.clearRows();
                adapter.refresh();

                // Removing all views and re-adding listView leaves the list as the container's
                // only child.
                chartContainer.removeAllViews();
                chartContainer.addView(listView);

                setListVisible(false);
            }
            else {
                series.c();

                chartView.d();

                chartView.setVisibility(View.GONE);
                unitScale = 0;
                minValue = Double.MAX_VALUE;
                maxValue = Double.MIN_VALUE;
            }
        } catch (Exception e) {
            // Any exception, for example from a null adapter or series when no view was built, is
            // logged and the call returns.
            Log.e("ERROR", "" + e.getMessage());
        }
    }

    /**
     * Like the other adapter setters, this needs setupTable to have run, since adapter is null
     * until then.
     */
    public void setTableLabel(final String period2) {
        adapter.setModeText(period2);
    }

    void setTableEnabled(boolean enabled) {
        if (selectedType == 3) {
            adapter.setShowColumns(enabled);
        }
    }

    /**
     * Builds the chart or table here, once the view from onCreateView exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        resetChart();
    }

    public void setTableFooter(final String text) {
        adapter.setPiText(text);
    }

    /**
     * The precision is forwarded to formatter.setTimeout.
     */
    void setPrecision(final int precision) {
        formatter.setTimeout(precision);
    }

    public void setTableNote(final String note) {
        adapter.setDateText(note);
    }

    /**
     * Shows the list that clearChart hides, then passes the position to the adapter.
     */
    public void selectRow(int position) {
        setListVisible(true);
        adapter.setNumberText(position);
    }

    void removeRow(int selection) {
        adapter.updateStatus(selection);
    }
}
