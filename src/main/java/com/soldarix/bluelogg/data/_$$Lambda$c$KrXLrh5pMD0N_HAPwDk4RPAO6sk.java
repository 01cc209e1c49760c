/*
 * A click listener that forwards to the static DialogManager.runUpdateSite. The argument order is
 * the manager, the first TextView, the String, seven more TextViews, the Document2, the Dialog and
 * the clicked view. This order matches the constructor's parameters, not the order of the field
 * declarations. The eight TextViews share one type, so a caller that swaps two of them still
 * compiles but feeds runUpdateSite the wrong views. All fields are final and captured once.
 */
package com.soldarix.bluelogg.data;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.soldarix.protocol.meter.Document2;

public final class _$$Lambda$c$KrXLrh5pMD0N_HAPwDk4RPAO6sk implements View.OnClickListener {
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
   private final String text;
   private final DialogManager manager;

   public _$$Lambda$c$KrXLrh5pMD0N_HAPwDk4RPAO6sk(DialogManager manager, TextView firstView, String text, TextView secondView, TextView thirdView, TextView fourthView, TextView fifthView, TextView sixthView, TextView seventhView, TextView eighthView, Document2 document, Dialog dialog) {
      this.manager = manager;
      this.firstView = firstView;
      this.text = text;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.fifthView = fifthView;
      this.sixthView = sixthView;
      this.seventhView = seventhView;
      this.eighthView = eighthView;
      this.document = document;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runUpdateSite(this.manager, this.firstView, this.text, this.secondView, this.thirdView, this.fourthView, this.fifthView, this.sixthView, this.seventhView, this.eighthView, this.document, this.dialog, view);
   }
}
