/*
 * Keeps one BluetoothGatt, its device address and a three-value connection state that the public
 * methods and mGattCallback both read and change. Screens call initialize first, then connect;
 * after that the callback drives the chain itself, starting service discovery on connect and
 * writing the notify descriptor once services are found. writeCharacteristic sends commands only
 * while the state is STATE_CONNECTED, and readFirmware's answer comes back through the same data
 * broadcast as notifications. disconnect keeps the GATT object, while close releases it and resets
 * the state.
 */
package com.ralretec.app.android.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the ralretec. Every screen binds it and reads
 * its broadcasts: connected (services are then discovered), services discovered (notifications
 * of the device are then enabled), descriptor written (notifications on), data available (each
 * notification and read, as EXTRA_DATA) and disconnected.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * These are action names only; no broadcast carries an extra except ACTION_DATA_AVAILABLE,
     * which may carry EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_DESCRIPTOR = "com.example.bluetooth.le.ACTION_GATT_DESCRIPTOR";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The service's own state values, kept apart from BluetoothProfile's; only STATE_CONNECTED
     * lets writeCharacteristic send.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to STATE_CONNECTING by connect, to STATE_CONNECTED or STATE_DISCONNECTED by the
     * callback, and to STATE_DISCONNECTED by close.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked, and states in between, such as connecting or disconnecting,
            // are ignored; a failed attempt that ends in STATE_DISCONNECTED is broadcast as a
            // disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts here, so onServicesDiscovered follows every connection without
                // a screen asking for it.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast and notifications are not enabled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            // The device answers every command on its notify characteristic (a DfuTarg has none).
            BluetoothGattCharacteristic notify = getCharacteristic(gatt,
                    CommandGattAttributes.RALRETEC_SERVICE, CommandGattAttributes.RALRETEC_NOTIFY_CHARACTERISTIC);
            if (notify == null) return;
            // This only turns on local delivery; the device starts notifying once the client
            // configuration descriptor below is written.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor =
                    notify.getDescriptor(UUID.fromString(CommandGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            // Without the descriptor no write happens, so ACTION_GATT_DESCRIPTOR never follows.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Fires for any successful descriptor write; this service writes only the notify
            // descriptor.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_DESCRIPTOR);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Within this service only readFirmware issues reads, so this delivers the firmware
            // revision.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null) {
            // Cloned so the extra holds this update's bytes and not the characteristic's own
            // array, which later updates can change; with null data the intent goes out without
            // EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, data.clone());
        }
        sendBroadcast(intent);
    }

    /**
     * Works only for clients in the same process; getService hands back this very instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder and so the same service.
        return mBinder;
    }

    /**
     * Looks up the Bluetooth adapter; false when the phone has none.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Fetched again on each call, so initialize can be repeated.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the device with the given address; the result arrives as ACTION_GATT_CONNECTED.
     * A connection to the same address that is up or under way is kept as it is.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For example, connect(A) while A is connecting or connected returns true and changes
        // nothing; after A drops, the same call closes the old GATT and starts afresh.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null
                && mConnectionState != STATE_DISCONNECTED) {
            return true;
        }
        if (mBluetoothGatt != null) {
            // The old client is closed before it is replaced, so it gives no more callbacks;
            // dropping it without close would leave it open.
            mBluetoothGatt.close();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = STATE_CONNECTING;
        mBluetoothDeviceAddress = address;
        // autoConnect false asks for a direct connection; returning true only means the attempt
        // started, and the outcome arrives through onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The GATT object is kept, and mConnectionState changes only when the callback reports the
        // drop.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        // Set here because a closed client delivers no more callbacks, so no disconnect broadcast
        // follows close.
        mConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Writes one command to the device; false when there is no connection or no command
     * characteristic, or the write is refused.
     */
    public synchronized boolean writeCharacteristic(byte[] value) {
        // synchronized keeps each setValue together with its write when several threads send,
        // since they share one characteristic object.
        if (mBluetoothGatt == null || mConnectionState != STATE_CONNECTED) {
            Log.w(TAG, "writeCharacteristic: not connected");
            return false;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(mBluetoothGatt,
                CommandGattAttributes.RALRETEC_SERVICE, CommandGattAttributes.RALRETEC_WRITE_CHARACTERISTIC);
        if (characteristic == null) {
            Log.w(TAG, "writeCharacteristic: no command characteristic");
            return false;
        }
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the firmware revision; it arrives as ACTION_DATA_AVAILABLE ("v..." so its first byte
     * is 118).
     */
    public void readFirmware() {
        // Unlike writeCharacteristic, this does not check the state; without the service or the
        // characteristic nothing is read and nothing is broadcast.
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(mBluetoothGatt,
                CommandGattAttributes.DEVICE_INFORMATION_SERVICE, CommandGattAttributes.FIRMWARE_REVISION_CHARACTERISTIC);
        if (characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        // Returns null when the service is absent, and the characteristic lookup below returns
        // null when the characteristic is absent.
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(UUID.fromString(characteristic));
    }
}
