/*
 * On any broadcast, logs it and calls NotifDump's setRitoricForLastNotification. The context and
 * intent are not read.
 */
package com.garbenia.metalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garbenia.metalk.core.FileLog
import com.garbenia.metalk.core.notif.NotifDump

class SetMessageRitoricReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        FileLog.d("SetMessageRitoricReceiver - 1")
        NotifDump().setRitoricForLastNotification()
    }
}
