/*
 * Turns a ViewPager's page titles into a row of tappable TextViews inside a horizontally scrolling
 * strip. setViewPager rebuilds the tabs from the adapter and subscribes to page changes. Each tap
 * sets the pager's page, and each page selection marks the matching tab selected and redraws the
 * strip. On every draw the inner TabStrip reads the pager's current item and paints a 6-pixel bar
 * under that tab, coloured by the TabColorizer or dark grey without one. setDistributeEvenly only
 * affects tabs built by a later setViewPager.
 */
package com.altarix.clases;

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
 * Tab strip for a ViewPager: one tab per page title, a tap selects its page, and the selected tab
 * is underlined in the colour the TabColorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private boolean distributeEvenly = false;
    private TabColorizer colorizer = null;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip stretch to the full width when its tabs are narrower than
        // the view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        // The bar colour is read at draw time, so a redraw is enough to apply a new colorizer.
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(16, 24, 16, 24);
            if (distributeEvenly)
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // The loop index is copied into a final local so each click listener keeps its own
            // page number.
            final int posicion = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(posicion);
                }
            });
            tabStrip.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.marca(position);
            }
        });
        tabStrip.marca(pager.getCurrentItem());
    }

    private class TabStrip extends LinearLayout {
        private final Paint pincel = new Paint();

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void marca(int seleccionado) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setSelected(i == seleccionado);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing is skipped before a pager is set, or when the current item has no tab; for
            // example, item 3 with tabs 0 to 2.
            if (viewPager == null || viewPager.getCurrentItem() >= getChildCount())
                return;
            int posicion = viewPager.getCurrentItem();
            View tab = getChildAt(posicion);
            pincel.setColor(colorizer != null ? colorizer.getIndicatorColor(posicion) : Color.DKGRAY);
            canvas.drawRect(tab.getLeft(), getHeight() - 6, tab.getRight(), getHeight(), pincel);
        }
    }
}
