/*
 * A click listener that forwards to the static DialogManager.runNewSiteSave. The argument order is
 * the manager, eight TextViews, the int value, the Document2, the Dialog and the clicked view. The
 * int sits between the last view and the document in both the constructor and the call. The eight
 * views share one type, so their order at construction must match what runNewSiteSave expects. All
 * fields are final and set once.
 */
package com.soldarix.bluelogg.data;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.soldarix.protocol.meter.Document2;

public final class _$$Lambda$c$qVgXAS7mZdtrvYWSG1r_20krwo4 implements View.OnClickListener {
   private final TextView firstView;
   private final TextView secondView;
   private final TextView thirdView;
   private final TextView fourthView;
   private final TextView fifthView;
   private final TextView sixthView;
   private final TextView seventhView;
   private final TextView eighthView;
   private final Document2 document;
   private final Dialog dialog;
   private final int value;
   private final DialogManager manager;

   public _$$Lambda$c$qVgXAS7mZdtrvYWSG1r_20krwo4(DialogManager manager, TextView firstView, TextView secondView, TextView thirdView, TextView fourthView, TextView fifthView, TextView sixthView, TextView seventhView, TextView eighthView, int value, Document2 document, Dialog dialog) {
      this.manager = manager;
      this.firstView = firstView;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.fifthView = fifthView;
      this.sixthView = sixthView;
      this.seventhView = seventhView;
      this.eighthView = eighthView;
      this.value = value;
      this.document = document;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runNewSiteSave(this.manager, this.firstView, this.secondView, this.thirdView, this.fourthView, this.fifthView, this.sixthView, this.seventhView, this.eighthView, this.value, this.document, this.dialog, view);
   }
}
