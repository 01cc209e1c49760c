/*
 * Supplies a view pager with a fixed set of four chart pages. The constructor builds each fragment
 * once and gives it a mode index from 0 to 3 plus a title, empty for the last page, and getItem
 * hands back those same instances by position. Tabs are drawn as icons: getPageTitle returns a
 * one-character string whose character is covered by an image span of the matching drawable. The
 * four accessors return the same fragment instances typed as DeviceCallback.
 */
package com.soldarix.bluelogg.insulation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sourcetronic.remote.R;

public class ChartPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    /**
     * Must equal the number of cases in getItem and the length of iconIds; a larger value would
     * make getItem return null and getPageTitle index past the icon array.
     */
    private int pageCount = 4;
    private MD10KVxChartFragment resistanceFragment;
    private MD10KVxChartFragment voltageFragment;
    private MD10KVxChartFragment currentFragment;
    private MD10KVxChartFragment tableFragment;
    /**
     * Icons are indexed by pager position, so their order has to match the cases in getItem.
     */
    private int iconIds[] =
            { R.drawable.ic_chart_resistance, R.drawable.ic_chart_voltage,
                R.drawable.ic_chart_current, R.drawable.ic_table };

    public ChartPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        resistanceFragment = new MD10KVxChartFragment();
        resistanceFragment.setMode(0, context.getString(R.string.md_resistance));
        voltageFragment = new MD10KVxChartFragment();
        voltageFragment.setMode(1, context.getString(R.string.md_voltage));
        currentFragment = new MD10KVxChartFragment();
        currentFragment.setMode(2, context.getString(R.string.md_current));
        tableFragment = new MD10KVxChartFragment();
        tableFragment.setMode(3, "");
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return resistanceFragment;
            case 1: return voltageFragment;
            case 2: return currentFragment;
            case 3: return tableFragment;
        }
        return null;
    }

    @Override
    public int getCount() { return pageCount; }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable icon = context.getResources().getDrawable(iconIds[position]);
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // intrinsic size first; unset bounds would give a zero-size icon.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SpannableString spannableString = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public DeviceCallback getResistanceFragment() { return resistanceFragment; }

    public DeviceCallback getVoltageFragment() { return voltageFragment; }

    public DeviceCallback getCurrentFragment() { return currentFragment; }

    public DeviceCallback getTableFragment() { return tableFragment; }

}
