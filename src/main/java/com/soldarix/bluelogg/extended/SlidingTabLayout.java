/*
 * Builds one tab view per adapter page inside a horizontal LinearLayout strip and keeps it in step
 * with the ViewPager both ways: a tap calls setCurrentItem, and the pager's page-change listener
 * calls select, which marks the tab selected, scrolls it into view and redraws the strip. The
 * strip draws the underline itself after its children, using the selected index and the colorizer.
 * Tab layout, text view id and even distribution are read only while setViewPager builds the tabs,
 * so they must be set before it.
 */
package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager: one tab per page titled with the adapter's page title; a tap
 * shows its page and the current page's tab is underlined in the colorizer's colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour for a page position; with no colorizer set, no underline is
     * drawn.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    private TabColorizer colorizer;
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int selected;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // With no tabs, getChildAt returns null, so nothing is drawn.
                View tab = getChildAt(selected);
                if (tab != null && colorizer != null) {
                    indicatorPaint.setColor(colorizer.getIndicatorColor(selected));
                    // The underline is 3 dp high: at density 2.0 that is 6 pixels along the
                    // strip's bottom edge.
                    int height = (int) (3 * getResources().getDisplayMetrics().density);
                    canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
                }
            }
        };
        strip.setWillNotDraw(false);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * @param layoutResId tab layout; with textViewId 0 its root is the TextView
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        strip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        viewPager = pager;
        // A missing pager or adapter leaves the strip empty with no listener attached.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, strip, false);
                title = tabViewTextViewId != 0 ? tab.findViewById(tabViewTextViewId) : (TextView) tab;
            } else {
                title = new TextView(getContext());
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Zero width with weight 1 gives every tab an equal share: three tabs take a third
                // each.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            final int position = i;
            // The tap only moves the pager; the highlight follows through onPageSelected.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            strip.addView(tab);
        }
        // The listener reports only later page changes, so the current page is marked here.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        View tab = strip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge sits at the view's left.
            smoothScrollTo(tab.getLeft(), 0);
        }
        strip.invalidate();
    }
}
