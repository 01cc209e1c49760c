/*
 * Hosts the results pager pages, the main result fragment followed by chart and table fragments,
 * and fans each update out to the right page. The constructor builds four pages (main, voltage
 * chart, current chart, table) and keeps a resistance chart aside. setResistanceVisible inserts or
 * removes that chart at index 3 and changes the title list in step. Update methods walk the page
 * list and dispatch by type, treating ChartFragment type 3 as the table; the others call the held
 * mainFragment or tableTab directly. Each tab title is a one-character spannable carrying an icon
 * image.
 */
package com.soldarix.bluelogg.chart2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soldarix.b.measurement.Observation;
import com.soldarix.b.measurement.Sample;
import com.soldarix.b.measurement.Settings2;
import com.soldarix.b.measurement.ValueFormatter;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class ResultPagerAdapter extends FragmentStatePagerAdapter {

    private final String tag = "PagerAdapter";

    /**
     * Pages in display order. titles must keep the same length and order, because getPageTitle
     * indexes it by page position.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    private final List<CharSequence> titles = new ArrayList<CharSequence>();

    /**
     * Main page; besides sitting in the page list, it is also called directly by several methods.
     */
    private ResultFragment mainFragment;

    private ChartFragment currentTab;

    private ChartFragment voltageTab;

    /**
     * Resistance chart, created up front but placed in the pager only by setResistanceVisible.
     */
    private ChartFragment resistanceTab;

    private ChartFragment tableTab;

    private Context context;

    /**
     * Icons indexed by slot: 0 main, 1 voltage, 2 current, 3 resistance, 4 table. Slots are not
     * page positions; the table page uses slot 4. inactiveIcons follows the same slots.
     */
    private int[] activeIcons = {R.drawable.ic_analog,
            R.drawable.ic_chart_voltage,
            R.drawable.ic_chart_current,
            R.drawable.ic_chart_resistance,
            R.drawable.ic_table
    };

    private int[] inactiveIcons = {R.drawable.ic_analog_20,
            R.drawable.ic_chart_voltage_20,
            R.drawable.ic_chart_current_20,
            R.drawable.ic_chart_resistance_20,
            R.drawable.ic_table_20
    };

    /**
     * Own formatter for the pi text and the table date, configured by setDisplayMode.
     */
    protected final ValueFormatter formatter = new ValueFormatter();


    public ResultPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        mainFragment = new ResultFragment();
        currentTab = new ChartFragment();
        // Type codes: 0 voltage, 1 current, 2 resistance, 3 table. The update methods test for
        // types 2 and 3.
        currentTab.setType(1, context.getString(R.string.md_current));
        voltageTab = new ChartFragment();
        voltageTab.setType(0, context.getString(R.string.md_voltage));
        resistanceTab = new ChartFragment();
        resistanceTab.setType(2, context.getString(R.string.md_resistance));
        tableTab = new ChartFragment();
        tableTab.setType(3, "");
        // The initial order is main, voltage, current, table, with the resistance chart left out.
        fragments.add(mainFragment);
        fragments.add(voltageTab);
        fragments.add(currentTab);
        fragments.add(tableTab);
        titles.add(buildTabIcon(0));
        titles.add(buildTabIcon(1));
        titles.add(buildTabIcon(2));
        titles.add(buildTabIcon(4));
    }

    /**
     * True only for the LARGE size class; small, normal and xlarge screens get inactiveIcons.
     */
    private boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Builds a one-character title whose single space is drawn as the icon. Bounds are set to the
     * intrinsic size because ImageSpan draws the drawable at its bounds.
     */
    private CharSequence buildTabIcon(int position) {
        int[] icons = isLargeScreen(this.context) ? activeIcons : inactiveIcons;
        Drawable image = context.getResources().getDrawable(icons[position]);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Reloads every page from a stored observation. Charts are cleared and reloaded with its
     * entries; the table also gets a selected row, mode label, removed row and a note holding the
     * formatted timestamp. The main page is cleared, and its settings are shown only when
     * showHeader is set and the mode is non-negative.
     */
    void updateTestData(Observation data, int digits, boolean showHeader) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ChartFragment chartFragment = (ChartFragment) fragment;
                chartFragment.clearChart();
                if (chartFragment.getSelectedType() == 3) /* Table */ {
                    chartFragment.loadSamples(data.getEntries(), digits);
                    chartFragment.selectRow(data.getType());
                    // data.getIndex() selects the mode name, so it must lie within the
                    // hp60kv_op_modes array.
                    chartFragment.setTableLabel(context.getResources().getStringArray(R.array.hp60kv_op_modes)[data.getIndex()]);
                    chartFragment.removeRow(data.getFlags());
                    chartFragment.setTableNote(formatter.formatDate(
                            data.getTimestamp(),
                            data.getHeader().getMode(),
                            data.getHeader().getIndex()));
                } else {
                    chartFragment.loadSamples(data.getEntries(), digits);
                }
            } else if (fragment instanceof ResultFragment) {
                ResultFragment mainFragment = (ResultFragment) fragment;
                mainFragment.clearValues();
                if (showHeader && data.getHeader().getSecondaryValue() >= 0) {
                    mainFragment.showSample(data.getHeader(), digits);
                }
            }
        }
    }

    /**
     * Appends one sample to every chart page, the table included, passing tableOnly through.
     */
    void updateCharts(Sample sample, int digits, boolean tableOnly) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ((ChartFragment) fragment).addSample(sample, digits, tableOnly);
            }
        }
    }

    void setTableReason(String reason) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ChartFragment chartFragment = (ChartFragment) fragment;
                if (chartFragment.getSelectedType() == 3) /* Table */ {
                    chartFragment.setTableNote(reason);
                }
            }
        }
    }

    void setTableLabel(String label) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ChartFragment chartFragment = (ChartFragment) fragment;
                if (chartFragment.getSelectedType() == 3) /* Table */ {
                    chartFragment.setTableLabel(label);
                }
            }
        }
    }

    /**
     * Toggles resistance on the main label and in the pager. The scan detects whether a type-2
     * page is present, so repeated calls with the same value neither insert a second copy nor
     * remove another page.
     */
    void setResistanceVisible(boolean visible) {
        boolean isActive = false;
        for (Fragment fragment : this.fragments) {
            if (fragment instanceof ChartFragment) {
                if (((ChartFragment) fragment).getSelectedType() == 2) {
                    isActive = true;
                }
            }
        }
        if (visible) {
            mainFragment.setViewVisibilityById(R.id.lb_resistance, View.VISIBLE);
            if (!isActive) {
                // Inserting at 3 gives main, voltage, current, resistance, table, titled with icon
                // slot 3.
                this.fragments.add(3, this.resistanceTab);
                this.titles.add(3, buildTabIcon(3));
            }
        } else {
            mainFragment.setViewVisibilityById(R.id.lb_resistance, View.GONE);
            if (isActive) {
                // Removing index 3 relies on the resistance page sitting there, as placed by the
                // insertion above.
                this.fragments.remove(3);
                this.titles.remove(3);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Changes only the main label and the table's enabled state; the pager pages stay as they are.
     */
    void setResistanceLabel(boolean visible) {
        mainFragment.setViewVisibilityById(R.id.lb_resistance, visible ? View.VISIBLE : View.GONE);
        tableTab.setTableEnabled(visible);
    }

    /**
     * Clears every chart and the main page, then reshows the settings when showHeader is set and
     * the mode is 0 or above.
     */
    void refreshSample(final boolean showHeader,
                       Settings2 header, int digits) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ((ChartFragment) fragment).clearChart();
            } else if (fragment instanceof ResultFragment) {
                ResultFragment mainFragment = (ResultFragment) fragment;
                mainFragment.clearValues();
                if (showHeader && header.getSecondaryValue() >= 0) {
                    mainFragment.showSample(header, digits);
                }
            }
        }

    }

    /**
     * Clears only the main page and leaves the charts as they are. Settings reshow only for modes
     * above 0, so a mode-0 header is cleared and left blank.
     */
    void refreshSampleStrict(final boolean showHeader,
                             Settings2 header, int digits) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ResultFragment) {
                ResultFragment mainFragment = (ResultFragment) fragment;
                mainFragment.clearValues();
                if (showHeader && header.getSecondaryValue() > 0) {
                    mainFragment.showSample(header, digits);
                }
            }
        }
    }

    void showSample(Settings2 header, int digits) {
        mainFragment.showSample(header, digits);
    }

    void showResults(Sample sample, Settings2 header, int digits) {
        mainFragment.showResults(sample, header, digits);
    }

    void showWaiting() {
        mainFragment.showWaiting();
    }

    void resetTables() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ((ChartFragment) fragment).clearChart();
            }
        }
    }

    void clearValues() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ((ChartFragment) fragment).clearChart();
            } else if (fragment instanceof ResultFragment) {
                ((ResultFragment) fragment).clearValues();
            }
        }
    }

    void hidePi() {
        mainFragment.hidePi();
    }

    /**
     * A NaN value leaves both views untouched. A negative value shows the placeholder and any
     * other value is formatted; the same text then goes to the pi badge and to the table footer.
     */
    void showValue(double value) {
        if (!Double.isNaN(value)) {
            String text;
            if (value < 0) {
                text = " - - - ";
            } else {
                text = formatter.formatOrDash(value);
            }
            mainFragment.showPiResult(text);
            tableTab.setTableFooter(text);
        }
    }

    /**
     * Same rules as showValue, but only the table footer is updated.
     */
    void showTableValue(double value) {
        if (!Double.isNaN(value)) {
            String text;
            if (value < 0) {
                text = " - - - ";
            } else {
                text = formatter.formatOrDash(value);
            }
            tableTab.setTableFooter(text);
        }
    }

    void setFlags(boolean[] flags) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ResultFragment) {
                ResultFragment mainFragment = (ResultFragment) fragment;
                mainFragment.showResultFlags(flags);
            }
        }
    }

    /**
     * Passes the number to the table's selectRow and to the main page's test number label.
     */
    void setTestNumber(int number) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChartFragment) {
                ChartFragment chartFragment = (ChartFragment) fragment;
                if (chartFragment.getSelectedType() == 3) /* Table */ {
                    chartFragment.selectRow(number);
                }
            } else if (fragment instanceof ResultFragment) {
                ResultFragment mainFragment = (ResultFragment) fragment;
                mainFragment.setTestNumber(number);
            }
        }
    }

    void setTableNumber(int number) {
        tableTab.removeRow(number);
    }

    /**
     * Applies the digits value in three places: this formatter, the main page's formatter and the
     * table's precision.
     */
    void setDisplayMode(int digits) {
        formatter.setTimeout(digits);
        mainFragment.setDisplayMode(digits);
        tableTab.setPrecision(digits);
    }

    /**
     * These accessors return chart pages even when a page is not in the pager, as the resistance
     * chart may not be.
     */
    ChartFragment getCurrentTab() {
        return currentTab;
    }

    ChartFragment getVoltageTab() {
        return voltageTab;
    }

    ChartFragment getResistanceTab() {
        return resistanceTab;
    }

}
