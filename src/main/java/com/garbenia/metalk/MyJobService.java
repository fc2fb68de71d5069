package com.garbenia.metalk;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.garbenia.metalk.core.ConnectionsManager;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.service.PushService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        // The wake lock is taken before the service start is posted to the UI thread.
        ConnectionsManager.getInstance().WakeLock();
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PushService.Start();
                jobFinished(jobParams, false);
            }
        });
        // The job stays active until the start has run, and the true from onStopJob asks for a
        // reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
