/*
 * The two colours a device can have; Device.color holds one by name.
 */
package com.ralretec.app.android.domain.code;

public enum DeviceColor {
    WHITE, BLACK;
}
