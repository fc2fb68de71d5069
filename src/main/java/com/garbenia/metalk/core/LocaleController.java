package com.garbenia.metalk.core;

import android.content.Context;
import android.content.res.Resources;

import com.garbenia.metalk.App;

/**
 * Texts of the app's string resources. The key is the resource's name and is only reported back
 * when the text cannot be read. Static fields of activities call this while their class loads,
 * which is after App.onCreate has set App.applicationContext; before that only the system
 * resources can be asked.
 */
public class LocaleController {

    public static String getString(String key, int resId) {
        Context context = App.applicationContext;
        try {
            return context != null ? context.getString(resId) : Resources.getSystem().getString(resId);
        } catch (Resources.NotFoundException e) {
            return key;
        }
    }
}
