/*
 * Stand-in for the chat view of the service maker's chat SDK (not available): a WebView that opens
 * the service's web chat for a client id, with the SDK's own ChatChromeClient for file uploads.
 * Put it in a layout as <com.garbenia.onlinechatsdk.ChatView/>; ChatActivity.getChatView() finds it.
 */
package com.garbenia.onlinechatsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenia.metalk.App;

public class ChatView extends WebView {

    private String clientId = "";
    private ChatChromeClient chromeClient = null;
    private boolean bLoaded = false;
    private String pendingJs = null;

    public ChatView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        if (c instanceof Activity) {
            chromeClient = new ChatChromeClient((Activity) c);
            setWebChromeClient(chromeClient);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                bLoaded = true;
                if (pendingJs != null) {
                    evaluateJavascript(pendingJs, null);
                    pendingJs = null;
                }
            }
        });
    }

    public void setClientId(String clientId) {
        this.clientId = clientId == null ? "" : clientId;
    }

    /** Opens the service's web chat as the client set by setClientId. */
    public void load() {
        bLoaded = false;
        loadUrl(App.getDomain() + "/support/chat.php?clientId=" + Uri.encode(clientId));
    }

    /** Calls the chat page's setClientInfo(info) (a JS object literal), once the page is loaded. */
    public void callJsSetClientInfo(String info) {
        String js = "setClientInfo(" + info + ");";
        if (bLoaded) evaluateJavascript(js, null);
        else pendingJs = js;
    }

    void onActivityResult(int resultCode, Intent data) {
        if (chromeClient == null) return;
        chromeClient.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
    }
}
