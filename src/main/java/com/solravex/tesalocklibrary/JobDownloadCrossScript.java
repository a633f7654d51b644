/*
 * schedule queues this job under a fixed id and requires some network. When it runs, onStartJob
 * looks up one site whose plan is still pending, starts that site's download, and reports the job
 * done at once.
 */
package com.solravex.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Downloads a site's pending plan once a network is there. Scheduled when a plan download fails,
 * which schedules it again.
 */
public final class JobDownloadCrossScript extends JobService {

    /**
     * Scheduling under the same id replaces a pending job instead of adding a second one.
     */
    private static final int JOB_ID = 4602;

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDownloadCrossScript.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Site site = LockDatabaseHelper.getPendingCrossScriptSite(this);
        if (site != null) {
            TESALock.downloadCardData(this, site);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
