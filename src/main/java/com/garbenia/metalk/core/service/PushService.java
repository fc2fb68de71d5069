/*
 * Keeps a push connection running as an Android service and steers it through a debounced static
 * command. Start, Stop and SetOperStatus each post one Command on the UI thread, and it replaces
 * any earlier one, so only the last request within the delay runs. A start command schedules job 2
 * on API 23 and above, or starts the service directly on older versions; set_status starts the
 * service with a "setOperStatus" extra. onStartCommand routes the extras to a reconnect, a status
 * change or a plain init. init starts, reconnects or pauses PushListnerWrapper depending on
 * foreground state, then shows or clears the foreground status notification.
 */
package com.garbenia.metalk.core.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbenia.metalk.App;
import com.garbenia.metalk.AppStartReceiver;
import com.garbenia.metalk.EventCounter;
import com.garbenia.metalk.JobStartPushService;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.core.Config;
import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.MessagesSender;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.listner.PushListnerWrapper;
import com.garbenia.metalk.core.notif.NotifCreator;
import com.garbenia.metalk.core.notif.RepeatNotificationsNewDialog;
import com.garbenia.metalk.core.notif.RepeatNotificationsNewMessage;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.main.DumpMain;

public class PushService extends Service {
    /**
     * Lock that makes the cancel-and-replace of serviceCommand in Command(int, int) happen as one
     * step.
     */
    private static final Object syncCommand = new Object();
    /**
     * Lock shared by StartDelayedReconnect, the runnable it posts, and StopDelayedReconnect, all
     * of which read or clear delayedReconnectRunnable.
     */
    private static final Object syncReconnect = new Object();
    private static JobScheduler jobScheduler;
    /**
     * The single pending command; posting a new one always cancels this first.
     */
    private static Command serviceCommand;
    private static Runnable delayedReconnectRunnable;
    /**
     * Time in milliseconds; StartDelayedReconnect does nothing until 10 000 ms have passed since
     * this moment.
     */
    public static long reconnectStopTime;
    /**
     * Pending debounced init posted by listener, kept so the next update can cancel it.
     */
    private Runnable initRunnable = null;
    /**
     * Runs on the UI thread once its delay ends. start and set_status re-check authorization and
     * call Stop when it fails, so an unauthorized start becomes a stop queued 5 s later.
     */
    private static class Command implements Runnable {
        private static final int start = 0;
        private static final int stop = 1;
        private static final int set_status = 2;

        private int command;
        private int status;

        private Command(int command, int status) {
            this.command = command;
            this.status = status;
        }

        @Override
        public void run() {
            switch (command) {
                case start: {
                    if (Config.getInstance().IsAuthorized()) {
                        // On API 23 and above the service is launched through job id 2. It is
                        // cancelled first so only one job is pending, then rescheduled to run
                        // between 2 s and 7 s from now.
                        if (Build.VERSION.SDK_INT >= 23) {
                            PushService.jobScheduler = PushService.getJobScheduler();
                            PushService.jobScheduler.cancel(2);

                            final ComponentName name = new ComponentName(App.applicationContext, JobStartPushService.class);
                            final JobInfo.Builder builder = new JobInfo.Builder(2, name);
                            builder.setMinimumLatency(2000);
                            builder.setOverrideDeadline(7000);
                            jobScheduler.schedule(builder.build());
                        } else {
                            App.applicationContext.startService(new Intent(App.applicationContext, PushService.class));
                        }
                        // MessagesSender is started in both branches, whichever way the service is
                        // launched.
                        MessagesSender.Start();
                    } else {
                        Stop();
                    }
                    break;
                }
                case stop: {
                    App.applicationContext.stopService(new Intent(App.applicationContext, PushService.class));
                    break;
                }
                case set_status: {
                    if (Config.getInstance().IsAuthorized()) {
                        Intent intent = new Intent(App.applicationContext, PushService.class);
                        intent.putExtra("setOperStatus", status);
                        App.applicationContext.startService(intent);
                    } else {
                        Stop();
                    }
                }
                break;
            }
        }
    }

