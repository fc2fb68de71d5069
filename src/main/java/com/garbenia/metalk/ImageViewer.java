/*
 * Shows a horizontal image gallery. It reads a JSON array from the "images" extra, turns each
 * entry into an object for RecyclerAdapter, and starts at the "position" extra. PagerSnapHelper
 * stops scrolling on one image at a time. A static flag, set in onResume and cleared in onPause,
 * lets other code ask through isActivityVisible whether the viewer is in front.
 */
package com.garbenia.metalk;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class ImageViewer extends AppCompatActivity {
    private static boolean activityVisible;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With preview turned off, onCreate returns before setContentView, so the activity shows
        // no layout.
        if (!BuildVars.IMAGE_PREVIEW) return;

        // BigImageViewer is initialised on every onCreate with a Glide loader and a new
        // OkHttpClient.
        BigImageViewer.initialize(GlideImageLoader.with(App.applicationContext, new OkHttpClient()));

        setContentView(R.layout.image_viewer);

        if ( getIntent() == null ) return;

        MyJSONArray m_images = MyJSONArray.create(getIntent().getStringExtra("images"));

        // An empty array leaves the layout shown with no adapter set.
        if ( m_images.length() == 0 ) return;

        int position = getIntent().getIntExtra("position", 0);

        List<MyJSONObject> images = new ArrayList<>();

        for (int i = 0; i < m_images.length(); i++)
            images.add(m_images.Get_jsonobj(i));

        RecyclerView recyclerView = findViewById(R.id.recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        recyclerView.setAdapter(new RecyclerAdapter(images, this));

        // A position outside the list is ignored, and the gallery opens at the first image.
        if ( position > -1 && position < images.size() )
            recyclerView.scrollToPosition(position);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private static void activityPaused() {
        activityVisible = false;
    }

    private static void activityResumed() {
        activityVisible = true;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }
}
