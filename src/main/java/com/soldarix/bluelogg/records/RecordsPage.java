/*
 * Shows one survey record as a sectioned table: a name line above a list with one section per
 * shot, each section a header followed by reading rows. The adapter is built on first use and
 * shared by the view and every update method, so rows added before the view exists still appear
 * once it is inflated. showRecord rebuilds the whole table and redraws once. During a live test
 * the same table grows through showTestNumber, addResult with refresh on, and showShot.
 */
package com.soldarix.bluelogg.records;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldarix.meter.display.Measurement;
import com.soldarix.meter.display.Shot;
import com.soldarix.meter.display.Survey;
import com.sourcetronic.remote.R;

/**
 * The records page: the open record's name over its shots, each shot a section header (test
 * number, date, mode, timer, BSG) followed by its readings.
 */
public class RecordsPage extends Fragment {

    /**
     * Created lazily by getAdapter; requireActivity throws while the fragment is not attached, so
     * the first call must come while it is.
     */
    private TestRecordAdapter adapter;
    /**
     * Never null; holds a name set before onCreateView so the view picks it up when built.
     */
    private String recordName = "";

    public RecordsPage() {
    }

    private TestRecordAdapter getAdapter() {
        if (adapter == null) {
            adapter = new TestRecordAdapter(requireActivity());
        }
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mpkxx5r_fgr_table, container, false);
        ((ListView) rootView.findViewById(R.id.list_results)).setAdapter(getAdapter());
        ((TextView) rootView.findViewById(R.id.tv_record_name)).setText(recordName);
        return rootView;
    }

    /** Rebuilds the table from the record; null empties it. */
    public void showRecord(Survey record) {
        getAdapter().clear();
        if (record == null) {
            showRecordName("");
            return;
        }
        showRecordName(record.getSurveyor());
        // The section is opened before its rows so they fall under it, and showShot runs after
        // them because it fills the last section, which is still this shot's.
        for (Shot shot : record.getShots()) {
            getAdapter().addSection(shot.getTestNumber());
            for (Measurement reading : shot.getReadings()) {
                // No refresh per row; the single refresh after the loop redraws the whole record.
                addResult(reading, shot.isBsgEnabled(), false);
            }
            showShot(shot);
        }
        getAdapter().refresh();
    }

    public void showRecordName(String name) {
        recordName = name == null ? "" : name;
        // Before the view exists only the field changes; onCreateView applies it later.
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.tv_record_name)).setText(recordName);
        }
    }

    /** Starts the section of a new test. */
    public void showTestNumber(int testNumber) {
        getAdapter().addSection(testNumber);
        getAdapter().refresh();
    }

    /** Fills the last section's header from the shot: date, mode, timer and BSG. */
    public void showShot(Shot shot) {
        String[] modes = getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);
        // A mode outside the array, such as -1 or one equal to its length, shows the placeholder
        // instead of throwing.
        String mode = shot.getMode() > -1 && shot.getMode() < modes.length
                ? modes[shot.getMode()] : "- - -";
        // A timer of 30 shows as "30 s".
        String timer = shot.isTimerEnabled() ? shot.getTimer() + " s" : "- - -";
        String date = shot.getDate() == null ? "" : shot.formatDate();
        getAdapter().updateLastSection(date, mode, timer, shot.isBsgEnabled() ? "BSG" : "- - -");
    }

    public void addResult(Measurement reading, boolean bsg, boolean refresh) {
        getAdapter().addRow(reading.formatTime(), reading.formatValue(), reading.formatCurrentValue(),
                reading.formatCurrentOrDash(bsg));
        // Callers adding many rows pass false and refresh once at the end, as showRecord does.
        if (refresh) {
            getAdapter().refresh();
        }
    }
}
