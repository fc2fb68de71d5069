package com.garbenia.metalk;

import android.app.NotificationChannel;

public final /* synthetic */ class App$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String name, CharSequence name2, int importance) {
        return new NotificationChannel(name, name2, importance);
    }

    public static /* synthetic */ void m() {
    }
}
