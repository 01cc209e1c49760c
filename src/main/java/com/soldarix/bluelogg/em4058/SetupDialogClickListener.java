package com.soldarix.bluelogg.em4058;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Click listener for the setup dialog; it keeps the spinner, the selected value, the value list,
 * seven text views and the dialog, and forwards every click to EM4058.saveSiteWithOperator.
 */
public final class SetupDialogClickListener implements View.OnClickListener {
	private final EM4058 owner;
	private final Spinner spinner;
	private final String value;
	private final String[] values;
	private final TextView textView1;
	private final TextView textView2;
	private final TextView textView3;
	private final TextView textView4;
	private final TextView textView5;
	private final TextView textView6;
	private final TextView textView7;
	private final Dialog dialog;

	public SetupDialogClickListener(EM4058 owner, Spinner spinner, String value, String[] values, TextView textView1, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, Dialog dialog) {
		this.owner = owner;
		this.spinner = spinner;
		// The value is fixed when the listener is built, so a later change elsewhere does not
		// reach this listener.
		this.value = value;
		this.values = values;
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
		// The clicked view goes last so the handler can tell which dialog button fired.
		owner.saveSiteWithOperator(spinner, value, values, textView1, textView2, textView3, textView4, textView5, textView6, textView7, dialog, view);
	}
}
