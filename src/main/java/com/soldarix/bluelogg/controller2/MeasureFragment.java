/*
 * Shows a meter's live measurement screen: a dial gauge plus text labels and status icons.
 * onCreateView inflates the layout and keeps the context. onStart then runs initGauge, which
 * builds the shared dial configuration and needle model, and addGauge, which places a gauge built
 * from them into the gauge container; both must have run before setGaugeValue, updateReadings or
 * resetViews. Callers feed in data through updateReadings, which fills the labels, moves the
 * needle and passes the status to updateStatus for the indicators. Every view lookup goes through
 * rootView, so nothing here works before the view is inflated.
 */
package com.soldarix.bluelogg.controller2;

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

import com.soldarix.bluelogg.Main;
import com.soldarix.display.ResistanceFormat;
import com.soldarix.device.protocol.MeterProtocol;
import com.soldarix.device.protocol.MeterState;
import com.soldarix.device.protocol.Reading;
import com.soldarix.device.protocol.UnitFormat;
import com.sourcetronic.remote.R;

import org.a.b_2;
import com.soldarix.bluelogg.records.GaugeView;

public class MeasureFragment extends androidx.fragment.app.Fragment {

    /**
     * Taken from the inflater in onCreateView and later used to build gauges and read string
     * arrays and dimensions.
     */
    private Context context;
    private int layoutId;
    private View rootView;
    private LinearLayout gaugeLayout;
    /**
     * Replaced on each addGauge call; stays null until addGauge has run with an inflated view.
     */
    private b_2 gaugeView;
    /**
     * Created once per initGauge call and then changed in place by addGauge, so the options set in
     * initGauge carry over from one gauge to the next.
     */
    private org.a.c.c dialConfig;
    /**
     * Recreated on each addGauge; setGaugeValue always writes into whichever instance is current.
     */
    private org.a.b.a needleModel;
    private final String logTag = "MainFragment";
    /**
     * The same key string is used both when the needle model is created and when a value is
     * written to it, so the two must stay identical.
     */
    private final String voltageKey = "VOLTAGE";
    /**
     * Set to 1 once a gauge has been placed; nothing in this class sets it back to 0.
     */
    private int gaugeAdded;

    public MeasureFragment() {
        super();
        gaugeAdded = 0;
        layoutId = R.layout.mpk257_fgr_main;
    }

