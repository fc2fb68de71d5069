/*
 * Does the same job as PushListner for the nv-websocket-client library: a lazily created singleton
 * whose static methods drive a shared PushListnerCore while library callbacks feed it connection
 * events. Start and Reconnect create the instance if needed and initialize the core, Pause
 * disconnects it, and Stop releases it and clears the instance. Only connect errors, general
 * errors, String text messages and the open, closing and closed state changes reach the core, and
 * every other callback is empty. Status returns 2 and GetStat returns an empty list when no
 * instance exists.
 */
package com.garbenia.metalk.core.listner;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.service.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushListnerApi19 implements WebSocketListener, PushListnerInterface {
    private static PushListnerApi19 Instance;
    private final PushListnerCore core;
    static volatile String instanceHash = "";
    /**
     * Creation is guarded by the PushListner class lock, while its only callers, Start and
     * Reconnect, already hold the PushListnerApi19 class lock. The listener matters only on first
     * creation.
     */
    private static PushListnerApi19 getInstance(PushService.Listener listener) {
        PushListnerApi19 localInstance = Instance;
        if (localInstance == null) {
            synchronized (PushListner.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new PushListnerApi19(listener);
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
     * Differs from Start only in calling the core's init with the argument 1.
     */
    static synchronized void Reconnect(PushService.Listener listener) {
        getInstance(listener).core.init(1);
    }

    static synchronized void Pause() {
        if(Instance != null)
            Instance.core.disconnect();
    }

    /**
     * Because the instance is released and set to null, a later Start builds a new core with a new
     * hash.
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
        synchronized (PushListnerApi19.class) {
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

    /**
     * Puts itself into the core's second listener slot and leaves the OkHttp slot null, the
     * reverse of PushListner, then publishes the core's hash.
     */
    private PushListnerApi19(PushService.Listener listener) {
        core = new PushListnerCore(listener, null, this );
        instanceHash = core.hash;
    }

    /**
     * Connect errors are reported to the core and also written to the log as text.
     */
    @Override
    public void onConnectError(WebSocket webSocket, WebSocketException e) {
        core.eventOnFailure(e.toString());
        FileLog.e(e.toString());
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String s) {
        core.eventOnMessage(s);
    }

    /**
     * Unlike onConnectError, other library errors go to the core without being logged.
     */
    @Override
    public void onError(WebSocket webSocket, WebSocketException e) {
        core.eventOnFailure(e.toString());
    }

    /**
     * States are matched by their string form: OPEN, CLOSING and CLOSED map to the core's open,
     * closing and closed events, and any other state, such as CONNECTING, produces nothing. This
     * callback carries no close code, so a closure is reported with code 0 and the text Closed.
     */
    @Override
    public void onStateChanged(WebSocket webSocket, WebSocketState webSocketState) {
        if(webSocketState.toString().equals(WebSocketState.OPEN.toString())){
            core.eventOnOpen();
        } else if(webSocketState.toString().equals(WebSocketState.CLOSING.toString())){
            core.eventOnClosing();
        } else if(webSocketState.toString().equals(WebSocketState.CLOSED.toString())){
            core.eventOnClosed(0,"Closed");
        }
    }

    /**
     * This and the following empty callbacks are there only because the library interface requires
     * them, so handshake, thread, frame and per-frame error events never reach the core.
     */
    @Override
    public void onConnected(WebSocket webSocket, Map<String, List<String>> map) {

    }

    @Override
    public void onSendingHandshake(WebSocket webSocket, String s, List<String[]> list) {

    }

    @Override
    public void onFrameSent(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onFrameUnsent(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onThreadCreated(WebSocket webSocket, ThreadType threadType, Thread thread) {

    }

    @Override
    public void onThreadStarted(WebSocket webSocket, ThreadType threadType, Thread thread) {

    }

    @Override
    public void onThreadStopping(WebSocket webSocket, ThreadType threadType, Thread thread) {

    }

    @Override
    public void onFrameError(WebSocket webSocket, WebSocketException e, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onMessageError(WebSocket webSocket, WebSocketException e, List<WebSocketFrame> list) {

    }

    @Override
    public void onMessageDecompressionError(WebSocket webSocket, WebSocketException e, byte[] bytes) {

    }

    @Override
    public void onTextMessageError(WebSocket webSocket, WebSocketException e, byte[] bytes) {

    }

    @Override
    public void onSendError(WebSocket webSocket, WebSocketException e, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onUnexpectedError(WebSocket webSocket, WebSocketException e) {

    }

    @Override
    public void handleCallbackError(WebSocket webSocket, Throwable throwable) {

    }

    @Override
    public void onSendingFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onContinuationFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onTextFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onBinaryFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onCloseFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onPingFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    @Override
    public void onPongFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

    }

    /**
     * Text that arrives as raw bytes is dropped; only the String overload of onTextMessage is
     * forwarded.
     */
    @Override
    public void onTextMessage(WebSocket webSocket, byte[] bytes) {

    }

    @Override
    public void onBinaryMessage(WebSocket webSocket, byte[] bytes) {

    }

    /**
     * Disconnection is not forwarded here; the core learns of it through the CLOSED state in
     * onStateChanged.
     */
    @Override
    public void onDisconnected(WebSocket webSocket, WebSocketFrame webSocketFrame, WebSocketFrame webSocketFrame1, boolean b) {

    }
}
