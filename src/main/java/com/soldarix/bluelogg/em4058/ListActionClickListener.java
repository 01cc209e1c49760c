package com.soldarix.bluelogg.em4058;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Click listener for list actions; it keeps the backing list, the list view, its adapter, a text
 * view and three buttons, and forwards every click to EM4058.showObjectDeleteDialog.
 */
public final class ListActionClickListener implements View.OnClickListener {
	private final EM4058 owner;
	private final List items;
	private final ListView listView;
	private final ArrayAdapter adapter;
	private final TextView textView;
	private final Button firstButton;
	private final Button secondButton;
	private final Button thirdButton;

	public ListActionClickListener(EM4058 owner, List items, ListView listView, ArrayAdapter adapter, TextView textView, Button firstButton, Button secondButton, Button thirdButton) {
		this.owner = owner;
		// The list is stored as given, so changes the handler makes to it are seen by whoever else
		// holds it.
		this.items = items;
		this.listView = listView;
		this.adapter = adapter;
		this.textView = textView;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.thirdButton = thirdButton;
	}

	@Override
	public void onClick(View view) {
		owner.showObjectDeleteDialog(items, listView, adapter, textView, firstButton, secondButton, thirdButton, view);
	}
}
