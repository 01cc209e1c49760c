/*
 * Backs a list in which position 0 uses a header layout that also shows the test's summary fields
 * (number, date, mode, reason, result, pi), while later positions use a plain four-column row. The
 * summary strings live in fields; clearRows resets them to a dash placeholder, and updateStatus
 * derives reason and result from a status word. showColumns hides the fourth column and the pi
 * fields. Callers change the rows with addRow and removeRow, then call refresh to redraw.
 */
package com.soldarix.bluelogg.chart2;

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

public class ResultTableAdapter extends BaseAdapter {

    /**
     * When false, getView hides the fourth column and, in the header row, its title and the pi
     * fields.
     */
    private boolean showColumns;

    private LayoutInflater inflater;

    private List<ResultRow> rows;

    /**
     * Summary strings shown only in the header row; each starts as the dash placeholder and is
     * reset to it by clearRows.
     */
    private String numberText;

    private String reasonText;

    private String modeText;

    private String resultText;

    private String dateText;

    private String piText;

    public ResultTableAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        numberText = " - - -";
        reasonText = " - - -";
        modeText = " - - -";
        resultText = " - - -";
        dateText = " - - -";
        piText = " - - -";
        showColumns = true;
        rows = new ArrayList<ResultRow>();
    }

    private TextView findTextView(int id, View target) {
        return (TextView) target.findViewById(id);
    }

    public ResultRow getRow(int position) {
        return rows.get(position);
    }

    /**
     * Resets the summary texts and drops every row; a field that a setter made null stays null.
     * The list is not redrawn until refresh or updateStatus is called.
     */
    public void clearRows() {
        if (numberText != null) numberText = " - - -";
        if (reasonText != null) reasonText = " - - -";
        if (modeText != null) modeText = " - - -";
        if (resultText != null) resultText = " - - -";
        if (dateText != null) dateText = " - - -";
        if (piText != null) piText = " - - -";
        rows.clear();
    }

    public void setModeText(String modeText) {
        this.modeText = modeText;
    }

    public void addRow(String colA, String colB, String colC, String colD) {
        rows.add(new ResultRow(colA, colB, colC, colD));
    }

    void setShowColumns(boolean showColumns) {
        this.showColumns = showColumns;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Removes by index, so an index outside 0 to size-1 throws IndexOutOfBoundsException; call
     * refresh afterwards.
     */
    public void removeRow(int position) {
        rows.remove(position);
    }


    public void setPiText(String piText) {
        this.piText = piText;
    }

    public void setNumberText(int number) {
        this.numberText = number + "";
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void updateStatus(int rawValue) {
        // The status word becomes flags through its 4-digit hex form. Flag 0 sets the reason, or
        // failing that flag 1 does; with neither set, the previous reason is kept.
        boolean[] flags = HexCodec.toFlags(HexCodec.toHexString(rawValue, 4));
        if (flags[0]) {
            reasonText = inflater.getContext().getString(R.string.spark_detection).toUpperCase();
        } else if (flags[1]) {
            reasonText = inflater.getContext().getString(R.string.overcurrent).toUpperCase();
        }
        // Result: flags 2 and 3 give pass, 3 alone gives fail, neither gives the placeholder, and
        // 2 alone gives aborted.
        resultText = (flags[2] && flags[3]) ? inflater.getContext().getString(R.string.pass) :
                (!flags[2] && flags[3]) ? inflater.getContext().getString(R.string.fail) :
                        (!flags[2]) ? " - - - " :
                                inflater.getContext().getString(R.string.aborted);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The header appears only when at least one row exists, because position 0 is both the
        // header and the first row.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position 0 uses the header layout, holding the summary fields plus the first row's
        // columns; every other position uses the plain row layout.
        ViewHolder holder;
        if (position == 0) {
            // A recycled view's holder is reused only when the view's id passes this check;
            // otherwise a new view and holder are made.
            if (convertView != null && convertView.getId() == R.layout.table_item) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.hp60kv_table_header, parent, false);
                holder.numberView = findTextView(R.id.tv_number, convertView);
                holder.dateView = findTextView(R.id.tv_date, convertView);
                holder.modeView = findTextView(R.id.tv_mode, convertView);
                holder.reasonView = findTextView(R.id.tv_reason, convertView);
                holder.resultView = findTextView(R.id.tv_test_result, convertView);
                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                holder.colDView = findTextView(R.id.col_d, convertView);
                holder.titleColDView = findTextView(R.id.title_col_d, convertView);
                holder.piTitleView = findTextView(R.id.ui_tv_pi_title, convertView);
                holder.piView = findTextView(R.id.ui_tv_pi, convertView);
                convertView.setTag(holder);
            }
            holder.numberView.setText(numberText);
            holder.dateView.setText(dateText);
            holder.modeView.setText(modeText);
            holder.reasonView.setText(reasonText);
            holder.resultView.setText(resultText);
            holder.piView.setText(piText);
            // The header row also shows the columns of rows.get(0).
            holder.colAView.setText(rows.get(position).getColA());
            holder.colBView.setText(rows.get(position).getColB());
            holder.colCView.setText(rows.get(position).getColC());
            holder.colDView.setText(rows.get(position).getColD());
            if (showColumns) {
                holder.titleColDView.setVisibility(View.VISIBLE);
                holder.colDView.setVisibility(View.VISIBLE);
                holder.piTitleView.setVisibility(View.VISIBLE);
                holder.piView.setVisibility(View.VISIBLE);
            } else {
                holder.titleColDView.setVisibility(View.GONE);
                holder.colDView.setVisibility(View.GONE);
                holder.piTitleView.setVisibility(View.GONE);
                holder.piView.setVisibility(View.GONE);
            }
        } else {
            if (convertView != null && convertView.getId() == R.layout.hp60kv_table_header) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.table_item, parent, false);
                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                holder.colDView = findTextView(R.id.col_d, convertView);
                convertView.setTag(holder);
            }
            holder.colAView.setText(rows.get(position).getColA());
            holder.colBView.setText(rows.get(position).getColB());
            holder.colCView.setText(rows.get(position).getColC());
            holder.colDView.setText(rows.get(position).getColD());
            if (showColumns) {
                holder.colDView.setVisibility(View.VISIBLE);
            } else {
                holder.colDView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * A header holder fills every field; a plain-row holder fills only the four column views and
     * leaves the rest null.
     */
    static class ViewHolder {
        TextView numberView;
        TextView dateView;
        TextView modeView;
        TextView reasonView;
        TextView resultView;
        TextView colAView;
        TextView colBView;
        TextView colCView;
        TextView colDView;
        TextView titleColDView;
        TextView piTitleView;
        TextView piView;
    }

}
