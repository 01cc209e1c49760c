/*
 * Lists saved test records with test number, model and serial, and date. The row whose test number
 * equals the selected label is marked by showing its opened layout. selectLabel records the
 * selection and returns its position but does not notify, so refresh() is needed before the mark
 * moves on screen.
 */
package com.soldarix.bluelogg.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class SavedFilesAdapter extends BaseAdapter {
    private List<ExtendedRecord> entries = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Compared with each record's testNumber; only selectLabel changes it.
     */
    private String mSelectedId = "";

    SavedFilesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private TextView findTextView(int resource, View base) {
        return (TextView) base.findViewById(resource);
    }

    /**
     * Stores the label even when no record matches, then returns the index of the first record
     * with that test number, or -1.
     */
    int selectLabel(String label) {
        mSelectedId = label;
        int p = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).testNumber.equals(mSelectedId)) {
                p = i;
                break;
            }
        }
        return p;
    }

    public ExtendedRecord getEntry(int i) {
        return entries.get(i);
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    public void setEntries(List<ExtendedRecord> entries) {
        // The list is kept by reference, not copied, so later changes by the caller show up after
        // the next notify.
        this.entries = entries;
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        // An out-of-range position and a null testNumber both end in an exception here and give
        // false.
        try {
            return entries.get(position).testNumber.equals(mSelectedId);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedFilesHolder holder;
        // A view is inflated only when none is passed in for reuse; every field, the opened mark
        // included, is rebound each time so a reused row shows no old data.
        if (convertView == null) {
            holder = new SavedFilesHolder();
            convertView = inflater.inflate(R.layout.mpkxx5r_table_saved_files, parent, false);
            holder.labelView = findTextView(R.id.ui_txw_label_id, convertView);
            holder.idView = findTextView(R.id.ui_txw_record_id, convertView);
            holder.nameView = findTextView(R.id.ui_txw_record_name, convertView);
            holder.dateView = findTextView(R.id.ui_txw_last_change, convertView);
            holder.openedLayout = (LinearLayout) convertView.findViewById(R.id.ui_lyt_opened);

            convertView.setTag(holder);
        }

        holder = (SavedFilesHolder) convertView.getTag();

        holder.labelView.setText(R.string.test_number);
        holder.idView.setText(entries.get(position).testNumber);
        holder.nameView.setText(entries.get(position).model + " " + entries.get(position).serial);
        holder.dateView.setText(entries.get(position).date);

        // equals is called on mSelectedId, so a record with a null testNumber is simply not
        // marked.
        if (mSelectedId.equals(entries.get(position).testNumber)) {
            holder.openedLayout.setVisibility(View.VISIBLE);
        } else {
            holder.openedLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class SavedFilesHolder {
        TextView labelView;
        TextView idView;
        TextView nameView;
        TextView dateView;
        LinearLayout openedLayout;
    }
}
