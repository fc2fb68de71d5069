/*
 * Stands in for HListView (it.sephiroth.android.library.widget), which no package registry serves.
 * A replacement written for this project: a horizontal row of its adapter's views, rebuilt when the
 * adapter's data change, with item clicks and setSelection.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(HListView parent, View view, int position, long id);
    }

    private final LinearLayout row;
    private ListAdapter adapter;
    private OnItemClickListener listener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Scrolls so that the item at position starts at the left edge. */
    public void setSelection(int position) {
        post(() -> {
            View v = row.getChildAt(position);
            if (v != null) scrollTo(v.getLeft(), 0);
        });
    }

    /**
     * Makes a view for every item at once and offers the old view at the same index as
     * convertView, whatever its view type; the library's list makes views only for visible items
     * and recycles them by view type.
     */
    private void fill() {
        View[] old = new View[row.getChildCount()];
        for (int i = 0; i < old.length; i++) old[i] = row.getChildAt(i);
        row.removeAllViews();
        int n = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < n; i++) {
            View v = adapter.getView(i, i < old.length ? old[i] : null, row);
            final int position = i;
            v.setOnClickListener(clicked -> {
                if (listener != null) listener.onItemClick(this, clicked, position, adapter.getItemId(position));
            });
            row.addView(v);
        }
    }
}
