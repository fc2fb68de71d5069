package com.garbenia.metalk.core.face;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any activity of the app is on screen; App.onCreate registers it.
 * In the background PushService keeps the websocket, in the foreground the long-poll runs.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
    private static volatile int started = 0;
    private static volatile int resumed = 0;
    private static volatile boolean launchOther = false;

    /** No activity of the app is visible. */
    public static boolean isBackground() {
        return started == 0;
    }

    public static boolean isForeground() {
        return started > 0;
    }

    /**
     * An activity of the app was left without finishing (another activity, ours or not, such as a
     * file picker or the browser, came in front) and none has resumed since.
     */
    public static boolean isLaunchOtherActivity() {
        return launchOther;
    }

    /** An activity of the app is in front and takes input, so a toast would be seen. */
    public static boolean isShowToast() {
        return resumed > 0;
    }

    @Override public void onActivityStarted(Activity activity) { started++; }

    @Override public void onActivityStopped(Activity activity) { started--; }

    @Override public void onActivityResumed(Activity activity) {
        resumed++;
        launchOther = false;
    }

    @Override public void onActivityPaused(Activity activity) {
        resumed--;
        launchOther = !activity.isFinishing();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
