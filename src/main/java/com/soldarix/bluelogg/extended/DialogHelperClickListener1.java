/*
 * Lets DialogHelper.applyRatioNumber serve as a View.OnClickListener by holding its other eleven
 * arguments in final fields. The three ints, the label string and the ratio are copied when the
 * listener is made. The EditText, TextViews and Dialog are held as references, so each click
 * passes on those same objects in whatever state they are in at that moment.
 */
package com.soldarix.bluelogg.extended;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Captures the dialog state when it is built. Each click forwards that state, in constructor order
 * with the clicked view last, to DialogHelper.applyRatioNumber.
 */
public final class DialogHelperClickListener1 implements View.OnClickListener {
    private final DialogHelper helper;
    private final EditText input;
    private final int firstInt;
    private final int secondInt;
    private final int thirdInt;
    private final TextView valueView;
    private final String label;
    private final TextView labelView;
    private final float ratio;
    private final Dialog dialog;
    private final TextView confirmView;
    private final TextView cancelView;

    public DialogHelperClickListener1(DialogHelper helper, EditText input, int firstInt, int secondInt, int thirdInt, TextView valueView, String label, TextView labelView, float ratio, Dialog dialog, TextView confirmView, TextView cancelView) {
        this.helper = helper;
        this.input = input;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.thirdInt = thirdInt;
        this.valueView = valueView;
        this.label = label;
        this.labelView = labelView;
        this.ratio = ratio;
        this.dialog = dialog;
        this.confirmView = confirmView;
        this.cancelView = cancelView;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match applyRatioNumber's parameter list exactly. Three ints and
        // several TextViews sit next to each other, so a swapped pair would still compile.
        this.helper.applyRatioNumber(this.input, this.firstInt, this.secondInt, this.thirdInt, this.valueView, this.label, this.labelView, this.ratio, this.dialog, this.confirmView, this.cancelView, view);
    }
}
