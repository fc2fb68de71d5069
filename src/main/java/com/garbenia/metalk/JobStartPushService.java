package com.garbenia.metalk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.garbenia.metalk.core.FileLog;
import com.garbenia.metalk.core.service.PushService;

public class JobStartPushService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            startService(new Intent(App.applicationContext, PushService.class));
        } catch (Exception e) { FileLog.e(e); }
        // Returning false marks the job as finished, since the work above is synchronous. The
        // true from onStopJob asks for a reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
