/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android): only Fabric.with(context, kits), which the
 * app calls at start to turn on crash reporting. Nothing is sent anywhere; the start is logged.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "started for " + context.getPackageName() + " with " + Arrays.toString(kits));
    }
}
