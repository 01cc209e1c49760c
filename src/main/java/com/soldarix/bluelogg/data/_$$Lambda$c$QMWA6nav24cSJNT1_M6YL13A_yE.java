/*
 * A click listener that passes its DialogManager, Document2, two Files, Dialog and the clicked
 * view to the static DialogManager.runPlayFile on every click. The two File parameters come after
 * the document in the constructor, and swapping them still compiles.
 */
package com.soldarix.bluelogg.data;

import android.app.Dialog;
import android.view.View;

import com.soldarix.protocol.meter.Document2;

import java.io.File;

public final class _$$Lambda$c$QMWA6nav24cSJNT1_M6YL13A_yE implements View.OnClickListener {
   private final File firstFile;
   private final File secondFile;
   private final Document2 document;
   private final Dialog dialog;
   private final DialogManager manager;

   public _$$Lambda$c$QMWA6nav24cSJNT1_M6YL13A_yE(DialogManager manager, Document2 document, File firstFile, File secondFile, Dialog dialog) {
      this.manager = manager;
      this.document = document;
      this.firstFile = firstFile;
      this.secondFile = secondFile;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      DialogManager.runPlayFile(this.manager, this.document, this.firstFile, this.secondFile, this.dialog, view);
   }
}
