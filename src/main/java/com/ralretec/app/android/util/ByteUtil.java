package com.ralretec.app.android.util;

/**
 * Byte helpers for the device's frames.
 */
public class ByteUtil {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits per byte and no separators; {0x01, (byte) 0xAA} gives "01AA".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads 1 to 4 bytes as an unsigned number, the FIRST byte the LOWEST. The device sends
     * big-endian values, so callers pass its bytes reversed: {0x34, 0x08} gives 2100.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
