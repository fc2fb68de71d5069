/*
 * Holds two static helpers: one builds a NotificationChannel from the given id, name and
 * importance, and the other takes no arguments and does nothing.
 */
package com.garbenia.metalk;

import android.app.NotificationChannel;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ void m() {
    }
}
