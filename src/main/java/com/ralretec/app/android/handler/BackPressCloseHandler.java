/*
 * Each handler keeps its own first-press time and toast, so one instance serves one activity.
 */
package com.ralretec.app.android.handler;

import android.app.Activity;
import android.widget.Toast;

/**
 * Back pressed twice within two seconds finishes the activity; the first press says so.
 */
public class BackPressCloseHandler {

    private static final long INTERVAL_MILLIS = 2000;

    private final Activity activity;
    private long backKeyPressedTime = 0;
    private Toast toast;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Example: presses at 10000 ms and 11500 ms finish the activity; a second press at 12500
        // ms is past 12000 and only restarts the window.
        if (now > backKeyPressedTime + INTERVAL_MILLIS) {
            backKeyPressedTime = now;
            toast = Toast.makeText(activity, "Press the back button again to exit.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // toast is set by now, because the first press always takes the branch above: 0 + 2000 is
        // below any current time.
        toast.cancel();
        activity.finish();
    }
}