    /**
     * Builds a new gauge view from the model, dial settings and division count; each call yields a fresh
     * view, so callers must remove any old one first.
     */
    private b_2 createGauge(Context context, org.a.b.a model, org.a.c.c gaugeSpecs, int divisions) {
        GaugeView builder = new GaugeView(model, gaugeSpecs, divisions);
        builder.init(context);
        return new b_2(context, builder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        rootView = inflater.inflate(layoutId, container, false);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return rootView;
    }

    /**
     * Needs addGauge to have run first; before that needleModel or gaugeView is null and the call
     * throws.
     */
    private void setGaugeValue(double value) {
        needleModel.a(0, voltageKey, value);
        gaugeView.d();
    }

    /**
     * Brings the screen back to its starting state: a new 0.11 to 11 A gauge with 11 divisions,
     * the needle at 0, status indicators hidden and every reading label empty. INVISIBLE keeps the
     * icons' space in the layout, while GONE removes the rows entirely.
     */
    public void resetViews() {
        addGauge(11.d, 0.11d, 11, "A");
        setGaugeValue(0.0d);
        findLinearLayout(R.id.icon_temp_ref).setVisibility(View.INVISIBLE);
        findTextView(R.id.icon_metal).setVisibility(View.INVISIBLE);
        findImageView(R.id.icon_filter).setVisibility(View.INVISIBLE);
        findImageView(R.id.icon_autosave).setVisibility(View.INVISIBLE);

        findLinearLayout(R.id.ln_resistance_comp).setVisibility(View.GONE);
        findLinearLayout(R.id.ll_voltage).setVisibility(View.GONE);

        findTextView(R.id.icon_auto_current).setVisibility(View.GONE);
        findTextView(R.id.icon_auto_timet).setVisibility(View.GONE);
        findTextView(R.id.icon_prod_line).setVisibility(View.GONE);

        findTextView(R.id.tv_voltage).setText("");
        findTextView(R.id.lb_elapsed).setText("");
        findTextView(R.id.lb_current).setText("");
        findTextView(R.id.lb_resistance).setText("");
        findTextView(R.id.lb_resistance_comp).setText("");
        findTextView(R.id.lb_temperature).setText("");
        findTextView(R.id.lb_test_number).setText("");
    }

    /**
     * Swaps in a new gauge for a new range, e.g. 0.11 to 11 with unit "A" and 11 divisions. Needs
     * initGauge to have run, since it reads gaugeLayout, needleModel and dialConfig.
     */
    void addGauge(double maxValue, double minValue, int divisions, String units) {
        // Clearing the container first keeps at most one gauge in it.
        if (gaugeLayout.getChildCount() > 0) gaugeLayout.removeAllViews();

        // The old needle model gets one last call and is then dropped; the new one starts with the
        // key at 0.0.
        needleModel.a();
        needleModel = new org.a.b.a(voltageKey);
        needleModel.a(voltageKey, 0.0);
        dialConfig.e(minValue);
        dialConfig.a(units);
        dialConfig.d(maxValue);

        // Without an inflated view no gauge is built, and gaugeView and gaugeAdded keep their
        // previous values.
        if (rootView != null) {
            gaugeView = createGauge(context, needleModel, dialConfig, divisions);
            gaugeLayout.addView(gaugeView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            gaugeAdded = 1;
        }
    }

    /**
     * Writes only when the text differs, so repeated status updates leave unchanged labels alone;
     * a missing view is ignored.
     */
    private void setLabelText(int resourceId, String value) {
        TextView view = (TextView) rootView.findViewById(resourceId);
        if (view != null && !view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    /**
     * Resolves the string resource first, then applies the same compare-then-set rule as
     * setLabelText.
     */
    private void setLabelResText(int resourceId, int valueId) {
        TextView view = (TextView) rootView.findViewById(resourceId);
        String value = getString(valueId);
        if (view != null && !view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    /**
     * This and the two helpers below share one rule: skip null views and views already at the
     * requested visibility.
     */
    private void setImageVisibility(ImageView img, int visible) {
        if (img != null && img.getVisibility() != visible) {
            img.setVisibility(visible);
        }
    }

    private void setLayoutVisibility(LinearLayout layout, int visible) {
        if (layout != null && layout.getVisibility() != visible) {
            layout.setVisibility(visible);
        }
    }

    private void setTextVisibility(TextView tv, int visible) {
        if (tv != null && tv.getVisibility() != visible) {
            tv.setVisibility(visible);
        }
    }

    /**
     * Fits the mode, temperature reference, metal, autosave and filter indicators to a status
     * message. Mode labels need firmware 14 or newer; older firmware hides them.
     */
    void updateStatus(MeterState statusMassage) {
        // Firmware below 14 gets none of the mode extras, and the mode label keeps whatever text
        // it had.
        if (Mpk257Controller.firmwareVersion >= 14) {
            // Mode 1 and mode 2 read indexes 1 and 2, and any other mode reads index 0, so the
            // array needs at least three entries.
            String[] modes = getResources().getStringArray(R.array.mpk257_mode_manual_auto);
            if (statusMassage.getMode() == 1) {
                setLabelText(R.id.icon_mode, modes[1]);
                setTextVisibility(findTextView(R.id.icon_auto_current), View.VISIBLE);
                setTextVisibility(findTextView(R.id.icon_auto_timet), View.VISIBLE);
                setTextVisibility(findTextView(R.id.icon_prod_line), View.GONE);
                // The threshold is shown as a percent, e.g. 40 becomes "40 %". The minimum value
                // is cast to short, so only values up to 32767 are formatted unchanged.
                setLabelText(R.id.icon_auto_current, statusMassage.getThreshold() + " %");
                setLabelText(R.id.icon_auto_timet, UnitFormat.formatElapsedTime((short) statusMassage.getMinValue()));
            } else if (statusMassage.getMode() == 2) {
                setLabelText(R.id.icon_mode, modes[2]);
                setTextVisibility(findTextView(R.id.icon_auto_current), View.GONE);
                setTextVisibility(findTextView(R.id.icon_auto_timet), View.GONE);
                setTextVisibility(findTextView(R.id.icon_prod_line), View.VISIBLE);
                // A positive sample count sets the production-line label to play; zero or less
                // sets it to record.
                if (statusMassage.getSampleCount() > 0) {
                    setLabelResText(R.id.icon_prod_line, R.string.play);
                } else {
                    setLabelResText(R.id.icon_prod_line, R.string.record);
                }
            } else {
                setLabelText(R.id.icon_mode, modes[0]);
                setTextVisibility(findTextView(R.id.icon_auto_current), View.GONE);
                setTextVisibility(findTextView(R.id.icon_auto_timet), View.GONE);
                setTextVisibility(findTextView(R.id.icon_prod_line), View.GONE);
            }
        } else {
            setTextVisibility(findTextView(R.id.icon_auto_current), View.GONE);
            setTextVisibility(findTextView(R.id.icon_auto_timet), View.GONE);
            setTextVisibility(findTextView(R.id.icon_prod_line), View.GONE);
        }

        // Flag D shows or hides the temperature-reference icon, the metal label and the
        // compensated-resistance row together. The icons go INVISIBLE to hold their space, while
        // the row goes GONE.
        if (statusMassage.isFlagD()) {
            setLayoutVisibility(findLinearLayout(R.id.icon_temp_ref), View.VISIBLE);
            setTextVisibility(findTextView(R.id.icon_metal), View.VISIBLE);
            setLayoutVisibility(findLinearLayout(R.id.ln_resistance_comp), View.VISIBLE);
        } else {
            setLayoutVisibility(findLinearLayout(R.id.icon_temp_ref), View.INVISIBLE);
            setTextVisibility(findTextView(R.id.icon_metal), View.INVISIBLE);
            setLayoutVisibility(findLinearLayout(R.id.ln_resistance_comp), View.GONE);
        }

        String tempRef = "";
        if (statusMassage.isFlagD()) {
            // Temperature reference 0 or 1 selects the reference temperature, and temperature
            // unit 0 selects Celsius over Fahrenheit; 20 °C is 68 °F and 25 °C is 77 °F. Any other
            // temperature reference leaves the label empty.
            switch (statusMassage.getTemperatureReference()) {
                case 0:
                    tempRef = statusMassage.getTemperatureUnit() == 0 ? "(20 \u2103)" : "(68 \u2109)";
                    break;
                case 1:
                    tempRef = statusMassage.getTemperatureUnit() == 0 ? "(25 \u2103)" : "(77 \u2109)";
                    break;
            }
        }
        setLabelText(R.id.icon_temp_text, tempRef);

        if (statusMassage.isAutoSave()) {
            setImageVisibility(findImageView(R.id.icon_autosave), View.VISIBLE);
        } else {
            setImageVisibility(findImageView(R.id.icon_autosave), View.INVISIBLE);
        }

        String[] metals = context.getResources().getStringArray(R.array.metals_short);
        // The metal indexes the metals array directly, so it has to fall inside that array's
        // bounds.
        setLabelText(R.id.icon_metal, metals[statusMassage.getMetal()]);

        // Flag C drives the filter icon in the same way.
        if (statusMassage.isFlagC()) {
            setImageVisibility(findImageView(R.id.icon_filter), View.VISIBLE);
        } else {
            setImageVisibility(findImageView(R.id.icon_filter), View.INVISIBLE);
        }
    }

    /**
     * The labels change only when flag A is set; otherwise they keep their earlier text, but the
     * needle and the status indicators are still refreshed.
     */
    public void updateReadings(MeterState status, Reading reading, float voltage) {
        String resistanceReading = "";
        String resistanceCompReading = "";
        String elapsedTimeReading = "";
        String currentReading = "";
        String temperatureReading = "";
        if (status.isFlagA()) {
            // Device 257 formats resistance with UnitFormat; every other device uses
            // ResistanceFormat.
            if (Main.deviceId == 257) {
                resistanceReading = UnitFormat.formatOhms(reading.getCurrentRange(), reading.getResistance());
                resistanceCompReading = UnitFormat.formatOhms(reading.getCurrentRange(), reading.getCompensatedResistance());
            } else {
                resistanceReading = ResistanceFormat.formatResistance(reading.getCurrentRange(), reading.getResistance());
                resistanceCompReading = ResistanceFormat.formatResistance(reading.getCurrentRange(), reading.getCompensatedResistance());
            }

            elapsedTimeReading = UnitFormat.formatElapsedTime(reading.getElapsedSeconds());
            currentReading = UnitFormat.formatCurrent(reading.getCurrentRange(), reading.getCurrent());
            temperatureReading = UnitFormat.formatTemperature(status.getTemperatureUnit(), reading.getTemperature());
            // A temperature of 0 or below, or above MeterProtocol.maxRange, blanks both the
            // temperature and the compensated resistance; the plain resistance is kept.
            if (reading.getTemperature() <= 0.0f || reading.getTemperature() > MeterProtocol.maxRange) {
                resistanceCompReading = "";
                temperatureReading = "";
            }
            // On firmware above the default selection, a sample count above 0 turns both
            // resistances into dashes. On other firmware this happens when the current is below
            // the status range value, e.g. 0.4 against 0.5. The dashes also replace a compensated
            // value that was blanked above.
            if (Mpk257Controller.firmwareVersion > Mpk257Controller.defaultSelection
                    ? reading.getSampleCount() > 0
                    : reading.getCurrent() < status.getRangeValue()) {
                resistanceReading = "- - -";
                resistanceCompReading = "- - -";
            }
            findTextView(R.id.tv_voltage).setText(UnitFormat.formatVolts(voltage));
            findTextView(R.id.lb_elapsed).setText(elapsedTimeReading);
            findTextView(R.id.lb_current).setText(currentReading);
            findTextView(R.id.lb_resistance).setText(resistanceReading);
            findTextView(R.id.lb_resistance_comp).setText(resistanceCompReading);
            findTextView(R.id.lb_temperature).setText(temperatureReading);
        }
        // Runs whether or not flag A is set. When the string from dialConfig.a() contains "mA",
        // the current is multiplied by 1e3, so 0.0052 moves the needle to 5.2.
        double currentDisplay = reading.getCurrent();
        if (dialConfig.a().contains("mA")) currentDisplay *= 1e3;
        setGaugeValue(currentDisplay);
        updateStatus(status);
    }

    /**
     * Empties the test number and reading labels but leaves the voltage label, the gauge and the
     * status icons as they are.
     */
    public void clearReadings() {
        findTextView(R.id.lb_test_number).setText("");
        findTextView(R.id.lb_elapsed).setText("");
        findTextView(R.id.lb_current).setText("");
        findTextView(R.id.lb_resistance).setText("");
        findTextView(R.id.lb_resistance_comp).setText("");
        findTextView(R.id.lb_temperature).setText("");
    }

    /**
     * These lookups cast without checking, so an id bound to another view type throws
     * ClassCastException, and any call before onCreateView fails on the null rootView.
     */
    private TextView findTextView(int id) {
        return (TextView) rootView.findViewById(id);
    }

    private ImageView findImageView(int id) {
        return (ImageView) rootView.findViewById(id);
    }

    private LinearLayout findLinearLayout(int id) {
        return (LinearLayout) rootView.findViewById(id);
    }

    /**
     * Returns 1 once any gauge has been placed, otherwise 0.
     */
    int getGaugeCount() {
        return gaugeAdded;
    }

    /**
     * Concatenating with an empty string turns the int into its decimal text, e.g. 7 becomes "7".
     */
    void showTestNumber(int testNumber) {
        String current = "";
        current += testNumber;
        findTextView(R.id.lb_test_number).setText(current);
    }

    /**
     * Does nothing until the fragment's view exists; onStart runs after onCreateView, so the view
     * is there at that point. It clears the container, creates a needle model with the key at 0.0
     * and a new dialConfig, and sets every dial option that addGauge leaves untouched.
     */
    private void initGauge() {
        if (getView() != null) {
            gaugeLayout = (LinearLayout) getView().findViewById(R.id.gauge);
            if (gaugeLayout.getChildCount() > 0) gaugeLayout.removeAllViews();

            needleModel = new org.a.b.a(voltageKey);
            needleModel.a(voltageKey, 0.0);
            dialConfig = new org.a.c.c();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float titleFont = context.getResources().getDimension(R.dimen.mpk257_dial_title_font);
            // The dimension is already in pixels, is truncated to int and passed on as px.
            dialConfig.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (int) titleFont, metrics));
            float labelFont = context.getResources().getDimension(R.dimen.mpk257_dial_label_font);
            dialConfig.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (int) labelFont, metrics));
            dialConfig.a(new int[]{0, 0, 0, 0});
            dialConfig.j(true);

            org.a.c.d needleColor = new org.a.c.d();
            needleColor.a(Color.RED);
            dialConfig.a(needleColor);
            dialConfig.f(Color.WHITE);
            dialConfig.a(270.0d);
            dialConfig.b(72.0d);
            dialConfig.b(true);
            dialConfig.g(0);
            dialConfig.f(false);
            dialConfig.a(new org.a.c.c.a[]{org.a.c.c.a.NEEDLE});
            dialConfig.c(0.0d);
            dialConfig.i(false);
            dialConfig.h(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // initGauge must come before addGauge, which reads the container, needle model and dial
        // configuration that initGauge creates. addGauge must come before setGaugeValue, which
        // needs the gauge view. The visibility calls match resetViews, but the reading labels are
        // not cleared here.
        initGauge();
        addGauge(11.d, 0.11d, 11, "A");
        setGaugeValue(0.0d);
        findLinearLayout(R.id.icon_temp_ref).setVisibility(View.INVISIBLE);
        findTextView(R.id.icon_metal).setVisibility(View.INVISIBLE);
        findImageView(R.id.icon_filter).setVisibility(View.INVISIBLE);
        findImageView(R.id.icon_autosave).setVisibility(View.INVISIBLE);
        findLinearLayout(R.id.ln_resistance_comp).setVisibility(View.GONE);
        findLinearLayout(R.id.ll_voltage).setVisibility(View.GONE);
        findTextView(R.id.icon_auto_current).setVisibility(View.GONE);
        findTextView(R.id.icon_auto_timet).setVisibility(View.GONE);
        findTextView(R.id.icon_prod_line).setVisibility(View.GONE);
    }
}
