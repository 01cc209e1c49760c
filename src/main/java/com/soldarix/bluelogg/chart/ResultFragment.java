/*
 * Shows a test's settings, live values and result flags in one inflated layout. onCreateView
 * inflates the layout and saves the Context. onStart then looks up every label and icon and loads
 * the glove class names, and after that the package-level setters write into those views. Every
 * write goes through two helpers that skip a change already on screen, so repeating the same value
 * leaves the views untouched. The ramp methods switch a group of four icons, and the two reset
 * methods put the placeholder text back.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.ValueFormatter;
import com.sourcetronic.remote.R;

/**
 * Shows the numeric results and the status flags of a test. The view fields stay null until onStart()
 * runs, and each setter checks for null so that calling it early has no effect.
 */
public class ResultFragment extends Fragment {

    private final String screenTag = "MainScreen";
    /**
     * Placeholder text shown wherever a value is absent or has been reset.
     */
    private final String emptyValue = " - - - ";
    /**
     * Layout inflated in onCreateView; every id looked up in onStart must exist in it.
     */
    private int layoutId = R.layout.dt70kv_fgr_main;
    private Context context;
    /**
     * Names indexed by glove class number; null until onStart loads them from resources.
     */
    private String[] gloveClasses;

    private TextView passResult;
    private TextView failResult;
    private TextView abortedResult;
    private TextView lockResult;
    private TextView emergencyResult;
    private TextView sparkResult;
    private TextView overcurrentResult;
    private TextView protectionResult;
    private TextView testNumberLabel;
    private TextView standardLabel;
    private TextView gloveClassLabel;
    private TextView timerLabel;
    private TextView maxVoltageLabel;
    private TextView maxCurrentLabel;
    private TextView rampUpLabel;
    private TextView rampDownLabel;
    private TextView timeElapsedLabel;
    private TextView timeRampLabel;
    private TextView voltageLabel;
    private TextView currentLabel;
    private ImageView rampIcon;
    private ImageView rampFixIcon;
    private ImageView rampUpIcon;
    private ImageView rampDownIcon;
    /**
     * Used by updateTimeValues to turn every displayed time and value into text.
     */
    private ValueFormatter formatter = new ValueFormatter();


    /**
     * Calls setVisibility only when the view's visibility actually differs.
     */
    private void setVisibilityIfChanged(View view, int visibility) {

        if (view == null) return;
        if (view.getVisibility() != visibility) view.setVisibility(visibility);

    }

    /**
     * Converts the number to its decimal text, so 7 is written as "7".
     */
    private void setIntText(TextView view, int text) {

        setTextIfChanged(view, "" + text);

    }

    /**
     * Compares the current text with the new string and writes only when they differ.
     */
    private void setTextIfChanged(TextView view, String text) {

        if (view == null) return;
        if (!(view.getText().equals(text))) view.setText(text);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved here because onStart needs it to load the glove class names.
        context = inflater.getContext();

        View v = inflater.inflate(this.layoutId, container, false);

        // A transparent root background lets whatever lies behind the fragment show through.
        v.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        return v;
    }

    /**
     * Each of the three show methods makes exactly one ramp icon visible and hides rampIcon along
     * with the other two; this one shows the ramp-up icon.
     */
    void showRampUpIcon() {

        this.setVisibilityIfChanged(rampIcon, View.GONE);
        this.setVisibilityIfChanged(rampUpIcon, View.VISIBLE);
        this.setVisibilityIfChanged(rampFixIcon, View.GONE);
        this.setVisibilityIfChanged(rampDownIcon, View.GONE);

    }

    /**
     * Remaining time is maxTimer minus the measurement's seconds, so 180 and 45 show 135 formatted
     * as a time. Once the seconds pass maxTimer, the result is negative and the ramp-time label
     * keeps its last value, while the other three labels update on every call.
     */
    void updateTimeValues(Measurement measurement, int maxTimer) {

        int time = maxTimer - measurement.getTimeSeconds();

        if (time >= 0) {
            setTextIfChanged(timeRampLabel, formatter.formatTime(time));
        }

        setTextIfChanged(timeElapsedLabel, formatter.formatTime(measurement.getCycleCount()));
        setTextIfChanged(voltageLabel, formatter.formatVoltage(measurement.getLeakageCurrent()));
        setTextIfChanged(currentLabel, formatter.formatCurrent(measurement.getBreakdownVoltage()));

    }

