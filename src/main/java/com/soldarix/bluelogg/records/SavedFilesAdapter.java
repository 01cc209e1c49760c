package com.soldarix.bluelogg.records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.meter.display.DisplayFormat;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SavedFilesAdapter extends BaseAdapter {

    /**
     * -1 means that no record is marked as opened.
     */
    private int selectedId = -1;
    private int dateFormat = 0;
    private int timeFormat = 4;

    private List<RecordSummary> items = new ArrayList<>();

    private LayoutInflater inflater;


    /**
     * Constructor
     *
     * @param context The current context
     */
    SavedFilesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Helper to find TextView by id in view
     *
     * @param id View id
     * @param view View or parent view
     * @return TextView
     */
    private TextView findTextView(int id, View view) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Return the entry at the given position
     *
     * @param position Item position
     * @return Entry at the position
     */
    public RecordSummary getEntry(int position) {
        return items.get(position);
    }

    /**
     * Instruct Adapter to update after data set change
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Set the current date and time formats
     *
     * @param dateFormat The desired date format
     * @param timeFormat The desired time format
     */
    public void setFormat(int dateFormat, int timeFormat) {
        // This does not notify the list. Call refresh() for visible rows to pick up the new date
        // format.
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    /**
     * Set list of items to the adapter
     *
     * @param items Data in list of RecordSummary
     */
    public void setItems(List<RecordSummary> items) {
        // Set data set
        this.items = items;

        // Update data in adapter
        notifyDataSetChanged();
    }

    /**
     * Mark the record id as selected and convert it to item position
     *
     * @param recordId Record id
     * @return item position, or -1 if not found
     */
    int findPositionById(int recordId) {
        // The id is marked as selected even when no item matches and -1 is returned.
        selectedId = recordId;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == selectedId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot distinguish rows.
        return 0;
    }

    /**
     * @inheritDoc
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SavedFileHolder holder;
        if (convertView == null) {
            holder = new SavedFileHolder();
            view = inflater.inflate(R.layout.mpkxx5r_table_saved_files, parent, false);
            holder.idView = findTextView(R.id.ui_txw_record_id, view);
            holder.nameView = findTextView(R.id.ui_txw_record_name, view);
            holder.dateView = findTextView(R.id.ui_txw_last_change, view);
            holder.openedLayout = (LinearLayout) view.findViewById(R.id.ui_lyt_opened);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SavedFileHolder) view.getTag();
        }

        // 1: Update id in correct format
        holder.idView.setText(String.format(Locale.US, "%d", items.get(position).id));

        // 2: Update file name
        holder.nameView.setText(items.get(position).name);

        // Format the last change date
        holder.dateView.setText(DisplayFormat.formatDate(items.get(position).lastChange, dateFormat, timeFormat));

        // Toggle visibility of selected tag
        holder.openedLayout.setVisibility(selectedId == items.get(position).id ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    static class SavedFileHolder {
        TextView idView;
        TextView nameView;
        TextView dateView;
        LinearLayout openedLayout;
    }
}
