package com.solravex.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Sends the stored opening reports once a network is there. Scheduled when an upload fails.
 */
public final class JobReportLockData extends JobService {

    private static final int JOB_ID = 4601;

    static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobReportLockData.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The upload runs on its own task and deletes what it sent; a failure keeps the reports.
        OpeningsUploadTask.uploadPendingOpenings(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
