/*
 * Keeps image preview details (original URL, preview URL, width, height) in an SQLite table and an
 * in-memory map, both keyed by original URL. Each row gets a removeTime one hour after it is
 * added. The static AddPreview and GetPreview calls go through one lazily created instance. Each
 * call first purges expired rows and their map entries, then writes or reads under a shared lock.
 * A lookup checks the map first, then falls back to the newest matching row and caches it.
 */
package com.garbenia.metalk.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.metalk.core.face.chat.struct.StructPreviewImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatImagesDB {
    private final Object sync = new Object();

    private static ChatImagesDB instance;
    /**
     * Creates the instance on first use. The second null check inside the class lock stops two
     * threads that both saw null from each building one.
     */
    private static ChatImagesDB getInstance() {
        ChatImagesDB inst = instance;
        if (inst == null) {
            synchronized(ChatImagesDB.class) {
                inst = instance;
                if ( inst == null ) {
                    instance = new ChatImagesDB();
                    inst = instance;
                }
            }
        }
        return inst;
    }

    private final SQLiteDatabase db;
    private ChatImagesDB(){
        db = new ChatImagesDBHelper().getWritableDatabase();
        cachePreview = new HashMap<>();
    }

    /**
     * Collects the originalUrl of every row whose removeTime has already passed. Column 0 is
     * originalUrl because the helper's CREATE TABLE declares it first. Null or empty URLs are
     * skipped, and a read error returns whatever was gathered before it.
     */
    private List<String> getOldPreview() {
        String[] args = new String[] { String.valueOf(System.currentTimeMillis()) };
        Cursor c = db.rawQuery("SELECT * FROM `preview` WHERE removeTime<?", args);
        List<String> res = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                do {
                    String originalUrl = c.getString(0);
                    if ( originalUrl!=null && !originalUrl.isEmpty() )
                        res.add(originalUrl);
                } while (c.moveToNext());
            }
        }
        catch (Exception ignore) {
        }
        c.close();
        return res;
    }

    private void deleteOldPreview() {
        synchronized (sync){
            // Map entries for expired URLs are dropped before their rows are deleted, so the map
            // cannot keep serving a preview whose row is gone.
            List<String> lst = getOldPreview();
            if ( !lst.isEmpty() )
                for ( String el : lst)
                    if ( cachePreview.get(el) != null )
                        cachePreview.remove(el);

            String[] args = new String[] { String.valueOf(System.currentTimeMillis()) };
            db.delete("preview", "removeTime<?", args);
        }
    }

    private void addPreview(StructPreviewImage preview) {
        if (preview == null) return;
        // Expired rows are purged outside the lock; only the insert and the map update below run
        // under it.
        deleteOldPreview();
        synchronized (sync){
            ContentValues cv = new ContentValues();
            cv.put("originalUrl", preview.originalUrl);
            cv.put("previewUrl", preview.previewUrl);
            cv.put("previewWidth", preview.previewWidth);
            cv.put("previewHeight", preview.previewHeight);
            // previews expire after one hour
            cv.put("removeTime", System.currentTimeMillis() + (60 * 60 * 1000) );
            // A failed insert is swallowed, yet the map entry below is still stored. The preview
            // is then served from memory even though no row backs it.
            try {
                db.insert("preview", null, cv);
            }
            catch (Exception ignore) {
            }
            // The table has no unique constraint, so adding the same URL twice inserts two rows.
            // Here the later preview replaces the earlier one in the map.
            cachePreview.put(preview.originalUrl, preview);
        }
    }

    private final Map<String, StructPreviewImage> cachePreview;
    private StructPreviewImage getPreview(String originalUrl){
        if (originalUrl == null || originalUrl.isEmpty()) { return null; }
        deleteOldPreview();
        synchronized (sync){
            // A map hit returns without touching the database.
            if ( cachePreview.get(originalUrl) != null )
                return cachePreview.get(originalUrl);
            String[] args = new String[] { originalUrl };
            // Several rows can share a URL, and ordering by removeTime descending picks the last
            // added. Columns 0 to 3 are originalUrl, previewUrl, width and height.
            Cursor c = db.rawQuery("SELECT * FROM `preview` WHERE originalUrl=? ORDER BY removeTime DESC", args);
            StructPreviewImage res = null;
            try {
                if (c.moveToFirst()) {
                    res = new StructPreviewImage(
                        c.getString(0),
                        c.getString(1),
                        c.getInt(2),
                        c.getInt(3)
                    );
                }
            }
            catch (Exception ignore) {
            }
            c.close();
            // A miss is not cached, so every lookup of an unknown URL queries the table again.
            if ( res != null )
                cachePreview.put(originalUrl, res);
            return res;
        }
    }

    public static void AddPreview(StructPreviewImage preview){
        getInstance().addPreview(preview);
    }

    /**
     * Returns null for a null or empty URL, or when no unexpired row matches.
     */
    public static StructPreviewImage GetPreview(String originalUrl){
        return getInstance().getPreview(originalUrl);
    }
}
