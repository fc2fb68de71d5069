/*
 * Feeds a RecyclerView with image items held as MyJSONObject, in two modes chosen by the
 * constructor. Given a list, each row inflates image_viewer, and a row without an itemImage view
 * hosts a vertical paging RecyclerView that gets a nested adapter built around its single item.
 * That nested adapter places the item between two blank objects, inflates item_recycler_view, and
 * its rows show the item's preview and original URIs in a BigImageView. Recycling a row frees its
 * decoded image, and reattaching a row that has lost it shows the image again.
 */
package com.garbenia.metalk;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator;
import com.github.piasy.biv.view.BigImageView;
import com.github.piasy.biv.view.GlideImageViewFactory;
import com.github.piasy.biv.view.ImageViewFactory;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.main.SnapOnScrollListener;
import com.garbenia.metalk.main.struct.OnSnapPositionChangeListener;

import java.util.Arrays;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    private MyJSONObject image;
    private List<MyJSONObject> images;

    private Activity parentActivity;

    public RecyclerAdapter(MyJSONObject image, Activity act) {
        this.image = image;
        // Fixed-size three-item list with the real image at index 1 and blank objects at 0 and 2,
        // so the pager has one page to move to in either direction.
        this.images = Arrays.asList(MyJSONObject.create(), this.image, MyJSONObject.create());
        parentActivity = act;
    }

    public RecyclerAdapter(List<MyJSONObject> images, Activity act) {
        this.image = null;
        this.images = images;
        parentActivity = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        // A null image marks list mode, since only the list constructor leaves it null.
        if (image == null) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_viewer, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_view, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.clear();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.hasNoImage()) holder.rebind();
    }

    /**
     * One factory instance is handed to every image view that this adapter's holders set up; it is
     * created with the adapter, before any holder exists.
     */
    private ImageViewFactory viewFactory = new GlideImageViewFactory();

    class ViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recycler;
        private BigImageView itemImage;

        /**
         * Set only when binding in image mode; rebind reads it to show the same image again.
         */
        private MyJSONObject image;

        ViewHolder(View itemView) {
            super(itemView);

            itemImage = itemView.findViewById(R.id.itemImage);
            // The branch depends on whether the inflated layout contains an itemImage view, not
            // directly on the adapter's mode.
            if (itemImage != null) {
                itemImage.setProgressIndicator(new ProgressPieIndicator());
                itemImage.setTapToRetry(true);
                itemImage.setImageViewFactory(viewFactory);
            } else {
                recycler = itemView.findViewById(R.id.recycler);

                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(App.applicationContext, LinearLayoutManager.VERTICAL, false);
                recycler.setLayoutManager(layoutManager);

                PagerSnapHelper snapHelper = new PagerSnapHelper();
                snapHelper.attachToRecyclerView(recycler);

                SnapOnScrollListener onScrollListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
                        new OnSnapPositionChangeListener() {
                            @Override
                            public void onSnapPositionChange(int position) {
                                // Position 1 is the real image, so snapping to either blank
                                // neighbour finishes the hosting activity when one was given.
                                if (position != 1) {
                                    if (parentActivity != null) parentActivity.finish();
                                }
                            }
                        });

                recycler.addOnScrollListener(onScrollListener);
            }
        }

        void bind(final MyJSONObject image) {
            if (itemImage != null) {
                this.image = image;
                itemImage.showImage(Uri.parse(image.Get_str("preview")),
                        Uri.parse(image.Get_str("original")));
            } else {
                // Each bind makes a fresh nested adapter for the new item; scrolling to 1 starts
                // the pager on the real image instead of the blank at 0.
                recycler.setAdapter(new RecyclerAdapter(image, parentActivity));
                recycler.scrollToPosition(1);
            }
        }

        void rebind() {
            // Does nothing for pager rows, whose itemImage is null.
            if (itemImage != null)
                itemImage.showImage(Uri.parse(image.Get_str("preview")),
                        Uri.parse(image.Get_str("original")));
        }

        void clear() {
            if (itemImage == null) return;
            // Recycling the SubsamplingScaleImageView frees the bitmap of a row leaving the
            // screen; onViewAttachedToWindow later sees the empty view and reloads it.
            SubsamplingScaleImageView v = itemImage.getSSIV();
            if (v != null) v.recycle();
        }

        boolean hasNoImage() {
            // Pager rows report false so they are never rebound; an image row counts as empty when
            // its scale view is missing or holds no image.
            if (itemImage == null) return false;
            SubsamplingScaleImageView v = itemImage.getSSIV();
            if (v != null && v.hasImage()) return false;
            return true;
        }
    }
}
