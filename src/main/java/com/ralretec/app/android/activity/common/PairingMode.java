package com.ralretec.app.android.activity.common;

/**
 * What a scan result is used for: reconnecting the paired device, listing new devices to set up,
 * listing devices to ask a share of, or finding the device in DFU mode.
 */
public enum PairingMode {
    CONNECT, SETUP_NEW, SETUP_SHARE, DFU;
}
