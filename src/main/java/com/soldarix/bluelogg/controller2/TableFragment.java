package com.soldarix.bluelogg.controller2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.device.protocol.MeterState;
import com.soldarix.device.protocol.Reading;
import com.soldarix.device.protocol.UnitFormat;
import com.sourcetronic.remote.R;

/**
 * The table page: the open object's name and location over the list of its tests, each test a
 * header row followed by its readings.
 */
public class TableFragment extends Fragment {

    private ResultTableAdapter adapter;
    /**
     * Kept so that values set before the view exists are shown in onStart.
     */
    private BlueLogDatabase.ObjectRecord object;
    private boolean objectOpen;

    public TableFragment() {
    }

    private ResultTableAdapter getAdapter() {
        if (adapter == null) {
            // requireActivity throws while the fragment is detached, so the adapter can only be
            // built once it is attached.
            adapter = new ResultTableAdapter(requireActivity());
        }
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mpk257_fgr_table, container, false);
        ((ListView) rootView.findViewById(R.id.list_results)).setAdapter(getAdapter());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies what was set while there was no view.
        showObject(object);
        updateObjectState(objectOpen);
    }

    /** Shows the object's name and its GPS position (blank when it has none). */
    public void showObject(BlueLogDatabase.ObjectRecord object) {
        this.object = object;
        View rootView = getView();
        // With no view the object is only stored; a null object leaves the old name and location
        // on screen.
        if (rootView == null || object == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.tv_object_name)).setText(object.getName());
        // An empty latitude means no position, so the location line stays blank.
        String location = object.getLatitude().equals("") ? ""
                : object.getLatitude() + ", " + object.getLongitude();
        ((TextView) rootView.findViewById(R.id.tv_object_location)).setText(location);
    }

    /** Starts a test in the table (once per test number) with its date, temperature reference and metal. */
    public void addTestHeader(int testNumber, String date, String tempRef, String metal) {
        getAdapter().startRecord(testNumber);
        getAdapter().setLastDate(date);
        getAdapter().setLastSetTemp(tempRef);
        getAdapter().setLastMetal(metal);
    }

    /** Fills the header fields of the last test that are still empty. */
    public void updateTestHeader(int testNumber, String date, String tempRef, String metal) {
        getAdapter().startRecord(testNumber);
        // An empty date keeps the earlier one; the temperature reference and metal are always
        // overwritten.
        if (!date.equals("")) {
            getAdapter().setLastDate(date);
        }
        getAdapter().setLastSetTemp(tempRef);
        getAdapter().setLastMetal(metal);
    }

    public void addReading(Reading reading, MeterState settings, boolean fresh) {
        // Resistances and current are formatted with the reading's current range, the temperature
        // with the unit from settings.
        getAdapter().addRow(UnitFormat.formatElapsedTime(reading.getElapsedSeconds()),
                UnitFormat.formatOhms(reading.getCurrentRange(), reading.getResistance()),
                UnitFormat.formatOhms(reading.getCurrentRange(), reading.getCompensatedResistance()),
                UnitFormat.formatTemperature(settings.getTemperatureUnit(), reading.getTemperature()),
                UnitFormat.formatCurrent(reading.getCurrentRange(), reading.getCurrent()));
        // Passing false lets many readings be added and the table redrawn once through
        // refreshTable.
        if (fresh) {
            refreshTable();
        }
    }

    public void refreshTable() {
        getAdapter().refresh();
    }

    /** The object header shows only while an object is open. */
    public void updateObjectState(boolean objectOpen) {
        this.objectOpen = objectOpen;
        View rootView = getView();
        if (rootView != null) {
            rootView.findViewById(R.id.object_header).setVisibility(objectOpen ? View.VISIBLE : View.GONE);
        }
    }
}
