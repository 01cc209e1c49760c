/*
 * A click listener that stores two spinners and six text views. On each click it passes them, in A
 * to F order and followed by the clicked view, to Hp60kvController.saveTestSetup.
 */
package com.soldarix.bluelogg.chart2;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final class SaveTestSettingsClickListener implements View.OnClickListener {
    private final Hp60kvController owner;

    private final Spinner spinnerA, spinnerB;

    /**
     * The order of textA to textF must match saveTestSetup's parameters, since they are passed by
     * position.
     */
    private final TextView textA, textB, textC, textD, textE, textF;

    public SaveTestSettingsClickListener(Hp60kvController owner, Spinner spinnerA, Spinner spinnerB, TextView textA, TextView textB, TextView textC, TextView textD, TextView textE, TextView textF) {
        this.owner = owner;
        this.spinnerA = spinnerA;
        this.spinnerB = spinnerB;
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.textD = textD;
        this.textE = textE;
        this.textF = textF;
    }

    @Override
    public final void onClick(View view) {
        owner.saveTestSetup(spinnerA, spinnerB, textA, textB, textC, textD, textE, textF, view);
    }
}
