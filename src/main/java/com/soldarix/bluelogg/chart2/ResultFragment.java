/*
 * Displays one measurement's settings, live readings and verdict badges, inflated from the
 * hp60kv_fgr_main layout. onCreateView inflates the layout and keeps the context. onStart then
 * resolves each view field and loads the mode names; methods that write fields directly need it to
 * have run first, while the null-tolerant helpers just skip unresolved views. showSample lays out
 * the fixed settings for the mode given by the header's secondary value, showResults writes the
 * changing readings and ramp icon, and showResultFlags and showPiResult drive the badges.
 * clearValues resets text to a dash placeholder and hides the badges.
 */
package com.soldarix.bluelogg.chart2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldarix.b.measurement.Sample;
import com.soldarix.b.measurement.Settings2;
import com.soldarix.b.measurement.ValueFormatter;
import com.sourcetronic.remote.R;

public class ResultFragment extends androidx.fragment.app.Fragment {

    private final String tag = "MainScreen";

    /**
     * Placeholder for absent values, used by setMaxCurrent for non-positive currents, by
     * setTestNumber for non-positive numbers and by clearValues for every text label.
     */
    private final String emptyValue = " - - - ";

    /**
     * Formatter owned by this fragment, configured through setDisplayMode; it is a separate
     * instance from the one in ResultPagerAdapter.
     */
    private ValueFormatter formatter;

    /**
     * Layout resource that onCreateView inflates; set once in the constructor.
     */
    private int layoutId;

    /**
     * Mode names from the hp60kv_op_modes array, indexed in showSample by the header's secondary
     * value; null until onStart runs.
     */
    private String[] opModeNames;

    /**
     * Captured in onCreateView and used in onStart to read resources, so onCreateView must come
     * first.
     */
    private Context context;

    private TextView testNumberLabel;

    private TextView modeLabel;

    private TextView definedVoltageLabel;

    private TextView definedMaxVoltageLabel;

    private TextView maxCurrentLabel;

    private TextView timerLabel;

    private TextView rampUpLabel;

    private TextView rampDownLabel;

    private TextView timeElapsedLabel;

    private TextView timeRampLabel;

    private TextView voltageLabel;

    private TextView resistanceLabel;

    private TextView currentLabel;

    private TextView passResult;

    private TextView failResult;

    private TextView piResult;

    private TextView abortedResult;

    private TextView lockResult;

    private TextView protectionResult;

    private TextView overcurrentResult;

    private TextView sparkResult;

    private TextView emergencyResult;

    /**
     * Ramp icons switched by showSample and showResults; in the cases those methods handle, one
     * icon or none is left visible.
     */
    private ImageView rampIcon;

    private ImageView rampFixIcon;

    private ImageView rampUpIcon;

    private ImageView rampDownIcon;

    /**
     * Results table, shown by showSample only in mode 2.
     */
    private TableLayout resultsTable;

    /**
     * No views are touched here; they are resolved later in onStart.
     */
    public ResultFragment() {
        layoutId = R.layout.hp60kv_fgr_main;
        formatter = new ValueFormatter();
    }

    /**
     * Visibility setter that tolerates null views, whether not yet resolved or absent from the
     * layout, and calls setVisibility only when the state differs.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Text setter that tolerates null views and skips setText when the current text already equals
     * the new string; clearValues and showResults rely on it, so they work before onStart.
     */
    private void setTextIfChanged(TextView view, String text) {
        if (view == null) {
            return;
        }
        if (!view.getText().equals(text)) {
            view.setText(text);
        }
    }

