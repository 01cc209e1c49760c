/*
 * Supplies the pages of a FragmentPagerAdapter from a list the host fills through addFragment, and
 * draws each tab title as an icon instead of text. The page count reported to the pager is the
 * size of that list, and getPageTitle picks the icon at the same position. The list must therefore
 * not hold more pages than there are icon ids, which is two in each array.
 */
package com.soldarix.bluelogg.data;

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

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter
{
    private final String tag = "PagerAdapter";
    private MainFragment mainScreen;
    private ReportTableFragment measurement;
    private int pageCount = 2;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private int[] iconIds = {R.drawable.ic_analog, R.drawable.ic_table};
    private int[] smallIconIds = {R.drawable.ic_analog_20, R.drawable.ic_table_20};
    private Context context;

    public MainPagerAdapter(final FragmentManager sfManager, Context context)
    {

        super(sfManager);
        this.context = context;

        if(context.getResources().getBoolean(R.bool.isTablet)) {
            //i am on a tablet
            pageCount = 1;
        }

        mainScreen = new MainFragment();
        measurement = new ReportTableFragment();
        measurement.setModeAndLabel(3, "");

    }

    /**
     * Matches SCREENLAYOUT_SIZE_LARGE exactly, so an extra-large screen returns false and gets the
     * small icons. This check is separate from the isTablet boolean resource read in the
     * constructor.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public Fragment getItem(final int position)
    {
        // position must be below the number of added fragments, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    /**
     * Pages appear in the order of these calls, and each call's index also selects the tab icon.
     */
    public void addFragment(Fragment f) {
        fragments.add(f);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        int[] images;
        // Large screens get the full-size icon set and every other size the twenty-suffixed set,
        // both indexed by the same position.
        if (isTablet(context)) {
            images = iconIds;
        }
        else {
            images = smallIconIds;
        }

        // Generate title based on item position
        Drawable image = context.getResources().getDrawable(images[position]);
        // An ImageSpan draws nothing without drawable bounds; the intrinsic size keeps the icon at
        // its natural dimensions.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The single space is the character the image replaces. Span 0 to 1 covers exactly that
        // character, and EXCLUSIVE_EXCLUSIVE stops the span from spreading to text inserted at
        // either edge.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
