package com.garbenia.metalk.core;

import com.garbenia.metalk.G;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat that works with millisecond times and never throws: Parse gives 0 for text it
 * cannot read. The patterns below are the forms the app shows, stores and sends.
 */
public class MySimpleDateFormat extends SimpleDateFormat {
    /** Date and time with seconds, for statistics. */
    public static final String pattern2 = "dd.MM.yyyy HH:mm:ss";
    /** Date as shown in the chat (Message.date, date separators) and used as a day key. */
    public static final String pattern3 = "dd.MM.yyyy";
    /** Date as the search request sends it. */
    public static final String pattern4 = "yyyy-MM-dd";
    /** Server time. */
    public static final String pattern5 = "yyyy-MM-dd HH:mm:ss";
    /** Time of day. */
    public static final String pattern6 = "HH:mm";
    /** pattern3 and pattern6 joined by a space: Message.date + " " + Message.time. */
    public static final String pattern8 = "dd.MM.yyyy HH:mm";

    public MySimpleDateFormat() {
        this(pattern5);
    }

    public MySimpleDateFormat(String pattern) {
        super(pattern, Locale.US);
    }

    public String Format(long ms) {
        return format(new Date(ms));
    }

    /**
     * With toServer the local time ms is turned into the server's clock first (less G.diffMSec,
     * local minus server time), so pattern5 gives the server time of that moment.
     */
    public String Format(long ms, boolean toServer) {
        return Format(toServer ? ms - G.diffMSec : ms);
    }

    public String Format(long ms, String pattern) {
        return with(pattern).Format(ms);
    }

    public long Parse(String text) {
        try {
            return parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public long Parse(String text, String pattern) {
        return with(pattern).Parse(text);
    }

    // a copy with this time zone and another pattern
    private MySimpleDateFormat with(String pattern) {
        MySimpleDateFormat f = (MySimpleDateFormat) clone();
        f.applyPattern(pattern);
        return f;
    }
}
