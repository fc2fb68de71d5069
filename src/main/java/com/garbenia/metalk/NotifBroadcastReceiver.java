/*
 * Handles the actions sent from notification buttons and taps. Clear actions are only logged. A
 * status press opens Main only when the app is in the background. Any other action opens Main as a
 * new task carrying the action when the app is in the background; in the foreground it is passed
 * to the running Main through hCmd.
 */
package com.garbenia.metalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.face.ForegroundDetector;

public class NotifBroadcastReceiver extends BroadcastReceiver {

    public static final String
            mess_open = "com.garbenia.metalk.NOTIF_MESS_OPEN",
            noans_open = "com.garbenia.metalk.NOTIF_NOANS_OPEN",
            target_open = "com.garbenia.metalk.NOTIF_TARGET_OPEN",
            mess_clear = "com.garbenia.metalk.NOTIF_MESS_CLEAR",
            noans_clear = "com.garbenia.metalk.NOTIF_NOANS_CLEAR",
            target_clear = "com.garbenia.metalk.NOTIF_TARGET_CLEAR",
            status_press = "com.garbenia.metalk.NOTIF_STATUS_PRESS";

    /**
     * Extra key for a notification id.
     */
    public static final String key_id = "id_notif";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        FileLog.d("NotifBroadcastReceiver :: " + action);

        // An intent without an action is logged and then ignored.
        if ( action == null ) return;

        switch ( action ) {
            case mess_clear:
            case noans_clear:
            case target_clear: break;
            // In the foreground a status press does nothing.
            case status_press:
                    if ( ForegroundDetector.isBackground() )
                        context.startActivity(
                            new Intent(context, Main.class)
                            .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK )
                            .setAction(action)
                        );
                break;
                // Any unlisted action takes this path, including mess_open, noans_open and
                // target_open.
                default:
                if ( ForegroundDetector.isBackground() )
                    context.startActivity(
                            new Intent(context, Main.class)
                                    .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK )
                                    .setAction(action)
                    );
                else Main.hCmd(Main.cmd_notif_click, action);
        }
    }
}
