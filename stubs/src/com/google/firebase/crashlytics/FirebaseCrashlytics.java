/*
 * Stands in for FirebaseCrashlytics (com.google.firebase:firebase-crashlytics), of which no version
 * is served here. A plain stand-in written for this project: it keeps the custom keys the app sets;
 * with no crash reporter in the build, nothing sends them.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value == null ? "" : value);
    }
}
