/*
 * Backs a list of test readings for a ListView, inflating one em4058_table_item row per reading.
 * Rows are reused through a ViewHolder kept in each row's tag. The list can be replaced, appended
 * to or cleared, and each of these calls notifyDataSetChanged so the view redraws. getView fills a
 * row from the reading's string fields and shows or hides the audio icon, scan table, unit label
 * and distance according to those strings.
 */
package com.soldarix.bluelogg.em4058;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import java.util.ArrayList;

public class ResultAdapter extends BaseAdapter {
	/**
	 * setItems stores the caller's list itself, so later edits to that list appear only after
	 * refresh().
	 */
	private ArrayList<TestFileManager.Reading> items;
	private LayoutInflater inflater;

	ResultAdapter(Context context) {
		this.items = new ArrayList<>();
		inflater = LayoutInflater.from(context);
	}

	public TestFileManager.Reading getMeasurement(int position) {
		return items.get(position);
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void add(TestFileManager.Reading object) {
		items.add(object);
		notifyDataSetChanged();
	}

	void setItems(ArrayList<TestFileManager.Reading> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMeasurement(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so positions, not ids, identify readings.
		return 0;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated without being attached to parent. Its child views are looked up
		// once and cached in the holder.
		if (view == null) {
			view = inflater.inflate(R.layout.em4058_table_item, parent, false);
			holder = new ViewHolder();
			holder.audioIcon = (ImageView) view.findViewById(R.id.img_audio);
			holder.mainContainer = (LinearLayout) view.findViewById(R.id.table_main_container);
			holder.scanResults = (TableLayout) view.findViewById(R.id.table_scan_results);
			holder.unitLabel = (TextView) view.findViewById(R.id.em4058_table_item_measure_unity);
			holder.testNumber = (TextView) view.findViewById(R.id.table_lb_test_number);
			holder.testDate = (TextView) view.findViewById(R.id.table_lb_test_date);
			holder.testType = (TextView) view.findViewById(R.id.table_lb_test_type);
			holder.result = (TextView) view.findViewById(R.id.table_lb_result);
			holder.frequency = (TextView) view.findViewById(R.id.table_lb_frequency);
			holder.distanceLabel = (TextView) view.findViewById(R.id.table_lb_distance_label);
			holder.distance = (TextView) view.findViewById(R.id.table_lb_distance);
			holder.voltage = (TextView) view.findViewById(R.id.table_lb_voltage);
			holder.freq270Hz = (TextView) view.findViewById(R.id.table_lb_270Hz);
			holder.freq570Hz = (TextView) view.findViewById(R.id.table_lb_570Hz);
			holder.freq870Hz = (TextView) view.findViewById(R.id.table_lb_870Hz);
			holder.freq1170Hz = (TextView) view.findViewById(R.id.table_lb_1170Hz);
			holder.freq1470Hz = (TextView) view.findViewById(R.id.table_lb_1470Hz);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// audio icon
		if (!items.get(position).getAudioPath().equals("")) {
			holder.audioIcon.setVisibility(View.VISIBLE);
		} else {
			holder.audioIcon.setVisibility(View.INVISIBLE);
		}

		// scan details only for SCAN readings
		if (items.get(position).getFrequency().equals("SCAN")) {
			holder.scanResults.setVisibility(View.VISIBLE);
		} else {
			holder.scanResults.setVisibility(View.GONE);
		}

		// A type containing "4" with a distance lacking "Rx" shows ρ=. For example, a type
		// containing 4 with distance "10 m" gives ρ=, while the same type with a distance
		// containing Rx gives R=.
		if (items.get(position).getType().contains("4") && !items.get(position).getDistance().contains("Rx")) {
			holder.unitLabel.setText("ρ=");
		} else {
			holder.unitLabel.setText("R=");
		}

		// The number is an int, so a trailing space is appended to make it text.
		holder.testNumber.setText(items.get(position).getNumber() + " ");
		holder.testDate.setText(items.get(position).getDate());
		holder.testType.setText(items.get(position).getType());
		holder.result.setText(items.get(position).getResult());
		holder.frequency.setText(items.get(position).getFrequency());

		// An empty distance hides both the value and its label, keeping their space.
		if (!items.get(position).getDistance().equals("")) {
			holder.distance.setVisibility(View.VISIBLE);
			holder.distanceLabel.setVisibility(View.VISIBLE);
			holder.distance.setText(items.get(position).getDistance());
		} else {
			holder.distance.setVisibility(View.INVISIBLE);
			holder.distanceLabel.setVisibility(View.INVISIBLE);
		}

		// All five frequency fields are set on every row, including rows whose scan table is
		// hidden, so a recycled row never keeps another reading's values.
		holder.voltage.setText(items.get(position).getVoltage());
		holder.freq270Hz.setText(items.get(position).get270Hz());
		holder.freq570Hz.setText(items.get(position).get570Hz());
		holder.freq870Hz.setText(items.get(position).get870Hz());
		holder.freq1170Hz.setText(items.get(position).get1170Hz());
		holder.freq1470Hz.setText(items.get(position).get1470Hz());
		return view;
	}

	/**
	 * Caches the child views found once per inflated row.
	 */
	static class ViewHolder {
		ImageView audioIcon;
		LinearLayout mainContainer;
		TableLayout scanResults;
		TextView unitLabel;
		TextView testNumber;
		TextView testDate;
		TextView testType;
		TextView result;
		TextView frequency;
		TextView distanceLabel;
		TextView distance;
		TextView voltage;
		TextView freq270Hz;
		TextView freq570Hz;
		TextView freq870Hz;
		TextView freq1170Hz;
		TextView freq1470Hz;
	}
}
