/*
 * Stands in for SwipyRefreshLayout (omadahealth swipyrefreshlayout), which no package registry serves.
 * A replacement written for this project: wraps one scrolling view; pulling it past its top or bottom
 * end (as setDirection says) by enough shows a spinner and calls the OnRefreshListener.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final ProgressBar spinner;
    private final int touchSlop, distanceToRefresh;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private SwipyRefreshLayoutDirection pulled;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        distanceToRefresh = (int) (64 * dp);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        int size = (int) (40 * dp);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = lp.bottomMargin = (int) (8 * dp);
        addView(spinner, lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(spinner); // above the list
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
        ((LayoutParams) spinner.getLayoutParams()).gravity =
                (direction == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
        spinner.requestLayout();
    }

    /**
     * Only the first color is used, as one flat tint; the library's spinner cycles through every
     * color it is given.
     */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0)
            spinner.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(colorResIds[0], null)));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        pulled = null;
        spinner.setTranslationY(0);
        spinner.setAlpha(1f);
        // The spinner appears or vanishes at once, with none of the library's scale and slide
        // animations.
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) != spinner) return getChildAt(i);
        return null;
    }

    private boolean allowed(SwipyRefreshLayoutDirection d) {
        return direction == d || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || !isEnabled()) return false;
        // Only the first pointer is followed here; the library tracks the active pointer id across
        // secondary pointer downs and ups.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulled = null;
                break;
            case MotionEvent.ACTION_MOVE:
                View t = target();
                float dy = ev.getY() - downY;
                if (dy > touchSlop && allowed(SwipyRefreshLayoutDirection.TOP) && (t == null || !t.canScrollVertically(-1)))
                    pulled = SwipyRefreshLayoutDirection.TOP;
                else if (dy < -touchSlop && allowed(SwipyRefreshLayoutDirection.BOTTOM) && (t == null || !t.canScrollVertically(1)))
                    pulled = SwipyRefreshLayoutDirection.BOTTOM;
                break;
        }
        return pulled != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing || !isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulled == null) onInterceptTouchEvent(ev);
                if (pulled == null) return true;
                float dist = Math.min(Math.abs(ev.getY() - downY), distanceToRefresh * 1.5f);
                spinner.setVisibility(VISIBLE);
                spinner.setAlpha(Math.min(1f, dist / distanceToRefresh));
                spinner.setTranslationY(pulled == SwipyRefreshLayoutDirection.TOP ? dist / 2 : -dist / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                SwipyRefreshLayoutDirection d = pulled;
                boolean far = d != null && Math.abs(ev.getY() - downY) >= distanceToRefresh
                        && ev.getActionMasked() == MotionEvent.ACTION_UP;
                setRefreshing(far);
                if (far && listener != null) listener.onRefresh(d);
                return true;
        }
        return true;
    }
}
