/*
 * Lists saved test records for a list view, each record holding a glove serial, a test number and
 * a formatted date. addEntry only appends a record, so the caller has to notify the list
 * afterwards. getView inflates a row view when none is offered for reuse, caches its three text
 * views in a holder tag and reuses that holder on later binds. A record whose test number is zero
 * or negative shows only its serial.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class SavedFilesAdapter extends BaseAdapter {
    private List<FileRecord> entries;
    private LayoutInflater inflater;
    private Context context;

    public SavedFilesAdapter(Context c) {
        entries = new ArrayList<FileRecord>();
        inflater = LayoutInflater.from(c);
        context = c;
    }

    private TextView findTextView(int id, View v) { return (TextView)v.findViewById(id); }

    public FileRecord getEntry(int index) { return entries.get(index); }

    /**
     * The record is appended at the end; duplicates are kept as separate rows, and nothing is
     * redrawn.
     */
    public void addEntry(String serial, int number, String date) {
        FileRecord record = new FileRecord();

        record.gloveSerial = serial;
        record.testNumber = number;
        record.formattedDate = date;

        entries.add (record);
    }

    @Override
    public int getCount() { return entries.size(); }

    @Override
    public Object getItem(int position) { return getEntry(position); }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            SavedFileHolder holder = new SavedFileHolder();
            convertView = inflater.inflate(R.layout.dt70kv_table_saved_files, parent, false);
            holder.serial = findTextView(R.id.ui_txw_glove_serial, convertView);
            holder.testNumber = findTextView(R.id.ui_txw_test_number, convertView);
            holder.date = findTextView(R.id.ui_txw_date, convertView);
            convertView.setTag(holder);
        }

        // The number becomes plain decimal text, so 12 becomes "12".
        String n = entries.get(position).testNumber + "";

        SavedFileHolder holder = (SavedFileHolder)convertView.getTag();
        holder.serial.setText(entries.get(position).gloveSerial);

        // Test number and date are shown only for numbers above zero; for 0 or below both are
        // cleared, which also wipes any text left in a reused view.
        if (entries.get(position).testNumber > 0) {
            holder.testNumber.setText(n);
            holder.date.setText(entries.get(position).formattedDate);
        } else {
            holder.testNumber.setText("");
            holder.date.setText("");
        }

        return convertView;
    }

    static class SavedFileHolder {
        TextView serial;
        TextView testNumber;
        TextView date;
    }
}
