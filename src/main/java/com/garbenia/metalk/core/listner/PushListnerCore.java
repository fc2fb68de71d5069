/*
 * Keeps a push WebSocket open while the device is online and the app is in the background, and
 * hands incoming pushes to the notification handler. A repeating connector loop calls init, which
 * posts p_init to the UI thread. p_init reads status, timeStatus and the last-message time to
 * decide whether to send a pong, reconnect, drop the socket or just keep the loop running. The
 * socket callbacks update the same fields and notify the external PushService listener. Most
 * socket access happens under the shared sync lock, and the entry points call confirmRelease first
 * so a released or replaced core shuts itself down.
 */
package com.garbenia.metalk.core.listner;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.garbenia.metalk.App;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.EventLogger;
import com.garbenia.metalk.core.BuildVars;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.MySimpleDateFormat;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.notif.PushNotif;
import com.garbenia.metalk.core.service.PushService;
import com.garbenia.metalk.main.struct.StructAuthData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocketListener;

class PushListnerCore
        implements PushListnerInterface
{
    /**
     * Receives onUpdate after a close, a failure, a confirmed connection, an operator status
     * change or a ping; it may be null, so every call is guarded.
     */
    private final PushService.Listener externalListner;
    private final AlarmManager alarmManager;
    private final JobScheduler jobScheduler;
    private final WebSocketWrapper webSocketWrapper;

    PushListnerCore(
            PushService.Listener PushServiceExternalListener,
            WebSocketListener webSocketListener,
            com.neovisionaries.ws.client.WebSocketListener webSocketListenerV19
    )
    {
        this.externalListner = PushServiceExternalListener;
        alarmManager = null;
        // Used only by stopConnector, which cancels job id 1 on it.
        jobScheduler = (JobScheduler) App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        webSocketWrapper = new WebSocketWrapper(
                webSocketListener,
                webSocketListenerV19
        );
    }

    /**
     * The delayed UI post that creates the executor, the repeating task it schedules, and the
     * executor itself; stopConnector clears all three.
     */
    private Runnable runnableConnector = null;
    private ScheduledFuture connector;
    private ScheduledExecutorService connectorExecutor;

    /**
     * Replaces any running loop. After delayMsec on the UI thread, a fresh single-thread executor
     * calls init at once and then every delayMsec, so startConnector(1000) gives its first init
     * after about 1 s and one each second after that.
     */
    private void startConnector(int delayMsec)
    {
        // Must run before connectorDelay is assigned, because stopConnector resets it to 0.
        stopConnector();
        connectorDelay = delayMsec;
        AndroidUtilities.runOnUIThread(
                runnableConnector = () ->
                        connector = (connectorExecutor = Executors
                                .newSingleThreadScheduledExecutor())
                                .scheduleWithFixedDelay(
                                        this::init,
                                        0,
                                        delayMsec,
                                        TimeUnit.MILLISECONDS
                                ),
                delayMsec
        );
    }

    /**
     * Cancels job id 1, the pending UI post, the scheduled task and its executor, in that order;
     * failures are logged rather than thrown so the delay reset below still runs.
     */
    private void stopConnector()
    {
        if (jobScheduler != null)
        {
            jobScheduler.cancel(1);
        }
        try
        {
            if (runnableConnector != null)
            {
                AndroidUtilities.cancelRunOnUIThread(runnableConnector);
                runnableConnector = null;
            }
            if (connector != null)
            {
                connector.cancel(true);
                connector = null;
            }
            if (connectorExecutor != null)
            {
                connectorExecutor.shutdownNow();
                connectorExecutor = null;
            }
        }
        catch (Exception e)
        {
            FileLog.e(e);
        }
        // Zero means no loop is running, and p_init restarts the loop when it sees this.
        connectorDelay = 0;
    }
    /**************************************************************************
        function for statistic
     **************************************************************************/
    List<String> getStatistic()
    {
        // Builds three display lines: when the next connector tick falls (now plus connectorDelay)
        // together with the raw delay, a ping_pong line, and the gap in ms between the last two
        // handled messages.
        List<String> stat = new ArrayList();
        long date = (System.currentTimeMillis() + (long)connectorDelay);
        stat.add(
                String.format(
                        "%s%s (%s)",
                        "delay : ",
                        new MySimpleDateFormat().Format(date , MySimpleDateFormat.pattern2),
                        connectorDelay
                )
        );
        stat.add(String.format("%s%s", "ping_pong : ", 0));
        stat.add(String.format("%s%s", "onMessage : ", onMessageTime));
        return stat;
    }

    private Runnable runnablePong = null;
    private Runnable runnableInit = null;
    private boolean released = false;
    /**
     * -1 means no handshake is pending; otherwise it holds status_connecting, status_check or
     * status_connected. timeStatus records when it was set, or -1.
     */
    private int status = -1;
    private long timeStatus = -1;
    /**
     * Updated on every accepted message; p_init treats more than 10 s without one as a stalled
     * socket.
     */
    private long lastMessageTime = 0;
    private long onMessageTime = 0;
    /**
     * Period of the current connector loop in ms, or 0 when stopped.
     */
    private int connectorDelay = 0;
    /**
     * Set in eventOnOpen and cleared only by disconnect; together with isInitClient it gates every
     * send.
     */
    boolean isConnected = false;

    /**
     * Maps command codes 0 to 3 to log labels; any other value is logged as its digits.
     */
    private String getCmdDescr(int cmd)
    {
        String res = String.valueOf(cmd);
        switch (cmd)
        {
            case 0:
                res = "start";
                break;
            case 1:
                res = "reconnect";
                break;
            case 2:
                res = "disconnect";
                break;
            case 3:
                res = "sendPong";
                break;
        }
        return res;
    }

    /**
     * Decides one command per pass: 1 reconnect, 2 disconnect, 3 send a pong, 0 nothing. It then
     * keeps the connector loop at a 1 s period, unless the pass returns early.
     */
    private void p_init(int cmd_)
    {
        EventCounter.Add(String.format("PushListener - p_init - external - %s", getCmdDescr(cmd_)));
        try
        {
            if (confirmRelease()) return;
            int cmd = 0;
            boolean start_connector = false;
            // The socket is wanted only when the device is online and the app is in the
            // background; otherwise the else branch chooses disconnect.
            if (ConnectionsManager.getInstance().isNetworkOnline() && !ForegroundDetector.isForeground())
            {
                synchronized (sync)
                {
                    // Creates the socket if disconnect or release dropped the previous one.
                    if (!webSocketWrapper.isInitClient())
                    {
                        webSocketWrapper.clientInit();
                    }
                    if ((isConnected) || (status != -1))
                    {
                        // Opening has not been confirmed yet, so a pong is tried;
                        // sendPongToWebSocket returns false until the socket is open.
                        if (status == PushListnerInterface.status_connecting)
                        {
                            cmd = 3;
                        }
                        else
                        if (
                                (status == PushListnerInterface.status_connected) &&
                                        (System.currentTimeMillis() - timeStatus) > 3000
                        )
                        {
                            // A confirmed connection older than 3 s is cleared back to idle.
                            status = -1;
                            timeStatus = -1;
                        }
                        else
                        if (
                                (timeStatus > -1) &&
                                        ((System.currentTimeMillis() - timeStatus) > 15000)
                        )
                        {
                            // A pending state older than 15 s forces a reconnect: for example,
                            // timeStatus at t and now at t+16000.
                            cmd = 1;
                        }
                        else
                        if (
                                Config.getInstance().NextPong(Config.getInstance().GetDelayMsecAfterPong(), App.applicationContext, Config.getInstance().GetAuthData().login) < PushListnerInterface.pongDedline &&
                                        (status == -1)
                        )
                        {
                            // The branch is taken only while nothing is pending and NextPong is
                            // below pongDedline (-100000). More than 10 s of silence then means
                            // reconnect; otherwise the loop is only pulled back to 1 s.
                            if ((System.currentTimeMillis() - lastMessageTime) > 10000)
                            {
                                cmd = 1;
                            }
                            else if (connectorDelay != 1000)
                            {
                                start_connector = true;
                            }
                        }
                    }
                    else
                    {
                        // With no socket and no pending state, the pass marks connecting so that
                        // later passes try a pong once the socket opens.
                        status = PushListnerInterface.status_connecting;
                        timeStatus = System.currentTimeMillis();
                        start_connector = true;
                    }
                    if (connectorDelay == 0)
                    {
                        start_connector = true;
                    }
                }
            }
            else
            {
                cmd = 2;
            }
            // A nonzero command passed to init(cmd) overrides the computed one; only computed
            // commands are logged here.
            if (cmd_ > 0)
            {
                cmd = cmd_;
            }
            else
            {
                EventCounter.Add(String.format("PushListener - p_init - %s", getCmdDescr(cmd)));
            }
            switch (cmd)
            {
                case 1:
                    // Fakes a close event so that the listener's normal close handling performs
                    // the reconnect.
                    webSocketWrapper.eventOnClosed();
                    break;
                case 2:
                    disconnect();
                    stopConnector();
                    // After a disconnect the loop stays stopped, unless this pass asked for a
                    // connector start (possible when cmd_ forced 2 while online).
                    if (!start_connector) return;
                    break;
                case 3:
                    // On success, the check state starts the 15 s reply timeout in the next
                    // passes.
                    if (sendPongToWebSocket())
                    {
                        status = PushListnerInterface.status_check;
                        timeStatus = System.currentTimeMillis();
                    }
                    break;
                default:
                    if (!start_connector) return;
                    break;
            }
            // Skipped when the loop already runs at 1000 ms, so the schedule is not reset on every
            // pass.
            if (connectorDelay != 1000)
            {
                startConnector(1000);
            }
        }
        catch (Exception e)
        {
            FileLog.e(e);
        }
    }

    /**
     * Identity of this core; confirmRelease compares it with the active listener's instanceHash.
     */
    final String hash = AndroidUtilities.generateHash("", 32);

    void release()
    {
        try
        {
            synchronized (sync)
            {
                // Set under the lock so that confirmRelease on the socket threads sees it; the
                // loop and the socket are torn down afterwards.
                released = true;
            }

            stopConnector();
            disconnect();
        }
        catch (Exception e)
        {
            FileLog.e(e);
        }
    }

    void disconnect()
    {
        // Reset first, outside the lock and even when no client exists, so the next p_init sees an
        // idle connection.
        status = -1;
        timeStatus = -1;
        try
        {
            synchronized (sync)
            {
                if (!webSocketWrapper.isInitClient())
                {
                    return;
                }
                if (isConnected)
                {
                    // Only an open socket is cancelled; in every case the wrapper's references are
                    // then dropped, so the next p_init builds a new socket.
                    webSocketWrapper.clientCancel();
                    isConnected = false;
                }
                webSocketWrapper.clientRelease();
            }
        }
        catch (Exception e)
        {
            FileLog.e(e);
        }
    }

    /**
     * Returns true once a pong is scheduled, not when it is sent. The send happens 1 s later on
     * the UI thread, and a newer call replaces a pending one.
     */
    private boolean sendPongToWebSocket()
    {
        EventCounter.Add("PushListener - sendPongToWebSocket");
        try
        {
            synchronized (sync)
            {
                if (!webSocketWrapper.isInitClient() || !isConnected)
                {
                    return false;
                }
            }
            if (runnablePong != null)
            {
                AndroidUtilities.cancelRunOnUIThread(runnablePong);
            }
            AndroidUtilities.runOnUIThread(
                    runnablePong = () ->
                    {
                        synchronized (sync)
                        {
                            // Checked again because the socket may have closed during the 1 s
                            // delay.
                            if (!webSocketWrapper.isInitClient() || !isConnected)
                            {
                                return;
                            }
                            // Posts the push token to /tokenPong; the "pong" callbackID is what
                            // getPongRes uses to recognise the reply.
                            webSocketWrapper.send(
                                    String.format(
                                            "{\"action\":\"ajax\",\"data\":{\"url\":\"/tokenPong\",\"data\":\"{\\\"token\\\":\\\"%s\\\"}\",\"method\":\"POST\",\"callbackID\":\"%s\",\"channel\":\"main\"}}",
                                            new PushNotif(App.applicationContext).GetToken(),
                                            "pong"
                                    )
                            );
                        }
                    }, 1000);
        }
        catch (Exception e)
        {
            EventCounter.Add("PushListener - sendPongToWebSocket - error - " + e.toString());
            FileLog.e(e);
            // Callers leave status unchanged when this returns false.
            return false;
        }
        return true;
    }

    void init()
    {
        init(0);
    }

    /**
     * Debounces through the UI thread: each call cancels the pending post, so several calls within
     * 1 s collapse into one p_init carrying the latest cmd.
     */
    void init(int cmd)
    {
        if (runnableInit != null)
        {
            AndroidUtilities.cancelRunOnUIThread(runnableInit);
        }

        int timeDelay = 1000;

        AndroidUtilities.runOnUIThread(
                runnableInit = () ->
                {
                    p_init(cmd);
                },
                timeDelay
        );
    }

    private String getInstanceHash()
    {
        // Picks the static instanceHash of whichever listener implementation the build uses.
        return (BuildVars.USE_NEW_WEBSOCKET ? PushListner.instanceHash: PushListnerApi19.instanceHash);
    }

    /**
     * True when release was called or when the active listener's hash no longer matches this
     * core's. In both cases release runs again here, and callers stop handling the event.
     */
    private boolean confirmRelease()
    {
        boolean res = false;
        synchronized (sync)
        {
            res = released;
        }
        if (!res)
        {
            res = !hash.equals(getInstanceHash());
        }
        if (res)
        {
            release();
        }
        return res;
    }

    /**
     * Reports a status for callers. Offline gives status_connected, whether in the foreground or
     * the background. Foreground and online gives status_connecting. A connected socket that is
     * idle or confirmed also gives status_connecting. Otherwise the result is 3 in the check state
     * and 1 for anything else. On an exception it reports status_connected.
     */
    int status()
    {
        try
        {
            synchronized (sync)
            {
                if (ForegroundDetector.isForeground())
                {
                    if (!ConnectionsManager.getInstance().isNetworkOnline())
                    {
                        return status_connected;
                    }
                    return status_connecting;
                }
                else if (!ConnectionsManager.getInstance().isNetworkOnline())
                {
                    return status_connected;
                }
                else if (webSocketWrapper.isInitClient() && isConnected)
                {
                    if ((status <= -1) || (status == status_connected))
                    {
                        return status_connecting;
                    }
                }
                if (status == status_check)
                {
                    return 3;
                }
                return 1;
            }
        }
        catch (Exception e)
        {
            FileLog.e(e);
            return status_connected;
        }
    }

    /**
     * True only for the reply to the pong sent above: a non-empty "text" object whose action is
     * "ajaxResponse" and whose callbackID is "pong". Missing or empty fields give false.
     */
    private boolean getPongRes(MyJSONObject json)
    {
        boolean res = false;
        MyJSONObject text = json.Get_obj("text");
        if (text == null) return res;
        if (text.length() == 0) return res;
        String action = text.Get_str("action");
        String callbackID = text.Get_str("callbackID");
        if (action.length() == 0 || callbackID.length() == 0) return res;
        return (action.equals("ajaxResponse") && callbackID.equals("pong"));
    }

    /**************************************************************************
        events for webSocket
     **************************************************************************/
    void eventOnOpen()
    {
        EventCounter.Add(String.format(
                "%s - %s - %s",
                "PushListener",
                "onOpen",
                ConnectionsManager.getInstance().getNetworkType()
                ));
        if (confirmRelease()) return;
        // Marks the socket open and immediately sends a pong; entering the check state arms the 15
        // s timeout in p_init.
        isConnected = true;
        if (sendPongToWebSocket())
        {
            status = status_check;
            timeStatus = System.currentTimeMillis();
        }
        FileLog.e("Connected to websocket");
    }

    void eventOnClosing()
    {
        // Only logs the event; the state changes happen in eventOnClosed.
        EventCounter.Add(String.format(
                "%s - %s - %s",
                "PushListener",
                "onClosing",
                ConnectionsManager.getInstance().getNetworkType()
                ));
    }

    void eventOnClosed(int code, String reason)
    {
        EventCounter.Add(String.format(
                "%s - %s - %s",
                "PushListener",
                "onClosed",
                ConnectionsManager.getInstance().getNetworkType()
                ));
        if (confirmRelease()) return;
        FileLog.e(String.format("Disconnected! Code: %s Reason: %s", code, reason));
        // Drops the socket and then lets the external listener decide what to do next.
        disconnect();
        if (externalListner != null)
        {
            externalListner.onUpdate();
        }
    }

    private String removeExtraSubstrings(String errorMessage)
    {
        if (errorMessage.isEmpty()) return errorMessage;

        if (!errorMessage.contains("java.net.SocketTimeoutException: failed to connect to"))
        {
            return  errorMessage;
        }

        // drop every word containing "port" together with the word that follows it
        String[] parts = errorMessage.split(" ");
        StringBuilder filteredMessage = new StringBuilder();
        boolean prevWasPort = false;
        for (String part: parts)
        {
            if (!part.contains("port"))
            {
                if (!prevWasPort)
                {
                    if (filteredMessage.length() > 0)
                        filteredMessage.append(" ");
                    filteredMessage.append(part);
                }
                else
                    prevWasPort = false;
            }
            else
            {
                prevWasPort = true;
            }
        }

        return filteredMessage.toString();
    }

    void eventOnFailure(String errorText)
    {
        String errorMessage = errorText == null ? "" : errorText;

        if (!errorMessage.isEmpty())
        {
            String match = "ssl=";
            // Removes "ssl=" and up to 10 characters after it. For example, "ssl=0x7a1b2c3d4e: I/O
            // error" loses "ssl=0x7a1b2c" and leaves "3d4e: I/O error".
            int begin = errorMessage.indexOf(match);
            if (begin > -1)
            {
                int end = Math.min(begin + 14, errorMessage.length());
                match = errorMessage.substring(begin, end);
                if (!match.isEmpty())
                {
                    errorMessage = errorMessage.replace(match, "");
                }
            }
        }

        EventCounter.Add(String.format(
                "%s - %s - %s - %s - %s",
                "PushListener",
                "OnFailure",
                removeExtraSubstrings(errorMessage),
                ConnectionsManager.getInstance().getNetworkType(),
                App.getWssDomain()
                ));
        // The failure is logged even for a released core; only the disconnect and the notification
        // are skipped.
        if (confirmRelease()) return;
        disconnect();
        if (externalListner != null)
        {
            externalListner.onUpdate();
        }
    }

    /**
     * Text form of the status field; -1 or any unknown value gives an empty string.
     */
    String getStatus()
    {
        switch (status)
        {
            case status_connecting:
                return "connecting";
            case status_check:
                return "check";
            case status_connected:
                return "connected";
        }
        return "";
    }

    void eventOnMessage(String text)
    {
        EventCounter.Add(String.format("PushListener - OnMessage - %s", ConnectionsManager.getInstance().getNetworkType()));
        // Any message, even one for a released core, counts as proof that the socket is alive and
        // cancels PushService's delayed reconnect.
        PushService.reconnectStopTime = System.currentTimeMillis();
        PushService.StopDelayedReconnect();
        if (confirmRelease()) return;
        lastMessageTime = System.currentTimeMillis();
        StructAuthData authData = Config.getInstance().GetAuthData();
        // Messages are handled only when online, in the background and authorized; otherwise the
        // socket is dropped.
        if (ConnectionsManager.getInstance().isNetworkOnline() &&
                !ForegroundDetector.isForeground() &&
                Config.getInstance().IsAuthorized())
        {
            MyJSONObject json = MyJSONObject.create(text);
            if (json != null && json.length() != 0)
            {
                // A pending handshake plus any non-empty JSON message means the connection works.
                if (status > -1)
                {
                    FileLog.e("Connection success");
                    status = status_connected;
                    timeStatus = System.currentTimeMillis();
                    if (externalListner != null)
                    {
                        externalListner.onUpdate();
                    }
                    // Back to idle right after the listener was notified, so the connected state
                    // is visible only during that onUpdate call.
                    status = -1;
                    timeStatus = -1;
                    Config.getInstance().SavePongRes(
                            App.applicationContext,
                            authData.login,
                            System.currentTimeMillis()
                    );
                    // Slows the loop until the next pong is due, plus 101000 ms. For example,
                    // NextPong returning 60000 gives a 161000 ms period.
                    startConnector(
                            (int) (Config.getInstance().NextPong(
                                    Config.getInstance().GetDelayMsecAfterPong(),
                                    App.applicationContext,
                                    Config.getInstance().GetAuthData().login) + 101000L)
                    );
                }

                // Replies to our own pong carry no push.
                if (getPongRes(json))
                {
                    return;
                }

                // Messages without "time" are ignored; those that have it must also carry a
                // non-empty "text" object.
                String utc = json.Get_str("time");

                if (utc.isEmpty())
                {
                    return;
                }

                notif.notifTag = " PUSH ";

                MyJSONObject push = json.Get_obj("text");
                if (push.length() == 0)
                {
                    return;
                }

                // A missing or empty tag becomes "0" before time and tag are copied into the push
                // object.
                String tag = json.Get_str("tag", "0");
                if (tag.isEmpty())
                {
                    tag = "0";
                }

                push.Put("time", utc);
                push.Put("tag", tag);

                String action = push.Get_str("action");

                if (action.equals("operatorStatusChangedInAnotherApp"))
                {
                    // This local shadows the status field, which is left untouched. A missing
                    // status reads as -100, and any value other than 100 is saved and reported.
                    int status = push.Get_int("status", -100);
                    if (status != 100)
                    {
                        FileLog.d("PushListnerCore :: operatorStatusChangedInAnotherApp :: " + String.format("status = %s", status));
                        EventLogger.Companion.add(
                                new ArrayList<String>(
                                        Arrays.asList(
                                                "PushListnerCore",
                                                "operatorStatusChangedInAnotherApp",
                                                String.format("status = %s", status)
                                                )
                                ));
                        main.SaveOperStatus(status, "PushListnerCore");
                        if (externalListner != null)
                        {
                            externalListner.onUpdate();
                        }
                    }
                }
                // Each push is answered with a pong; the external listener is notified only for a
                // "ping".
                if (sendPongToWebSocket())
                {
                    status = status_check;
                    timeStatus = System.currentTimeMillis();
                    if (action.equals("ping"))
                    {
                        if (externalListner != null)
                        {
                            externalListner.onUpdate();
                        }
                    }
                }
                try
                {
                    // Errors from the notification handler are logged so that the timing updates
                    // below still run.
                    notif.Main(push);
                }
                catch (Exception e)
                {
                    FileLog.e(e);
                }
                // Interval in ms since the previous accepted message, shown by getStatistic.
                onMessageTime = System.currentTimeMillis() - lastMessageTime;
                lastMessageTime = System.currentTimeMillis();
            }
        }
        else
        {
            disconnect();
        }
    }
}
