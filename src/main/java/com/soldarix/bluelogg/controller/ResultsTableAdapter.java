/*
 * Backs a list of one test's readings. Position 0 uses a header layout carrying the test summary
 * (number, date, mode, DAI, PI, SVT, capacitance, dielectric discharge), and every position,
 * header included, shows one row's range, current, voltage and resistance. Summary strings start
 * as a dashes placeholder until their setters replace them. Only the DAI, PI, SVT, capacitance and
 * dielectric setters call notifyDataSetChanged; changes to mode, date, test number, titles,
 * visibility flags and rows appear only after refresh() or the next redraw.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.bluelogg.extended.ChartSample;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class ResultsTableAdapter extends BaseAdapter {
    private final int headerLayout = R.layout.md15kvr_table_header;
    private final int itemLayout = R.layout.table_item;
    private LayoutInflater inflater;
    /**
     * Placeholder shown until a value is set; reset() puts it back.
     */
    private String testNumber = " - - -";
    private String daiValue = " - - -";
    private String piValue = " - - -";
    private String capacitanceValue = " - - -";
    private String dielectricValue = " - - -";
    private String mode = " - - -";
    private String svtValue = " - - -";
    private String daiTitle = "DAI";
    private String piTitle = "PI";
    private String date = " - - -";
    /**
     * Visibility flags for header cells; reset() leaves these unchanged.
     */
    private boolean showDielectric = false;
    private boolean showDaiPi = false;
    private boolean showSvt = false;
    /**
     * Row 0 supplies both the header's column cells and the first reading, so an empty list shows
     * no header at all, because getCount is then 0.
     */
    private List<ChartSample> rows = new ArrayList<>();

    public ResultsTableAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private TextView findTextView(int resource, View base) {
        return (TextView) base.findViewById(resource);
    }

    /**
     * Throws for positions outside the list, as does getItem, which delegates here.
     */
    public ChartSample getRow(int position) {
        return rows.get(position);
    }

    /**
     * The null checks only skip fields that a setter left null, and such fields stay null after
     * reset.
     */
    public void reset() {
        if (testNumber != null)
            testNumber = " - - -";
        if (daiValue != null)
            daiValue = " - - -";
        if (piValue != null)
            piValue = " - - -";
        if (capacitanceValue != null)
            capacitanceValue = " - - -";
        if (mode != null)
            mode = " - - -";
        if (svtValue != null)
            svtValue = " - - -";
        if (daiTitle != null)
            daiTitle = "DAI";
        if (piTitle != null)
            piTitle = "PI";
        if (date != null)
            date = " - - -";
        if (dielectricValue != null)
            dielectricValue = " - - -";
        rows.clear();
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void addRow(String range, String resistance, String voltage, String current) {
        rows.add(new ChartSample(range, resistance, voltage, current));
    }

    public void setShowDielectric(boolean show) {
        this.showDielectric = show;
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    public void removeRow(int i) {
        // An index at or past the end is ignored.
        if (rows.size() > i) rows.remove(i);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setShowDaiPi(boolean show) {
        this.showDaiPi = show;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber + "";
    }

    public void setDaiTitle(String title) {
        // With title "x" this stores "DAI (x)"; getView then shrinks everything after the first
        // three characters.
        this.daiTitle = "DAI" + " (" + title + ")";
    }

    public void setShowSvt(boolean show) {
        this.showSvt = show;
    }

    public void setPiTitle(String title) {
        // With title "x" this stores "PI (x)", whose part after the first two characters is shrunk
        // in getView.
        this.piTitle = "PI" + " (" + title + ")";
    }

    public void setDaiValue(String daiValue) {
        this.daiValue = daiValue;
        notifyDataSetChanged();
    }

    public void setPiValue(String piValue) {
        this.piValue = piValue;
        notifyDataSetChanged();
    }

    public void setSvtValue(String svt) {
        this.svtValue = svt;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultsHolder holder;
        // Position 0 binds the header layout and other positions the plain item layout; in both
        // cases the holder kept in the view's tag caches the lookups, so rebinding avoids
        // findViewById.
        if (position == 0) {
            if (convertView == null || convertView.getId() != itemLayout) {
                holder = new ResultsHolder();

                convertView = inflater.inflate(headerLayout, parent, false);
                holder.numberView = findTextView(R.id.tv_number, convertView);
                holder.dateView = findTextView(R.id.tv_date, convertView);
                holder.modeView = findTextView(R.id.tv_mode, convertView);
                holder.daiTitleView = findTextView(R.id.tvTitleDAI, convertView);
                holder.svtTitleView = findTextView(R.id.tvTitleSVT, convertView);
                holder.piTitleView = findTextView(R.id.tvTitlePI, convertView);
                holder.ddTitleView = findTextView(R.id.tvTitleDD, convertView);
                holder.daiView = findTextView(R.id.tvDAI, convertView);
                holder.piView = findTextView(R.id.tvPI, convertView);
                holder.svtView = findTextView(R.id.tvSVT, convertView);
                holder.capView = findTextView(R.id.tvCAP, convertView);
                holder.ddView = findTextView(R.id.tvDD, convertView);

                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colDView = findTextView(R.id.col_d, convertView);

                convertView.setTag(holder);
            }
            holder = (ResultsHolder) convertView.getTag();

            // Visibility is set on every bind, so a reused header picks up the current flags.
            holder.ddView.setVisibility(showDielectric ? View.VISIBLE : View.GONE);
            holder.ddTitleView.setVisibility(showDielectric ? View.VISIBLE : View.GONE);

            holder.numberView.setText(testNumber);
            holder.dateView.setText(date);
            holder.modeView.setText(mode);

            holder.daiTitleView.setVisibility(showDaiPi ? View.VISIBLE : View.GONE);
            holder.daiView.setVisibility(showDaiPi ? View.VISIBLE : View.GONE);
            holder.piTitleView.setVisibility(showDaiPi ? View.VISIBLE : View.GONE);
            holder.piView.setVisibility(showDaiPi ? View.VISIBLE : View.GONE);

            holder.svtTitleView.setVisibility(showSvt ? View.VISIBLE : View.GONE);
            holder.svtView.setVisibility(showSvt ? View.VISIBLE : View.GONE);

            SpannableString deltaRatio = new SpannableString(this.daiTitle);
            // The span starts after "DAI", so the suffix added by setDaiTitle is drawn at 70%
            // size; with the default title the span is empty.
            deltaRatio.setSpan(new RelativeSizeSpan(0.7f), 3, deltaRatio.length(), 0);
            holder.daiTitleView.setText(deltaRatio);

            SpannableString polRatio = new SpannableString(this.piTitle);
            // Same as for DAI, but starting after the two letters of "PI".
            polRatio.setSpan(new RelativeSizeSpan(0.7f), 2, polRatio.length(), 0);
            holder.piTitleView.setText(polRatio);

            holder.daiView.setText(daiValue);
            holder.piView.setText(piValue);
            holder.svtView.setText(svtValue);
            holder.capView.setText(capacitanceValue);

            holder.ddView.setText(dielectricValue);
        } else {
            if (convertView == null || convertView.getId() != headerLayout) {
                holder = new ResultsHolder();

                convertView = inflater.inflate(itemLayout, parent, false);
                holder.colAView = findTextView(R.id.col_a, convertView);
                holder.colCView = findTextView(R.id.col_c, convertView);
                holder.colBView = findTextView(R.id.col_b, convertView);
                holder.colDView = findTextView(R.id.col_d, convertView);

                convertView.setTag(holder);
            }
            holder = (ResultsHolder) convertView.getTag();
        }

        // Columns on screen run range, current, voltage, resistance, which differs from addRow's
        // argument order; the named getters keep each value in its own column.
        holder.colAView.setText(rows.get(position).getRange());
        holder.colBView.setText(rows.get(position).getCurrent());
        holder.colCView.setText(rows.get(position).getVoltage());
        holder.colDView.setText(rows.get(position).getResistance());

        return convertView;
    }

    public void setCapacitanceValue(String value) {
        this.capacitanceValue = value;
        notifyDataSetChanged();
    }

    public void setDielectricValue(String value) {
        this.dielectricValue = value;
        notifyDataSetChanged();
    }

    /**
     * Caches one layout's text views: item views fill only the four column fields, while header
     * views fill them all.
     */
    static class ResultsHolder {
        TextView colAView;
        TextView colBView;
        TextView colCView;
        TextView colDView;
        TextView numberView;
        TextView dateView;
        TextView modeView;
        TextView daiTitleView;
        TextView piTitleView;
        TextView svtTitleView;
        TextView ddTitleView;
        TextView ddView;
        TextView daiView;
        TextView piView;
        TextView svtView;
        TextView capView;
    }
}
