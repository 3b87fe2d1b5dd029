/*
 * Stand-in for the Answers analytics of Crashlytics: getInstance().logCustom(event) as the app
 * calls it. The event's name and attributes are written to the log; nothing is sent anywhere.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom event " + event);
    }
}
