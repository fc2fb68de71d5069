/*
 * Collapses a view by rewriting its layout height on every animation frame, starting from a height
 * fixed once in the constructor. The height never goes below 1 px, and at the last frame the view
 * is set to GONE.
 */
package com.garbenia.metalk.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Closes the template search result panel: shrinks its height to 1 px, then hides it.
 */
public class HideSearchResult extends Animation {
    private final View view;
    private final int startHeight;

    public HideSearchResult(View view, int duration) {
        this.view = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A negative lp.height is WRAP_CONTENT or MATCH_PARENT, not pixels, so the measured height
        // is used instead. For example, a wrap_content panel measured at 200 px starts at 200.
        this.startHeight = lp == null || lp.height < 0 ? view.getHeight() : lp.height;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        if (interpolatedTime >= 1f) {
            lp.height = 1;
            view.setVisibility(View.GONE);
        } else {
            // The height shrinks linearly. For example, with startHeight 200 it is 150 at time
            // 0.25 and 100 at time 0.5, and it never falls below 1.
            lp.height = Math.max(1, (int) (startHeight * (1 - interpolatedTime)));
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
