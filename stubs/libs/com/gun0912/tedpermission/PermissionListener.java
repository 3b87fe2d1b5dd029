/*
 * Stand-in for the TedPermission library's PermissionListener: told whether every permission
 * TedPermission checked is granted, or which ones are denied.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
