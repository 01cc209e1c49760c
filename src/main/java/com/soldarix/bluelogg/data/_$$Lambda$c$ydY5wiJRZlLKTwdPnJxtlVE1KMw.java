/*
 * A click listener that forwards to the static DialogManager.runOperatorSave. The argument order
 * is its manager, the String, three TextViews, the Document2, the Dialog and the clicked view,
 * which is also the constructor's parameter order. The three views share one type, so swapping
 * them still compiles.
 */
package com.soldarix.bluelogg.data;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.soldarix.protocol.meter.Document2;

public final class _$$Lambda$c$ydY5wiJRZlLKTwdPnJxtlVE1KMw implements View.OnClickListener {
   private final TextView firstView;
   private final TextView secondView;
   private final TextView thirdView;
   private final Document2 document;
   private final String text;
   private final Dialog dialog;
   private final DialogManager manager;

   public _$$Lambda$c$ydY5wiJRZlLKTwdPnJxtlVE1KMw(DialogManager manager, String text, TextView firstView, TextView secondView, TextView thirdView, Document2 document, Dialog dialog) {
      this.manager = manager;
      this.text = text;
      this.firstView = firstView;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.document = document;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runOperatorSave(this.manager, this.text, this.firstView, this.secondView, this.thirdView, this.document, this.dialog, view);
   }
}
