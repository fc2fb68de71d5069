/*
 * Static wrappers over android.util.Log at error, debug and warning level, each doing nothing
 * unless BuildVars.DEBUG_VERSION is true. Overloads without a tag log under TAG. The instance that
 * getInstance returns holds no state, since every method is static.
 */
package com.garbenia.metalk.core;

import android.util.Log;

public class FileLog {
    public static final String TAG = "onlinechat";

    private static volatile FileLog Instance = null;
    public static FileLog getInstance() {
        FileLog localInstance = Instance;
        if (localInstance == null) {
            synchronized (FileLog.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new FileLog();
                }
            }
        }
        return localInstance;
    }

    public static void  e(String tag, String message, Throwable throwable){
        if (BuildVars.DEBUG_VERSION){
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Logs at error level under the shared TAG.
     */
    public static void  e(String message){
        if (BuildVars.DEBUG_VERSION){
            Log.e(TAG, message);
        }
    }

    public static void  e(String tag, String message){
        if (BuildVars.DEBUG_VERSION){
            Log.e(tag, message);
        }
    }

    /**
     * Prints the throwable's stack trace to standard error through printStackTrace, not through
     * Log, so the output has no tag or Log level.
     */
    public static void  e(String tag, Throwable throwable){
        if (BuildVars.DEBUG_VERSION){
            throwable.printStackTrace();
        }
    }

    public static void  e(Throwable throwable){
        if (BuildVars.DEBUG_VERSION){
            throwable.printStackTrace();
        }
    }

    public static void  d(String message){
        if (BuildVars.DEBUG_VERSION){
            Log.d(TAG, message);
        }
    }

    public static void  d(String tag, String message){
        if (BuildVars.DEBUG_VERSION){
            Log.d(tag, message);
        }
    }

    public static void  w(String tag, String message){
        if (BuildVars.DEBUG_VERSION){
            Log.w(tag, message);
        }
    }
}
