package com.garbenia.metalk.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ways to get a file path for a picked Uri. Chat tries them in turn (1, 2, 3, 4, FromURI) and
 * takes the first path it can read; each may return null or throw.
 */
public class RealPathUtil {

    /** Document Uris of the storage, downloads and media providers. */
    public static String getRealPath1(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri)) return null;
        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        switch (uri.getAuthority()) {
            case "com.android.externalstorage.documents":
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            case "com.android.providers.downloads.documents":
                if (docId.startsWith("raw:")) return docId.substring(4);
                return getDataColumn(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
            case "com.android.providers.media.documents":
                Uri content = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                return getDataColumn(context, content, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    /** The _data column of a content Uri. */
    public static String getRealPath2(Context context, Uri uri) {
        return "content".equals(uri.getScheme()) ? getDataColumn(context, uri, null, null) : null;
    }

    /** A file Uri's own path. */
    public static String getRealPath3(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /** A path written inside the Uri: "…/raw:/storage/…" or "…/primary:Download/x". */
    public static String getRealPath4(Uri uri) {
        String path = uri.getPath();
        if (path == null) return null;
        int i = path.indexOf("raw:");
        if (i >= 0) return path.substring(i + 4);
        i = path.indexOf("primary:");
        if (i >= 0) return Environment.getExternalStorageDirectory() + "/" + path.substring(i + 8);
        return null;
    }

    /** Copies the content to the app's cache folder under its display name and returns that path. */
    public static String getRealPathFromURI(Context context, Uri uri) throws Exception {
        String name = null;
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        if (name == null) name = uri.getLastPathSegment();
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file.getPath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
