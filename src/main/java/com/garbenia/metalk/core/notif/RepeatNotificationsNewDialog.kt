/*
 * Repeats the new-dialog notification through a one-shot JobScheduler job with id 4, which runs
 * RepeatNotificationNewDialogJobService once the configured interval has passed. Config is told
 * each time the job starts or stops. update cancels the job when the interval is zero or no user
 * has notifications on, and restarts it otherwise. showNotification posts only when DialogStatus
 * has a flagged user. The JobScheduler is looked up once and cached in the companion.
 */
package com.garbenia.metalk.core.notif

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import com.garbenia.metalk.App
import com.garbenia.metalk.G
import com.garbenia.metalk.core.Config

class RepeatNotificationsNewDialog {
    companion object {
        private var jobScheduler: Any? = null
        private val delayRunnable: Runnable? = null

        fun start(delay: Long) {
            // A zero delay means repeating is off: nothing is scheduled and an existing job is
            // left alone.
            if (delay == 0L)
                return
            // Cancelling first keeps at most one pending job with id 4.
            stop()
            if (jobScheduler == null)
                jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobInfoBuilder =
                JobInfo.Builder(4, ComponentName(App.applicationContext, RepeatNotificationNewDialogJobService::class.java))
            jobInfoBuilder.setMinimumLatency(delay)
            // The job must run between delay and delay plus 5 s; a 5-minute interval gives a
            // window from 300000 to 305000 ms.
            jobInfoBuilder.setOverrideDeadline(delay + 5000)
            (jobScheduler as JobScheduler).schedule(jobInfoBuilder.build())
            Config.getInstance().startNotificationNewDialogRepeate()
        }

        fun start() {
            // Minutes are converted to milliseconds, so 10 becomes 600000.
            start((Config.getInstance().getNotificationNewDialogRepeate() * 60 * 1000).toLong())
        }

        fun stop() {
            if (jobScheduler == null)
                jobScheduler = App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            (jobScheduler as JobScheduler).cancel(4)
            Config.getInstance().stopNotificationNewDialogRepeate()
        }

        fun update() {
            val repeatInMinutes = Config.getInstance().getNotificationNewDialogRepeate()
            if (repeatInMinutes == 0)
                stop()
            else if (synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() } == 0)
                stop()
            else
                start() //restart timer
        }

        private fun onDelayElapsed() {
            showNotification()
        }

        fun showNotification() {
            // Does nothing unless some user is flagged as having a new dialog.
            if (!DialogStatus.needShowNewDialog())
                return
            if (synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() } > 0) {
                // Marks the notification as a repeat and picks the new-dialog sound before posting
                // it.
                NotifCreator.getInstance().NeedRepeate()
                NotifCreator.getInstance().SetPrioritySoundNewDialog()
                NotifCreator.getInstance().Notify(true)
            }
        }

        fun showNotificationIfNeed() {
            val repeatInMinutes = Config.getInstance().getNotificationNewDialogRepeate()
            if (repeatInMinutes == 0)
                return
            if (synchronized(G.uiCollection) { G.uiCollection.GetCountUsersWhithNotify() } == 0)
                return
            val delayInMilliSeconds: Long = Config.getInstance().getRemainingTimeBeforeRepeatingNewDialog()
            // Zero remaining time returns without posting anything.
            if (delayInMilliSeconds == 0L)
                return
            // Example: with a 10-minute interval, a remaining time of 700000 ms is above 600000
            // and posts now, while 500000 does not.
            if (delayInMilliSeconds > repeatInMinutes.toLong() * 60 * 1000L)
                showNotification()
        }
    }
}
