/*
 * Stands in for PinnedSectionListView under its old package com.hb.views, which the app imports.
 * A replacement written for this project: it hands everything on to the same list view served as
 * de.halfbit:pinned-section-listview (package de.halfbit.pinnedsection), whose nested
 * PinnedSectionListAdapter interface this class inherits.
 */
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;

public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
