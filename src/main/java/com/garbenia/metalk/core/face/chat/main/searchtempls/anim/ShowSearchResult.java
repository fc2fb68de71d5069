package com.garbenia.metalk.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens the template search result panel: makes it visible and grows its height to the given one.
 */
public class ShowSearchResult extends Animation {
    private final View view;
    private final int startHeight;
    private final int targetHeight;
    private boolean bCompleted = false;

    public ShowSearchResult(View view, int duration, int height) {
        this.view = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        this.startHeight = lp == null || lp.height < 0 ? 1 : lp.height;
        this.targetHeight = height;
        setDuration(duration);
        // a GONE view is never drawn, so the animation would not run
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
        if (interpolatedTime >= 1f) bCompleted = true;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    public boolean isCompleted() {
        return bCompleted;
    }
}
