/*
 * Holds compile-time constants for the app: boolean switches, the app name, the charset, and base
 * addresses for three hosts. Each host comes in secure, plain and port-8088 plain forms, for both
 * HTTP and WebSocket. Every member is static final, so the values are fixed when the class loads.
 */
package com.garbenia.metalk.core;

import android.os.Build;

/**
 * Suppresses the IDE inspection raised when constant booleans such as these appear in conditions,
 * for example the `if (BuildVars.DEBUG_VERSION)` checks in FileLog.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class BuildVars {

    /**
     * Gates every FileLog method: while true, each log call reaches Logcat or prints a stack
     * trace.
     */
    public static final boolean DEBUG_VERSION = true;

    public static final boolean PUSH_LISTNER_SHOW_DEBUG = false;

    public static final boolean CONNECT_BY_HTTP = false;

    public static final boolean TEST = false;

    public static final boolean NEW_API = false;

    public static final boolean USE_NEW_WEBSOCKET = true;

    public static final boolean IMAGE_PREVIEW = true;

    /**
     * Read once at class load from the running device: true on API level 23 and below, false from
     * 24 on.
     */
    public static final boolean ADD_CERT = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;

    public static final String APP_NAME = "Talk-Me";
    /**
     * ConnectionsManager formats this into its wake lock tag, giving "metalk:garbenia_wakelock".
     */
    public static final String APP = "metalk";

    public static final String CHARSET = "UTF-8";

    public static final String DOMAIN = "https://primary.example";
    public static final String DOMAIN_ALTERNATIVE = "https://operator.alt.example";
    public static final String DOMAIN_STATIC = "https://static.alt.example";

    /**
     * The same three hosts over plain http.
     */
    public static final String DOMAIN_OLD = "http://primary.example";
    public static final String DOMAIN_ALTERNATIVE_OLD = "http://operator.alt.example";
    public static final String DOMAIN_STATIC_OLD = "http://static.alt.example";

    /**
     * The same hosts again over plain http, on port 8088.
     */
    public static final String DOMAIN_TEST = "http://primary.example:8088";
    public static final String DOMAIN_ALTERNATIVE_TEST = "http://operator.alt.example:8088";
    public static final String DOMAIN_STATIC_TEST = "http://static.alt.example:8088";

    /**
     * WebSocket counterparts of the HTTP sets above, following the same pairing: wss for the
     * secure set, ws for the _OLD and _TEST sets.
     */
    public static final String DOMAIN_WSS = "wss://primary.example";
    public static final String DOMAIN_WSS_ALTERNATIVE = "wss://operator.alt.example";
    public static final String DOMAIN_WSS_OLD = "ws://primary.example";
    public static final String DOMAIN_WSS_ALTERNATIVE_OLD = "ws://operator.alt.example";
    public static final String DOMAIN_WSS_TEST = "ws://primary.example:8088";
    public static final String DOMAIN_WSS_ALTERNATIVE_TEST = "ws://operator.alt.example:8088";

    /**
     * Full URLs of a JSON file rather than base addresses. The first sits on a subdomain of
     * DOMAIN's host, and the second on DOMAIN_ALTERNATIVE's host.
     */
    public static final String checkUrl = "https://operator.primary.example/cabinet/assets/operatorApplication/checkConnection.json";
    public static final String checkUrlAlternative = "https://operator.alt.example/cabinet/assets/operatorApplication/checkConnection.json";

}
