/*
 * Stand-in for the lock device (the ralretec bike lock) that the app talks to over BLE. It is a
 * device, not a rebuild: it plays the lock through Robolectric's Bluetooth shadows. While powered
 * it advertises its service UUID (serial, colour, pairing mode) to the phone's active LE scans,
 * accepts the GATT connection, offers the command service of CommandGattAttributes (write and
 * notify characteristics, CCC descriptor) and the firmware revision, and answers each command of
 * DeviceCommand with the frame the app's receivers decode, from its own state. After `dfu` it
 * reboots as "DfuTarg" offering the DFU service; the firmware transfer itself is not played.
 */
package com.ralretec.stub.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralretec.app.android.bluetooth.CommandGattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

public class RalretecLock {

    public static final String DFU_NAME = "DfuTarg";
    /** Advertising interval while powered and not connected. */
    public static final long ADVERTISING_INTERVAL_MS = 200;
    static final long REBOOT_MS = 1000;
    static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    @Getter private final String serialNo;
    @Getter private final boolean black;
    @Getter private final String address;
    @Getter private String name = "ralretec";
    /** The PIN set by the key set command (four digits); null until the lock is set up. */
    @Getter @Setter private String key;
    /** 5 locked, 2 unlocked. */
    @Getter @Setter private int lock;
    /** 7 auto-lock (proximity) on, 8 app mode. */
    @Getter @Setter private int autoLock;
    @Getter @Setter private int battery = 80;
    @Getter @Setter private int sensitivity;
    @Getter @Setter private int charging;
    @Getter @Setter private int motion;
    @Getter private int mute;
    @Getter private int lowPower;
    /** 1 left, 2 right. */
    @Getter private int direction;
    @Getter @Setter private int wheelSize;
    @Getter private int threshold;
    /** The firmware revision the Device Information service reads out. */
    @Getter @Setter private String firmware = "v1.0";
    /** The user id of the last status request; stored rides are handed over under it. */
    @Getter private int userId;
    /** {year, zero-based day of year, hour, minute, second} of the last time sync. */
    @Getter private int[] time;
    @Getter private boolean powered;
    @Getter private boolean dfuMode;
    @Getter private boolean authenticated;
    private boolean notifying;
    /** Every command written to the lock, in order. */
    @Getter private final List<byte[]> received = new ArrayList<>();
    /** Stored rides, each {distance, speed, decimal, h, m, s, start y/d/h/m, end y/d/h/m}. */
    @Getter private final List<int[]> rides = new ArrayList<>();
    /** The last cycling frame's values (speed ... sec), answered to the cycling value command. */
    private int[] cycling = new int[8];

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService commandService;
    private final BluetoothGattService infoService;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattCharacteristic firmwareCharacteristic;
    private BluetoothGatt link;
    private BluetoothGattCallback app;

