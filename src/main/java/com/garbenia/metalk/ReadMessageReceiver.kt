/*
 * On any broadcast, logs it and marks the last notification as read through NotifDump. The context
 * and intent are not used.
 */
package com.garbenia.metalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garbenia.metalk.core.FileLog
import com.garbenia.metalk.core.notif.NotifDump

class ReadMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        FileLog.d("ReadMessageReceiver - 1")
        NotifDump().setReadedStatusForLastNotification()
    }

}
