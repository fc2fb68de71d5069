/*
 * Sets up process-wide state when the application starts and supplies the service's base URLs.
 * onCreate fills the static context, main-thread handler and background queue that other code
 * reads. It registers receivers for connectivity changes, notification actions and screen-on, and
 * then starts PushService. The URL helpers check the metalk.server system properties first, and
 * otherwise choose between two host sets by the BuildPref alternative-URL flag; replaceImageUrl
 * rewrites a URL toward whichever set that flag selects. GetAuthLogin resolves the operator login
 * once and caches it in a static field.
 */
package com.garbenia.metalk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.widget.TextView;

import androidx.multidex.MultiDexApplication;

import com.garbenia.metalk.core.BuildPref;
import com.garbenia.metalk.core.DispatchQueue;
import com.garbenia.metalk.core.face.chat.main.searchtempls.SearchTempls;
import com.garbenia.metalk.core.face.chat.users.search.SearchResult;
import com.garbenia.metalk.core.notif.NetworkChangeReceiver;
import com.garbenia.metalk.core.notif.NotifDump;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.main.struct.StructAuthOper;

import java.util.concurrent.ExecutorService;

public class App extends MultiDexApplication {
    public static volatile Context applicationContext;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public static volatile Handler applicationHandler;
    public static volatile DispatchQueue backgroundQueue;
    public final SearchResult sr = new SearchResult();
    public final SearchTempls searchTempls = new SearchTempls();
    public String sf_p = null;
    public boolean bKeyboardShow = false;
    public boolean bResetSearchResult = false;

    public int keyHeightHideLand = 0;
    public int keyHeightShowLand = 0;
    public int keyHeightHidePort = 0;
    public int keyHeightShowPort = 0;

    public TextView tvLoadingStatus = null;

    public int rootHeightWithKeyLand = 0;
    public int rootHeightWithKeyPort = 0;
    public int rootHeightPort = 0;
    public int rootHeightLand = 0;

    /**
     * Kept static and checked for null before registering, so repeated onCreate calls in one
     * process register each of these two receivers only once.
     */
    private static NetworkChangeReceiver networkChangeReceiver = null;
    private static NotifBroadcastReceiver notifBroadcastReceiver = null;

    public static volatile ExecutorService esSingle = null;

    public static volatile String time = "";
    public static String login = "";

    @Override
    public void onCreate() {
        super.onCreate();

        applicationContext = getApplicationContext();

        applicationHandler = new Handler(applicationContext.getMainLooper());

        backgroundQueue = new DispatchQueue("backgroundQueue");

        registerActivityLifecycleCallbacks(new com.garbenia.metalk.core.face.ForegroundDetector());

        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            applicationContext.registerReceiver(networkChangeReceiver, intentFilter);
        }

