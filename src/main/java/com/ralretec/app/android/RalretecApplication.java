/*
 * Runs once when the process starts: it turns on crash reporting, creates the job manager with the
 * app's job creator, and then schedules the sync job.
 */
package com.ralretec.app.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.JobManager;
import com.ralretec.app.android.job.RalretecJobCreator;
import com.ralretec.app.android.job.SyncJob;

import io.fabric.sdk.android.Fabric;

public class RalretecApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // The manager and its creator are set up before scheduling, so the sync job can be built
        // when it fires.
        JobManager.create(this).addJobCreator(new RalretecJobCreator());
        SyncJob.scheduleJob();
    }
}
