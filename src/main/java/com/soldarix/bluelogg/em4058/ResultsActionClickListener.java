/*
 * Click listener that keeps a readings list, its ListView and ResultAdapter, and three buttons. On
 * each click it passes them, together with the EM4058 owner and the clicked view, to
 * EM4058.onResultsActionClick.
 */
package com.soldarix.bluelogg.em4058;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public final class ResultsActionClickListener implements View.OnClickListener {
	private final EM4058 owner;
	private final ArrayList items;
	private final ListView listView;
	private final ResultAdapter adapter;
	private final Button firstButton;
	private final Button secondButton;
	private final Button thirdButton;

	public ResultsActionClickListener(EM4058 owner, ArrayList items, ListView listView, ResultAdapter adapter, Button firstButton, Button secondButton, Button thirdButton) {
		this.owner = owner;
		this.items = items;
		this.listView = listView;
		this.adapter = adapter;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.thirdButton = thirdButton;
	}

	@Override
	public void onClick(View view) {
		// The handler is static, so the owner is passed as an ordinary first argument rather than
		// used as the receiver.
		EM4058.onResultsActionClick(owner, items, listView, adapter, firstButton, secondButton, thirdButton, view);
	}
}
