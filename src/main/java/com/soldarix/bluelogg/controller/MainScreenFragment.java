/*
 * Shows the main result screen as a fragment: onCreateView inflates the layout named by layoutId
 * with a transparent background, and onStart finds the label and panel views, stores them in
 * package-visible fields and hides both result panels. The fields stay null until the first
 * onStart that has a view, so code that writes to them must run after that.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sourcetronic.remote.R;

@SuppressWarnings({"ALL", "deprecation"})
public class MainScreenFragment extends androidx.fragment.app.Fragment
{
    private final String tag = "MainScreen";

    // Package-visible view references. Each is bound again on every onStart from the current view,
    // so they follow a recreated view hierarchy.
    TextView lbSvt;
    TextView lbResistance;
    TextView lbTimeElapsed;
    TextView lbVoltage;
    TextView lbCurrent;
    TextView lbResultDai;
    TextView lbResultPi;
    TextView lbResultCapacitance;
    TextView lbResultSvt;
    TextView lbResultDd;
    LinearLayout resultPassPanel;
    LinearLayout resultFailPanel;
    TextView lbTestNumber;
    TextView lbMode;
    TextView lbDefinedVoltage;
    TextView lbDefinedMaxVoltage;
    TextView lbLimit;
    TextView lbTimer;
    // Read only in onCreateView, so a change takes effect only if it is made before the view is
    // inflated.
    public int layoutId = R.layout.md15kvr_fgr_main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        // Passing false for attachToRoot leaves attaching to the fragment manager, which adds the
        // returned view to the container itself.
        View layout = inflater.inflate(layoutId, container, false);
        layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return layout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Without a view there is nothing to bind, so the fields keep their previous values.
        if(getView() == null){ return; }

        this.resultPassPanel = getView().findViewById(R.id.result_pass);
        this.resultFailPanel = getView().findViewById(R.id.result_fail);
        this.lbTestNumber = getView().findViewById(R.id.lb_test_number);
        this.lbMode = getView().findViewById(R.id.lb_mode);
        this.lbDefinedVoltage = getView().findViewById(R.id.lb_defined_voltage);
        this.lbDefinedMaxVoltage = getView().findViewById(R.id.lb_defined_max_voltage);
        this.lbLimit = getView().findViewById(R.id.lb_lim);
        this.lbTimer = getView().findViewById(R.id.lb_timer);
        this.lbSvt = getView().findViewById(R.id.lb_svt);
        this.lbResistance = getView().findViewById(R.id.lb_resistance);
        this.lbTimeElapsed = getView().findViewById(R.id.lb_time_elapsed);
        this.lbVoltage = getView().findViewById(R.id.lb_voltage);
        this.lbCurrent = getView().findViewById(R.id.lb_current);
        this.lbResultDai = getView().findViewById(R.id.lb_result_dai);
        this.lbResultPi = getView().findViewById(R.id.lb_result_pi);
        this.lbResultCapacitance = getView().findViewById(R.id.lb_result_capacitance);
        this.lbResultDd = getView().findViewById(R.id.lb_result_dd);
        this.lbResultSvt = getView().findViewById(R.id.lb_result_svt);

        // INVISIBLE keeps the pass panel's space in the layout, while GONE removes the fail panel
        // from it, so the screen starts with neither result shown.
        this.resultPassPanel.setVisibility(View.INVISIBLE);
        this.resultFailPanel.setVisibility(View.GONE);
    }
}
