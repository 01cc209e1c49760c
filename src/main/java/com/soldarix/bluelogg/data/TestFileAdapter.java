/*
 * Lists TestFile rows with site name and date, and expands the row at selectedPosition with six
 * detail strings. The host sets the selection and the details array and then has the list redrawn;
 * removeSite is the only member here that triggers a redraw itself. Every row is freshly inflated,
 * so each branch sets the detail block's visibility explicitly.
 */
package com.soldarix.bluelogg.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sourcetronic.remote.R;

import java.util.ArrayList;

public class TestFileAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<TestFile> sites;

    /**
     * -1 means no row is selected; getSelectedSite then calls get(-1) and throws.
     */
    private int selectedPosition = -1;
    /**
     * getView reads indexes 0 to 5, one each for file details, audio files, pictures, operator,
     * objects and tests, so the array needs at least six entries.
     */
    private String[] details;

    public TestFileAdapter(Context context, ArrayList<TestFile> sites) {
        this.sites = sites;
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setDetails(String[] details) {
        this.details = details;
    }

    public TestFile getSelectedSite(){
        return sites.get(selectedPosition);
    }

    /**
     * selectedPosition is left unchanged, so a caller removing a row before the selection has to
     * update the selection itself.
     */
    public void removeSite(int position) {
        sites.remove(position);
        notifyDataSetChanged();
    }

    public TestFile getSite(int position) {
        return  sites.get(position);
    }

    @Override
    public int getCount() {
        // A null list yields an empty view here, but getItem, getView and getSite still
        // dereference it.
        if(sites == null) return 0;
        return sites.size();
    }

    @Override
    public Object getItem(int i) {
        return getSite(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change after removeSite.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestFile file = sites.get(position);
        View view = inflater.inflate(R.layout.list_testsites, null);

        // The row expands only when it is the selected one and details have been set. A selection
        // without details draws it collapsed, and only an expanded row shows its site and date in
        // bold.
        if (selectedPosition != -1 && selectedPosition == position && details != null) {
            ((TextView)view.findViewById(R.id.txt_file_details)).setText(details[0]);
            ((TextView)view.findViewById(R.id.txt_audio_files)).setText(details[1]);
            ((TextView)view.findViewById(R.id.txt_pictures)).setText(details[2]);
            ((TextView)view.findViewById(R.id.txt_operator)).setText(details[3]);
            ((TextView)view.findViewById(R.id.txt_objects)).setText(details[4]);
            ((TextView)view.findViewById(R.id.txt_tests)).setText(details[5]);
            ((TextView)view.findViewById(R.id.txt_testsite)).setTypeface(null, Typeface.BOLD);
            ((TextView)view.findViewById(R.id.txt_filedate)).setTypeface(null, Typeface.BOLD);
            view.findViewById(R.id.hidden_params).setVisibility(View.VISIBLE);
        }
        else {
            // Set explicitly because a freshly inflated row could otherwise keep the layout's own
            // visibility.
            view.findViewById(R.id.hidden_params).setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(R.id.txt_testsite)).setText(file.getSiteName());
        // split(" ")[0] keeps the text before the first space; for getDate's YYYY-MM-DD form that
        // is the whole string. The catch calls getDate again and shows its full result.
        try {
            ((TextView) view.findViewById(R.id.txt_filedate)).setText(file.getDate().split(" ")[0]);
        }
        catch (Exception e) {
            ((TextView) view.findViewById(R.id.txt_filedate)).setText(file.getDate());
        }

        return view;
    }
}
