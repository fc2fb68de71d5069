/*
 * Counts named events per day and keeps up to seven days, stored as JSON under "report" in the
 * "eventCounter" preferences. The singleton loads the report on first use. Add increments date →
 * event → count, removes keys of 13 characters and the oldest day beyond seven, and may schedule a
 * save. Saves are delayed by 3 s on the UI thread, and each new one replaces the one pending. Save
 * writes only if the singleton already exists, and Report returns the live report object.
 */
package com.garbenia.metalk;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventCounter {
    private static volatile EventCounter Instance = null;
    /**
     * The pending save; keeping it lets startSaver cancel it so that a burst of events leads to
     * one write.
     */
    private Runnable saver = null;
    /**
     * Guards report between add on any thread and save on the UI thread.
     */
    private final Object sync = new Object();
    /**
     * Time the last save ran. It starts at 0, so the first needSave check succeeds.
     */
    private long saveTime = 0L;

    private MyJSONObject report;

    private EventCounter() {
        report = read();
    }

    /**
     * Double-checked locking on the volatile Instance, locked on Config.class.
     */
    private static EventCounter getInstance(){
        EventCounter localInstance = Instance;
        if ( localInstance == null ) {
            synchronized (Config.class) {
                localInstance = Instance;
                if ( localInstance == null ) Instance = localInstance = new EventCounter();
            }
        }
        return localInstance;
    }
    /**
     * Lets Save skip work when no event was ever added, instead of creating the singleton just to
     * write back what it read.
     */
    private static boolean isInit(){
        if ( Instance == null ) {
            synchronized (Config.class) {
                return false;
            }
        }
        return true;
    }
    private String getCurrentDate(){
        return new MySimpleDateFormat().Format(System.currentTimeMillis(), MySimpleDateFormat.pattern3);
    }
    /**
     * Parses every key with pattern3 and returns the key with the smallest time, or "" when the
     * report is empty.
     */
    private String getMinimalDate(){
        Iterator<String> keys = report.keys();
        MySimpleDateFormat fmt = new MySimpleDateFormat(MySimpleDateFormat.pattern3);
        long minDate = Long.MAX_VALUE;
        String minimal = "";
        while (keys.hasNext()) {
            String key = keys.next();
            long date = fmt.Parse(key);
            if (date < minDate) {
                minDate = date;
                minimal = key;
            }
        }
        return minimal;
    }
    /**
     * Mirror of getMinimalDate, returning the newest key; needSave compares it with today.
     */
    private String getLastDate(){
        Iterator<String> keys = report.keys();
        MySimpleDateFormat fmt = new MySimpleDateFormat(MySimpleDateFormat.pattern3);
        long maxDate = Long.MIN_VALUE;
        String last = "";
        while (keys.hasNext()) {
            String key = keys.next();
            long date = fmt.Parse(key);
            if (date > maxDate) {
                maxDate = date;
                last = key;
            }
        }
        return last;
    }
    private void add(final String event){
        synchronized (sync) {
            final String     date = getCurrentDate();
            // needSave is evaluated before today's key is added. On the first event of a new day
            // the newest key is still the previous day, so a save is forced.
            final boolean needSave = needSave();

            MyJSONObject  dayReport = report.Get_obj(date);
            MyJSONObject eventProp  = dayReport.Get_obj(event);

            // A missing count starts at 0, so the first event of a day stores 1.
            eventProp.Put("count", eventProp.Get_int("count", 0) + 1);
            dayReport.Put(event, eventProp);

            report.Put(date, dayReport);

            // Keys of length 13 are removed from the report
            Iterator<String> keys = report.keys();
            final List<String> dateReports = new ArrayList<>();

            while (keys.hasNext()) {
                String key = keys.next();
                if (key.length() == 13) {
                    dateReports.add(key);
                }
            }

            for (String dateRep: dateReports) {
                report.remove(dateRep);
            }

            final int MAX_DAY_COUNT = 7;

            // Only one day is removed per call. After today is added to a full week there are 8
            // days, and dropping the oldest brings it back to 7.
            if (report.length() > MAX_DAY_COUNT) {
                report.remove(getMinimalDate());
            }

            if (needSave) {
                startSaver();
            }
        }
    }
    /**
     * True when today isn't the newest day in the report, or when at least 60000 ms have passed
     * since the last save.
     */
    private boolean needSave(){
        return !getCurrentDate().equals(getLastDate()) ||
                System.currentTimeMillis() - saveTime >= 60000L;
    }
    /**
     * Any pending save is cancelled and a new one is posted with a 3000 ms delay, so the write
     * happens 3 s after the last event that needed it.
     */
    private void startSaver(){
        if ( saver != null ) {
            AndroidUtilities.cancelRunOnUIThread(saver);
            saver = null;
        }
        AndroidUtilities.runOnUIThread(saver = () -> {
            saveTime = System.currentTimeMillis();
            save();
        }, 3000L);
    }
    /**
     * The report is serialised under the lock and written outside it with an asynchronous apply;
     * any exception is ignored.
     */
    private void save(){
        final SharedPreferences preferences = App.applicationContext.getSharedPreferences("eventCounter", Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = preferences.edit();
            final String json;
            synchronized (sync) {
                json = report.toString();
            }
            editor.putString("report", json);
            editor.apply();
        } catch (Exception e) {}

    }

    private MyJSONObject read(){
        final SharedPreferences preferences = App.applicationContext.getSharedPreferences("eventCounter", Context.MODE_PRIVATE);

        return preferences != null ?
                MyJSONObject.create(preferences.getString("report", ""))
                :
                MyJSONObject.create();
    }

    public static void Add(String event){
        getInstance().add(event);
    }
    public static void Save(){
        if (isInit()) getInstance().save();
    }
    public static MyJSONObject Report(){
        return getInstance().report;
    }


}
