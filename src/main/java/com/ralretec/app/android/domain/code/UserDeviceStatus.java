/*
 * Lists the role a user holds toward a device, including a pending request.
 */
package com.ralretec.app.android.domain.code;

public enum UserDeviceStatus {
    MASTER, SLAVE, REQUEST, NONE;
}
