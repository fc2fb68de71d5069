/*
 * JobScheduler runs this for job id 3. It shows the new-message repeat notification synchronously
 * and returns false. onStopJob returns true, which asks for a reschedule.
 */
package com.garbenia.metalk.core.notif

import android.app.job.JobParameters
import android.app.job.JobService

class RepeatNotificationNewMessageJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        RepeatNotificationsNewMessage.showNotification()
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
