/*
 * Supplies four fixed pages to a view pager: a results fragment and three ChartFragments in modes
 * 0, 1 and 3. Each tab title is an icon drawn through an image span, taken from a large or a small
 * set depending on screen size. The update methods walk the page list and dispatch on type and
 * mode. Charts receive samples, only the mode-3 chart gets rows and a header, and the results
 * fragment gets resets and the test number. Direct references to each page are kept for the
 * getters.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.soldarix.b.session.DeviceState;
import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.TestSession;
import com.soldarix.b.session.ValueFormatter;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class TestPagerAdapter extends FragmentPagerAdapter {

    private final String tag = "PagerAdapter";
    /**
     * Icon ids by page position for large screens; index i must match the page at position i in
     * fragments.
     */
    private int[] iconIds = new int[] {R.drawable.ic_analog, R.drawable.ic_chart_voltage, R.drawable.ic_chart_current, R.drawable.ic_table};
    /**
     * Smaller versions of the same icons in the same order, used on every other screen size.
     */
    private int[] smallIconIds = new int[] {R.drawable.ic_analog_20, R.drawable.ic_chart_voltage_20, R.drawable.ic_chart_current_20, R.drawable.ic_table_20};

    private ResultFragment resultFragment;
    private ChartFragment currentFragment;
    private ChartFragment voltageFragment;
    private ChartFragment sparkFragment;

    /**
     * The order of additions in the constructor fixes the page positions, and titles is kept in
     * the same order.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    private Context context;
    private ValueFormatter formatter;

    public TestPagerAdapter(FragmentManager supportFragmentManager, Context context) {

        super(supportFragmentManager);

        this.context = context;
        this.resultFragment = new ResultFragment();
        // modes: 0 voltage chart, 1 current chart, 3 table
        this.currentFragment = new ChartFragment();
        currentFragment.setMode(1, context.getString(R.string.md_current));
        this.voltageFragment = new ChartFragment();
        voltageFragment.setMode(0, context.getString(R.string.md_voltage));
        this.sparkFragment = new ChartFragment();
        sparkFragment.setMode(3, "");

        // Positions are 0 results, 1 voltage chart, 2 current chart and 3 the mode-3 chart. The
        // titles below use the same indices into the icon arrays.
        this.fragments.add(resultFragment);
        this.fragments.add(voltageFragment);
        this.fragments.add(currentFragment);
        this.fragments.add(sparkFragment);

        this.titles.add(createTabIcon(0));
        this.titles.add(createTabIcon(1));
        this.titles.add(createTabIcon(2));
        this.titles.add(createTabIcon(3));

        this.formatter = new ValueFormatter();

    }

    private boolean isLargeScreen(Context context) {

        // Masks out the size bits of screenLayout. Only exactly LARGE matches, so an extra-large
        // screen also gets the small icons.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

    }

    /**
     * Builds a one-space string whose single character is replaced by the drawable, so the tab
     * shows only an icon. Bounds must be set because ImageSpan draws the drawable within its
     * bounds, which start out empty.
     */
    private CharSequence createTabIcon(int index) {

        int[] values = (isLargeScreen(this.context)) ? this.iconIds : this.smallIconIds;

        Drawable image = this.context.getResources().getDrawable(values[index]);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(span, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance on every call; a position beyond 3 throws from the list.
        return fragments.get(position);
    }


    /**
     * Every ChartFragment receives the sample, whatever its mode; the results page is skipped.
     */
    void updateChartData(Measurement m) {

        for (Fragment f : this.fragments) {
            if (f instanceof ChartFragment) ((ChartFragment) f).addSample(m, true);
        }

    }

    /**
     * Each chart is reset first and then reloaded with the session's measurements. The mode-3
     * chart also gets rows, a header from the glove class names and a highlighted row. Its
     * continue skips the shared setSamples call below.
     */
    void updateResults(TestSession session, DeviceState state) {

        String[] gloveClasses = this.context.getResources().getStringArray(R.array.glove_class);

        for (Fragment f : this.fragments) {
            if (f instanceof ChartFragment) {
                ChartFragment chart = (ChartFragment) f;
                chart.resetView();
                if (chart.getMode() == 3) {
                    chart.setSamples(session.getMeasurements());
                    chart.removeRowAt(session.getType());
                    chart.addRow(session.getGloveSerial());
                    // A glove class of -1 means none, and then no header is set.
                    if (session.getGloveClass() > -1) chart.setHeader(gloveClasses[session.getGloveClass()]);
                    if (session.getResult() > -1) chart.highlightRow(session.getResult());
                    // Needs both a timestamp and a type of at least 0. The date is formatted with
                    // the device state's date and time formats.
                    if (session.getTimestamp() != null && session.getType() > -1 ) chart.removeRow(this.formatter.formatDate(session.getTimestamp(), state.getDateFormat(), state.getTimeFormat()));
                    continue;
                }
                chart.setSamples(session.getMeasurements());
            }
        }

    }

    void setTimer(String s) {

        this.sparkFragment.addRow(s);

    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int index) {
        return this.titles.get(index);
    }

    void setMaxVoltage(String s) {

        for (Fragment r : fragments) {

            if (r instanceof ChartFragment) {

                ChartFragment chart = ((ChartFragment) r);
                // Only the mode-3 chart receives s.
                if (chart.getMode() == 3) chart.removeRow(s);

            }
        }
    }

    void setStandard(String s) {

        for (Fragment r : fragments) {

            if (r instanceof ChartFragment) {

                ChartFragment chart = ((ChartFragment) r);
                if (chart.getMode() == 3) chart.setHeader(s);

            }
        }
    }

    void resetAll() {

        // Only the results fragment is reset; chart contents stay as they are.
        for (Fragment r : fragments) { if (r instanceof ResultFragment) ((ResultFragment) r).resetAll(); }

    }

    /**
     * Sent to both kinds of page. The mode-3 chart gets the number as a row position, and the
     * results fragment shows it as text.
     */
    void setTestNumber(int number) {

        for (Fragment r : fragments) {

            if (r instanceof ChartFragment) {

                ChartFragment chart = ((ChartFragment) r);
                if (chart.getMode() == 3) chart.removeRowAt(number);

            }
            else if (r instanceof ResultFragment) {
                ((ResultFragment) r).setTestNumber(number);
            }

        }

    }

    /**
     * Resets the view of every chart; the ramp icons of the results page are not changed here.
     */
    void hideRampIcons() {

        for (Fragment r : fragments) {

            if (r instanceof ChartFragment) {

                ChartFragment chart = ((ChartFragment) r);
                chart.resetView();

            }
        }

    }

    ResultFragment getResultFragment() {
        return resultFragment;
    }

    ChartFragment getSparkFragment() {
        return sparkFragment;
    }

    ChartFragment getCurrentFragment() {
        return currentFragment;
    }

    ChartFragment getVoltageFragment() {
        return voltageFragment;
    }

}
