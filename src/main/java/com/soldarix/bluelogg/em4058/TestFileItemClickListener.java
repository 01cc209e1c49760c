package com.soldarix.bluelogg.em4058;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.soldarix.bluelogg.data.TestFileAdapter;

/**
 * Item-click listener for the test-file list; it only captures the adapter and three buttons and
 * forwards each click to EM4058.onSavedFileSelected.
 */
public final class TestFileItemClickListener implements AdapterView.OnItemClickListener {
	private final EM4058 owner;
	private final TestFileAdapter adapter;
	private final Button firstButton;
	private final Button secondButton;
	private final Button thirdButton;

	public TestFileItemClickListener(EM4058 owner, TestFileAdapter adapter, Button firstButton, Button secondButton, Button thirdButton) {
		this.owner = owner;
		this.adapter = adapter;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.thirdButton = thirdButton;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The adapter is forwarded unchanged, so the handler reads the clicked entry from the same
		// adapter the list shows.
		owner.onSavedFileSelected(adapter, firstButton, secondButton, thirdButton, parent, view, position, id);
	}
}
