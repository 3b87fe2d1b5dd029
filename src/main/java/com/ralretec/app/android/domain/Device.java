package com.ralretec.app.android.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class Device implements Serializable {

    int id;

    String serialNo;

    /**
     * Spelled as the server names it.
     */
    String friedlyname;

    String pin;

    /**
     * The four-digit key written to the device at setup.
     */
    String hashedPin;

    /**
     * A DeviceColor name: "WHITE" or "BLACK".
     */
    String color;

    int rssi;
}
