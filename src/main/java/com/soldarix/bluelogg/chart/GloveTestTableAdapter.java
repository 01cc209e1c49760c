/*
 * Backs a list view that shows a glove test table. Data rows are kept in a list, and six header
 * texts (number, reason, serial, class, result, date) are kept as fields that start as a dash
 * placeholder. getView draws position 0 with the header layout, filling the header texts together
 * with the first row's three columns, and draws every other position with the item layout.
 * applyTestStatus decodes a status code into the reason and result texts and redraws on its own.
 * The setters, addRow and removeRow only change data, so callers must call refresh afterwards for
 * the list to show the change.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.meter.HexCodec;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class GloveTestTableAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Row 0 is drawn inside the header view, so its three columns appear under the header texts
     * rather than as a separate item.
     */
    private List<TableRow2> rows;
    private String number;
    private String reason;
    private String serial;
    private String gloveClass;
    private String testResult;
    private String date;
    private boolean headerVisible = true;

    public GloveTestTableAdapter(Context c) {
        this.number = " - - -";
        this.reason = " - - -";
        this.serial = " - - -";
        this.gloveClass = " - - -";
        this.testResult = " - - -";
        this.date = " - - -";
        rows = new ArrayList<TableRow2>();
        inflater = LayoutInflater.from(c);
    }

    private TextView findTextView(int id, View v) {
        return (TextView) v.findViewById(id);
    }

    public TableRow2 getRow(int index) {
        return rows.get(index);
    }

    /**
     * Only header texts that are not null get the placeholder back; a field that a setter set to
     * null stays null. All rows are dropped, but the list is not redrawn until refresh is called.
     */
    public void reset() {
        if (number != null) this.number = " - - -";
        if (reason != null) this.reason = " - - -";
        if (gloveClass != null) this.gloveClass = " - - -";
        if (testResult != null) this.testResult = " - - -";
        if (date != null) this.date = " - - -";
        if (serial != null) this.serial = " - - -";
        rows.clear();
    }

    public void setGloveClass(String c) {
        this.gloveClass = c;
    }

    public void addRow(String col1, String col2, String col3) {
        rows.add(new TableRow2(col1, col2, col3));
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Later indices shift down by one after removal, and an index outside 0..size-1 throws from
     * the list; nothing is redrawn here.
     */
    public void removeRow(int position) {
        rows.remove(position);
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Zero or more is shown as decimal text, so 7 becomes "7"; a negative value such as -1 gives
     * the placeholder, which here has a trailing space unlike the one set in the constructor.
     */
    public void setNumber(int number) {
        this.number = number > -1 ? number + "" : " - - - ";
    }

    public void applyTestStatus(int testStatus) {
        // The status goes through HexCodec.encode with length 4 and is turned into a flag array,
        // of which only indices 0 to 3 are read. For the reason, flag 0 wins over flag 1; if
        // neither is set, the previous reason is kept, not reset.
        boolean[] result = HexCodec.toBooleanArray(HexCodec.encode(testStatus, 4));
        if (result[0])
            reason = inflater.getContext().getString(R.string.spark_detection).toUpperCase();
        else if (result[1])
            reason = inflater.getContext().getString(R.string.overcurrent).toUpperCase();

        String r = " - - - ";
        // Flags 2 and 3 together give pass, flag 3 alone fail and flag 2 alone aborted, and
        // neither leaves the placeholder; for example flags false, true, true, false give reason
        // OVERCURRENT and result aborted.
        if (result[2] && result[3])
            r = inflater.getContext().getString(R.string.pass);
        else if (!result[2] && result[3])
            r = inflater.getContext().getString(R.string.fail);
        else if (result[2])
            r = inflater.getContext().getString(R.string.aborted);

        testResult = r;

        // Unlike the plain setters, this redraws at once so the header shows the new texts.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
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
        // getView is only asked for positions below getCount, so rows holds at least one entry
        // when the header is drawn.
        if (position == 0) {
            if ((convertView == null) || (convertView.getId() != R.layout.table_item)) {
                // The nine text views are looked up once and kept in a holder stored as the view's
                // tag, so later binds of the same view skip findViewById.
                TableHeaderHolder holder = new TableHeaderHolder();
                convertView = inflater.inflate(R.layout.dt70kv_table_header, parent, false);

                holder.number = findTextView(R.id.tv_number, convertView);
                holder.date = findTextView(R.id.tv_date, convertView);
                holder.serial = findTextView(R.id.ui_txw_glove_serial, convertView);
                holder.gloveClass = findTextView(R.id.tv_glove_class, convertView);
                holder.reason = findTextView(R.id.tv_reason, convertView);
                holder.testResult = findTextView(R.id.tv_test_result, convertView);
                holder.firstColumn = findTextView(R.id.col_a, convertView);
                holder.secondColumn = findTextView(R.id.col_b, convertView);
                holder.thirdColumn = findTextView(R.id.col_c, convertView);

                convertView.setTag(holder);
            }

            TableHeaderHolder holder = (TableHeaderHolder) convertView.getTag();
            holder.number.setText(number);
            holder.date.setText(date);
            holder.serial.setText(serial);
            holder.gloveClass.setText(gloveClass);
            holder.reason.setText(reason);
            holder.testResult.setText(testResult);
            holder.firstColumn.setText(rows.get(position).getFirstColumn());
            holder.secondColumn.setText(rows.get(position).getSecondColumn());
            holder.thirdColumn.setText(rows.get(position).getThirdColumn());
        } else {
            if ((convertView == null) || (convertView.getId() != R.layout.dt70kv_table_header)) {
                TableHeaderHolder holder = new TableHeaderHolder();
                // Item views look up only the four column cells; the header fields of their holder
                // stay null.
                convertView = inflater.inflate(R.layout.table_item, parent, false);

                holder.firstColumn = findTextView(R.id.col_a, convertView);
                holder.secondColumn = findTextView(R.id.col_b, convertView);
                holder.thirdColumn = findTextView(R.id.col_c, convertView);
                holder.fourthColumn = findTextView(R.id.col_d, convertView);

                convertView.setTag(holder);
            }

            TableHeaderHolder holder = (TableHeaderHolder) convertView.getTag();
            holder.firstColumn.setText(rows.get(position).getFirstColumn());
            holder.secondColumn.setText(rows.get(position).getSecondColumn());
            holder.thirdColumn.setText(rows.get(position).getThirdColumn());
            // The fourth column is hidden on every bind and never filled.
            holder.fourthColumn.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * One holder type serves both layouts: header views fill every field except fourthColumn, and
     * item views fill only the four columns.
     */
    static class TableHeaderHolder {
        TextView number;
        TextView date;
        TextView serial;
        TextView gloveClass;
        TextView reason;
        TextView testResult;
        TextView firstColumn;
        TextView secondColumn;
        TextView thirdColumn;
        TextView fourthColumn;
    }
}
