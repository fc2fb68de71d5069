/*
 * On any broadcast it receives, writes a debug line to FileLog and posts PushService.Start to the
 * UI thread through AndroidUtilities.runOnUIThread; the intent's action is not checked.
 */
package com.garbenia.metalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.service.PushService;

public class AppStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLog.d("AppStartReceiver - onReceive");
        AndroidUtilities.runOnUIThread(PushService::Start);
    }
}
