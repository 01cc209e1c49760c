package com.soldarix.bluelogg.records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for measurement rows grouped by test. The first row of each section is drawn with
 * the header layout, which also carries that row's values.
 */
public class TestRecordAdapter extends BaseAdapter {
    /**
     * @var itemLayout 			Field for id of the item Layout
     * @var headerLayout 		Field for id of the header Layout
     * @var rows 				Holding the table rows
     * @var inflater 			Field for LayoutInflater
     * @var sections 			Field for instances of TableSection
     */
    private int itemLayout = R.layout.mpkxx5r_table_item;
    private int headerLayout = R.layout.mpkxx5r_table_header;

    private List<TableRow> rows = new ArrayList<>();
    private List<TableSection> sections = new ArrayList<>();

    private LayoutInflater inflater;

    /**
     * Constructor
     *
     * @param context 	The current context
     */
    public TestRecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Helper to find TextView by id in view
     *
     * @param id 		View id
     * @param view 		View or parent view
     * @return 			TextView
     */
    private TextView findTextView(int id, View view) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Find the TableSection that starts at the given row index
     *
     * @param rowIndex  Table row index
     * @return selected section
     */
    private TableSection findSection(int rowIndex) {
        for (TableSection section : sections) {
            if (section.rowIndex == rowIndex) {
                return section;
            }
        }
        // Null means the position is an ordinary item row, not the start of a section.
        return null;
    }

    /**
     * Clear rows and sections
     */
    public void clear() {
        sections.clear();
        rows.clear();
        notifyDataSetChanged();
    }

    /**
     * Add a new TableSection and keep track of it's row index, unless the last section has the same test number
     */
    public void addSection(int testNumber) {
        // Consecutive calls with the same test number keep a single section. The section starts at
        // the current row count, so it must be added before the first row of that test.
        if (sections.size() == 0 || sections.get(sections.size() - 1).testNumber != testNumber) {
            TableSection mySection = new TableSection(rows.size(), testNumber);
            sections.add(mySection);
        }
    }

    /**
     * Update the values of the last TableSection
     */
    void updateLastSection(String dateText, String modeText, String timerText, String bsgText) {
        // This does nothing when no section exists yet.
        int lastSectionIndex = sections.size() - 1;
        if (lastSectionIndex > -1) {
            sections.get(lastSectionIndex).dateText = dateText;
            sections.get(lastSectionIndex).modeText = modeText;
            sections.get(lastSectionIndex).timerText = timerText;
            sections.get(lastSectionIndex).bsgText = bsgText;
            notifyDataSetChanged();
        }
    }

    /**
     * Return the row at the given position
     *
     * @param position Item position
     * @return Data for selected TableRow
     */
    public TableRow getRow(int position) {
        return rows.get(position);
    }

    /**
     * Instruct Adapter to update after data set change
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Add new row to the list
     */
    public void addRow(String elapsed, String resistance, String current, String loop) {
        rows.add(new TableRow(elapsed, resistance, current, loop));
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Object getItem(int position) {
        return getRow(position);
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
    public View getView(int position, View inputView, ViewGroup parent) {
        View view = null;
        // Linear search over the sections for each view request.
        TableSection mySection = findSection(position);
        if (mySection != null) {
            // Header views are inflated anew on every call and never recycled.
            view = inflater.inflate(headerLayout, parent, false);

            // Update the test number
            findTextView(R.id.ui_txw_number, view).setText(String.format(Locale.US, "%d", mySection.testNumber));

            // Update date
            findTextView(R.id.ui_txw_date, view).setText(mySection.dateText);

            // Update mode
            findTextView(R.id.ui_txw_mode, view).setText(mySection.modeText);

            // Update timer
            findTextView(R.id.ui_txw_timer, view).setText(mySection.timerText);

            // Update BSG indicator
            findTextView(R.id.ui_txw_bsg, view).setText(mySection.bsgText);

            // Update elapsed values
            findTextView(R.id.ui_txw_elapsed, view).setText(rows.get(position).elapsed);

            // Update resistance values
            findTextView(R.id.ui_txw_ohm, view).setText(rows.get(position).resistance);

            // Update current values
            findTextView(R.id.ui_txw_amp, view).setText(rows.get(position).current);

            // Update loop values
            findTextView(R.id.ui_txw_loop, view).setText(rows.get(position).loop);
        } else {
            // Reuse the item view if possible
            TableRowHolder holder;
            if ((inputView == null) || (inputView.getId() != itemLayout)) {
                holder = new TableRowHolder();
                view = inflater.inflate(itemLayout, parent, false);
                holder.elapsedView = findTextView(R.id.tv_elapsed, view);
                holder.resistanceView = findTextView(R.id.tv_resistance, view);
                holder.currentView = findTextView(R.id.tv_current, view);
                holder.loopView = findTextView(R.id.tv_loop, view);
                view.setTag(holder);
            }
            else {
                view = inputView;
                holder = (TableRowHolder) view.getTag();
            }

            // Update elapsed values
            holder.elapsedView.setText(rows.get(position).elapsed);

            // Update resistance values
            holder.resistanceView.setText(rows.get(position).resistance);

            // Update current values
            holder.currentView.setText(rows.get(position).current);

            // Update loop values
            holder.loopView.setText(rows.get(position).loop);
        }

        return view;
    }

    static class TableRowHolder {
        public TextView elapsedView;
        public TextView resistanceView;
        public TextView currentView;
        public TextView loopView;
    }
}
