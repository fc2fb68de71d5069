/*
 * Handles an alarm broadcast by calling ConnectionsManager's WakeLock and then posting
 * PushService.Start through AndroidUtilities.runOnUIThread, so the push service is started on the
 * UI thread.
 */
package com.garbenia.metalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.service.PushService;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectionsManager.getInstance().WakeLock();
		AndroidUtilities.runOnUIThread(new Runnable() {
			public void run() {
				PushService.Start();
			}
		});
	}
};
