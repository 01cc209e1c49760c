package com.soldarix.bluelogg.records;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soldarix.meter.display.DisplayFormat;
import com.soldarix.meter.display.MeterController;
import com.sourcetronic.remote.R;

import org.a.b_2;

/**
 * This class is the main fragment of the application, showing the analog gauge and text data
 */
public class MainFragment extends androidx.fragment.app.Fragment {

    private final String fragmentTag = "MainFragment";
    private final String gaugeMode = "ANALOG";

    private View rootView;

    /**
     * The layout must contain the gauge container and every TextView and ImageView id used below,
     * or findTextView returns null and the calls throw.
     */
    private int layoutId = R.layout.mpkxx5r_fgr_main;

    private LinearLayout gaugeContainer;
    private b_2 gaugeView;
    private org.a.b.a gaugeModel;
    private org.a.c.c gaugeConfig;
    private Context context;

    private b_2 createGauge(Context context, org.a.b.a model, org.a.c.c config, int divisions) {

        GaugeView view = new GaugeView(model, config, divisions);
        view.init(context);

        return new b_2(context, view);
    }

    /**
     * set the model attribute of the MODE gauge
     * @param value the widget value
     */
    private void setGaugeValue(double value) {

        // Series index 0 is the only series, named by gaugeMode; the redraw call follows so the
        // needle moves at once.
        gaugeModel.a(0,gaugeMode, value);
        gaugeView.d();
    }

