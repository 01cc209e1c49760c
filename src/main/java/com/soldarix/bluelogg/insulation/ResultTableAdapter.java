/*
 * Supplies rows of four text columns to an Android list view, with each row stored as a
 * ChartSample built from four strings. addRow appends a row without notifying the view, so refresh
 * must be called afterwards for new rows to appear. getView then binds each row into a recycled or
 * newly inflated table_item layout.
 */
package com.soldarix.bluelogg.insulation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.extended.ChartSample;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class ResultTableAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<ChartSample> mRows = new ArrayList<>();

    private boolean hideThirdColumn = false;

    /**
     * Holds the four column views on the row view's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView firstColumn;
        TextView secondColumn;
        TextView thirdColumn;
        TextView fourthColumn;
    }

    public ResultTableAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public ChartSample getRow(int position) {
        return mRows.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void addRow(String first, String second, String third, String fourth) {
        mRows.add(new ChartSample(first, second, third, fourth));
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.table_item, parent, false);
            holder = new ViewHolder();
            holder.firstColumn = (TextView) convertView.findViewById(R.id.col_a);
            holder.secondColumn = (TextView) convertView.findViewById(R.id.col_b);
            holder.thirdColumn = (TextView) convertView.findViewById(R.id.col_c);
            holder.fourthColumn = (TextView) convertView.findViewById(R.id.col_d);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each column is set on every bind because a recycled view still shows the previous row's
        // text.
        holder.firstColumn.setText(mRows.get(position).getFirst());
        holder.secondColumn.setText(mRows.get(position).getSecond());

        if ( hideThirdColumn ) {
            holder.thirdColumn.setVisibility(View.GONE);
        }
        else {
            holder.thirdColumn.setText(mRows.get(position).getThird());
        }

        holder.fourthColumn.setText(mRows.get(position).getFourth());
        return convertView;
    }
}
