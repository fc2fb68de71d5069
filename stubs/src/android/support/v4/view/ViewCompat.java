/*
 * Stands in for android.support.v4.view.ViewCompat of the old support library, which the served
 * com.joanzapata.iconify:android-iconify:2.2.2 calls for its animated icons and which this AndroidX
 * build does not have. A replacement written for this project: the two calls, done by the platform.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
