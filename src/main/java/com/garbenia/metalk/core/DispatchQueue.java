package com.garbenia.metalk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with its own Looper; runnables run one after another on it.
 * App creates one (App.backgroundQueue) and AndroidUtilities.runOnBackgroundThread posts to it.
 */
public class DispatchQueue extends HandlerThread {
    private final Handler handler;

    public DispatchQueue(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
