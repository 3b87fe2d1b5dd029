/*
 * Decodes an activity record of at least 25 bytes into a serializable value with Lombok-generated
 * accessors. The constructor reads id, user id, distance, speed and duration from fixed offsets.
 * It then passes the start and end year, day offset, hour and minute to toDate, which turns each
 * set into a formatted date string.
 */
package com.ralretec.app.android.domain;

import com.ralretec.app.android.util.ByteUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import lombok.Data;

@Data
public class Activity implements Serializable {

    int id;

    int userid;

    int distance;

    int time;

    Double speed;

    int calorie;

    String startDate;

    String endDate;

    public Activity(byte[] data) {

        this.id = data[0];
        // Bytes 1 to 4 are passed in reverse order; distance likewise uses bytes 5 to 7 reversed,
        // with a trailing zero.
        this.userid = ByteUtil.byteArrayToInt(new byte[]{data[4], data[3], data[2], data[1]});
        this.distance = ByteUtil.byteArrayToInt(new byte[]{data[7], data[6], data[5], 0});
        // Speed is built as text from a whole-number byte and a fraction byte, so 12 and 5 give
        // 12.5.
        this.speed = Double.valueOf(String.format("%d.%d", data[8], data[9]));

        int hour = data[10];
        int min = data[11];
        int sec = data[12];

        // Duration in seconds; 1 h 2 min 3 s gives 3723.
        this.time = (hour * 60 * 60) + (min * 60) + sec;

        // -------------------------------------------

        int startYear = ByteUtil.byteArrayToInt(new byte[]{data[14], data[13], 0, 0});
        int startDays = ByteUtil.byteArrayToInt(new byte[]{data[16], data[15], 0, 0});
        int startHour = data[17];
        int startMin = data[18];

        this.startDate = this.toDate(startYear, startDays, startHour, startMin);

        // -------------------------------------------

        int endYear = ByteUtil.byteArrayToInt(new byte[]{data[20], data[19], 0, 0});
        int endDays = ByteUtil.byteArrayToInt(new byte[]{data[22], data[21], 0, 0});
        int endHour = data[23];
        int endMin = data[24];

        this.endDate = this.toDate(endYear, endDays, endHour, endMin);
    }

    String toDate(int year, int days, int hour, int mins) {

        // Counts from midnight on January 1 of the given year and adds the day offset, hours and
        // minutes. An offset of 0 stays on January 1, and 31 lands on February 1. Seconds always
        // format as 00. If the parse fails, the calendar keeps the current time and the additions
        // apply to that.
        String startOfYearDateTimeStr = String.format("01/01/%d 00:00:00", year);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(startOfYearDateTimeStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendar.add(Calendar.DATE, days);
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        calendar.add(Calendar.MINUTE, mins);

        return format.format(calendar.getTime());
    }
}
