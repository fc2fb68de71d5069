/*
 * Watches a RecyclerView's scrolling and, at the moments Behavior picks, asks the SnapHelper which
 * item view it would snap to. It reports that item's adapter position to the listener only when it
 * differs from the last one reported. snapPosition is the only state kept between callbacks.
 */
package com.garbenia.metalk.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.garbenia.metalk.main.struct.OnSnapPositionChangeListener;

/**
 * Tells the listener which item a SnapHelper has snapped to, whenever that position changes:
 * while scrolling (NOTIFY_ON_SCROLL) or once scrolling has stopped (NOTIFY_ON_SCROLL_STATE_IDLE).
 */
public class SnapOnScrollListener extends RecyclerView.OnScrollListener {

    public enum Behavior { NOTIFY_ON_SCROLL, NOTIFY_ON_SCROLL_STATE_IDLE }

    private final SnapHelper snapHelper;
    private final Behavior behavior;
    private final OnSnapPositionChangeListener listener;
    /**
     * Starts at NO_POSITION, so the first snap view found is always reported.
     */
    private int snapPosition = RecyclerView.NO_POSITION;

    public SnapOnScrollListener(SnapHelper snapHelper, Behavior behavior, OnSnapPositionChangeListener listener) {
        this.snapHelper = snapHelper;
        this.behavior = behavior;
        this.listener = listener;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL) notifyIfChanged(recyclerView);
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE)
            notifyIfChanged(recyclerView);
    }

    private void notifyIfChanged(RecyclerView recyclerView) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // With no layout manager, or no snap view as in an empty list, nothing is reported and
        // snapPosition keeps its value.
        if (lm == null) return;
        View snapView = snapHelper.findSnapView(lm);
        if (snapView == null) return;
        int position = lm.getPosition(snapView);
        if (position != snapPosition) {
            snapPosition = position;
            // The listener may be null; snapPosition still follows the snapped item.
            if (listener != null) listener.onSnapPositionChange(position);
        }
    }
}
