package com.soldarix.bluelogg.em4058;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Item-click listener that holds the views it was built with and hands every click to
 * EM4058.onObjectSelected, so all selection logic stays in EM4058.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
	private final EM4058 owner;
	private final ListView listView;
	private final TextView textView;
	private final Button firstButton;
	private final Button secondButton;
	private final Button thirdButton;

	public ListItemClickListener(EM4058 owner, ListView listView, TextView textView, Button firstButton, Button secondButton, Button thirdButton) {
		this.owner = owner;
		this.listView = listView;
		this.textView = textView;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.thirdButton = thirdButton;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Arguments are passed in the order the handler takes them; the listener adds none
		// of its own.
		owner.onObjectSelected(listView, textView, firstButton, secondButton, thirdButton, parent, view, position, id);
	}
}
