package com.ralretec.app.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's values (the stored "auth" token set, "screen.lock") in one private
 * preferences file.
 */
public class SharedPreferenceHelper {

    private static final String PREFERENCES_NAME = "ralretec";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public static String getValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Returns false when nothing is stored under key.
     */
    public static boolean getBoolValue(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void removeValue(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
