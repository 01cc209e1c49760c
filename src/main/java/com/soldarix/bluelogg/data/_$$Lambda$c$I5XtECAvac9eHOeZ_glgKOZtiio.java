/*
 * A click listener that holds a DialogManager and seven TextViews and, on each click, passes them
 * in constructor order with the clicked view to the static DialogManager.runClearFields. All seven
 * views share one type, so their order at construction must match what runClearFields expects; a
 * swapped pair compiles silently. The fields are final, so the same views are used on every click.
 */
package com.soldarix.bluelogg.data;

import android.view.View;
import android.widget.TextView;

public final class _$$Lambda$c$I5XtECAvac9eHOeZ_glgKOZtiio implements View.OnClickListener {
   private final TextView firstView;
   private final TextView secondView;
   private final TextView thirdView;
   private final TextView fourthView;
   private final TextView fifthView;
   private final TextView sixthView;
   private final TextView seventhView;
   private final DialogManager manager;

   public _$$Lambda$c$I5XtECAvac9eHOeZ_glgKOZtiio(DialogManager manager, TextView firstView, TextView secondView, TextView thirdView, TextView fourthView, TextView fifthView, TextView sixthView, TextView seventhView) {
      this.manager = manager;
      this.firstView = firstView;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.fifthView = fifthView;
      this.sixthView = sixthView;
      this.seventhView = seventhView;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runClearFields(this.manager, this.firstView, this.secondView, this.thirdView, this.fourthView, this.fifthView, this.sixthView, this.seventhView, view);
   }
}