    /** A lock with the given serial (8 upper-case hex digits) and PIN (null: not set up yet). */
    public RalretecLock(String serialNo, boolean black, String key) {
        this.serialNo = serialNo;
        this.black = black;
        this.key = key;
        restoreDefaults();
        this.address = "D0:00:" + serialNo.replaceAll("(..)(?!$)", "$1:");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        commandService = new BluetoothGattService(uuid(CommandGattAttributes.RALRETEC_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeCharacteristic = new BluetoothGattCharacteristic(uuid(CommandGattAttributes.RALRETEC_WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(uuid(CommandGattAttributes.RALRETEC_NOTIFY_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid(CommandGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        commandService.addCharacteristic(writeCharacteristic);
        commandService.addCharacteristic(notifyCharacteristic);
        infoService = new BluetoothGattService(uuid(CommandGattAttributes.DEVICE_INFORMATION_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        firmwareCharacteristic = new BluetoothGattCharacteristic(uuid(CommandGattAttributes.FIRMWARE_REVISION_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        infoService.addCharacteristic(firmwareCharacteristic);
    }

    /** Powers the lock on: it advertises every ADVERTISING_INTERVAL_MS while not connected. */
    public void powerOn() {
        if (powered) return;
        powered = true;
        handler.post(advertising);
    }

    /** Out of range or off: no advertising, no new connections (a live link is dropped). */
    public void powerOff() {
        powered = false;
        handler.removeCallbacks(advertising);
        disconnect();
    }

    public boolean isConnected() {
        return link != null && shadowOf(link).isConnected();
    }

    /** Pairing mode AA while the lock has no key. */
    public String getAdvertisedUuid() {
        return String.format("%s-%s-%s-%s%s-000000000000", CommandGattAttributes.BLE_SERVICE_MAC_UUID,
                serialNo.substring(0, 4), serialNo.substring(4, 8), black ? "42" : "57", key == null ? "AA" : "00");
    }

    /** Drops the link from the lock's side (the phone sees a disconnect). */
    public void disconnect() {
        if (isConnected()) {
            shadowOf(link).notifyDisconnection(address);
        }
        link = null;
        authenticated = false;
    }

    /** Sends the motion warning frame 17. */
    public void sendMotionWarning() {
        send(17);
    }

    /** Sends a cycling frame 12 (speed, its decimal, distance, average speed, its decimal, riding time). */
    public void sendCycling(int speed, int decimalSpeed, int distance, int aveSpeed, int aveDecimalSpeed,
                            int hour, int min, int sec) {
        cycling = new int[]{speed, decimalSpeed, distance, aveSpeed, aveDecimalSpeed, hour, min, sec};
        send(12, speed, decimalSpeed, distance >> 16, distance >> 8, distance, aveSpeed, aveDecimalSpeed, hour, min, sec);
    }

    /** Sends the status frame 1 unasked (e.g. after setBattery or setCharging). */
    public void sendStatus() {
        send(status());
    }

    /** Stores a ride; the cycling list command hands the stored rides over as frames 25. */
    public void addRide(int distance, int speed, int decimalSpeed, int seconds, Calendar start, Calendar end) {
        rides.add(new int[]{distance, speed, decimalSpeed, seconds / 3600, seconds / 60 % 60, seconds % 60,
                start.get(Calendar.YEAR), start.get(Calendar.DAY_OF_YEAR) - 1, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                end.get(Calendar.YEAR), end.get(Calendar.DAY_OF_YEAR) - 1, end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)});
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (!powered) return;
            if (!isConnected()) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (scanner != null) {
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                            SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the complete list of service UUIDs (little-endian) and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        if (dfuMode) {
            out.writeBytes(new byte[]{3, 0x03, 0x59, (byte) 0xFE});
        } else {
            UUID uuid = UUID.fromString(getAdvertisedUuid());
            out.write(17);
            out.write(0x07);
            for (int i = 0; i < 8; i++) out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
            for (int i = 0; i < 8; i++) out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
        }
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes.length + 1);
        out.write(0x09);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /** The phone calls connectGatt: a powered lock that is free accepts the link. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!powered || isConnected()) return;
        app = shadowOf(gatt).getGattCallback();
        firmwareCharacteristic.setValue(firmware.getBytes(StandardCharsets.US_ASCII));
        link = gatt;
        authenticated = false;
        notifying = false;
        if (dfuMode) {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        } else {
            shadowOf(gatt).addDiscoverableService(commandService);
            shadowOf(gatt).addDiscoverableService(infoService);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
            shadowOf(gatt).setGattCallback(new Air());
        }
        handler.post(() -> {
            if (link == gatt) shadowOf(gatt).notifyConnection(address);
        });
    }

    /** Sits between the radio and the app's callback: sees the phone's writes and CCC writes. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) authenticated = false;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic == writeCharacteristic) {
                handler.post(() -> receive(command));
            }
        }
    }

    private void receive(byte[] command) {
        received.add(command);
        if (command.length == 0) return;
        if (Arrays.equals(command, "dfu".getBytes(StandardCharsets.US_ASCII)) && (authenticated || key == null)) {
            reboot(true);
            return;
        }
        int opcode = command[0] & 0xFF;
        if (opcode == 32 && command.length >= 5) {
            String pin = "" + command[1] + command[2] + command[3] + command[4];
            if (key == null || authenticated) {
                // Set up or changed: the new key is stored
                key = pin;
                authenticated = true;
                send(0x20);
            } else if (pin.equals(key)) {
                authenticated = true;
                send(31);
            }
            return;
        }
        // Without the key nothing else is obeyed.
        if (key != null && !authenticated) return;
        int value = command.length > 1 ? command[1] & 0xFF : 0;
        switch (opcode) {
            case 1:
                if (command.length >= 5) userId = (value << 24) | ((command[2] & 0xFF) << 16) | ((command[3] & 0xFF) << 8) | (command[4] & 0xFF);
                send(status());
                break;
            case 2:
            case 5:
                lock = opcode;
                send(status());
                break;
            case 6:
                send(24);
                break;
            case 7:
            case 8:
                autoLock = opcode;
                send(status());
                break;
            case 10:
            case 19:
                if (opcode == 10) threshold = value;
                send(19, threshold);
                break;
            case 11:
                if (value != 0) sensitivity = value;
                send(11, sensitivity);
                break;
            case 12:
                sendCycling(cycling[0], cycling[1], cycling[2], cycling[3], cycling[4], cycling[5], cycling[6], cycling[7]);
                break;
            case 21:
                if (value == 0 || value == 1) mute = value;
                send(21, mute);
                break;
            case 22:
                if (value == 0 || value == 1) lowPower = value;
                send(22, lowPower);
                break;
            case 23:
                int size = command.length >= 4 ? ((command[2] & 0xFF) << 8) | (command[3] & 0xFF) : 0;
                if (value != 0) direction = value;
                if (size != 0) wheelSize = size;
                send(23, direction, wheelSize >> 8, wheelSize);
                break;
            case 25:
                for (int[] r : rides) {
                    send(25, userId >> 24, userId >> 16, userId >> 8, userId, r[0] >> 16, r[0] >> 8, r[0], r[1], r[2], r[3], r[4], r[5],
                            r[6] >> 8, r[6], r[7] >> 8, r[7], r[8], r[9], r[10] >> 8, r[10], r[11] >> 8, r[11], r[12], r[13]);
                }
                rides.clear();
                break;
            case 177:
                if (command.length >= 8) time = new int[]{((command[1] & 0xFF) << 8) | (command[2] & 0xFF),
                        ((command[3] & 0xFF) << 8) | (command[4] & 0xFF), command[5], command[6], command[7]};
                break;
            case 170:
                // Factory reset: "initialized", then the lock restarts unset, waiting to be set up.
                send(6);
                key = null;
                userId = 0;
                rides.clear();
                restoreDefaults();
                reboot(false);
                break;
            default:
                // 30 (encrypt): the session key check; nothing is answered.
                break;
        }
    }

    /** Unlocked, app mode, middle sensitivity and threshold, sound on, left, 2100 mm wheel. */
    private void restoreDefaults() {
        lock = 2;
        autoLock = 8;
        sensitivity = 40;
        threshold = 0x4D;
        mute = 0;
        lowPower = 0;
        direction = 1;
        wheelSize = 2100;
    }

    private int[] status() {
        return new int[]{1, lock, autoLock, battery, sensitivity, charging, motion};
    }

    /** Leaves the link and starts again, as DfuTarg when asked for the DFU bootloader. */
    private void reboot(boolean dfu) {
        boolean wasPowered = powered;
        powered = false;
        handler.removeCallbacks(advertising);
        handler.postDelayed(() -> {
            disconnect();
            dfuMode = dfu;
            name = dfu ? DFU_NAME : "ralretec";
            shadowOf(device).setName(name);
            if (wasPowered) powerOn();
        }, REBOOT_MS);
    }

    private void send(int... values) {
        if (!isConnected() || !notifying) return;
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) frame[i] = (byte) values[i];
        notifyCharacteristic.setValue(frame);
        app.onCharacteristicChanged(link, notifyCharacteristic, frame);
    }

    private static UUID uuid(String uuid) {
        return UUID.fromString(uuid);
    }
}
