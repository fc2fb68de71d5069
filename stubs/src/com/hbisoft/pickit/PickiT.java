/*
 * Stands in for PickiT (com.hbisoft.pickit), which no package registry serves.
 * A replacement written for this project: turns a picked Uri into a file path. A file: Uri is
 * its own path; any other is copied, on a background thread, into a folder of the app's cache,
 * and the callbacks run on the activity's UI thread.
 */
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PickiT {

    private static final String TEMP_DIR = "PickiT";

    private final Context context;
    private final PickiTCallbacks listener;
    private final Activity activity;

    public PickiT(Context context, PickiTCallbacks listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    /** sdk: the caller's Build.VERSION.SDK_INT; the copy works the same on all versions. */
    public void getPath(Uri uri, int sdk) {
        if ("file".equals(uri.getScheme())) {
            listener.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        listener.PickiTonUriReturned();
        new Thread(() -> copy(uri), "PickiT").start();
    }

    private void copy(Uri uri) {
        boolean drive = uri.getAuthority() != null && uri.getAuthority().contains("com.google.android.apps.docs");
        String name = "file";
        long size = -1;
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && c.getString(i) != null) name = new File(c.getString(i)).getName();
                i = c.getColumnIndex(OpenableColumns.SIZE);
                if (i >= 0 && !c.isNull(i)) size = c.getLong(i);
            }
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(listener::PickiTonStartListener);
        File dir = new File(context.getCacheDir(), TEMP_DIR);
        File out = new File(dir, name);
        try {
            dir.mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) throw new java.io.FileNotFoundException(uri.toString());
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int n, last = -1;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                    final int p = size > 0 ? (int) (done * 100 / size) : 0;
                    if (p != last) {
                        last = p;
                        activity.runOnUiThread(() -> listener.PickiTonProgressUpdate(p));
                    }
                }
            }
            activity.runOnUiThread(() -> listener.PickiTonCompleteListener(out.getAbsolutePath(), drive, !drive, true, ""));
        } catch (Exception e) {
            out.delete();
            activity.runOnUiThread(() -> listener.PickiTonCompleteListener(null, drive, !drive, false, e.toString()));
        }
    }

    /** Removes the copies made by getPath. */
    public void deleteTemporaryFile(Context context) {
        File[] files = new File(context.getCacheDir(), TEMP_DIR).listFiles();
        if (files != null)
            for (File f : files) f.delete();
    }
}
