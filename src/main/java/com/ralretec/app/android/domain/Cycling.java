/*
 * Unpacks a cycling record of at least 11 bytes into current speed, distance, average speed and
 * elapsed time. Whole and fractional speed parts arrive as separate bytes.
 */
package com.ralretec.app.android.domain;

import com.ralretec.app.android.util.ByteUtil;

import java.io.Serializable;

import lombok.Data;

@Data
public class Cycling implements Serializable {

    int id;

    int speed;

    int decimalSpeed;

    int distance;

    int aveSpeed;

    int aveDecimalSpeed;

    int hour;

    int min;

    int sec;

    public Cycling(byte[] data) {

        this.id = data[0];
        this.speed = data[1];
        this.decimalSpeed = data[2];
        // Distance takes bytes 3 to 5 in reverse order, with a trailing zero.
        this.distance = ByteUtil.byteArrayToInt(new byte[]{data[5], data[4], data[3], 0});
        this.aveSpeed = data[6];
        this.aveDecimalSpeed = data[7];
        this.hour = data[8];
        this.min = data[9];
        this.sec = data[10];
    }
}