    /**
     * create new instance of a gauge view
     * @param maxValue the chart maximum value
     * @param minValue the chart minimum value
     * @param divisions the number of major divisions
     * @param unit the measurement unit
     */
    private void resetGauge(double maxValue, double minValue, int divisions, String unit) {

        // The old gauge view is dropped before a new one is added, so the container never holds
        // two gauges.
        if(gaugeContainer.getChildCount() > 0) {
            gaugeContainer.removeAllViews();
        }

        // gaugeModel must already exist, so initGauge has to run before this.
        gaugeModel.a();

        // A fresh model starts at 0.0; the config object is reused and only its range and unit
        // change.
        gaugeModel = new org.a.b.a(gaugeMode);
        gaugeModel.a(gaugeMode, 0.0);

        gaugeConfig.e(minValue);
        gaugeConfig.a(unit);
        gaugeConfig.d(maxValue);

        // Without a created view the gauge is not rebuilt, and gaugeView keeps the previous
        // instance.
        if(rootView != null) {
            gaugeView = createGauge(context, gaugeModel, gaugeConfig, divisions);
            gaugeContainer.addView(gaugeView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * update a text view that contains a String value
     * @param viewId the resource id of the TextView
     * @param valueToSet the string value
     */
    private void setTextIfChanged(int viewId, String valueToSet) {

        // Skips setText when unchanged to avoid needless relayout on every reading.
        if(!findTextView(viewId).getText().equals(valueToSet)){
            // the value has changed
            findTextView(viewId).setText(valueToSet);
        }
    }

    /**
     * set up the gauge model and renderer
     */
    private void initGauge() {
        // When the view is not available nothing is initialised, and the later resetGauge call
        // fails on null fields.
        if(getView() != null) {

            gaugeContainer = getView().findViewById(R.id.gauge);

            if(gaugeContainer.getChildCount() > 0){
                // eliminate components from view
                gaugeContainer.removeAllViews();
            }

            // our gauge model initialisation
            gaugeModel = new org.a.b.a(gaugeMode);
            gaugeModel.a(gaugeMode, 0.0);

            // our gauge config initialisation
            gaugeConfig = new org.a.c.c();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The dimension is cast to int and is already in pixels, so it is passed on as px.
            float fTitle = (int) context.getResources().getDimension(R.dimen.mpk257_dial_title_font);
            fTitle = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fTitle, displayMetrics);
            gaugeConfig.a(fTitle);

            float fLabel = (int) context.getResources().getDimension(R.dimen.mpk257_dial_label_font);
            fLabel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fLabel, displayMetrics);
            gaugeConfig.b(fLabel);

            gaugeConfig.a(new int[] {0,0,0,0});

            gaugeConfig.j(true);

            org.a.c.d colours = new org.a.c.d();
            colours.a(Color.RED);
            gaugeConfig.a(colours);

            gaugeConfig.f(Color.WHITE);

            gaugeConfig.a(270.0);
            gaugeConfig.b(72.0);

            gaugeConfig.b(true);

            gaugeConfig.g(0);

            gaugeConfig.f(false);
            gaugeConfig.a(new org.a.c.c.a[] { org.a.c.c.a.NEEDLE});
            gaugeConfig.c(0.0);

            gaugeConfig.i(false);

            gaugeConfig.h(false);
        }
    }

    /**
     * update textview that holds an integer attribute
     * @param viewId the resource id of the TextView
     * @param valueToSet the integer value
     */
    private void setTextInt(int viewId, int valueToSet) {

        setTextIfChanged(viewId, valueToSet + "");
    }

    /**
     * get instance of a text view element
     * @param viewId the resource id of the TextView
     * @return TextView
     */
    private TextView findTextView(int viewId) {

        return (TextView) rootView.findViewById(viewId);
    }

    /**
     * get instance of an image view element
     * @param viewId the resource id of the ImageView
     * @return ImageView
     */
    private ImageView findImageView(int viewId) {

        return (ImageView) rootView.findViewById(viewId);
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MainFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedState) {

        // Context is kept from the inflater because initGauge and resetGauge use it after this
        // returns.
        context = inflater.getContext();

        // inflate the fragment layout
        rootView = inflater.inflate(layoutId, parent, false);

        // set the view's background
        rootView.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        // BSG icon
        findImageView(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);

        // autosave icon
        findImageView(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);

        // mode order - manual or automatic
        findTextView(R.id.ui_main_tv_mode).setVisibility(View.GONE);
        findTextView(R.id.ui_main_tv_mode).setText("");

        // set values
        findTextView(R.id.ui_main_tv_auto_current).setText("");
        findTextView(R.id.ui_main_tv_auto_timer).setText("");
        findTextView(R.id.ui_main_tv_test_number).setText("");
        findTextView(R.id.ui_main_tv_ohm).setText("");
        findTextView(R.id.ui_main_tv_amp).setText("");
        findTextView(R.id.ui_main_tv_loop).setText("");
        findTextView(R.id.ui_main_tv_elapsed).setText("");
        findTextView(R.id.ui_main_tv_record_name).setText("");

        return rootView;
    }

    /**
     * reset the gauge and controls in the fragment view
     */
    public void resetViews(){
        // gauge
        resetGauge(110, 1, 11,"A");
        // Range 1 to 110 amperes with a tick step of 11.
        setGaugeValue(0.0);
        // BSG icon
        findImageView(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);
        // autosave icon
        findImageView(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);
        // mode order - manual or automatic
        findTextView(R.id.ui_main_tv_mode).setVisibility(View.GONE);
        findTextView(R.id.ui_main_tv_mode).setText("");
        // set values
        findTextView(R.id.ui_main_tv_auto_current).setText("");
        findTextView(R.id.ui_main_tv_auto_timer).setText("");
        findTextView(R.id.ui_main_tv_test_number).setText("");
        findTextView(R.id.ui_main_tv_ohm).setText("");
        findTextView(R.id.ui_main_tv_amp).setText("");
        findTextView(R.id.ui_main_tv_loop).setText("");
        findTextView(R.id.ui_main_tv_elapsed).setText("");
        findTextView(R.id.ui_main_tv_record_name).setText("");
    }

    /**
     * animate the gauge and record summary view to track the updated meter reading
     * @param meter the metering device controller
     */
    public void showReading(MeterController meter) {

        setTextInt(R.id.ui_main_tv_test_number, meter.getTestNumber());

        if(meter.getLatestMeasurement() != null) {
            setTextIfChanged(R.id.ui_main_tv_ohm, meter.getLatestMeasurement().formatValue());
            setTextIfChanged(R.id.ui_main_tv_amp, meter.getLatestMeasurement().formatCurrentValue());
            // Loop shows the current or a dash depending on whether BSG is enabled.
            setTextIfChanged(R.id.ui_main_tv_loop, meter.getLatestMeasurement().formatCurrentOrDash(meter.isBsgEnabled()));
            setTextIfChanged(R.id.ui_main_tv_elapsed, meter.getLatestMeasurement().formatTime());
            // gauge
            setGaugeValue(meter.getLatestMeasurement().getCurrent());
        }
    }


    /**
     * set all measurement record fields to blank
     */
    public void clearTestValues(){
        findTextView(R.id.ui_main_tv_test_number).setText("");
        findTextView(R.id.ui_main_tv_ohm).setText("");
        findTextView(R.id.ui_main_tv_amp).setText("");
        findTextView(R.id.ui_main_tv_loop).setText("");
        findTextView(R.id.ui_main_tv_elapsed).setText("");
    }


    /**
     * set gauge meter to zero reading
     */
    public void resetGaugeToZero () {
        setGaugeValue(0);
    }

    /**
     * show labels to indicate measurement parameters and state
     * @param meter the metering device controller
     */
    public void showTestState(MeterController meter) {
        String auto;
        findTextView(R.id.ui_main_tv_mode).setVisibility(View.VISIBLE);
        // mode 1 is manual
        if(meter.getMode() == 1) {
            setTextIfChanged(R.id.ui_main_tv_mode, getString(R.string.manual));
            auto = "- - -";
        }
        else {
            setTextIfChanged(R.id.ui_main_tv_mode, getString(R.string.auto));
            auto = meter.getTargetCurrent() + " A";
        }
        setTextIfChanged(R.id.ui_main_tv_auto_current, auto);
        // The timer label is built from the target timer value formatted as seconds.
        auto = meter.isTimerEnabled() ? DisplayFormat.formatSeconds(meter.getTargetTimer()) : "- - -";
        setTextIfChanged(R.id.ui_main_tv_auto_timer, auto);

        if(meter.isBsgEnabled()) {
            findImageView(R.id.ui_main_iv_bsg).setVisibility(View.VISIBLE);
        } else {
            findImageView(R.id.ui_main_iv_bsg).setVisibility(View.INVISIBLE);
        }

        if(meter.isAutoSave()) {
            findImageView(R.id.ui_main_iv_autosave).setVisibility(View.VISIBLE);
        } else {
            findImageView(R.id.ui_main_iv_autosave).setVisibility(View.INVISIBLE);
        }

        setTextIfChanged(R.id.ui_main_tv_record_name, meter.getRecordData());
    }

    // overridden callbacks

    @Override
    public void onStart() {
        super.onStart();
        // The gauge is built here and not in view creation, so findViewById on the fragment view
        // can succeed.
        initGauge();
        // setup the gauge to default setting
        resetGauge(110, 1, 11, "A");
        setGaugeValue(0.0);
    }
}