        if (notifBroadcastReceiver == null) {
            notifBroadcastReceiver = new NotifBroadcastReceiver();

            // Регистрация приемника
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.garbenia.metalk.NOTIF_TARGET_CLEAR");
            filter.addAction("com.garbenia.metalk.NOTIF_MESS_CLEAR");
            filter.addAction("com.garbenia.metalk.NOTIF_NOANS_CLEAR");
            filter.addAction("com.garbenia.metalk.NOTIF_TARGET_OPEN");
            filter.addAction("com.garbenia.metalk.NOTIF_NOANS_OPEN");
            filter.addAction("com.garbenia.metalk.NOTIF_MESS_OPEN");
            filter.addAction("com.garbenia.metalk.NOTIF_STATUS_PRESS");

            // From API 34, registerReceiver needs an explicit export flag for these custom
            // actions; RECEIVER_EXPORTED lets broadcasts from outside the app reach the receiver.
            if (Build.VERSION.SDK_INT >= 34)
                applicationContext.registerReceiver(notifBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                applicationContext.registerReceiver(notifBroadcastReceiver, filter);
        }

        // Unlike the two receivers above, this one has no static guard and is registered anew on
        // each call; a failure is only logged, so startup still reaches PushService.Start.
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            ScreenReceiver receiver = new ScreenReceiver();
            applicationContext.registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PushService.Start();
    }
    public static String replaceImageUrl(String url) {
        if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
            if (url.contains("operator.host-a.example")) {
                url = url.replace("operator.host-a.example", "operator.host-b.example");
            }
            if (url.contains("operator.host-c.example")) {
                url = url.replace("operator.host-c.example", "operator.host-b.example");
            }
            if (url.contains("https://static.host-a.example")) {
                url = url.replace("https://static.host-a.example", "https://static.host-b.example");
            }
            if (url.contains("//download.host-a.example/")) {
                url = url.replace("//download.host-a.example/", "//download.host-b.example/");
            }
            if (url.contains("//host-a.example/")) {
                url = url.replace("//host-a.example/", "//download.host-b.example/");
            }
            if (url.contains("//pic.host-a.example/")) {
                url = url.replace("//pic.host-a.example/", "//pic.host-b.example/");
            }
        } else {
            if (url.contains("operator.host-b.example")) {
                url = url.replace("operator.host-b.example", "operator.host-a.example");
            }
            if (url.contains("operator.host-b.example")) {
                url = url.replace("operator.host-b.example", "operator.host-c.example");
            }
            if (url.contains("https://static.host-b.example")) {
                url = url.replace("https://static.host-b.example", "https://static.host-a.example");
            }
            if (url.contains("//download.host-b.example/")) {
                url = url.replace("//download.host-b.example/", "//download.host-a.example/");
            }
            if (url.contains("//pic.host-b.example/")) {
                url = url.replace("//pic.host-b.example/", "//pic.host-a.example/");
            }
        }
        return url;
    }

    /**
     * Base URL of a stand-in for the service on this machine (system property metalk.server, e.g.
     * http://127.0.0.1:8080), or null when unset; set, it replaces the service's hosts below.
     */
    public static String getServer() {
        String server = System.getProperty("metalk.server");
        return server == null || server.isEmpty() ? null : server;
    }

    /**
     * Base URL for HTTP requests: the metalk.server value when set, otherwise the operator host-d
     * site when the alternative-URL flag is on, and host-a when it is off.
     */
    public static String getDomain() {
        if (getServer() != null) return getServer();
        if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
            return "https://operator.host-d.example";
        } else {
            return "https://host-a.example";
        }
    }

    public static String getWssDomain() {
        // The stand-in's websocket may listen on its own port (metalk.server.ws, e.g. ws://127.0.0.1:8081).
        String ws = System.getProperty("metalk.server.ws");
        if (ws != null && !ws.isEmpty()) return ws;
        if (getServer() != null) return getServer().replaceFirst("^http", "ws");
        if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
            return "wss://operator.host-d.example";
        } else {
            return "wss://host-a.example";
        }
    }

    /**
     * Same override as getDomain; without it, the alternative set uses a separate static host
     * while the default set reuses the main host-a domain.
     */
    public static String getStaticDomain() {
        if (getServer() != null) return getServer();
        if (BuildPref.Companion.isNeedUseAlternativeUrl()) {
            return "https://static.host-d.example";
        } else {
            return "https://host-a.example";
        }
    }

    /**
     * Builds the paid-version advert page address on getDomain; orgID 12 and siteID 7 give the
     * domain followed by /support/paidVersionAdvertise.php?orgID=12&siteID=7.
     */
    public static String GetPaidVersionURL(String orgID, String siteID) {
        return String.format("%s/support/paidVersionAdvertise.php?orgID=%s&siteID=%s",
                getDomain(),
                orgID,
                siteID);
    }

    /**
     * Returns the cached login when it is non-empty. Otherwise it takes sJabber from Main.operAuth
     * when that is set, or else the login of the StructAuthOper that NotifDump returns, and stores
     * the result for later calls. If NotifDump returns null, login stays empty and the next call
     * looks again.
     */
    public static String GetAuthLogin() {
        if (!login.isEmpty()) {
            return login;
        }
        if(Main.operAuth!=null) {
            login = Main.operAuth.sJabber;
        }else{
            StructAuthOper oper = new NotifDump().GetAuthOper();
            if(oper!=null)
                login = oper.login;
        }

        return login;
    }
}
