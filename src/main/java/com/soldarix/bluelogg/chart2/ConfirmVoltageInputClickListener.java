/*
 * A click listener that stores an input field, text, integer bounds and default, a Settings2,
 * input-method manager, Hp60kvController, CommandCodec, dialog and OK view. On each click it
 * forwards all of them, with the clicked view, to DialogHelper.confirmVoltageInput, keeping the
 * constructor's order.
 */
package com.soldarix.bluelogg.chart2;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.soldarix.b.measurement.CommandCodec;
import com.soldarix.b.measurement.Settings2;

public final class ConfirmVoltageInputClickListener implements View.OnClickListener {
    private final DialogHelper owner;

    private final EditText input;

    private final String text;

    private final int min, max, defaultValue;

    /**
     * Only references are kept, so confirmVoltageInput sees the state that these objects have at
     * click time, not at construction.
     */
    private final Settings2 controller;

    private final InputMethodManager manager;

    private final Hp60kvController hvController;

    private final CommandCodec codec;

    private final Dialog dialog;

    private final TextView okView;

    public ConfirmVoltageInputClickListener(DialogHelper owner, EditText input, String text, int min, int max, int defaultValue, Settings2 controller, InputMethodManager manager, Hp60kvController hvController, CommandCodec codec, Dialog dialog, TextView okView) {
        this.owner = owner;
        this.input = input;
        this.text = text;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.controller = controller;
        this.manager = manager;
        this.hvController = hvController;
        this.codec = codec;
        this.dialog = dialog;
        this.okView = okView;
    }

    @Override
    public final void onClick(View view) {
        owner.confirmVoltageInput(input, text, min, max, defaultValue, controller, manager, hvController, codec, dialog, okView, view);
    }
}
