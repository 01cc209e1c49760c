/*
 * Click listener that holds a settings dialog's spinners, switch, option array, device and dialog.
 * On click it hands them all, with the clicked view, to Md10kvxScreen.applySettings; it stores
 * references only and reads no values itself.
 */
package com.soldarix.bluelogg.insulation;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

public final class ApplySettingsListener implements View.OnClickListener {
	private final Spinner spinner1;
	private final Spinner spinner2;
	private final String[] array_spinner;
	private final Spinner spinner3;
	private final Spinner spinner4;
	private final Spinner spinner5;
	private final Switch tgl1;
	private final MD10KVx device;
	private final Dialog dialog;
	private final Md10kvxScreen screen;

	public ApplySettingsListener(final Md10kvxScreen screen, final Spinner spinner1, final Spinner spinner2,
						  final String[] array_spinner, final Spinner spinner3, final Spinner spinner4,
						  final Spinner spinner5, final Switch tgl1, final MD10KVx device, final Dialog dialog) {
		this.screen = screen;
		this.spinner1 = spinner1;
		this.spinner2 = spinner2;
		this.array_spinner = array_spinner;
		this.spinner3 = spinner3;
		this.spinner4 = spinner4;
		this.spinner5 = spinner5;
		this.tgl1 = tgl1;
		this.device = device;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View view) {
		// The arguments keep the constructor's order, with the clicked view added last.
		this.screen.applySettings(this.spinner1, this.spinner2, this.array_spinner, this.spinner3, this.spinner4,
				this.spinner5, this.tgl1, this.device, this.dialog, view);
	}
}