    /**
     * A positive value is formatted as milliamps; zero or a negative value shows the placeholder,
     * e.g. 0 gives " - - - ". maxCurrentLabel is written directly, so onStart must have run.
     */
    private void setMaxCurrent(int value, int digits) {
        if (value > 0) {
            maxCurrentLabel.setText(formatter.formatMilliamps(value, digits));
        } else {
            maxCurrentLabel.setText(emptyValue);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = inflater.getContext();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(layoutId, container, false);
        result.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return result;
    }

    /**
     * Hides the pi badge only when it is currently VISIBLE; an INVISIBLE badge keeps its state.
     */
    void hidePi() {
        if (piResult != null) {
            if (piResult.getVisibility() == View.VISIBLE) {
                setViewVisibility(piResult, View.GONE);
            }
        }
    }

    /**
     * Chooses the data source by mode: 0 reads getRange, 1 reads getOffsets, 2 reads
     * getThresholds, and each mode shows only its own labels. The mode name is written before the
     * null checks, so it appears even when that mode's data is missing; in that case the method
     * returns with the other labels untouched. An index outside opModeNames throws, and fields are
     * written directly, so onStart must come first.
     */
    void showSample(Settings2 header, int digits) {
        modeLabel.setText(opModeNames[header.getSecondaryValue()]);
        switch (header.getSecondaryValue()) {
            case 0: {
                if (header.getRange() == null) {
                    return;
                }
                // Mode 0 fills defined voltage from the last range value, max voltage from the
                // range minimum and max current from the range maximum; timer, ramps and table
                // stay hidden.
                definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                definedVoltageLabel.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.GONE);
                rampUpLabel.setVisibility(View.GONE);
                rampDownLabel.setVisibility(View.GONE);
                resultsTable.setVisibility(View.GONE);

                definedVoltageLabel.setText(formatter.formatVoltage(header.getLastRange()));
                definedMaxVoltageLabel.setText(formatter.formatVoltage(header
                        .getRange().getMin()));
                setMaxCurrent(header.getRange().getMax(), digits);
                rampIcon.setVisibility(View.GONE);
            }
                break;
            case 1: {
                if (header.getOffsets() == null) {
                    return;
                }
                // Mode 1 fills max voltage, max current and timer from the offsets' first, second
                // and third values.
                definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                definedVoltageLabel.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                rampUpLabel.setVisibility(View.GONE);
                rampDownLabel.setVisibility(View.GONE);
                resultsTable.setVisibility(View.GONE);

                definedMaxVoltageLabel.setText(formatter.formatVoltage(header
                        .getOffsets().getFirst()));
                setMaxCurrent(header.getOffsets().getSecond(), digits);
                timerLabel.setText(formatter
                        .formatOrDash(header.getOffsets().getThird()));
                rampIcon.setVisibility(View.GONE);
            }
                break;

            case 2: {
                if (header.getThresholds() == null) {
                    return;
                }
                // Mode 2 shows every label, including both ramp rates and the results table.
                definedMaxVoltageLabel.setVisibility(View.VISIBLE);
                definedVoltageLabel.setVisibility(View.GONE);
                timerLabel.setVisibility(View.VISIBLE);
                rampUpLabel.setVisibility(View.VISIBLE);
                rampDownLabel.setVisibility(View.VISIBLE);
                resultsTable.setVisibility(View.VISIBLE);

                definedMaxVoltageLabel.setText(formatter.formatVoltage(header
                        .getThresholds().getLow()));
                setMaxCurrent(header.getThresholds().getMid(), digits);
                timerLabel.setText(formatter.formatOrDash(header.getThresholds()
                        .getHigh()));
                // Ramp rates are inserted as-is with a unit suffix, e.g. a peak of 500 shows as
                // "500 V/s".
                rampUpLabel.setText(String.format("%s V/s", header
                        .getThresholds().getPeak()));
                rampDownLabel.setText(String.format("%s V/s", header
                        .getThresholds().getLimit()));
                rampIcon.setVisibility(View.VISIBLE);
            }
                break;
            // Unknown modes return before the icon reset below, so the previous icons stay.
            default:
                return;
        }

        // Reached only after a recognised mode with data; for mode 2 this leaves the plain ramp
        // icon as the only one visible.
        rampFixIcon.setVisibility(View.GONE);
        rampUpIcon.setVisibility(View.GONE);
        rampDownIcon.setVisibility(View.GONE);
    }

