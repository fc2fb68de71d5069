/*
 * Lets a WebView page pick files through the system content picker of the host activity. When the
 * page asks, onShowFileChooser keeps the WebView, the page's callback and the chooser parameters,
 * then starts a GET_CONTENT intent. The picked Uri must then be passed to onReceiveValue, which
 * forwards it to the stored callback. The no-argument onShowFileChooser reopens the picker with
 * that stored state, so it does nothing until the page has asked once.
 */
package com.garbenia.onlinechatsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class ChatChromeClient extends WebChromeClient {
    private WebView webView;
    /**
     * Callback from the latest page request, kept until the next request replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Activity that starts the picker; when it is null, the picker is not opened and false is
     * returned.
     */
    private Activity parent;

    ChatChromeClient(Activity parent)
    {
        this.parent = parent;
    }

    @SuppressLint("ObsoleteSdkInt")
    private boolean checkStoragePermission()
    {
        if (parent==null) return false;
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        else {
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            String[] req = new String[permissions.size()];
            permissions.toArray(req);
            ActivityCompat.requestPermissions(parent, req, 0);
            return false;
        }
        return true;
    }

    void onReceiveValue(Uri uri)
    {
        // The callback still receives a one-element array when no file came back, because a null
        // uri is replaced by one parsed from an empty string.
        if (filePathCallback != null) {
            if (uri == null) uri = Uri.parse("");
            filePathCallback.onReceiveValue(new Uri[]{uri});
        }
    }

    void onShowFileChooser()
    {
        // Without a stored callback there is no page request to answer, so nothing is reopened.
        if (filePathCallback==null) return;
        onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning false here tells the WebView that the request was not taken, so the callback
        // is not held.
        if (parent==null) return false;
        this.webView = webView;
        this.filePathCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        parent.startActivityForResult(intent, 0);
        // Returning true means this client now owes the page a reply through the stored callback.
        return true;
    }
}
