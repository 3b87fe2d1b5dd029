package com.ralretec.app.android.bluetooth;

/**
 * GATT attributes of the ralretec. The advertised service UUID starts with BLE_SERVICE_MAC_UUID;
 * without dashes, hex digits 8-16 are the serial number, 16-18 the colour (42 = black) and 18-20
 * the pairing mode (AA = waiting to be set up), e.g. A0B10000-1A2B-3C4D-57AA-000000000000.
 */
public class CommandGattAttributes {

    public static final String BLE_SERVICE_MAC_UUID = "A0B10000";

    // Command service: commands are written to WRITE, the device answers on NOTIFY.
    public static final String RALRETEC_SERVICE = "a0b10001-0000-4000-8000-000000000000";
    public static final String RALRETEC_WRITE_CHARACTERISTIC = "a0b10002-0000-4000-8000-000000000000";
    public static final String RALRETEC_NOTIFY_CHARACTERISTIC = "a0b10003-0000-4000-8000-000000000000";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // Device Information service: the firmware revision string, e.g. "v1.0".
    public static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
}
