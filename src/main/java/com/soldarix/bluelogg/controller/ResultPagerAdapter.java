/*
 * Supplies the fragments and icon-only tab titles for a ViewPager of result pages: an analog
 * screen, then chart pages for resistance, voltage, current, dielectric discharge and a blank
 * chart. pages and pageTitles are kept index-aligned. setDielectricPageVisible inserts or removes
 * the dielectric page at index 4 in both lists. After that change it binds the sliding tab layout
 * again, but only once setViewPager and setTabLayout have both been called. getItemPosition makes
 * the pager rebuild its pages on every notifyDataSetChanged.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class ResultPagerAdapter extends FragmentStatePagerAdapter
{
    private final String tag = "PagerAdapter";

    /**
     * Must keep the same length and order as pageTitles, because getItem and getPageTitle use the
     * same position.
     */
    private final List<androidx.fragment.app.Fragment> pages = new ArrayList<>();
    private final List<CharSequence> pageTitles = new ArrayList<>();

    private Context context;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Indexed by the original page position, from analog at 0 to the blank chart at 5;
     * buildTabTitle uses this set only on large screens.
     */
    private int[] activeIcons = {R.drawable.ic_analog,
                                 R.drawable.ic_chart_resistance,
                                 R.drawable.ic_chart_voltage,
                                 R.drawable.ic_chart_current,
                                 R.drawable.ic_chart_dd,
                                 R.drawable.ic_table};

    private int[] inactiveIcons = {R.drawable.ic_analog_20, 
                                   R.drawable.ic_chart_resistance_20,
                                   R.drawable.ic_chart_voltage_20,
                                   R.drawable.ic_chart_current_20,
                                   R.drawable.ic_chart_dd_20,
                                   R.drawable.ic_table_20};
    
    protected MainScreenFragment analogFragment;
    protected ChartFragment resistancePage;
    protected ChartFragment voltagePage;
    protected ChartFragment currentPage;
    protected ChartFragment dielectricPage;
    protected ChartFragment blankPage;

    public ResultPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);

        this.context = context;

        this.analogFragment = new MainScreenFragment();

        this.resistancePage = new ChartFragment();
        // setMode numbers differ from page positions: voltage is mode 1 at position 2 and current
        // is mode 2 at position 3. setDielectricPageVisible looks for mode 3.
        this.resistancePage.setMode(0, context.getString(R.string.md_resistance));

        this.currentPage = new ChartFragment();
        this.currentPage.setMode(2, context.getString(R.string.md_current));

        this.voltagePage = new ChartFragment();
        this.voltagePage.setMode(1, context.getString(R.string.md_voltage));

        this.dielectricPage = new ChartFragment();
        this.dielectricPage.setMode(3, context.getString(R.string.dielectric_discharge).toUpperCase());

        this.blankPage = new ChartFragment();
        this.blankPage.setMode(4, "");

        this.pages.add(this.analogFragment);
        this.pages.add(this.resistancePage);
        this.pages.add(this.voltagePage);
        this.pages.add(this.currentPage);
        this.pages.add(this.dielectricPage);
        this.pages.add(this.blankPage);
        
        // Titles are built here and when the dielectric page is re-inserted, so the icon set is
        // chosen by the screen size at those moments.
        this.pageTitles.add(buildTabTitle(0));
        this.pageTitles.add(buildTabTitle(1));
        this.pageTitles.add(buildTabTitle(2));
        this.pageTitles.add(buildTabTitle(3));
        this.pageTitles.add(buildTabTitle(4));
        this.pageTitles.add(buildTabTitle(5));
    }

    private boolean isLargeScreen(Context context)
    {
        // Only exactly SCREENLAYOUT_SIZE_LARGE matches; every other size takes the smaller icon
        // set.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    private CharSequence buildTabTitle(int position)
    {
        int[] icons = isLargeScreen(this.context) ? this.activeIcons : this.inactiveIcons;

        // Bounds are set to the intrinsic size because ImageSpan sizes and draws the image from
        // its bounds.
        Drawable image = this.context.getResources().getDrawable(icons[position]);
        image.setBounds( 0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight() );
        // The single space is the character the span replaces with the icon, so the tab shows only
        // the image.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position)
    {
        return this.pages.get(position);
    }

    @Override
    public int getCount()
    {
        return this.pages.size();
    }

    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }

    public void setTabLayout(SlidingTabLayout tabLayout)
    {
        this.tabLayout = tabLayout;
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // Forces every page to be recreated when the data set changes
        return -2;
    }

    public void setDielectricPageVisible(boolean status)
    {
        // Presence is found by mode 3, not by object identity.
        boolean contain = false;

        for(androidx.fragment.app.Fragment fragment : this.pages)
        {
            if(fragment instanceof ChartFragment)
            {
                ChartFragment chart = (ChartFragment) fragment;
                if(chart.getMode() == 3){ contain = true; }
            }
        }

        if(status)
        {
            if(contain){ return; }
            // Inserting at 4 puts the page back before the blank page. The title is built with
            // icon index 4, the dielectric icon.
            this.pages.add(4, this.dielectricPage);
            this.pageTitles.add(4, buildTabTitle(4));
            notifyDataSetChanged();
            if(this.viewPager == null){ return; }
            if(this.tabLayout == null){ return; }
            // The tab strip picks up the changed tab count only when the pager is set on it again.
            // Without both references the adapter change still applies, but the tabs stay as they
            // were.
            this.tabLayout.setViewPager(this.viewPager);
        }else
        {
            if(!contain){ return; }
            // Removes by index, so the dielectric page is expected at 4, where the constructor or
            // the insert above puts it; the blank page then moves to 4 with its own title.
            this.pages.remove(4);
            this.pageTitles.remove(4);
            notifyDataSetChanged();
            if(this.viewPager == null){ return; }
            if(this.tabLayout == null){ return; }
            this.tabLayout.setViewPager(this.viewPager);
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return this.pageTitles.get(position);
    }

    public MainScreenFragment getAnalogFragment(){return this.analogFragment;}
    public ChartFragment getResistancePage(){return this.resistancePage;}
    public ChartFragment getCurrentPage(){return this.currentPage;}
    public ChartFragment getVoltagePage(){return this.voltagePage;}
    public ChartFragment getDielectricPage(){return this.dielectricPage;}
    public ChartFragment getBlankPage() {return blankPage;}
}
