/*
 * Lets DialogHelper.applyResistanceInput serve as a View.OnClickListener by holding its other
 * seven arguments in final fields. The minValue and maxValue bounds are copied as doubles when the
 * listener is made. The input, spinner, value view, dialog and confirm view are held as
 * references, so each click hands the helper those same objects as they are at click time.
 */
package com.soldarix.bluelogg.extended;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Captures the dialog state when it is built. Each click forwards it, with the clicked view, to
 * DialogHelper.applyResistanceInput.
 */
public final class DialogHelperClickListener2 implements View.OnClickListener {
    private final DialogHelper helper;
    private final EditText input;
    private final Spinner spinner;
    private final double minValue;
    private final double maxValue;
    private final TextView valueView;
    private final Dialog dialog;
    private final TextView confirmView;

    public DialogHelperClickListener2(DialogHelper helper, EditText input, Spinner spinner, double minValue, double maxValue, TextView valueView, Dialog dialog, TextView confirmView) {
        this.helper = helper;
        this.input = input;
        this.spinner = spinner;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueView = valueView;
        this.dialog = dialog;
        this.confirmView = confirmView;
    }

    @Override
    public final void onClick(View view) {
        // Two adjacent double parameters, minValue then maxValue, would still compile if swapped,
        // so their order must follow the helper's signature.
        this.helper.applyResistanceInput(this.input, this.spinner, this.minValue, this.maxValue, this.valueView, this.dialog, this.confirmView, view);
    }
}
