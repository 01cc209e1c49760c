package com.soldarix.bluelogg.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldarix.protocol.meter.Sample;
import com.sourcetronic.remote.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing one table row per sample.
 */
public class ReportTableAdapter extends BaseAdapter {

    /** The layout id. */
    private final int layoutId = R.layout.tm25r_table_header;

    /** The items. */
    private List<Sample> items;

    private SimpleDateFormat dateFormat;

    /** The context. */
    private Context context;

    /** The inflater. */
    private LayoutInflater inflater;

    /**
     * Our own ViewHolder for a regular row needed for reusing UI components
     */
    static class RowHolder {

        /** number. */
        TextView numberView;

        /** date. */
        TextView dateView;

        /** R. */
        TextView rView;

        /** Rc. */
        TextView rcView;

        /** C. */
        TextView cView;

        /** L. */
        TextView lView;
    }

    /**
     * Instantiates a new ReportTableAdapter.
     *
     * @param context
     *            the context
     */
    public ReportTableAdapter(Context context) {
        super();

        // Uses the default locale; it is not referenced by getView, which shows the sample's
        // timestamp text as is.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        this.context = context;
        items = new ArrayList<Sample>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Find TextView by ID shortcut
     *
     * @param viewId
     *            to be extracted
     * @param view
     *            where to extract
     * @return the TextView component
     */
    private TextView findTextView(final int viewId, View view) {

        return (TextView) view.findViewById(viewId);

    }

    /**
     * Get sample entry for a given position in the list
     *
     * @param position
     *            to get
     * @return entry for that position
     */
    public Sample getEntryAt(final int position) {

        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);

    }

    /**
     * Clear internal list data
     */
    public void clearItems() {

        items.clear();

    }

    /**
     * Add an entry to the list
     *
     * @param temporalEntry
     *            to add
     */
    public void addItem(Sample temporalEntry) {

        items.add(temporalEntry);

    }

    /**
     * Changes made through clearItems or addItem reach the list only after this call.
     */
    public void refresh() {

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {

        return items.size();

    }

    @Override
    public Object getItem(int arg0) {

        return getEntryAt(arg0);

    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;

    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2) {

        RowHolder vh;

        /*
         * Fill the ViewHolder with the default view id's
         */

        if (convertView == null) {
            // A newly inflated row caches its six text views in the tag so recycled rows skip
            // findViewById.
            vh = new RowHolder();

            convertView = inflater.inflate(layoutId, arg2, false);

            vh.numberView = findTextView(R.id.tv_number, convertView);
            vh.dateView = findTextView(R.id.tv_date, convertView);
            vh.rView = findTextView(R.id.tv_r, convertView);
            vh.rcView = findTextView(R.id.tv_rc, convertView);
            vh.cView = findTextView(R.id.tv_c, convertView);
            vh.lView = findTextView(R.id.tv_l, convertView);

            convertView.setTag(vh);

        } else {

            // A recycled view is expected to carry the RowHolder set when it was first inflated.
            vh = (RowHolder) convertView.getTag();

        }

        /*
         * Set the values for the view from the entry
         */

        vh.numberView.setText(items.get(arg0).getLabel());

        // Columns follow the PDF table order: label, timestamp, resistance, impedance,
        // capacitance, inductance.
        vh.dateView.setText(items.get(arg0).getTimestamp());
        vh.rView.setText(items.get(arg0).getResistance());
        vh.rcView.setText(items.get(arg0).getImpedance());
        vh.cView.setText(items.get(arg0).getCapacitance());
        vh.lView.setText(items.get(arg0).getInductance());

        return convertView;

    }

}
