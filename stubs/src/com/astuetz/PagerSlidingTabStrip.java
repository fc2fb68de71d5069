/*
 * Stands in for PagerSlidingTabStrip (com.astuetz). The served 1.0.1 is built on the old support
 * ViewPager and has neither setActivateTextColor nor ViewTabProvider, which the app calls.
 * A replacement written for this project: a row of tabs (the pager's page titles, or the views of
 * a ViewTabProvider adapter) with an indicator line under the current page.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Listens to the pager's page changes: while a page scrolls it slides the indicator and centres
 * the current tab, on selection it recolours the tabs, and it passes every callback on to the
 * listener set by setOnPageChangeListener. A pager must be set before notifyDataSetChanged runs,
 * because that method reads the pager's adapter.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** An adapter that gives a whole view for each tab instead of a title. */
    public interface ViewTabProvider {
        View getPageView(int position);
    }

    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private int current;
    private float offset;
    private static final int TEXT_COLOR = 0xFF666666;
    private int activateTextColor = TEXT_COLOR;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            current = position;
            offset = positionOffset;
            View tab = tabs.getChildAt(position);
            if (tab != null)
                smoothScrollTo(tab.getLeft() + (int) (tab.getWidth() * positionOffset) - (getWidth() - tab.getWidth()) / 2, 0);
            invalidate();
            if (delegate != null) delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
            if (delegate != null) delegate.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) delegate.onPageScrollStateChanged(state);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    /**
     * The XML attributes reach only the scroll view here, while the library reads its own
     * styleable attributes such as pstsIndicatorColor; this class also draws no underline and no
     * dividers.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The indicator is 3 dp high here, while the library's default is 8 dp.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        paint.setColor(TEXT_COLOR);
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Text colour of the selected title tab. */
    public void setActivateTextColor(int color) {
        activateTextColor = color;
        updateTabs(current);
    }

    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int n = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < n; i++) {
            View tab;
            if (adapter instanceof ViewTabProvider) {
                tab = ((ViewTabProvider) adapter).getPageView(i);
                if (tab.getParent() != null) ((ViewGroup) tab.getParent()).removeView(tab);
            } else {
                TextView tv = new TextView(getContext());
                tv.setText(adapter.getPageTitle(i));
                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine();
                tab = tv;
            }
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            // Every tab takes an equal share of the width, which the library does only with
            // shouldExpand, and that is off by default.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        current = pager.getCurrentItem();
        offset = 0;
        updateTabs(current);
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setSelected(i == selected);
            if (tab instanceof TextView)
                ((TextView) tab).setTextColor(i == selected ? activateTextColor : TEXT_COLOR);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabs.getChildAt(current);
        if (tab == null) return;
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabs.getChildAt(current + 1);
        if (offset > 0 && next != null) {
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }
}
