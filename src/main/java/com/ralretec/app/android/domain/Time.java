package com.ralretec.app.android.domain;

import lombok.Data;

/**
 * A clock reading for the device: days counts from 0 on January 1.
 */
@Data
public class Time {

    int year;

    int days;

    int hour;

    int min;

    int sec;
}
