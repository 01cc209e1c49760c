/*
 * Backs the list of saved test records, with a boolean array beside it holding which rows are
 * ticked for erasing. The array is sized from the list when the adapter is built, so its positions
 * refer to the list as it was then. getView inflates a row per position and fills it with date and
 * time, test number, and model with serial. Each row shows either an arrow or a checkbox according
 * to selection mode. setSelectionMode, isEclipses and isItemChecked let callers switch modes and
 * read the ticks.
 */
package com.soldarix.bluelogg.insulation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.sourcetronic.remote.R;

import java.util.List;

public class RecordedItemAdapter extends BaseAdapter {
    private boolean[] checkedStates;
    private List<ExtendedRecord> items;
    private boolean selectionMode = false;
    private int selectedPosition = -1;
    private LayoutInflater inflater;

    RecordedItemAdapter(Context context, List<ExtendedRecord> items) {
        checkedStates = new boolean[items.size()];
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Runs from each row's checkbox listener; only the flag for that position changes, and the
     * list is not refreshed.
     */
    private void setItemChecked(int position, CompoundButton buttonView, boolean isChecked) {
        checkedStates[position] = isChecked;
    }

    public ExtendedRecord getRecord(int position) {
        return items.get(position);
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode drops every tick; entering it keeps whatever is already stored.
        if (!selectionMode) {
            for (int i = 0, l = checkedStates.length; i < l; ++i) {
                checkedStates[i] = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * True as soon as any row is ticked; false when none is, including for an empty list.
     */
    boolean isEclipses() {
        for (boolean it : checkedStates) {
            if (it) { return true; }
        }
        return false;
    }

    boolean isItemChecked(int position) {
        return checkedStates[position];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "SetTextI18n"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so no listener or
        // visibility state carries over from a recycled row.
        convertView = inflater.inflate(R.layout.recorded_item, parent,false);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.selection_erase);
            // The stored flag is applied before the listener is attached, so restoring it does not
            // call setItemChecked.
            checkBox.setChecked(checkedStates[position]);
            checkBox.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> setItemChecked(position, buttonView, isChecked));
            String s0 = items.get(position).date + " " + items.get(position).time;
            ((TextView)convertView.findViewById(R.id.header)).setText(s0);
            ((TextView)convertView.findViewById(R.id.recorded_index)).setText("# " + items.get(position).testNumber);
            String s1 = items.get(position).model + " " + items.get(position).serial;
            ((TextView)convertView.findViewById(R.id.recorded_description)).setText(s1);
            // In selection mode the checkbox replaces the arrow; outside it the box is hidden and
            // made unfocusable.
            if (selectionMode) {
                convertView.findViewById(R.id.imageArrow).setVisibility(View.GONE);
                convertView.findViewById(R.id.selection_erase).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.selection_erase).setFocusable(true);
            } else {
                convertView.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.selection_erase).setVisibility(View.GONE);
                convertView.findViewById(R.id.selection_erase).setFocusable(false);
            }
        return convertView;
    }
}
