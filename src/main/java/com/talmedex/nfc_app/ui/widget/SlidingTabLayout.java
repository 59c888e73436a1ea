/*
 * Builds one clickable TextView per adapter page into a horizontal strip and draws a bar under it
 * that tracks the pager. setViewPager builds the tabs and adds a PageListener to the pager. That
 * listener writes position and positionOffset and invalidates, and dispatchDraw reads those two
 * fields to place the bar between the current tab and the next. Page selection also goes through
 * selectTab, which marks the tab and scrolls it into view, then each pager callback is passed on
 * to the caller's listener.
 */
package com.talmedex.nfc_app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap on a
 * tab selects its page, and the indicator under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The only child of the scroll view; the tab's index in it is its page number.
     */
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    /**
     * The page the bar starts at, and in positionOffset how far, from 0 to 1, it has moved toward
     * the next one.
     */
    private int position;
    private float positionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs are narrower, which the equal
        // weights need.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
    }

    /**
     * When true, the tabs share the strip's width equally. Takes effect at setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The pager's own listener is left in place; this one is told of page changes after the
     * strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs go first, so calling again does not add a second set; a null pager leaves the
        // strip empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        // Added rather than set, so a later setOnPageChangeListener on the pager does not replace it.
        pager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        // 16 dp in pixels for the tab padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            tabStrip.addView(tab, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Marks the tab of the page already showing, since no onPageSelected comes for it.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int selected) {
        position = selected;
        // A zero offset puts the bar wholly under the selected tab until the pager scrolls again.
        positionOffset = 0f;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == selected);
            tabStrip.getChildAt(i).setAlpha(i == selected ? 1f : 0.6f);
        }
        // Null when the index is outside the strip, for instance with no tabs.
        View tab = tabStrip.getChildAt(selected);
        if (tab != null) {
            // Scrolls so the tab's left edge meets the view's left edge, as far as the scroll
            // range allows.
            scrollTo(tab.getLeft(), 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the tabs, so it lies over them.
        super.dispatchDraw(canvas);
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabStrip.getChildAt(position + 1);
        if (next != null && positionOffset > 0f) {
            // With tab 0 at 0 to 100, tab 1 at 100 to 220 and offset 0.5, the bar runs from 50 to
            // 160.
            left += positionOffset * (next.getLeft() - left);
            right += positionOffset * (next.getRight() - right);
        }
        // 3 dp tall, along the bottom edge.
        float thickness = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - thickness, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int pagePosition, float offset, int offsetPixels) {
            // Called on each frame of a swipe, so the bar moves with the finger.
            position = pagePosition;
            positionOffset = offset;
            invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(pagePosition, offset, offsetPixels);
            }
        }

        @Override
        public void onPageSelected(int pagePosition) {
            // Snaps the bar and the scroll to the new tab.
            selectTab(pagePosition);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(pagePosition);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
