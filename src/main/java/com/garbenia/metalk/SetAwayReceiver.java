/*
 * Posts PushService.SetOperStatus(0) to the UI thread through AndroidUtilities.runOnUIThread each
 * time a broadcast arrives, instead of calling it inside onReceive.
 */
package com.garbenia.metalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.service.PushService;

/**
 * Assign status "away".
 */
public class SetAwayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUtilities.runOnUIThread(()-> PushService.SetOperStatus(0));
    }
}
