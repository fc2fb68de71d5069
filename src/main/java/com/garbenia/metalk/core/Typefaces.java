package com.garbenia.metalk.core;

import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Cache of typefaces loaded from the app's assets, keyed by asset path.
 * Main.resetstatic calls reset() so that a new session loads the fonts again.
 */
public class Typefaces {
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static void reset() {
        cache.clear();
    }
}
