/*
 * Marks a PIN as new or changed, each with a fixed int code.
 */
package com.ralretec.app.android.domain.code;

public enum PinType {
    NEW(0), CHANGE(1);

    private final int value;

    PinType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