    /**
     * Writes current, voltage and resistance for one sample and, in mode 2, picks a ramp icon from
     * header range flags 0 to 2. Only the null-tolerant helpers are used, so unresolved views are
     * skipped instead of failing.
     */
    public void showResults(Sample sample, Settings2 header, int digits) {
        setTextIfChanged(currentLabel, formatter.formatCurrent(sample.getRawValue(), digits));
        setTextIfChanged(voltageLabel, formatter.formatVoltage(sample.getRange()));
        setTextIfChanged(resistanceLabel, formatter.formatResistance(sample.getMeasuredValue(), sample.getFlags()));
        if (header.getSecondaryValue() == 2) {
            // Mode 2 shows the sample index as elapsed time; the other modes show the sample count
            // instead.
            setTextIfChanged(timeElapsedLabel, formatter.formatOrDash(sample.getSampleIndex()));
            // Icon cases: only flag 0 shows the up icon, only flag 1 the fix icon, flags 0 and 1
            // the down icon, and only flag 2 or no flag the plain ramp icon.
            if (header.isRangeFlag(0) || header.isRangeFlag(1) || header.isRangeFlag(2)) {
                if (header.isRangeFlag(0) && !header.isRangeFlag(1) && !header.isRangeFlag(2)) {
                    setViewVisibility(rampIcon, View.GONE);
                    setViewVisibility(rampFixIcon, View.GONE);
                    setViewVisibility(rampUpIcon, View.VISIBLE);
                } else if (!header.isRangeFlag(0) && header.isRangeFlag(1) && !header.isRangeFlag(2)) {
                    setViewVisibility(rampIcon, View.GONE);
                    setViewVisibility(rampFixIcon, View.VISIBLE);
                    setViewVisibility(rampUpIcon, View.GONE);
                } else if (header.isRangeFlag(0) && header.isRangeFlag(1) && !header.isRangeFlag(2)) {
                    setViewVisibility(rampIcon, View.GONE);
                    setViewVisibility(rampFixIcon, View.GONE);
                    setViewVisibility(rampUpIcon, View.GONE);
                    setViewVisibility(rampDownIcon, View.VISIBLE);
                    // Returns so that the rampDownIcon hide at the end does not undo this.
                    return;
                } else if (!header.isRangeFlag(0) && !header.isRangeFlag(1) && header.isRangeFlag(2)) {
                    setViewVisibility(rampIcon, View.VISIBLE);
                    setViewVisibility(rampFixIcon, View.GONE);
                    setViewVisibility(rampUpIcon, View.GONE);
                } else {
                    // Other flag combinations leave the ramp icons as they are.
                    return;
                }
            } else {
                setViewVisibility(rampIcon, View.VISIBLE);
                setViewVisibility(rampFixIcon, View.GONE);
                setViewVisibility(rampUpIcon, View.GONE);
            }
        } else {
            setTextIfChanged(timeElapsedLabel, formatter.formatOrDash(sample.getSampleCount()));
            setViewVisibility(rampIcon, View.GONE);
            setViewVisibility(rampFixIcon, View.GONE);
            setViewVisibility(rampUpIcon, View.GONE);
        }
        // Runs on every path except the flag 0-and-1 case and the unhandled combinations, which
        // return early.
        setViewVisibility(rampDownIcon, View.GONE);
    }

    /**
     * Maps flag indices to badges: 2 lock, 3 emergency, 4 spark, 5 overcurrent, 9 protection, 10
     * pi. The array therefore needs at least 11 entries; indices 0, 1 and 8 are not read.
     */
    void showResultFlags(boolean[] flags) {
        setViewVisibility(lockResult, flags[2] ? View.VISIBLE : View.GONE);
        setViewVisibility(emergencyResult, flags[3] ? View.VISIBLE : View.GONE);
        setViewVisibility(sparkResult, flags[4] ? View.VISIBLE : View.GONE);
        setViewVisibility(overcurrentResult, flags[5] ? View.VISIBLE : View.GONE);
        setViewVisibility(protectionResult, flags[9] ? View.VISIBLE : View.GONE);
        setViewVisibility(piResult, flags[10] ? View.VISIBLE : View.GONE);
        // Verdict from flags 6 and 7: both set shows pass, only 7 shows fail, only 6 shows
        // aborted, and neither hides all three.
        if (flags[6] && flags[7]) {
            setViewVisibility(passResult, View.VISIBLE);
            setViewVisibility(failResult, View.GONE);
        } else if (!flags[6] && flags[7]) {
            setViewVisibility(passResult, View.GONE);
            setViewVisibility(failResult, View.VISIBLE);
        } else if (flags[6]) {
            setViewVisibility(passResult, View.GONE);
            setViewVisibility(failResult, View.GONE);
            setViewVisibility(abortedResult, View.VISIBLE);
            // Returns so that aborted stays visible instead of being hidden at the end.
            return;
        } else {
            setViewVisibility(passResult, View.GONE);
            setViewVisibility(failResult, View.GONE);
        }
        setViewVisibility(abortedResult, View.GONE);
    }

    void showWaiting() {
        // Unlike clearValues, this writes fields directly, so onStart must have run.
        voltageLabel.setText(R.string.wait);
        currentLabel.setText(R.string.wait);
        resistanceLabel.setText(R.string.wait);
    }

