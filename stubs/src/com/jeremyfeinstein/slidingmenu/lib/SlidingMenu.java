/*
 * Stands in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no package registry serves.
 * A replacement written for this project, with only what the app calls: a container whose content
 * slides aside to show a menu on the left and/or a secondary menu on the right.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Keeps the content in a full-size frame on top of two menu frames, each as wide as the view minus
 * the behind offset. A side opens by shifting the content's translationX by plus or minus that
 * width, and only the panel on the uncovered side is made visible. The state field holds the
 * target side from the moment open runs, so a later layout pass puts the content back there. A
 * drag starts only once the finger has moved past the touch slop and more sideways than up or
 * down; it follows the finger within one side and opens the menu if released past the halfway
 * point.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener { void onOpen(); }
    public interface OnOpenedListener { void onOpened(); }
    public interface OnClosedListener { void onClosed(); }

    private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;

    private final FrameLayout menu, secondary, content;
    private int mode = LEFT, touchMode = TOUCHMODE_MARGIN, behindOffset, shadowWidth;
    private int state = CONTENT;
    private Drawable shadow, secondaryShadow;
    private float fadeDegree;
    private boolean slidingEnabled = true, dragging, intercepted;
    private float downX, downY, startOffset;
    private int dragSide;
    private final int touchSlop, margin;
    private ValueAnimator animator;
    private OnOpenListener openListener, openSecondaryListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = panel(Gravity.LEFT);
        secondary = panel(Gravity.RIGHT);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = (int) (48 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    private FrameLayout panel(int gravity) {
        FrameLayout f = new FrameLayout(getContext());
        f.setVisibility(INVISIBLE);
        addView(f, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return f;
    }

    public void setMode(int mode) {
        // Any other value acts here as LEFT_RIGHT, while the library throws IllegalStateException.
        this.mode = mode;
        ((LayoutParams) menu.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        requestLayout();
    }

    public void setMenu(int layout) {
        inflate(menu, layout);
    }

    public void setSecondaryMenu(int layout) {
        inflate(secondary, layout);
    }

    public void setContent(int layout) {
        inflate(content, layout);
    }

    private void inflate(FrameLayout into, int layout) {
        into.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, into, true);
    }

    public void setShadowDrawable(int res) {
        setShadowDrawable(getContext().getDrawable(res));
    }

    public void setShadowDrawable(Drawable d) {
        shadow = d;
        invalidate();
    }

    public void setSecondaryShadowDrawable(int res) {
        secondaryShadow = getContext().getDrawable(res);
        invalidate();
    }

    public void setShadowWidthRes(int res) {
        shadowWidth = getResources().getDimensionPixelSize(res);
        invalidate();
    }

    public void setBehindOffsetRes(int res) {
        behindOffset = getResources().getDimensionPixelSize(res);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        // An unknown value is stored and acts here as TOUCHMODE_FULLSCREEN, while the library
        // throws IllegalStateException.
        touchMode = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener l) { openListener = l; }
    public void setOnOpenSecondaryListener(OnOpenListener l) { openSecondaryListener = l; }
    public void setOnOpenedListener(OnOpenedListener l) { openedListener = l; }
    public void setOnClosedListener(OnClosedListener l) { closedListener = l; }

    public boolean isMenuShowing() { return state == MENU; }
    public boolean isSecondaryMenuShowing() { return state == SECONDARY; }

    public void showMenu() { showMenu(true); }
    public void showMenu(boolean animate) { open(MENU, animate); }
    public void showSecondaryMenu() { open(SECONDARY, true); }
    public void showContent() { showContent(true); }
    public void showContent(boolean animate) { open(CONTENT, animate); }

    // the panel shown when the content moves right (offset > 0) or left (offset < 0)
    private FrameLayout leftPanel() { return mode == RIGHT ? null : menu; }
    private FrameLayout rightPanel() { return mode == LEFT ? null : mode == RIGHT ? menu : secondary; }
    private int sideOf(int st) { return st == CONTENT ? 0 : (st == MENU && mode != RIGHT) ? 1 : -1; }

    private int panelWidth() { return Math.max(0, getWidth() - behindOffset); }

    private void open(int target, boolean animate) {
        open(target, animate, true);
    }

    private void fireOpen(int target) {
        OnOpenListener l = target == MENU ? openListener : target == SECONDARY ? openSecondaryListener : null;
        if (l != null) l.onOpen();
    }

    private void open(int target, boolean animate, boolean fire) {
        if (fire) fireOpen(target);
        int was = state;
        state = target;
        if (animator != null) animator.cancel();
        float to = sideOf(target) * panelWidth();
        Runnable done = () -> {
            if (target == CONTENT) {
                if (was != CONTENT && closedListener != null) closedListener.onClosed();
            } else if (openedListener != null) openedListener.onOpened();
        };
        if (!animate || getWidth() == 0) {
            setOffset(to);
            done.run();
            return;
        }
        animator = ValueAnimator.ofFloat(content.getTranslationX(), to);
        // The animation always takes 250 ms here, while the library's settle time depends on how
        // far the content still has to move.
        animator.setDuration(250);
        animator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override public void onAnimationCancel(android.animation.Animator a) { cancelled = true; }
            @Override public void onAnimationEnd(android.animation.Animator a) { if (!cancelled) done.run(); }
        });
        animator.start();
    }

    private void setOffset(float x) {
        FrameLayout l = leftPanel(), r = rightPanel();
        if (l != null) l.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        if (r != null) r.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        // Only the content moves and the menu stays in place, unlike the library, whose menu
        // slides along at its behind scroll scale.
        content.setTranslationX(x);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = Math.max(0, MeasureSpec.getSize(widthSpec) - behindOffset);
        menu.getLayoutParams().width = w;
        secondary.getLayoutParams().width = w;
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!dragging && (animator == null || !animator.isRunning()))
            setOffset(sideOf(state) * panelWidth());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = content.getTranslationX();
        if (x == 0) return;
        int h = getHeight(), edge = (int) (x > 0 ? x : getWidth() + x);
        Drawable d = x > 0 ? shadow : (mode == RIGHT ? shadow : secondaryShadow);
        if (d != null && shadowWidth > 0) {
            if (x > 0) d.setBounds(edge - shadowWidth, 0, edge, h);
            else d.setBounds(edge, 0, edge + shadowWidth, h);
            d.draw(canvas);
        }
        // the menu darkens while it is only partly out
        float open = Math.min(1f, Math.abs(x) / Math.max(1, panelWidth()));
        int alpha = (int) (255 * fadeDegree * (1 - open));
        if (alpha > 0) {
            canvas.save();
            if (x > 0) canvas.clipRect(0, 0, edge, h);
            else canvas.clipRect(edge, 0, getWidth(), h);
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
    }

    private boolean onContent(float x) {
        float tx = content.getTranslationX();
        return x >= tx && x <= getWidth() + tx;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || touchMode == TOUCHMODE_NONE) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // while a menu is out, the visible edge of the content takes the touch (a tap closes)
                intercepted = state != CONTENT && onContent(downX);
                return intercepted;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(dy)) return false;
        if (state == CONTENT) {
            if (touchMode == TOUCHMODE_MARGIN && downX > margin && downX < getWidth() - margin) return false;
            if (dx > 0 && leftPanel() == null || dx < 0 && rightPanel() == null) return false;
            fireOpen(dx > 0 ? MENU : mode == RIGHT ? MENU : SECONDARY);
        }
        if (animator != null) animator.cancel();
        dragging = true;
        startOffset = content.getTranslationX();
        dragSide = startOffset != 0 ? (int) Math.signum(startOffset) : (dx > 0 ? 1 : -1);
        downX = ev.getX();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || touchMode == TOUCHMODE_NONE) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !startDrag(ev)) return true;
                float w = panelWidth();
                float x = startOffset + ev.getX() - downX;
                x = dragSide > 0 ? Math.max(0, Math.min(w, x)) : Math.max(-w, Math.min(0, x));
                setOffset(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float off = content.getTranslationX();
                    // Only the halfway point decides where the content settles, and the release
                    // speed plays no part, while the library also settles by fling velocity.
                    int target = Math.abs(off) < panelWidth() / 2f ? CONTENT
                            : off > 0 ? MENU : (mode == RIGHT ? MENU : SECONDARY);
                    open(target, true, false);
                } else if (intercepted && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent();
                }
                intercepted = false;
                return true;
        }
        return true;
    }
}
