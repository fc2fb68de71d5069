/*
 * Process-wide singleton for two device-level services: a partial wake lock that keeps the CPU
 * running for a short window, and checks of the current connection through ConnectivityManager.
 * The constructor creates the wake lock once from App.applicationContext, so that context must be
 * set before the first getInstance call. WakeLock() acquires the lock on the UI thread. The two
 * network methods read live system state on every call and cache nothing.
 */
package com.garbenia.metalk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.garbenia.metalk.App;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

public class ConnectionsManager {
    private PowerManager.WakeLock wakeLock;
    /**
     * volatile is what makes the double-checked locking below correct; without it another thread
     * could see a reference to a partly constructed instance.
     */
    private static volatile ConnectionsManager Instance = null;
    public static ConnectionsManager getInstance() {
        // Reading the field into a local means the common path, once the instance exists, does one
        // volatile read and takes no lock.
        ConnectionsManager localInstance = Instance;
        if (localInstance == null) {
            synchronized (ConnectionsManager.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ConnectionsManager();
                }
            }
        }
        return localInstance;
    }

    private ConnectionsManager() {
        try {
            PowerManager pm = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, String.format("%s:garbenia_wakelock", BuildVars.APP));
            // Not reference-counted, so one release undoes any number of acquire calls.
            wakeLock.setReferenceCounted(false);
        } catch (Exception e) {
            // If creation fails, wakeLock stays null; a later WakeLock() call then throws inside
            // its own try, which logs the error and takes no lock.
            wakeLock = null;
            FileLog.e(e);
        }
    }

    public void WakeLock(){
        // Posting to the UI thread runs every isHeld/acquire pair on one thread, so two callers
        // cannot both pass the check at once.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Acquiring only when not held means a call during an active window does not
                    // extend it; the lock lapses 10 seconds after the acquire that opened the
                    // window.
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire(10000);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        });
    }

    /**
     * Returns "Mobile" or "WiFi" for the active network. Any other type, no active network, or an
     * exception during the lookup yields an empty string.
     */
    public String getNetworkType() {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    final int type = info.getType();
                    switch(type){
                        case ConnectivityManager.TYPE_MOBILE:
                            return "Mobile";
                        case ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                    }
                }
            }
        } catch (Exception e) {}
        return "";
    }

    /**
     * Checks three sources in turn and returns true on the first hit: the active network, then the
     * mobile network, then the Wi-Fi network. Reaching the end with no hit returns false.
     */
    public boolean isNetworkOnline() {
        boolean isOnline = false;
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) App.applicationContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // isAvailable() alone is enough here, so an active network that is available but
                // not connected still counts as online.
                if (netInfo != null &&
                        (netInfo.isConnectedOrConnecting() || netInfo.isAvailable())) {
                    return true;
                }
                NetworkInfo netInfoMobile = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (netInfoMobile != null && netInfoMobile.isConnectedOrConnecting()) {
                    return true;
                }
                NetworkInfo netInfoWifi = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfoWifi != null && netInfoWifi.isConnectedOrConnecting()) {
                    return true;
                }
            }
        } catch (Exception e) {
            final String errorDescription =
                    String.format("ConnectionsManager - isNetworkOnline - %s", e.toString());
            // Each failure is recorded through EventCounter, prefixed with the class and method
            // name, before the optimistic result below.
            EventCounter.Add(errorDescription);
            // on failure the network is assumed to be available
            isOnline = true;
        }

        return isOnline;
    }
}
