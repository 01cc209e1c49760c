/*
 * Shows a list of samples inside the layout's chart container, but only when the view mode set by
 * setModeAndLabel is 3. onResume calls initFormat, which builds the ListView and its
 * ReportTableAdapter through setupChart. setupChart returns early once the list is attached, so
 * repeated resumes add nothing. addEntry and setEntries push samples into the adapter and refresh
 * it.
 */
package com.soldarix.bluelogg.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soldarix.protocol.meter.Sample;
import com.sourcetronic.remote.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ReportTableFragment extends androidx.fragment.app.Fragment {

	private final String tag = "TableFragment";
	protected DecimalFormat decimalFormat;
	/**
	 * The View mode.
	 */
	private int viewMode = -1;

	/**
	 * The Label.
	 */
	private String label = "";

	private Context context;

	private LinearLayout chartContainer;

	private ListView listView;

	/**
	 * The List adapter.
	 */
	private ReportTableAdapter adapter;

	public ReportTableFragment() {
	}

	/**
	 * Init some formatters
	 */
	private void initFormat() {

		this.decimalFormat = new DecimalFormat("#.##");

		if (viewMode == 3) {

			setupChart();

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = inflater.getContext();
		return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
	}

	/**
	 * Setup Chart view / List elements
	 */
	public void setupChart() {

		// Before the view exists getView() is null and nothing is set up, leaving adapter null, so
		// addEntry and setEntries would then throw.
		if((getView() != null)) {
			chartContainer = (LinearLayout) getView().findViewById(R.id.chart);


			// list has already been setup
			if (chartContainer.getChildCount() > 1 || (listView != null && listView.getParent() == chartContainer)) {
				return;
			}

			listView = new ListView(chartContainer.getContext());
			listView.setDividerHeight(0);

			chartContainer.addView(listView);

			adapter = new ReportTableAdapter(chartContainer.getContext());

			listView.setAdapter(adapter);

			listView.setVisibility(View.VISIBLE);
		}
	}

	public void setModeAndLabel(int viewMode, String label) {

		this.viewMode = viewMode;
		this.label = label;

	}

	/**
	 * Appends one sample and redraws the list at once, while setEntries replaces the whole list
	 * and refreshes once at the end.
	 */
	public void addEntry(Sample sample) {

		adapter.addItem(sample);
		adapter.refresh();

	}

	public void setEntries(ArrayList<Sample> sampleList) {

		adapter.clearItems();
		for (Sample sample : sampleList) {
			adapter.addItem(sample);
		}
		adapter.refresh();

	}

	public void refreshView() {

		try {

			// A null container means the list was never set up, so setup is tried again first. In
			// mode 3 the list is then emptied and made the container's only child. Any exception,
			// such as a null container before the view exists, is only logged.
			if (chartContainer == null) {

				initFormat();

			}

			if (viewMode == 3) {

				adapter.clearItems();
				adapter.refresh();
				chartContainer.removeAllViews();
				chartContainer.addView(listView);

			}

		} catch (Exception ex) {

			Log.e("ERROR",ex.getMessage()+"");

		}

	}


	@Override
	public void onResume() {
		super.onResume();
		initFormat();
	}
}
