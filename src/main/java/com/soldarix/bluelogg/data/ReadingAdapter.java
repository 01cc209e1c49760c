/*
 * Fills a ListView with one row per Sample from a list the caller passes in and keeps. Each row
 * shows label, timestamp, resistance, impedance, capacitance and inductance, plus an audio icon
 * when the sample's file exists. Changes the caller makes to that list appear once the list
 * redraws.
 */
package com.soldarix.bluelogg.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.protocol.meter.Sample;
import com.sourcetronic.remote.R;

import java.util.ArrayList;

public class ReadingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Sample> readings;

    public ReadingAdapter(Context context, ArrayList<Sample> readings) {
        this.readings = readings;
        inflater = LayoutInflater.from(context);
    }

    public Sample getReading(int position) {
        return  readings.get(position);
    }

    @Override
    public int getCount() {
        return readings.size();
    }

    @Override
    public Object getItem(int i) {
        return getReading(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sample reading = readings.get(position);
        // Every call inflates a fresh row, so the audio icon starts from the layout's own
        // visibility and only needs to be switched on here.
        View view = inflater.inflate(R.layout.list_object_readings, null);
        ((TextView)view.findViewById(R.id.txt_test_num)).setText(reading.getLabel());
        ((TextView)view.findViewById(R.id.txt_test_date)).setText(reading.getTimestamp());
        ((TextView)view.findViewById(R.id.txt_r)).setText(reading.getResistance());
        ((TextView)view.findViewById(R.id.txt_rc)).setText(reading.getImpedance());
        ((TextView)view.findViewById(R.id.txt_c)).setText(reading.getCapacitance());
        ((TextView)view.findViewById(R.id.txt_l)).setText(reading.getInductance());
        // getFile must return a non-null File, and the disk is checked each time the row is drawn.
        if (reading.getFile().exists()) {
            view.findViewById(R.id.img_audio).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
