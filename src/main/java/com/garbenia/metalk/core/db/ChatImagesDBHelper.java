/*
 * Opens the "chat_images" SQLite database at version 1 through the application context. On first
 * open it creates the preview table that ChatImagesDB reads by column position, with indexes on
 * originalUrl and removeTime for its lookup and expiry queries.
 */
package com.garbenia.metalk.core.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenia.metalk.App;

public class ChatImagesDBHelper extends SQLiteOpenHelper {
    ChatImagesDBHelper() {
        super(App.applicationContext, "chat_images", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ChatImagesDB reads columns by index and treats column 0 as originalUrl, so reordering
        // these columns breaks its reads.
        db.execSQL("CREATE TABLE `preview` " +
                "(" +
                "'originalUrl' string NOT NULL, " +
                "'previewUrl' string NOT NULL, " +
                "'previewWidth' integer NOT NULL, " +
                "'previewHeight' integer NOT NULL, " +
                "'removeTime' integer NOT NULL" +
                ");" );
        db.execSQL("CREATE INDEX 'originalUrl' ON `preview` (originalUrl);" );
        db.execSQL("CREATE INDEX 'removeTime' ON `preview` (removeTime);" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
