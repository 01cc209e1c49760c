/*
 * Supplies a two-page pager whose page 0 is the gauge fragment and page 1 the records table, both
 * built once in the constructor and reused for every request. Tab titles carry an icon only, with
 * the icon set picked by screen size, and the getters hand callers the same instances the pager
 * shows.
 */
package com.soldarix.bluelogg.records;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sourcetronic.remote.R;

/**
 * This fragment adapter shows either the gauge fragment or the table fragment
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String adapterTag = "MPKXX5R.PagerAdapter";

    private final int PAGE_COUNT = 2;
    private MainFragment analogFragment;
    private RecordsPage tableFragment;
    private Context context;

    private int[] analogIcons = new int[] {

            R.drawable.ic_analog,
            R.drawable.ic_table,
    };

    private int[] tableIcons = new int[] {

            R.drawable.ic_analog_20,
            R.drawable.ic_table_20,
    };

    private boolean isLargeScreen(Context context){

        // screenLayout packs several flags, so the mask keeps only the size bits; only
        // SCREENLAYOUT_SIZE_LARGE returns true, and XLARGE returns false.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Built once here, so getItem and the getters always return these same instances.
        analogFragment = new MainFragment();
        tableFragment = new RecordsPage();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title icon based on item position
        int[] idsForId = isLargeScreen(context) ? analogIcons : tableIcons;
        // The position indexes two-element icon arrays, so it must be 0 or 1, matching PAGE_COUNT.
        Drawable image = context.getResources().getDrawable(idsForId[position]);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The single space is the character the ImageSpan covers (0 to 1), so the title shows just
        // the icon.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position){
            case 0:
                return analogFragment;
            case 1:
                return tableFragment;
        }

        // Any position other than 0 or 1 gets null.
        return null;
    }

    /**
     * get fragment instance
     * @return MainFragment
     */
    MainFragment getAnalogFragment() {
        return analogFragment;
    }

    /**
     * get fragment instance
     * @return RecordsPage
     */
    RecordsPage getTableFragment() {
        return tableFragment;
    }
}
