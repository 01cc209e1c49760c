/*
 * A click listener that stores an input field, text, double bounds, label, input-method manager,
 * dialog and OK view when it is created. On each click it passes them, with the clicked view, to
 * DialogHelper.confirmFloatInput; the listener itself checks nothing.
 */
package com.soldarix.bluelogg.chart2;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public final class ConfirmFloatInputClickListener implements View.OnClickListener {
    private final DialogHelper owner;

    private final EditText input;

    private final String text;

    /**
     * The bounds are forwarded exactly as given; nothing here checks that min does not exceed max.
     */
    private final double min, max;

    private final TextView label;

    private final InputMethodManager manager;

    private final Dialog dialog;

    private final TextView okView;

    public ConfirmFloatInputClickListener(DialogHelper owner, EditText input, String text, double min, double max, TextView label, InputMethodManager manager, Dialog dialog, TextView okView) {
        this.owner = owner;
        this.input = input;
        this.text = text;
        this.min = min;
        this.max = max;
        this.label = label;
        this.manager = manager;
        this.dialog = dialog;
        this.okView = okView;
    }

    @Override
    public final void onClick(View view) {
        owner.confirmFloatInput(input, text, min, max, label, manager, dialog, okView, view);
    }
}
