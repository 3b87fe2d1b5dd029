/*
 * A periodic background job that only logs and reports success, plus the method that schedules it.
 */
package com.ralretec.app.android.job;

import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

/**
 * 주기적으로 Job을 스케쥴한다.
 */
public class SyncJob extends Job {

    public static final String TAG = "sync.job.tag";

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Log.d("job", "good");
        return Result.SUCCESS;
    }

    public static void scheduleJob() {
        // Runs every 900000 ms, which is 15 minutes, and only while some network is available;
        // update-current replaces an earlier request with this tag instead of adding another.
        new JobRequest.Builder(SyncJob.TAG)
            .setPeriodic(900000L)
            .setRequiredNetworkType(JobRequest.NetworkType.ANY)
            .setUpdateCurrent(true)
            .setRequirementsEnforced(true)
            .build()
            .schedule();
    }
}
