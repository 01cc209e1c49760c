/*
 * A click listener that stores an input field, text, integer bounds, a default value, a label,
 * input-method manager, dialog and OK view. On each click it passes them, with the clicked view,
 * to DialogHelper.confirmIntInput, in the same order as the constructor.
 */
package com.soldarix.bluelogg.chart2;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public final class ConfirmIntInputClickListener implements View.OnClickListener {
    private final DialogHelper owner;

    private final EditText input;

    private final String text;

    /**
     * All three values are forwarded unchanged; how the default and the bounds are applied is up
     * to confirmIntInput.
     */
    private final int min, max, defaultValue;

    private final TextView label;

    private final InputMethodManager manager;

    private final Dialog dialog;

    private final TextView okView;

    public ConfirmIntInputClickListener(DialogHelper owner, EditText input, String text, int min, int max, int defaultValue, TextView label, InputMethodManager manager, Dialog dialog, TextView okView) {
        this.owner = owner;
        this.input = input;
        this.text = text;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.label = label;
        this.manager = manager;
        this.dialog = dialog;
        this.okView = okView;
    }

    @Override
    public final void onClick(View view) {
        owner.confirmIntInput(input, text, min, max, defaultValue, label, manager, dialog, okView, view);
    }
}
