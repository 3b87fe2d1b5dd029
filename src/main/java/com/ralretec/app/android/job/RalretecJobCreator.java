/*
 * Turns a job tag into a fresh job: the sync tag yields a new SyncJob, and any other tag yields
 * null, so nothing runs for it.
 */
package com.ralretec.app.android.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class RalretecJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case SyncJob.TAG:
                return new SyncJob();
            default:
                return null;
        }
    }
}
