package com.garbenia.metalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.notif.NotifCreator;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Static, so it outlives each receiver instance. A value of 0 means no broadcast has been seen
     * yet.
     */
    private static long lastSceenOnTimestamp = 0;

    /**
     * The time is recorded on each call that returns true. Later calls return false within
     * 60000 ms of that recorded time and true after that.
     */
    private boolean isNeedUpdateNotifications() {
        if (lastSceenOnTimestamp == 0){
            lastSceenOnTimestamp = System.currentTimeMillis();
            return true;
        }
        if ((System.currentTimeMillis() - lastSceenOnTimestamp) <= (long) 60000){
            return false;
        }
        lastSceenOnTimestamp = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNeedUpdateNotifications()) {
            FileLog.d("ScreenReceiver - updateNotify");
            AndroidUtilities.runOnUIThread(() -> NotifCreator.getInstance().Notify(false), 500);
        }
    }
}
