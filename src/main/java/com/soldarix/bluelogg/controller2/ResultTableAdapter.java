/*
 * Backs a result list in which each measurement is one row and each test marks a header. rows
 * holds the measurements in order; records holds one ResultRow per test, tagged with the rows
 * index where that test begins. startRecord must be called before the setLast methods and before
 * the test's first addRow, so that the header lands on that test's first measurement. getView
 * draws a header layout for any position that has a record and a plain item layout otherwise, and
 * refresh tells the list to redraw.
 */
package com.soldarix.bluelogg.controller2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultTableAdapter extends BaseAdapter {

    private List<Measurement> rows;
    private LayoutInflater inflater;

    private List<ResultRow> records;
    private int itemLayoutId;
    private int headerLayoutId;

    public ResultTableAdapter(Context context) {
        super();
        this.itemLayoutId = R.layout.mpk257_table_item;
        this.headerLayoutId = R.layout.mpk257_table_header;
        inflater = LayoutInflater.from(context);
        rows = new ArrayList<Measurement>();
        records = new ArrayList<ResultRow>();
    }

    @Override
    public int getCount() {
        // Headers add no rows: the count is the number of measurements, and a header shares its
        // row with the first measurement of its test.
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private TextView findTextView(int id, View parent) {
        return (TextView) parent.findViewById(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A header row is inflated fresh each time and never reused; it shows the test fields plus
        // that position's measurement.
        ResultRow record = findRecordById(position);
        if (record != null) {
            convertView = inflater.inflate(headerLayoutId, parent, false);
            String number = "";
            number += record.testNumber;
            findTextView(R.id.tv_number, convertView).setText(number);
            findTextView(R.id.tv_date, convertView).setText(record.date);
            findTextView(R.id.tv_elapsed, convertView).setText(rows.get(position).elapsed);
            findTextView(R.id.tv_resistance, convertView).setText(rows.get(position).resistance);
            findTextView(R.id.tv_current, convertView).setText(rows.get(position).current);
            // Device 257 fills the temperature and compensated-resistance fields; other devices
            // hide them together with their labels.
            if (Main.deviceId == 257) {
                findTextView(R.id.tv_temperature_set, convertView).setText(record.tempSet);
                findTextView(R.id.tv_metal, convertView).setText(record.metal);
                findTextView(R.id.tv_resistance_comp, convertView).setText(rows.get(position).resistanceComp);
                findTextView(R.id.tv_temperature, convertView).setText(rows.get(position).temperature);
            } else {
                findTextView(R.id.tv_temperature_set, convertView).setVisibility(View.GONE);
                findTextView(R.id.tv_metal, convertView).setVisibility(View.GONE);
                findTextView(R.id.tv_resistance_comp, convertView).setVisibility(View.GONE);
                findTextView(R.id.tv_temperature, convertView).setVisibility(View.GONE);

                findTextView(R.id.lb_metal, convertView).setVisibility(View.GONE);
                findTextView(R.id.lb_temp, convertView).setVisibility(View.GONE);
                findTextView(R.id.lb_rc, convertView).setVisibility(View.GONE);
                findTextView(R.id.lb_temp_meas, convertView).setVisibility(View.GONE);
            }
        } else {
            if (convertView == null || convertView.getId() != itemLayoutId) {
                // A newly inflated item view caches its five text views in a ViewHolder stored as
                // its tag, so the lines below read them without searching the view tree.
                holder = new ViewHolder();
                convertView = inflater.inflate(itemLayoutId, parent, false);
                holder.elapsedView = findTextView(R.id.tv_elapsed, convertView);
                holder.resistanceView = findTextView(R.id.tv_resistance, convertView);
                holder.currentView = findTextView(R.id.tv_current, convertView);
                holder.resistanceCompView = findTextView(R.id.tv_resistance_comp, convertView);
                holder.temperatureView = findTextView(R.id.tv_temperature, convertView);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.elapsedView.setText(rows.get(position).elapsed);
            holder.resistanceView.setText(rows.get(position).resistance);
            holder.currentView.setText(rows.get(position).current);
            if (Main.deviceId == 257) {
                holder.resistanceCompView.setText(rows.get(position).resistanceComp);
                holder.temperatureView.setText(rows.get(position).temperature);
            } else {
                holder.resistanceCompView.setVisibility(View.GONE);
                holder.temperatureView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Scans every header in order. When two headers share a position the earlier one wins, and
     * null means the position is a plain row.
     */
    private ResultRow findRecordById(int position) {
        ResultRow record;
        Iterator i = records.iterator();
        while (i.hasNext()) {
            record = (ResultRow) i.next();
            if (record.position == position) return record;
        }
        return null;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Adds a header only for a new test number: calling with 5 twice in a row creates one header,
     * while 5 then 6 creates two. The header's position is the current row count, which is the
     * index the next addRow will fill.
     */
    public void startRecord(int testNumber) {
        if (records.size() == 0 || records.get(records.size() - 1).testNumber != testNumber) {
            ResultRow record = new ResultRow(rows.size(), testNumber);
            records.add(record);
        }
    }

    /**
     * Writes to the newest header; on an empty records list the get throws
     * IndexOutOfBoundsException.
     */
    public void setLastDate(String date) {
        records.get(records.size() - 1).date = date;
    }

    /**
     * Appends one measurement; the list is not redrawn until refresh is called.
     */
    public void addRow(String elapsed, String resistance, String resistanceOnTemp, String temperature, String current) {
        Measurement row = new Measurement(elapsed, resistance, resistanceOnTemp, temperature, current);
        rows.add(row);
    }

    public Measurement getRow(int position) {
        return rows.get(position);
    }

    /**
     * Sets the newest header's set temperature only while it is still empty, so the first value
     * for a test sticks: "20" followed by "25" leaves "20".
     */
    void setLastSetTemp(String tempSet) {
        if (records.get(records.size() - 1).tempSet.equals(""))
            records.get(records.size() - 1).tempSet = tempSet;
    }

    /**
     * Same first-value-wins rule for the metal of the newest header.
     */
    public void setLastMetal(String metal) {
        if (records.get(records.size() - 1).metal.equals(""))
            records.get(records.size() - 1).metal = metal;
    }

    /**
     * Caches the item layout's text views so getView does not search the view tree each time.
     */
    static class ViewHolder {
        TextView elapsedView;
        TextView resistanceView;
        TextView resistanceCompView;
        TextView currentView;
        TextView temperatureView;
    }

}
