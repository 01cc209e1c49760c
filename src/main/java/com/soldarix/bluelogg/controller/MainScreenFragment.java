package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sourcetronic.remote.R;

/**
 * Shows the live readings and results; the views are looked up after the parent lifecycle step and
 * before any labels are filled.
 */
@SuppressWarnings({"ALL", "deprecation"})
public class MainScreenFragment extends androidx.g.a.d
{
    private final String tag = "MainScreen";

    TextView svtLabel;
    TextView resistanceLabel;
    TextView timeElapsedLabel;
    TextView voltageLabel;
    TextView currentLabel;
    TextView daiResultLabel;
    TextView piResultLabel;
    TextView capacitanceResultLabel;
    TextView svtResultLabel;
    TextView ddResultLabel;
    LinearLayout resultPass;
    LinearLayout resultFail;
    TextView testNumberLabel;
    TextView modeLabel;
    TextView definedVoltageLabel;
    TextView definedMaxVoltageLabel;
    TextView limitLabel;
    TextView timerLabel;
    public int layoutId = R.layout.md15kvr_fgr_main;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        View layout = inflater.inflate(layoutId, container, false);
        // Transparent so whatever the pager sits over shows through this page.
        layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return layout;
    }

    @Override
    public void c()
    {
        super.c();
        // Without a view there is nothing to bind, and every label field stays null.
        if(t() == null){ return; }

        this.resultPass = t().findViewById(R.id.result_pass);
        this.resultFail = t().findViewById(R.id.result_fail);
        this.testNumberLabel = t().findViewById(R.id.lb_test_number);
        this.modeLabel = t().findViewById(R.id.lb_mode);
        this.definedVoltageLabel = t().findViewById(R.id.lb_defined_voltage);
        this.definedMaxVoltageLabel = t().findViewById(R.id.lb_defined_max_voltage);
        this.limitLabel = t().findViewById(R.id.lb_lim);
        this.timerLabel = t().findViewById(R.id.lb_timer);
        this.svtLabel = t().findViewById(R.id.lb_svt);
        this.resistanceLabel = t().findViewById(R.id.lb_resistance);
        this.timeElapsedLabel = t().findViewById(R.id.lb_time_elapsed);
        this.voltageLabel = t().findViewById(R.id.lb_voltage);
        this.currentLabel = t().findViewById(R.id.lb_current);
        this.daiResultLabel = t().findViewById(R.id.lb_result_dai);
        this.piResultLabel = t().findViewById(R.id.lb_result_pi);
        this.capacitanceResultLabel = t().findViewById(R.id.lb_result_capacitance);
        this.ddResultLabel = t().findViewById(R.id.lb_result_dd);
        this.svtResultLabel = t().findViewById(R.id.lb_result_svt);

        // Pass keeps its space while hidden, but fail takes none, so the layout does not shift
        // when a verdict arrives.
        this.resultPass.setVisibility(View.INVISIBLE);
        this.resultFail.setVisibility(View.GONE);
    }
}
