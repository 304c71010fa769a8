// Stand-in for Firebase datatransport's upload job service: reports each job it starts finished from
// the main thread.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import unnamed.DispatchRunnable;

public final class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 20, parameters));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
