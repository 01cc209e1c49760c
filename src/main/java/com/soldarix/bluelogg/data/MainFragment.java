/*
 * Shows one meter reading on a page of TextViews and lets the host push values into it.
 * onCreateView inflates the layout named by layoutId, and onResume binds the eight TextView fields
 * from that view. Every setter and clear method writes into those fields, so they work only after
 * onResume has run. In mode 1 the impedance, capacitance and inductance rows are filled; in any
 * other mode they show the shared placeholder text.
 */
package com.soldarix.bluelogg.data;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.protocol.meter.Reading;
import com.soldarix.protocol.meter.Sample;
import com.sourcetronic.remote.R;

/**
 * Main live-reading page. Its TextViews are looked up in onResume() and stay null until then.
 */
public class MainFragment extends Fragment {

    private final String tag = "MainScreen";
    /**
     * Public and read in onCreateView, so a host can assign another layout before the view is
     * created; that layout must contain every id looked up in onResume.
     */
    public int layoutId = R.layout.tm25r_fgr_main;
    private Context context;
    private View rootView;
    private TextView numberView;
    private TextView siteNameView;
    private TextView objectView;
    private TextView modeView;
    private TextView resistanceView;
    private TextView resistanceCView;
    private TextView capacitanceView;
    private TextView inductanceView;
    /**
     * Shared text for every cleared field and for the rows a mode does not use.
     */
    private String placeholderText = " - - - ";

    public MainFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Kept for the string lookups in setMode, which therefore needs onCreateView to have run
        // first.
        context = inflater.getContext();
        rootView = inflater.inflate(layoutId, container, false);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        return rootView;
    }

    public void clearObject() {
        // Swallows the NullPointerException raised while objectView is still unbound, so clearing
        // before onResume does nothing instead of crashing.
        try {
            objectView.setText(placeholderText);
        }
        catch (Exception ignored) { }
    }

    public void showReading(Reading test, Sample reading) {

        // getView() is null before onCreateView returns and after the view is destroyed; the check
        // covers that case only, since the fields themselves are set in onResume.
        if(getView() == null) {
            return;
        }

        // Concatenating with "" turns the label into a String, so the String overload of setText
        // is used whatever type getLabel returns.
        numberView.setText("" + reading.getLabel());
        resistanceView.setText(reading.getResistance());

        // The mode is taken from the Reading, not the Sample. Mode 1 matches the compensation
        // label in setMode, and only then are the three extra values shown.
        if (test.getMode() == 1) {
            resistanceCView.setText(reading.getImpedance());
            capacitanceView.setText(reading.getCapacitance());
            inductanceView.setText(reading.getInductance());
        }
        else {
            resistanceCView.setText(placeholderText);
            capacitanceView.setText(placeholderText);
            inductanceView.setText(placeholderText);
        }
    }

    /**
     * Resets all eight fields, including mode, site and object; clearReadings leaves those three
     * as they are.
     */
    public void clearAllValues() {
        try {
            numberView.setText(placeholderText);
            modeView.setText(placeholderText);
            resistanceView.setText(placeholderText);
            resistanceCView.setText(placeholderText);
            capacitanceView.setText(placeholderText);
            inductanceView.setText(placeholderText);
            siteNameView.setText(placeholderText);
            objectView.setText(placeholderText);
        }
        catch (Exception ignored) { }
    }

    /**
     * Blanks only the five per-reading values, keeping mode, site name and object, for example
     * when a new test starts on the same object.
     */
    public void clearReadings() {
        try {
            numberView.setText(placeholderText);
            resistanceView.setText(placeholderText);
            resistanceCView.setText(placeholderText);
            capacitanceView.setText(placeholderText);
            inductanceView.setText(placeholderText);
        }
        catch (Exception ignored) { }
    }

    /**
     * Throws if called before onResume() has bound the views.
     */
    public void setSiteName(String siteName) {
        siteNameView.setText(siteName);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() == null) {
            return;
        }

        // Runs again on every resume, so the fields always point at the current view. An id
        // missing from the layoutId layout leaves its field null.
        numberView = getView().findViewById(R.id.tv_number);
        modeView = getView().findViewById(R.id.tv_mode);
        resistanceView = getView().findViewById(R.id.tv_resistance);
        resistanceCView = getView().findViewById(R.id.tv_resistanceC);
        capacitanceView = getView().findViewById(R.id.tv_capacitance);
        inductanceView = getView().findViewById(R.id.tv_inductance);
        siteNameView = getView().findViewById(R.id.tv_site_name);
        objectView = getView().findViewById(R.id.tv_object);
    }

    /**
     * Unlike clearObject this is not guarded, so it throws if called before onResume.
     */
    public void setObjectName(String name) {
        objectView.setText(name);
    }

    /**
     * Mode 1 selects the compensation-mode string and any other value the normal-mode string. This
     * needs context from onCreateView and the views bound in onResume.
     */
    public void setMode(int mode) {
        String t;
        if (mode == 1) {
             t = context.getString(R.string.compensation_mode);
        }
        else {
            t = context.getString(R.string.normal_mode);
        }
        modeView.setText(t);

        // Blanks the five reading rows so values taken under the previous mode are not shown
        // beside the new mode label.
        numberView.setText(placeholderText);
        resistanceView.setText(placeholderText);
        resistanceCView.setText(placeholderText);
        capacitanceView.setText(placeholderText);
        inductanceView.setText(placeholderText);
    }
}
