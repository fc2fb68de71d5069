package com.garbenia.metalk.core.face.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garbenia.metalk.App;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Static helpers used all over the app: threads, screen, permissions, links, sounds, colours.
 */
public class AndroidUtilities {
    private static final int tabBadgeColor = 0xff9e9e9e;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // threads

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) App.applicationHandler.post(runnable);
        else App.applicationHandler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        App.applicationHandler.removeCallbacks(runnable);
    }

    public static void runOnBackgroundThread(Runnable runnable) {
        App.backgroundQueue.postRunnable(runnable);
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // screen and colours

    /** Smallest width of 600dp or more: list and chat are shown side by side. */
    public static boolean isTablet() {
        return App.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPort() {
        return App.applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The app's main colour, the theme's colorPrimary (a colour value, not a resource id). */
    public static int getMainColorResource() {
        return ContextCompat.getColor(App.applicationContext, R.color.colorPrimary);
    }

    /** Colour of the icons on the user list tabs. */
    public static int getTabBadgeColor() {
        return tabBadgeColor;
    }

    /** Colour resource of the pull-to-refresh indicator. */
    public static int getRefreshColor() {
        return R.color.colorPrimary;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // permissions and other apps

    /**
     * True when files may be read. Otherwise asks for the storage permission from Main with
     * requestCode (0 file, 1 photo), whose onRequestPermissionsResult repeats the send, and
     * returns false. From Android 13 the document picker needs no permission.
     */
    public static boolean CheckAppPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= 33) return true;
        if (ContextCompat.checkSelfPermission(App.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(Main.Instance, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /** Opens url in the browser; a link without a scheme is taken as http. */
    public static void OpenBrowser(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) uri = Uri.parse("http://" + url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Opens the dialer with the number. */
    public static void Call(String phone) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openPrivacyPolicy() {
        OpenBrowser(App.getDomain() + "/privacy");
    }

    private static void startActivity(Intent intent) {
        App.applicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // text

    /** Web links in text, in order (the same matcher LinkEnabledTextView uses). */
    public static List<String> getLinks(String text) {
        List<String> links = new ArrayList<>();
        if (text == null) return links;
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) links.add(m.group());
        return links;
    }

    /** The links in text whose path names an image file. */
    public static List<String> getImageLinks(String text) {
        List<String> images = new ArrayList<>();
        for (String link : getLinks(text)) {
            String path = link.split("[?#]")[0].toLowerCase(Locale.US);
            if (path.matches(".*\\.(jpe?g|png|gif|webp|bmp)")) images.add(link);
        }
        return images;
    }

    /** Last path segment of a url or file path, without query; def when there is none. */
    public static String getFileNameFromUrl(String url, String def) {
        if (url == null) return def;
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? def : name;
    }

    /** A new random hex string of length (up to 32), derived from seed and the current time. */
    public static String generateHash(String seed, int length) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    (seed + System.nanoTime() + Math.random()).getBytes());
            return String.format("%032x", new BigInteger(1, md5)).substring(0, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String formatFileSize(long size) {
        if (size < 1024) return String.format(Locale.US, "%d B", size);
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024f);
        if (size < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / 1024f / 1024f);
        return String.format(Locale.US, "%.1f GB", size / 1024f / 1024f / 1024f);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // sounds

    /** The sound a ringtone preference chose; def when it is empty. */
    public static Uri getRingtone(String value, Uri def) {
        return value == null || value.isEmpty() ? def : Uri.parse(value);
    }

    public static String getRingtoneTitle(Uri uri) {
        Context context = App.applicationContext;
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        return ringtone != null ? ringtone.getTitle(context) : "";
    }
}