    void setEmergencyVisible(boolean visible) {
        setVisibilityIfChanged(emergencyResult, (visible) ? View.VISIBLE : View.GONE);
    }

    void showRampDownIcon() {

        this.setVisibilityIfChanged(rampIcon, View.GONE);
        this.setVisibilityIfChanged(rampUpIcon, View.GONE);
        this.setVisibilityIfChanged(rampFixIcon, View.GONE);
        this.setVisibilityIfChanged(rampDownIcon, View.VISIBLE);

    }

    void showRampFixIcon() {

        this.setVisibilityIfChanged(rampIcon, View.GONE);
        this.setVisibilityIfChanged(rampUpIcon, View.GONE);
        this.setVisibilityIfChanged(rampFixIcon, View.VISIBLE);
        this.setVisibilityIfChanged(rampDownIcon, View.GONE);

    }

    /**
     * Hides all four icons, the state used when no ramp phase is shown.
     */
    void hideRampIcons() {

        this.setVisibilityIfChanged(rampIcon, View.GONE);
        this.setVisibilityIfChanged(rampUpIcon, View.GONE);
        this.setVisibilityIfChanged(rampFixIcon, View.GONE);
        this.setVisibilityIfChanged(rampDownIcon, View.GONE);

    }

    /**
     * Clears the live values, test number and result flags, but keeps the setting labels: glove
     * class, standard, timer, max voltage and current, and ramp times.
     */
    public void resetResults() {
        setTextIfChanged(testNumberLabel, emptyValue);
        setTextIfChanged(timeRampLabel, emptyValue);
        setTextIfChanged(timeElapsedLabel, emptyValue);
        setTextIfChanged(voltageLabel, emptyValue);
        setTextIfChanged(currentLabel, emptyValue);
        setVisibilityIfChanged(passResult, View.GONE);
        setVisibilityIfChanged(failResult, View.GONE);
        setVisibilityIfChanged(abortedResult, View.GONE);
        setVisibilityIfChanged(lockResult, View.GONE);
        setVisibilityIfChanged(overcurrentResult, View.GONE);
        setVisibilityIfChanged(emergencyResult, View.GONE);
        setVisibilityIfChanged(sparkResult, View.GONE);
    }

    /**
     * Like resetResults, but it also puts the placeholder into every setting label.
     */
    public void resetAll() {
        setTextIfChanged(testNumberLabel, emptyValue);
        setTextIfChanged(gloveClassLabel, emptyValue);
        setTextIfChanged(maxVoltageLabel, emptyValue);
        setTextIfChanged(maxCurrentLabel, emptyValue);
        setTextIfChanged(standardLabel, emptyValue);
        setTextIfChanged(timerLabel, emptyValue);
        setTextIfChanged(timeRampLabel, emptyValue);
        setTextIfChanged(timeElapsedLabel, emptyValue);
        setTextIfChanged(voltageLabel, emptyValue);
        setTextIfChanged(currentLabel, emptyValue);
        setTextIfChanged(rampUpLabel, emptyValue);
        setTextIfChanged(rampDownLabel, emptyValue);
        setVisibilityIfChanged(passResult, View.GONE);
        setVisibilityIfChanged(failResult, View.GONE);
        setVisibilityIfChanged(abortedResult, View.GONE);
        setVisibilityIfChanged(lockResult, View.GONE);
        setVisibilityIfChanged(overcurrentResult, View.GONE);
        setVisibilityIfChanged(emergencyResult, View.GONE);
        setVisibilityIfChanged(sparkResult, View.GONE);
    }

    void setStandard(String s) {
        setTextIfChanged(standardLabel, s);
    }

