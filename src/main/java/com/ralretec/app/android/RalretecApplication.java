package com.ralretec.app.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class RalretecApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so crash reporting covers every screen.
        Fabric.with(this, new Crashlytics());
    }
}
