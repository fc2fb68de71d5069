/*
 * Stands in for Huawei's HmsMessageService (com.huawei.hms.push), which no package registry
 * serves. A plain stand-in written for this project: a service with the two callbacks the app
 * overrides. Without Huawei's push kit nothing calls them, so the app runs on its own push socket.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new push token was issued. */
    public void onNewToken(String token) {
    }

    /** A push arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
