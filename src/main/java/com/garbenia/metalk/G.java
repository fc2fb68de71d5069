/*
 * Holds static state shared across the app. It keeps the version that Auth sets, fixed date
 * bounds, shared In and UICollection objects, and the offset between the device clock and the
 * server clock, in milliseconds.
 */
package com.garbenia.metalk;

import android.os.Build;

import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.query.get.In;

public class G {
    static final String key_cur_auth = "cur_auth";
    public static final String
            maxDt = "2030-01-01 00:00:00",
            minDt = "2010-01-01 00:00:00";
    public static final In in = new In();
    public static final UICollection uiCollection = new UICollection();
    public static volatile int diffMSec = -1;
    public static String curDir = "";
    public static String ver = "";
    public static int verCode = -1;
    static Boolean bigHdpi = false;

    public static final String android_version = Build.VERSION.RELEASE;

    /**
     * Cuts the current time to whole seconds by keeping 10 digits and adding "000" (1700000123456
     * → 1700000123000), subtracts the parsed server time and stores the result as an int. An empty
     * string leaves diffMSec unchanged.
     */
    public static void setTimeDiff(String server_time){
        if (server_time != null && server_time.isEmpty()) return;
        long cur_time = Long.valueOf(String.format("%s%s", String.valueOf(System.currentTimeMillis()).substring(0, 10), "000"));
        long sTime = new MySimpleDateFormat("yyyy-MM-dd HH:mm:ss").Parse(server_time);
        diffMSec = (int)(cur_time - sTime);
    }
    /**
     * Sets the offset only while it is still -1, so it never replaces a value that is already set.
     */
    static void setTimeDiff(final int msec){
        if ( diffMSec == -1 )
            diffMSec = msec;
    }
}