    /**
     * Debounces service commands: start and stop wait 5000 ms and set_status waits 100 ms. For
     * example, Start followed by Stop within 5 s runs only the stop.
     */
    private static void Command(int command, int status) {
        long delay = 5000;

        if (command == Command.set_status) {
            delay = 100;
        }

        synchronized (syncCommand) {
            try {
                if (serviceCommand != null) {
                    AndroidUtilities.cancelRunOnUIThread(serviceCommand);
                    serviceCommand = null;
                }

                serviceCommand = new Command(command, status);
                AndroidUtilities.runOnUIThread(serviceCommand, delay);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    /**
     * Lazily fetches the system JobScheduler and caches it in the static field.
     */
    private static JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        return jobScheduler;
    }

    public static void Start() {
        Start(true);
    }

    /**
     * Repeats any pending new-message and new-dialog notifications first. When onlyGoogleService
     * is true and the config is set to Google service only, it returns without starting the
     * service; Start() passes true.
     */
    public static void Start(boolean onlyGoogleService) {
        RepeatNotificationsNewMessage.Companion.showNotificationIfNeed();
        RepeatNotificationsNewDialog.Companion.showNotificationIfNeed();

        if (onlyGoogleService && Config.IsGooglServiceOnly()) {
            return;
        }

        Command(Command.start, -1);
    }

    /**
     * Refused when reconnectStopTime was under 10 s ago; a stop at t and a call at t+9 s does
     * nothing. Otherwise it replaces any pending reconnect with one that fires 5 s later and
     * starts the service with externalCmd 1, which leads onStartCommand to init(1).
     */
    public static void StartDelayedReconnect() {
        final long recon = System.currentTimeMillis() - PushService.reconnectStopTime;
        if (recon < 10000) {
            return;
        }

        PushService.StopDelayedReconnect();

        synchronized (PushService.syncReconnect) {
            delayedReconnectRunnable = () -> {
                synchronized (syncReconnect) {
                    // The null check lets StopDelayedReconnect cancel a runnable that was already
                    // waiting for the lock.
                    if (delayedReconnectRunnable != null) {
                        final Intent intent = new Intent(App.applicationContext, PushService.class);
                        intent.putExtra("externalCmd", 1);
                        try {
                            App.applicationContext.startService(intent);
                        } catch (Exception ignore) {
                        }
                    }
                    delayedReconnectRunnable = null;
                }
            };

            try {
                AndroidUtilities.runOnUIThread(delayedReconnectRunnable, 5000);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Cancels and clears the pending reconnect under the same lock the runnable uses, so it cannot
     * fire afterwards.
     */
    public static void StopDelayedReconnect() {
        synchronized (PushService.syncReconnect) {
            if (delayedReconnectRunnable != null) {
                try {
                    AndroidUtilities.cancelRunOnUIThread(delayedReconnectRunnable);
                } catch (Exception ignore) {
                }
                delayedReconnectRunnable = null;
            }
        }
    }

    public static void SetOperStatus(int status) {
        Command(Command.set_status, status);
    }

    public static void Stop() {
        Command(Command.stop, -1);
    }

    /**
     * Each update cancels the previous pending init and posts a new one 1 s later, so a burst of
     * updates causes a single init.
     */
    private final Listener listener = () -> {
        if (initRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
            initRunnable = null;
        }
        initRunnable = this::init;
        AndroidUtilities.runOnUIThread(initRunnable, 1000);
    };

    public PushService() {
    }

    @Override
    public void onCreate() {
        init();
    }

    /**
     * externalCmd takes precedence over setOperStatus. The status extra defaults to -2, meaning
     * absent, so any value of -1 or above is applied. A null intent falls through to a plain init,
     * and every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            final int externalCmd = intent.getIntExtra("externalCmd", 0);
            if (externalCmd > 0) {
                init(externalCmd);
                return START_STICKY;
            }

            final int operStatusExtra = intent.getIntExtra("setOperStatus", -2);
            if (operStatusExtra > -2) {
                setOperStatus(operStatusExtra);
                return START_STICKY;
            }
        }

        init();
        return START_STICKY;
    }

    /**
     * While still authorized it broadcasts to AppStartReceiver; otherwise it stops the listener
     * and removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        FileLog.d("PushService - onDestroy");
        EventCounter.Save();

        if (Config.getInstance().IsAuthorized()) {
            sendBroadcast(new Intent(App.applicationContext, AppStartReceiver.class));
        } else {
            PushListnerWrapper.Stop();
            stopForeground(true);
        }
    }

    /**
     * Saves the event counters and trims Main, if an instance exists, when the app's task is
     * swiped away.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        EventCounter.Save();

        if (Main.Instance != null) {
            Main.Instance.Trim();
        }
    }

    /**
     * Binding is not supported; it only logs and returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        FileLog.d("PushService - onBing - " + intent);
        return null;
    }

    /**
     * Only result code 1 counts as success. The last notification status is then reset so the next
     * init redraws the notification, the status is saved through DumpMain, and init runs again.
     */
    private void setOperStatus(int status) {
        API.SetOperatorStatus(
                status,
                (code, s, object) -> {
                    if (code == 1){
                        NotifCreator.getInstance().ResetLastNotifStatus();

                        DumpMain dumpMain = new DumpMain();
                        dumpMain.SaveOperStatus(status, "PushService");

                        init();
                    }
                }
        );
    }

    private void init() {
        init(0);
    }

    /**
     * In the background, externalCmd above 0 reconnects the listener and 0 starts it. In the
     * foreground the listener is started only if not yet initialized and is then paused.
     */
    private void init(int externalCmd) {
        if (ForegroundDetector.isBackground()) {
            if(externalCmd>0)
                PushListnerWrapper.Reconnect(listener);
            else
                PushListnerWrapper.Start(listener);
        } else {
            if (!PushListnerWrapper.IsInit()) {
                PushListnerWrapper.Start(listener);
            }
            PushListnerWrapper.Pause();

        }

        if (Config.IsShowStatusNotification()) {
            showStatusNotif();
        } else {
            NotifCreator.getInstance().ResetLastNotifStatus();
            stopForeground(true);
        }
    }

    /**
     * Skips the work when NotifCreator reports that the status needs no update. Otherwise it
     * promotes the service to the foreground with the status notification and refreshes the badge,
     * logging any failure.
     */
    private void showStatusNotif() {
        final int status = PushListnerWrapper.Status();
        if (!NotifCreator.getInstance().IsUpdateNotifStatus(status)) {
            return;
        }

        try {
            startForeground(NotifCreator.id_status, NotifCreator.getInstance().GetNotifStatus(status));
            NotifCreator.getInstance().UpdateNotifBadge();
        } catch (Exception e) {
            FileLog.e(e);
            FileLog.d("statusDebug - showStatusNotif - error - " + e.toString());
        }
    }

    /**
     * Callback through which PushListnerWrapper reports changes; the service answers each one with
     * a debounced init.
     */
    public interface Listener {
        void onUpdate();
    }
}
