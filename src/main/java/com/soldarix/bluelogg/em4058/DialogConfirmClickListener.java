package com.soldarix.bluelogg.em4058;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/**
 * Confirm listener for a dialog with seven text fields; each click goes to
 * EM4058.saveFirmInfo together with the dialog, so the handler can read the fields and
 * close it.
 */
public final class DialogConfirmClickListener implements View.OnClickListener {
	private final EM4058 owner;
	private final TextView textView1;
	private final TextView textView2;
	private final TextView textView3;
	private final TextView textView4;
	private final TextView textView5;
	private final TextView textView6;
	private final TextView textView7;
	private final Dialog dialog;

	public DialogConfirmClickListener(EM4058 owner, TextView textView1, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, Dialog dialog) {
		this.owner = owner;
		this.textView1 = textView1;
		this.textView2 = textView2;
		this.textView3 = textView3;
		this.textView4 = textView4;
		this.textView5 = textView5;
		this.textView6 = textView6;
		this.textView7 = textView7;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// The field order here has to match the parameter order of saveFirmInfo.
		owner.saveFirmInfo(textView1, textView2, textView3, textView4, textView5, textView6, textView7, dialog, view);
	}
}
