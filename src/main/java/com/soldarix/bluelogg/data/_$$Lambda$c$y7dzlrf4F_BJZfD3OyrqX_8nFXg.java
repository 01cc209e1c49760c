/*
 * An item-click listener that keeps no DialogManager and forwards to the static
 * DialogManager.runObjectSelect. It passes the Document2, a TextView and three Buttons, followed
 * by the parent, view, position and id of the click unchanged. The captured objects are final and
 * fixed at construction.
 */
package com.soldarix.bluelogg.data;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.soldarix.protocol.meter.Document2;

public final class _$$Lambda$c$y7dzlrf4F_BJZfD3OyrqX_8nFXg implements AdapterView.OnItemClickListener {
   private final Button firstButton;
   private final Button secondButton;
   private final Button thirdButton;
   private final Document2 document;
   private final TextView textView;

   public _$$Lambda$c$y7dzlrf4F_BJZfD3OyrqX_8nFXg(Document2 document, TextView textView, Button firstButton, Button secondButton, Button thirdButton) {
      this.document = document;
      this.textView = textView;
      this.firstButton = firstButton;
      this.secondButton = secondButton;
      this.thirdButton = thirdButton;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      DialogManager.runObjectSelect(this.document, this.textView, this.firstButton, this.secondButton, this.thirdButton, parent, view, position, id);
   }
}
