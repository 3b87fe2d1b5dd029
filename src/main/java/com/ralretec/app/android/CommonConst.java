/*
 * Holds app-wide constants: profile image sizing, the base address for API requests, and intent
 * action strings that name broadcasts passed between the app's components. Each action string
 * begins with the app's package name, which keeps it distinct from actions defined by other apps.
 */
package com.ralretec.app.android;

public class CommonConst {
    /**
     * Width and height are equal, and the radius of 150 is half of 300, so a circle drawn with it
     * touches all four edges of the 300 by 300 image.
     */
    public static final int PROFILE_IMAGE_WIDTH=300;
    public static final int PROFILE_IMAGE_HEIGHT=300;
    public static final int PROFILE_IMAGE_RADIUS=150;

    /**
     * Base address for API requests; note that it ends without a trailing slash.
     */
    public static final String API_BASE_URL = "https://api.service.example";
    public static final String ACTIVITY_REALOD_BROAD_CAST = "com.ralretec.app.android.ACTIVITY_REALOD_BROAD_CAST";
    public static final String MENU_PROFILE_IMAGE_REALOD_BROAD_CAST = "com.ralretec.app.android.MENU_PROFILE_IMAGE_REALOD_BROAD_CAST";
    public static final String MENU_REALOD_BROAD_CAST = "com.ralretec.app.android.MENU_REALOD_BROAD_CAST";
    public static final String NEW_BLUETOOTH_DEVICE = "com.ralretec.app.android.NEW_BLUETOOTH_DEVICE";
    public static final String SCAN_BLUETOOTH_DEVICE = "com.ralretec.app.android.SCAN_BLUETOOTH_DEVICE";
    public static final String DEVICE_LIST_REALOD_BROAD_CAST = "com.ralretec.app.android.DEVICE_LIST_REALOD_BROAD_CAST";

    /**
     * Action names for trip, lock and dashboard events; a receiver gets one of these broadcasts
     * only if its intent filter lists exactly the same string.
     */
    public static final String TRIP_DRIVING_BROAD_CAST = "com.ralretec.app.android.TRIP_DRIVING_BROAD_CAST";
    public static final String LOCK_CONFIG_BROAD_CAST = "com.ralretec.app.android.LOCK_CONFIG_BROAD_CAST";
    public static final String DASHBOARD_CONFIG_BROAD_CAST = "com.ralretec.app.android.DASHBOARD_CONFIG_BROAD_CAST";
    public static final String LOCK_WARNING_BROAD_CAST = "com.ralretec.app.android.LOCK_WARNING_BROAD_CAST";

    public static final String TAB_CHANGE_INDEX_CAST = "com.ralretec.app.android.TAB_CHANGE_INDEX_CAST";
    public static final String STATUS_BROAD_CAST = "com.ralretec.app.android.STATUS_BROAD_CAST";

    /**
     * Action names for a DFU start and a device info change, matched by exact string like the
     * other actions.
     */
    public static final String DFU_START = "com.ralretec.app.android.DFU_START";
    public static final String CHANGE_DEVICE_INFO = "com.ralretec.app.android.CHANGE_DEVICE_INFO";

}
