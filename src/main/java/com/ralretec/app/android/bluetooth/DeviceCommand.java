/*
 * Builds the byte payloads for device commands, one static method per command. Almost every method
 * starts from initCommand, which puts the opcode in the first byte, then appends its arguments and
 * turns the list into a byte array. PTC_DFU_MODE is the one builder with no opcode. Multi-byte
 * integers are laid out big-endian through ByteBuffer. PTC_TIME_SYNC takes the current clock from
 * timeSync, which reports the day as an offset from January 1.
 */
package com.ralretec.app.android.bluetooth;

import android.util.Log;

import com.ralretec.app.android.domain.Time;
import com.ralretec.app.android.util.ByteUtil;
import com.google.common.primitives.Bytes;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceCommand {

  Time mTime;

  /**
   * The user id is sent as a 4-byte big-endian int after the opcode, 5 bytes in all; for example,
   * 1 gives 01 00 00 00 01.
   */
  public static byte[] PTC_STATUS(int userId) {

    // ByteBuffer is big-endian by default, so the most significant byte of the user id comes
    // first.
    byte[] userIdBytes = ByteBuffer.allocate(4).putInt(userId).array();

    List<Byte> cmd = initCommand(1);
    cmd.addAll(Bytes.asList(userIdBytes));

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_UNLOCK() {
    return Bytes.toArray(initCommand(2));
  }

  public static byte[] PTC_LOCK() {
    return Bytes.toArray(initCommand(5));
  }

  public static byte[] PTC_DISTANCE_INIT() {
    return Bytes.toArray(initCommand(6));
  }

  public static byte[] PTC_RSSI() {
    return Bytes.toArray(initCommand(7));
  }

  public static byte[] PTC_APP() {
    return Bytes.toArray(initCommand(8));
  }

  public static byte[] PTC_RSSI_THS_VALUE(int rssi_ths_value) {
    List<Byte> cmd = initCommand(10);
    // The cast keeps only the low 8 bits, so -70 goes out as 0xBA and 256 as 0x00.
    cmd.add((byte) rssi_ths_value);
    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_RSSI_NOW_THS() {
    return Bytes.toArray(initCommand(19));
  }

  public static byte[] PTC_ACCEL_VALUE(int accel_thd_value) {
    List<Byte> cmd = initCommand(11);
    cmd.add((byte) accel_thd_value);
    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_CYCLING_VALUE() {
    return Bytes.toArray(initCommand(12));
  }

  public static byte[] PTC_MUTE_MODE(int sw) {
    List<Byte> cmd = initCommand(21);
    cmd.add((byte) sw);
    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_LOW_POWER_MODE(int sw) {
    List<Byte> cmd = initCommand(22);
    cmd.add((byte) sw);
    return Bytes.toArray(cmd);
  }

  /**
   * Only the low two bytes of the wheel size are sent, high byte first; 2100 gives 0x08 0x34, and
   * anything above 65535 loses its upper bits.
   */
  public static byte[] PTC_CYCLING_CONFIG(int direction, int wheelSize) {
    byte[] wheelSizeBytes = ByteBuffer.allocate(4).putInt(wheelSize).array();
    // Logs all four bytes, for example 00 00 08 34 for 2100, although only the last two are sent.
    Log.d("## wheelSizeBytes", ByteUtil.bytesToHex(wheelSizeBytes));

    List<Byte> cmd = initCommand(23);
    cmd.add((byte) direction);
    // Indexes 2 and 3 are the low half of the big-endian int, giving a 4-byte command: opcode 23,
    // direction, size high byte, size low byte.
    cmd.add(wheelSizeBytes[2]);
    cmd.add(wheelSizeBytes[3]);

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_CYCLING_LIST() {
    return Bytes.toArray(initCommand(25));
  }

  public static byte[] PTC_ENCRYPT(String encrypt_key) {
    List<Byte> cmd = initCommand(30);

    // Each of the first four characters must be a single decimal digit and is sent as its numeric
    // value, not its character code, so "1234" yields 1E 01 02 03 04. A key shorter than four
    // characters throws StringIndexOutOfBoundsException, a non-digit throws NumberFormatException,
    // and characters past the fourth are ignored.
    int num1 = Integer.parseInt(encrypt_key.substring(0, 1));
    int num2 = Integer.parseInt(encrypt_key.substring(1, 2));
    int num3 = Integer.parseInt(encrypt_key.substring(2, 3));
    int num4 = Integer.parseInt(encrypt_key.substring(3, 4));

    cmd.add((byte) num1);
    cmd.add((byte) num2);
    cmd.add((byte) num3);
    cmd.add((byte) num4);

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_ENCRYPT_KEY_SET(String encrypt_key) {
    List<Byte> cmd = initCommand(32);

    // Same digit layout as PTC_ENCRYPT, under opcode 32 (0x20).
    int num1 = Integer.parseInt(encrypt_key.substring(0, 1));
    int num2 = Integer.parseInt(encrypt_key.substring(1, 2));
    int num3 = Integer.parseInt(encrypt_key.substring(2, 3));
    int num4 = Integer.parseInt(encrypt_key.substring(3, 4));

    cmd.add((byte) num1);
    cmd.add((byte) num2);
    cmd.add((byte) num3);
    cmd.add((byte) num4);

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_DFU_MODE() {

    // No opcode byte is prepended here; the payload is just the characters d, f and u, encoded by
    // String.getBytes in the platform default charset.
    List<Byte> cmd = new ArrayList<Byte>();
    cmd.addAll(Bytes.asList("d".getBytes()));
    cmd.addAll(Bytes.asList("f".getBytes()));
    cmd.addAll(Bytes.asList("u".getBytes()));

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_FACTORY_RESET(int userId) {

    byte[] userIdBytes = ByteBuffer.allocate(4).putInt(userId).array();

    // 170 truncates to 0xAA; the user id follows in the same 5-byte layout as PTC_STATUS.
    List<Byte> cmd = initCommand(170);
    cmd.addAll(Bytes.asList(userIdBytes));

    return Bytes.toArray(cmd);
  }

  public static byte[] PTC_TIME_SYNC() {

    List<Byte> cmd = initCommand(177);
    Time time = DeviceCommand.timeSync();

    Log.d("time", time.toString());

    // Year and day offset each keep only their low two bytes, high byte first; a day offset of 59
    // becomes 00 3B.
    byte[] yearByte = ByteBuffer.allocate(4).putInt(time.getYear()).array();
    byte[] day = ByteBuffer.allocate(4).putInt(time.getDays()).array();

    cmd.add(yearByte[2]);
    cmd.add(yearByte[3]);

    cmd.add(day[2]);
    cmd.add(day[3]);

    // Hour runs 0 to 23 from HOUR_OF_DAY; a constant zero byte closes the command, making 9 bytes
    // in all.
    cmd.add((byte) time.getHour());
    cmd.add((byte) time.getMin());
    cmd.add((byte) time.getSec());
    cmd.add((byte) 0);

    return Bytes.toArray(cmd);
  }

  //region time sync

  static List<Byte> initCommand(int command) {

    // Returns a growable list that holds only the opcode, cast to a byte so that 177 becomes 0xB1;
    // callers append their arguments after it.
    List<Byte> cmd = new ArrayList<>();

    cmd.add((byte) command);

    return cmd;
  }

  /**
   * Reads the current local year, hour, minute and second, and derives the day as a zero-based
   * offset from January 1 of that year. The start-of-year string is parsed into a second Calendar,
   * and its DAY_OF_YEAR of 1 is subtracted from today's; on March 1 of a non-leap year that gives
   * 60 - 1 = 59. If parsing fails, the stack trace is printed and timeStamp keeps the current
   * time, so the offset is 0.
   */
  static Time timeSync() {

    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);

    //region 타임스템프

    Calendar timeStamp = Calendar.getInstance();
    String startOfYearDateTimeStr = String.format("01/01/%d 00:00:00", year);
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
    try {
      timeStamp.setTime(format.parse(startOfYearDateTimeStr));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    int nowDay = cal.get(Calendar.DAY_OF_YEAR); // 현재 몇일 몇시간
    int startDay = timeStamp.get(Calendar.DAY_OF_YEAR); // 년도가 시작되는 날짜

    int days = nowDay - startDay;

    //endregion

    Time time = new Time();
    time.setYear(year);
    time.setDays(days);
    time.setHour(hour);
    time.setMin(min);
    time.setSec(sec);

    return time;
  }

  //endregion

}
