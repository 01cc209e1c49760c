/*
 * Click handler that keeps ten values given at construction. On every click it passes them
 * unchanged, together with the clicked view, to the static DialogHelper.onApplyNumberValue, so all
 * of the click behaviour lives in that method.
 */
package com.soldarix.bluelogg.chart;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public final class ApplyNumberValueListener implements View.OnClickListener {
    private final DialogHelper dialogHelper;
    private final EditText editText;
    private final String text;
    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;
    private final TextView textView;
    private final InputMethodManager inputMethodManager;
    private final Dialog dialog;
    private final TextView secondTextView;

    /**
     * Every argument goes into a final field, so each click reuses the same editor, text, three
     * ints, views, input manager and dialog captured here. The last parameter, textView2, is
     * stored as secondTextView and is forwarded as the tenth argument.
     */
    public ApplyNumberValueListener(DialogHelper dialogHelper, EditText editText, String text, int firstValue, int secondValue, int thirdValue, TextView textView, InputMethodManager inputMethodManager, Dialog dialog, TextView textView2) {
        this.dialogHelper = dialogHelper;
        this.editText = editText;
        this.text = text;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.textView = textView;
        this.inputMethodManager = inputMethodManager;
        this.dialog = dialog;
        this.secondTextView = textView2;
    }

    @Override
    public final void onClick(View view) {
        DialogHelper.onApplyNumberValue(this.dialogHelper, this.editText, this.text, this.firstValue, this.secondValue, this.thirdValue, this.textView, this.inputMethodManager, this.dialog, this.secondTextView, view);
    }
}
