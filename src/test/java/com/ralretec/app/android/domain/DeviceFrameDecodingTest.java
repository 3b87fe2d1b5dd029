/*
 * Fixes the byte layouts exchanged with the lock: decoding of a ride record and a cycling frame,
 * encoding of outgoing commands, and the ByteUtil conversions they rely on. Frames are written as
 * int values and narrowed to bytes, and each multi-byte number is checked both as a decoded value
 * and as the bytes it travels as.
 */
package com.ralretec.app.android.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * The lock sends big-endian numbers whose bytes are often above 0x7F; the receivers reverse them
 * for ByteUtil.byteArrayToInt, which reads them unsigned, first byte lowest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceFrameDecodingTest {

    /**
     * Each int is narrowed to a byte, so 0xA0 is stored as -96 and frames can be written in the
     * hex the lock sends.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void rideRecordFrameDecodesToTheCommentedValues() {
        // This Activity is the domain class in this package, built from a raw ride frame, not
        // android.app.Activity.
        Activity ride = new Activity(bytes(
                25,                     // frame id
                0x00, 0x00, 0x01, 0x2C, // user id 300
                0x01, 0x86, 0xA0,       // distance 100000
                12, 5,                  // speed 12.5
                1, 2, 3,                // 1 h 2 m 3 s
                0x07, 0xE8, 0x00, 0x1F, 8, 5,      // 2024, day 31, 08:05
                0x07, 0xE8, 0x01, 0x00, 0x17, 0x3B // 2024, day 256, 23:59
        ));
        // 0x0000012C is 300 and 0x0186A0 is 100000, both read unsigned once reversed.
        assertEquals(300, ride.getUserid());
        assertEquals(100000, ride.getDistance());
        assertEquals(12.5, ride.getSpeed(), 0.0);
        // 1 h 2 m 3 s gives 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, ride.getTime());
        // The day is zero-based: day 31 of 2024 falls after January's 31 days, so the date is
        // February 1.
        assertEquals("02/01/2024 08:05:00", ride.getStartDate());
        // 0x0100 is day 256; the leap year's first 244 days run through August, so 256 is
        // September 13.
        assertEquals("09/13/2024 23:59:00", ride.getEndDate());
    }

    @Test
    public void cyclingFrameReadsItsThreeByteDistanceUnsigned() {
        // Layout: frame id 0x0C, speed 25.3, a three-byte distance 0x0186A0, average speed 18.7,
        // then hours, minutes and seconds.
        Cycling cycling = new Cycling(bytes(0x0C, 25, 3, 0x01, 0x86, 0xA0, 18, 7, 1, 2, 3));
        assertEquals(25, cycling.getSpeed());
        assertEquals(3, cycling.getDecimalSpeed());
        assertEquals(100000, cycling.getDistance());
        assertEquals(18, cycling.getAveSpeed());
        assertEquals(7, cycling.getAveDecimalSpeed());
        assertEquals(3, cycling.getSec());
    }

    @Test
    public void commandsCarryTheirValuesHighByteFirst() {
        // Command 1 is followed by the user id as four bytes, high byte first.
        assertArrayEquals(bytes(1, 0x00, 0x00, 0x01, 0x2C), DeviceCommand.PTC_STATUS(300));
        // Each PIN digit goes out as its numeric value (1, 2, 3, 4), not as its character code.
        assertArrayEquals(bytes(30, 1, 2, 3, 4), DeviceCommand.PTC_ENCRYPT("1234"));

        // Wheel size goes out high byte first and the config answer is read back reversed.
        byte[] config = DeviceCommand.PTC_CYCLING_CONFIG(1, 2100);
        // 2100 is 0x0834, sent after command 23 and the first argument.
        assertArrayEquals(bytes(23, 1, 0x08, 0x34), config);
        assertEquals(2100, ByteUtil.byteArrayToInt(new byte[]{config[3], config[2]}));
        // Command 23 is written as 17 in hex.
        assertEquals("17010834", ByteUtil.bytesToHex(config));
        // 0xC8 is read as 200, not the signed -56.
        assertEquals(200, ByteUtil.byteArrayToInt(bytes(0xC8)));
    }

    @Test
    public void timeSyncFrameHoldsYearAndZeroBasedDayOfYear() {
        Calendar now = Calendar.getInstance();
        byte[] frame = DeviceCommand.PTC_TIME_SYNC();
        assertEquals(9, frame.length);
        // Bytes in Java are signed, so the expected command byte is written as (byte) 177.
        assertEquals((byte) 177, frame[0]);
        assertEquals(now.get(Calendar.YEAR), ByteUtil.byteArrayToInt(new byte[]{frame[2], frame[1]}));
        // Bytes 3 and 4 hold the day of the year counted from 0, one less than Calendar's day,
        // which counts from 1.
        assertEquals(now.get(Calendar.DAY_OF_YEAR) - 1, ByteUtil.byteArrayToInt(new byte[]{frame[4], frame[3]}));
        assertEquals(0, frame[8]);
    }
}
