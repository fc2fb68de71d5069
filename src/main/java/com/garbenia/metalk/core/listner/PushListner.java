/*
 * Adapts OkHttp WebSocket callbacks to a shared PushListnerCore through one process-wide instance.
 * Static methods, serialized on the class lock, create that instance lazily on Start or Reconnect
 * and forward pause, stop, status and statistics calls to its core. When no instance exists they
 * answer with defaults. Socket callbacks pass open, closing, closed, failure and text events to
 * the same core, and Stop drops the instance so the next Start builds a fresh one.
 */
package com.garbenia.metalk.core.listner;

import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.service.PushService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class PushListner extends WebSocketListener implements PushListnerInterface {
    private static PushListner Instance;
    private final PushListnerCore core;
    static volatile String instanceHash = "";
    /**
     * The listener is used only when the instance is first created; later calls return the
     * existing instance and ignore the listener.
     */
    private static PushListner getInstance(PushService.Listener listener) {
        PushListner localInstance = Instance;
        if (localInstance == null) {
            synchronized (PushListner.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new PushListner(listener);
                }
            }
        }
        return localInstance;
    }


    static synchronized boolean IsInit() {
        return Instance != null;
    }

    public static synchronized void Start(PushService.Listener listener) {
        getInstance(listener).core.init();
    }

    /**
     * Creates the instance the same way Start does, but initializes the core with the argument 1
     * instead of the no-argument form.
     */
    static synchronized void Reconnect(PushService.Listener listener) {
        getInstance(listener).core.init(1);
    }

    static synchronized void Pause() {
        if(Instance != null)
            Instance.core.disconnect();
    }

    /**
     * Pause only disconnects, but Stop also releases the core and clears the instance, after which
     * IsInit and isConnected report false.
     */
    static synchronized void Stop() {
        if (Instance != null) {
            Instance.core.release();
            Instance = null;
        }
    }

    public static synchronized boolean isConnected() {
        return IsInit() && (Instance.core.isConnected);
    }

    static int Status(){
        synchronized (PushListner.class) {
            if (Instance != null) {
                return Instance.core.status();
            }
        }
        // status reported when no instance exists
        return 2;
    }

    static synchronized List<String> GetStat(){
        if(Instance != null){
            return Instance.core.getStatistic();
        }
        return new ArrayList<>();
    }


    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        core.eventOnOpen();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        core.eventOnClosing();
    }

    @Override
    public void onClosed(WebSocket webSocket, int i, String s) {
        core.eventOnClosed(i,s);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        // The failure text goes to the core before the throwable is logged.
        core.eventOnFailure(throwable.toString());
        FileLog.e(throwable);
    }

    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        core.eventOnMessage(text);
    }

    /**
     * Binary messages are ignored; only text messages reach the core.
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString byteString) {
    }

    /**
     * Passes itself into the core's OkHttp listener slot and null for the other slot, then
     * publishes the core's hash in the volatile static field.
     */
    private PushListner(PushService.Listener listener) {
        core = new PushListnerCore(listener, this, null );
        instanceHash = core.hash;
    }
}
