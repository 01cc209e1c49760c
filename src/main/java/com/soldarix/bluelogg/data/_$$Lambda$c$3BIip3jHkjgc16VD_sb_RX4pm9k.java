/*
 * A click listener that holds a DialogManager, a ListView, a Document2, an item list, an
 * ArrayAdapter, a TextView and three Buttons. On each click it passes all of them, in that order,
 * plus the clicked view to the static DialogManager.runObjectDelete. Every field is final and set
 * once in the constructor, so each click reuses the same objects given at construction. The three
 * Button parameters share a type, so swapping two of them at the call site still compiles.
 */
package com.soldarix.bluelogg.data;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.protocol.meter.Document2;

import java.util.List;

public final class _$$Lambda$c$3BIip3jHkjgc16VD_sb_RX4pm9k implements View.OnClickListener {
   private final ListView listView;
   private final Document2 document;
   private final List items;
   private final ArrayAdapter adapter;
   private final TextView textView;
   private final Button firstButton;
   private final Button secondButton;
   private final Button thirdButton;
   private final DialogManager manager;

   public _$$Lambda$c$3BIip3jHkjgc16VD_sb_RX4pm9k(DialogManager manager, ListView listView, Document2 document, List items, ArrayAdapter adapter, TextView textView, Button firstButton, Button secondButton, Button thirdButton) {
      this.manager = manager;
      this.listView = listView;
      this.document = document;
      this.items = items;
      this.adapter = adapter;
      this.textView = textView;
      this.firstButton = firstButton;
      this.secondButton = secondButton;
      this.thirdButton = thirdButton;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runObjectDelete(this.manager, this.listView, this.document, this.items, this.adapter, this.textView, this.firstButton, this.secondButton, this.thirdButton, view);
   }
}
