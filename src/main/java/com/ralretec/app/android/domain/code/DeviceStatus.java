package com.ralretec.app.android.domain.code;

/**
 * Whether the signed-in user owns the device or shares it.
 */
public enum DeviceStatus {
    MASTER, SLAVE;
}
