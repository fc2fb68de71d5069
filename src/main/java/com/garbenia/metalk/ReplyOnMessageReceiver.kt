/*
 * Takes the text typed into a notification's inline reply and sends it as a message through
 * NotifDump.
 */
package com.garbenia.metalk

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.garbenia.metalk.core.FileLog
import com.garbenia.metalk.core.notif.NotifDump

class ReplyOnMessageReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        // A null intent returns before anything is logged.
        FileLog.d("ReplyOnMessageReceiver - p1 - ${intent}")
        var remoteInput: Bundle? = null
        try {
            // Errors while reading the reply results are logged and leave remoteInput null, so
            // nothing is sent.
            remoteInput = RemoteInput.getResultsFromIntent(intent)
        } catch (err: Exception) {
            FileLog.d("ReplyOnMessageReceiver - getResultsFromIntent - error - ${err}")
        }
        if (remoteInput != null) {
            // If the "reply_from_last_notification" key is missing, null is passed on.
            NotifDump().sendMessageFromLastNotification(remoteInput.getCharSequence("reply_from_last_notification")?.toString())
        }
    }
}
