/*
 * Supplies a two-page pager: page 0 is the measurement screen and page 1 the table. Both fragments
 * are created once in the constructor and handed out by getItem and by the package getters. Each
 * tab title is an icon rather than text, and the icon set is chosen by screen size.
 */
package com.soldarix.bluelogg.controller2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sourcetronic.remote.R;

public class MeasurePagerAdapter extends FragmentStatePagerAdapter {

    private final int pageCount = 2;

    private Context context;
    private MeasureFragment measureFragment;
    private TableFragment tableFragment;
    private final String tag = "mpk257.PagerAdapter";

    private int analogIcons[] = new int[]{R.drawable.ic_analog, R.drawable.ic_table};
    private int tableIcons[] = new int[]{R.drawable.ic_analog_20, R.drawable.ic_table_20};

    public MeasurePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.measureFragment = new MeasureFragment();
        this.tableFragment = new TableFragment();
    }

    /**
     * True only when the screen size bucket is exactly large; xlarge and smaller sizes return
     * false.
     */
    private boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout

                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                .SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return measureFragment;
            case 1:
                return tableFragment;
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Large screens use analogIcons and all others use tableIcons. The title is a single space
        // covered by an ImageSpan, so only the icon shows; the bounds are set because the span
        // sizes itself from them.
        int[] images = isLargeScreen(context) ? analogIcons : tableIcons;
        Drawable drawable = context.getResources().getDrawable(images[position]);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    MeasureFragment getMeasureFragment() {
        return measureFragment;
    }

    TableFragment getTableFragment() {
        return tableFragment;
    }
}