    public void clearValues() {
        // Resets the text labels and hides the pi, verdict and warning badges; the protection
        // badge and ramp icons keep their state. Every call goes through the null-tolerant
        // helpers, so it is usable before onStart.
        setTextIfChanged(testNumberLabel, emptyValue);
        setTextIfChanged(modeLabel, emptyValue);
        setTextIfChanged(definedVoltageLabel, emptyValue);
        setTextIfChanged(definedMaxVoltageLabel, emptyValue);
        setTextIfChanged(maxCurrentLabel, emptyValue);
        setTextIfChanged(timerLabel, emptyValue);
        setTextIfChanged(timeElapsedLabel, emptyValue);
        setTextIfChanged(timeRampLabel, emptyValue);
        setTextIfChanged(voltageLabel, emptyValue);
        setTextIfChanged(resistanceLabel, emptyValue);
        setTextIfChanged(currentLabel, emptyValue);
        setTextIfChanged(rampUpLabel, emptyValue);
        setTextIfChanged(rampDownLabel, emptyValue);
        setTextIfChanged(piResult, emptyValue);
        setViewVisibility(piResult, View.GONE);
        setViewVisibility(passResult, View.GONE);
        setViewVisibility(failResult, View.GONE);
        setViewVisibility(abortedResult, View.GONE);
        setViewVisibility(lockResult, View.GONE);
        setViewVisibility(overcurrentResult, View.GONE);
        setViewVisibility(emergencyResult, View.GONE);
        setViewVisibility(sparkResult, View.GONE);
    }

    public void showPiResult(String text) {
        // piResult is used here without a null check, so onStart must have run.
        piResult.setText(text);
        setViewVisibility(piResult, View.VISIBLE);
    }

    /**
     * Lets the pager adapter toggle a view by id, such as lb_resistance, without holding a field.
     * It does nothing before the view exists or when the id is not in the layout.
     */
    public void setViewVisibilityById(int id, int visibility) {
        if (getView() == null) {
            return;
        }
        if (getView().findViewById(id) == null) {
            return;
        }
        getView().findViewById(id).setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a view there is nothing to resolve, and every view field stays null.
        if (getView() == null) {
            return;
        }
        opModeNames = context.getResources().getStringArray(R.array.hp60kv_op_modes);
        passResult = (TextView) getView().findViewById(R.id.result_pass);
        failResult = (TextView) getView().findViewById(R.id.result_fail);
        piResult = (TextView) getView().findViewById(R.id.result_pi);
        abortedResult = (TextView) getView().findViewById(R.id.result_aborted);
        lockResult = (TextView) getView().findViewById(R.id.result_lock);
        protectionResult = (TextView) getView().findViewById(R.id.result_protection);
        overcurrentResult = (TextView) getView().findViewById(R.id.result_overcurrent);
        emergencyResult = (TextView) getView().findViewById(R.id.result_emergency);
        sparkResult = (TextView) getView().findViewById(R.id.result_spark);
        testNumberLabel = (TextView) getView().findViewById(R.id.lb_test_number);
        modeLabel = (TextView) getView().findViewById(R.id.lb_mode);
        definedVoltageLabel = (TextView) getView().findViewById(R.id.lb_defined_voltage);
        definedMaxVoltageLabel = (TextView) getView().findViewById(R.id.lb_defined_max_voltage);
        maxCurrentLabel = (TextView) getView().findViewById(R.id.lb_max_current);
        timerLabel = (TextView) getView().findViewById(R.id.lb_timer);
        rampUpLabel = (TextView) getView().findViewById(R.id.lb_ramp_up);
        rampDownLabel = (TextView) getView().findViewById(R.id.lb_ramp_down);
        timeElapsedLabel = (TextView) getView().findViewById(R.id.lb_time_elapsed);
        timeRampLabel = (TextView) getView().findViewById(R.id.lb_time_ramp);
        voltageLabel = (TextView) getView().findViewById(R.id.lb_voltage);
        resistanceLabel = (TextView) getView().findViewById(R.id.lb_resistance);
        currentLabel = (TextView) getView().findViewById(R.id.lb_current);
        resultsTable = (TableLayout) getView().findViewById(R.id.col_results);
        rampIcon = (ImageView) getView().findViewById(R.id.ic_ramp);
        rampFixIcon = (ImageView) getView().findViewById(R.id.ic_ramp_fix);
        rampUpIcon = (ImageView) getView().findViewById(R.id.ic_ramp_up);
        rampDownIcon = (ImageView) getView().findViewById(R.id.ic_ramp_down);
        // Both labels are hidden each time the fragment starts; the resistance label is shown
        // again only through setViewVisibilityById from the adapter.
        timeRampLabel.setVisibility(View.GONE);
        resistanceLabel.setVisibility(View.GONE);
    }

    void setDisplayMode(int digits) {
        // Passes the digits value only to this fragment's formatter, through its setTimeout
        // method.
        formatter.setTimeout(digits);
    }

    public void setTestNumber(int number) {
        String value;
        // Non-positive numbers show the placeholder, e.g. 0 gives " - - - " while 7 gives "7".
        if (number <= 0)
            value = emptyValue;
        else
            value = number + "";
        testNumberLabel.setText(value);
    }
}