    void setLockVisible(boolean visible) {
        setVisibilityIfChanged(lockResult, (visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Without a view the lookups below cannot run, so the fields stay null and every setter
        // keeps doing nothing.
        if (this.getView() == null) return;

        // Uses context, which is only set in onCreateView(); this relies on it having run before.
        this.gloveClasses = context.getResources().getStringArray(R.array.glove_class);

        // The lookups run on every onStart, so after the view is recreated the fields point at the
        // new views.
        this.passResult = (TextView) this.getView().findViewById(R.id.result_pass);
        this.failResult = (TextView) this.getView().findViewById(R.id.result_fail);
        this.abortedResult = (TextView) this.getView().findViewById(R.id.result_aborted);
        this.lockResult = (TextView) this.getView().findViewById(R.id.result_lock);
        this.protectionResult = (TextView) this.getView().findViewById(R.id.result_protection);
        this.overcurrentResult = (TextView) this.getView().findViewById(R.id.result_overcurrent);
        this.emergencyResult = (TextView) this.getView().findViewById(R.id.result_emergency);
        this.sparkResult = (TextView) this.getView().findViewById(R.id.result_spark);
        this.testNumberLabel = (TextView) this.getView().findViewById(R.id.lb_test_number);
        this.standardLabel = (TextView) this.getView().findViewById(R.id.lb_standard);
        this.gloveClassLabel = (TextView) this.getView().findViewById(R.id.lb_glove_class);
        this.timerLabel = (TextView) this.getView().findViewById(R.id.lb_timer);
        this.maxVoltageLabel = (TextView) this.getView().findViewById(R.id.lb_max_voltage);
        this.maxCurrentLabel = (TextView) this.getView().findViewById(R.id.lb_max_current);
        this.rampUpLabel = (TextView) this.getView().findViewById(R.id.lb_ramp_up);
        this.rampDownLabel = (TextView) this.getView().findViewById(R.id.lb_ramp_down);
        this.timeElapsedLabel = (TextView) this.getView().findViewById(R.id.lb_time_elapsed);
        this.timeRampLabel = (TextView) this.getView().findViewById(R.id.lb_time_ramp);
        this.voltageLabel = (TextView) this.getView().findViewById(R.id.lb_voltage);
        this.currentLabel = (TextView) this.getView().findViewById(R.id.lb_current);
        this.rampIcon = (ImageView) this.getView().findViewById(R.id.ic_ramp);
        this.rampFixIcon = (ImageView) this.getView().findViewById(R.id.ic_ramp_fix);
        this.rampUpIcon = (ImageView) this.getView().findViewById(R.id.ic_ramp_up);
        this.rampDownIcon = (ImageView) this.getView().findViewById(R.id.ic_ramp_down);

    }

    void setTimer(String s) {
        setTextIfChanged(timerLabel, s);
    }

    /**
     * Zero or a negative number means no test number and shows the placeholder; 7 shows "7".
     */
    public void setTestNumber(int testNumber) {
        if (testNumber <= 0) {
            setTextIfChanged(testNumberLabel, emptyValue);
        }
        else {
            setIntText(testNumberLabel, testNumber);
        }
    }

    void setMaxVoltage(String s) {
        setTextIfChanged(maxVoltageLabel, s);
    }

    /**
     * Indexes into the names loaded in onStart. An index at or beyond the array length shows the
     * placeholder, and before onStart the call does nothing.
     */
    void setGloveClass(int glovClass) {
        if (gloveClasses == null) return;
        if (glovClass < gloveClasses.length) {
            setTextIfChanged(gloveClassLabel, gloveClasses[glovClass]);
        }
        else {
            setTextIfChanged(gloveClassLabel, emptyValue);
        }
    }

    void setMaxCurrent(String s) {
        setTextIfChanged(maxCurrentLabel, s);
    }

    void setSparkVisible(boolean visible) {
        this.setVisibilityIfChanged(sparkResult, (visible) ? View.VISIBLE : View.GONE);
    }

    void setOvercurrentVisible(boolean visible) {
        this.setVisibilityIfChanged(overcurrentResult, (visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * protectionResult is switched only here; neither reset method hides it.
     */
    void setProtectionVisible(boolean visible) {
        this.setVisibilityIfChanged(protectionResult, (visible) ? View.VISIBLE : View.GONE);
    }

    void setPassVisible(boolean visible) {
        this.setVisibilityIfChanged(passResult, (visible) ? View.VISIBLE : View.GONE);
    }

    void setFailVisible(boolean visible) {
        this.setVisibilityIfChanged(failResult, (visible) ? View.VISIBLE : View.GONE);
    }

    void setAbortedVisible(boolean visible) {
        this.setVisibilityIfChanged(abortedResult, (visible) ? View.VISIBLE : View.GONE);
    }

}
