/*
 * Stand-in for the TedPermission library: the builder CommonActivity.initPermission uses.
 * check() checks each requested permission with the context and tells the listener either
 * onPermissionGranted() or onPermissionDenied(the denied ones); the denied message is logged.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

public class TedPermission {

    private static final String TAG = "TedPermission";

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener listener;
        private String deniedMessage;
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Unlike the library, which asks the user for permissions not yet granted and shows the
         * denied message in a dialog, this stub only reads current grants and logs it.
         */
        public void check() {
            ArrayList<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                Log.i(TAG, deniedMessage + " " + denied);
                listener.onPermissionDenied(denied);
            }
        }
    }
}
