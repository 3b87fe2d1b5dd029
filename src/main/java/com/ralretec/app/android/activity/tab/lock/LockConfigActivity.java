/*
 * Screen for tuning a paired Bluetooth LE lock's RSSI threshold, motion sensitivity and mute mode,
 * which also decodes every notification the device sends while it is open. onStart binds
 * BluetoothLeService and registers mGattUpdateReceiver. Once the service connects, initCommand
 * runs 500 ms later and sends three opening commands. Replies reach mGattUpdateReceiver as byte
 * arrays; it dispatches on the first byte, updates the shared Ralretec state and rebroadcasts it.
 * A LOCK_CONFIG_BROAD_CAST then drives updateView, which moves the sliders and switch to match.
 * User changes on those widgets go back to the device through sendChunk.
 */
package com.ralretec.app.android.activity.tab.lock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.alarm.AlarmUtils;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Cycling;
import com.ralretec.app.android.util.ByteUtil;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import vn.luongvo.widget.iosswitchview.SwitchView;

@EActivity(R.layout.fragment_tab_lock_config)
public class LockConfigActivity extends CommonActivity {
    /**
     * Root layout. init hides it and updateView shows it again, so controls stay hidden until the
     * first config reply arrives.
     */
    @ViewById
    ConstraintLayout view;
    /**
     * RSSI threshold slider; only the positions 0, 50 and 100 map to device values (see getRssi).
     */
    @ViewById
    IndicatorSeekBar sliderView1;
    /**
     * Sensitivity slider; positions 0, 50 and 100 map to 20, 40 and 60.
     */
    @ViewById
    IndicatorSeekBar sliderView2;
    @ViewById
    SwitchView muteSwitchView;

    /**
     * Receives the bound service. A failed initialize is only logged and the flow continues.
     * isServiceBound is set here, and onStart reads it to decide whether to register the GATT
     * receiver. initCommand is posted on mHandler with a 500 ms delay instead of being called
     * directly.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            isServiceBound = true;
            Log.d(TAG, "서비스 연결 됨: " + pairedUserDevice.toString());
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    initCommand();
                }
            }, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };

    /**
     * Central decoder for BluetoothLeService broadcasts. Connection-level events are handled by
     * action. ACTION_DATA_AVAILABLE payloads are split by their first byte, used as an opcode.
     * Most branches write into ralretec and broadcast an app-level intent so other screens
     * refresh.
     */
    protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "mGattUpdateReceiver action: " + action);

            switch (action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 됨");
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 해제");
                    // On disconnect the version and connected flag are cleared and stored before
                    // the status and menu broadcasts, so receivers see the disconnected state.
                    ralretec.setVersion("");
                    ralretec.setConnected(false);
                    Ralretec.setInstance(ralretec);

                    Intent disconnectIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    disconnectIntent.putExtra("user.device", pairedUserDevice);
                    disconnectIntent.putExtra("user.ralretec", ralretec);
                    sendBroadcast(disconnectIntent);

                    Intent intentMenu = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                    sendBroadcast(intentMenu);

                    alertMessage("Disconnected!");
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 서비스들 발견 됨");
                    break;
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    // Empty or missing payloads are dropped before data[0] is read.
                    if (data == null || data.length == 0) {
                        break;
                    }
                    Log.d(TAG, "mGattUpdateReceiver: " + ByteUtil.bytesToHex(data));
                    switch (data[0]) {
                        case 31: // connection established: authenticate, request status and sync time
                            ralretec.setConnected(true);
                            // Order after connect: firmware read, then PIN encryption, then status
                            // request for the user id, then time sync.
                            mBluetoothLeService.readFirmware();

                            byte[] pinCommand = DeviceCommand.PTC_ENCRYPT(pairedUserDevice.getDevice().getPin());
                            sendChunk(pinCommand);

                            byte[] statusCommand = DeviceCommand.PTC_STATUS(user.getId());
                            sendChunk(statusCommand);

                            byte[] timeSyncCommand = DeviceCommand.PTC_TIME_SYNC();
                            sendChunk(timeSyncCommand);

                            String statusMessage = String.format("%s connected", pairedUserDevice.getDevice().getFriedlyname());
                            alertMessage(statusMessage);

                            // The progress dialog is cancelled on the UI thread because this
                            // callback may not run there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            });
                            break;
                        case 1: // device status
                            // Captured before the fields are overwritten so a lock change can be
                            // detected below.
                            int previousLock = ralretec.getLock();
                            if (pairedUserDevice == null || pairedUserDevice.getDevice() == null) {
                                // Returns rather than breaks, so the shared-instance refresh after
                                // the inner switch is skipped for this packet.
                                return;
                            }
                            // Seven bytes are needed because indices 0 to 6 are read below.
                            if (data.length < 7) {
                                break;
                            }

                            ralretec.setDevice(pairedUserDevice.getDevice().getId());

                            // Bytes are copied by position: id, lock, auto-lock, battery,
                            // sensitivity, charging, motion.
                            ralretec.setId(data[0]);
                            ralretec.setLock(data[1]);
                            ralretec.setAutoLock(data[2]);
                            ralretec.setBattery(data[3]);
                            ralretec.setSensitive(data[4]);
                            ralretec.setCharging(data[5]);
                            ralretec.setMotion(data[6]);
                            Ralretec.setInstance(ralretec);

                            Intent statusIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                            statusIntent.putExtra("user.ralretec", ralretec);
                            sendBroadcast(statusIntent);

                            Intent deviceListIntent = new Intent(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST);
                            sendBroadcast(deviceListIntent);

                            AlarmUtils alarmUtils = AlarmUtils.getInstance();
                            // Notifications, the cycling list request and vibration happen only
                            // when the lock byte changed, not on every status packet.
                            if (previousLock != ralretec.getLock()) {
                                Log.d("ralretec.getLock()", ralretec.toString());
                                // Lock value 5 counts as locked and any other value as unlocked.
                                // For example, a change to 5 while the screen is inactive shows
                                // "Locked" and requests the cycling list. A change to 2 while
                                // inactive shows "Unlocked" only.
                                if (ralretec.getLock() == 5) {
                                    if (!isActive) {
                                        Log.d(TAG, "Locked");
                                        alarmUtils.showNotification(context, "Locked");
                                    }
                                    byte[] cyclingListCommand = DeviceCommand.PTC_CYCLING_LIST();
                                    sendChunk(cyclingListCommand);
                                } else if (!isActive) {
                                    Log.d(TAG, "Unlocked");
                                    alarmUtils.showNotification(context, "Unlocked");
                                }
                                // When the screen is active, vibration replaces the notification.
                                // The pattern is: start at once, vibrate 1000 ms, pause 1000 ms. A
                                // repeat index of -1 plays it once.
                                if (isActive) {
                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    long[] pattern = {0L, 1000L, 1000L};
                                    if (vibrator.hasVibrator()) {
                                        Log.d(TAG, "Vibrated!");
                                        vibrator.vibrate(pattern, -1);
                                    } else {
                                        Log.d(TAG, "Can Vibrate NO");
                                    }
                                }
                            }
                            break;
                        case 6:
                            alertMessage("It has been initialized.");
                            break;
                        case 12:
                            // The whole payload, opcode included, is handed to Cycling and
                            // forwarded as a trip broadcast.
                            Cycling cycling = new Cycling(data);
                            Log.d(TAG, cycling.toString());

                            Intent tripIntent = new Intent(CommonConst.TRIP_DRIVING_BROAD_CAST);
                            tripIntent.putExtra("cycling", cycling);
                            sendBroadcast(tripIntent);
                            break;

                        case 11:
                            // Opcodes 11, 21, 19 and 22 each read one value from byte 1, so at
                            // least two bytes are required.
                            if (data.length < 2) {
                                break;
                            }
                            ralretec.setSensitive(data[1]);
                            Intent sensitiveIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(sensitiveIntent);
                            break;
                        case 118: // firmware version text
                            // The entire payload, including the opcode byte, is decoded as text
                            // with the platform default charset and stored as the version.
                            String firmware = new String(data);
                            Log.d(TAG, firmware);
                            ralretec.setVersion(firmware);
                            Intent versionIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                            sendBroadcast(versionIntent);
                            break;
                        case 21:
                            if (data.length < 2) {
                                break;
                            }
                            ralretec.setMute(data[1]);

                            Intent muteIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(muteIntent);
                            break;
                        case 19:
                            if (data.length < 2) {
                                break;
                            }
                            ralretec.setRssi(data[1]);
                            Intent rssiIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(rssiIntent);
                            break;
                        case 17: // motion warning
                            Intent warningBroadcast = new Intent(CommonConst.LOCK_WARNING_BROAD_CAST);
                            sendBroadcast(warningBroadcast);

                            AlarmUtils manager = AlarmUtils.getInstance();
                            manager.showNotification(context, "Ralretec sensed a motion");
                            break;
                        case 22:
                            if (data.length < 2) {
                                break;
                            }
                            ralretec.setLowPower(data[1]);

                            Intent lowpowerIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(lowpowerIntent);
                            break;
                        case 23:
                            // Needs bytes 1 to 3: byte 1 is the direction, and bytes 2 and 3 hold
                            // the wheel size.
                            if (data.length < 4) {
                                break;
                            }
                            // The wheel-size bytes are passed in reverse order, byte 3 before byte
                            // 2.
                            int wheelSize = ByteUtil.byteArrayToInt(new byte[]{data[3], data[2]});

                            ralretec.setDirection(data[1]);
                            ralretec.setWheelSize(wheelSize);

                            Intent driveIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(driveIntent);
                            break;
                        case 24:
                            // Asks the tab host to switch to index 1.
                            Intent tabIndexIntent = new Intent(CommonConst.TAB_CHANGE_INDEX_CAST);
                            tabIndexIntent.putExtra("tab.index", 1);
                            sendBroadcast(tabIndexIntent);
                            break;
                        default:
                            break;
                    }
                    // After any data packet that was not cut short, the state is stored in the
                    // singleton and read back, keeping this field and other readers on the same
                    // instance.
                    Ralretec.setInstance(ralretec);
                    ralretec = Ralretec.getInstance();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        // The service is bound on every start.
        super.onStart();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered at the first start only (the service is bound after it); released in onDestroy.
        if (!isServiceBound) registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        // Only onDestroy releases the binding and receiver; onStop does not. The subclass
        // unregisters its own config receiver before calling this.
        super.onDestroy();

        // Released whether or not the service has connected since onStart.
        isServiceBound = false;
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        Log.d(TAG, "서비스 연결 해제");
    }


    /**
     * Reloads ralretec from the singleton before sending, so replies update the current shared
     * state. It sends accel value 0, a request for the current RSSI threshold, and mute mode 3, in
     * that order, one sendChunk each.
     */
    void initCommand() {
        Log.d(TAG, "명령어 날리기");
        ralretec = Ralretec.getInstance();
        byte[] mainSensitive = DeviceCommand.PTC_ACCEL_VALUE(0);
        sendChunk(mainSensitive);

        byte[] rssiThs = DeviceCommand.PTC_RSSI_NOW_THS();
        sendChunk(rssiThs);

        byte[] mute = DeviceCommand.PTC_MUTE_MODE(3);
        sendChunk(mute);
    }

    /**
     * Runs after the views are bound. It hides the content and shows the progress dialog on the UI
     * thread until updateView runs.
     */
    @AfterViews
    void init() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                mProgressDialog.show(getSupportFragmentManager(), "tag");
            }
        });
        sliderView1.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.d(TAG, "seekbar : " + seekParams.seekBar);
                Log.d(TAG, "progress: " + seekParams.progress);
                Log.d(TAG, "progressFloat : " + seekParams.progressFloat);
                Log.d(TAG, "fromUser : " + seekParams.fromUser);
                Log.d(TAG, "thumbPosition : " + seekParams.thumbPosition);
                Log.d(TAG, "tickText : " + seekParams.tickText);
                // Dragging to 50 sets RSSI 0x4D and sends PTC_RSSI_THS_VALUE(0x4D). Any other
                // progress value leaves the stored RSSI unchanged, but the command is still sent
                // with it.
                switch (seekParams.progress) {
                    case 50:
                        ralretec.setRssi(0x4D);
                        break;
                    case 100:
                        ralretec.setRssi(0x52);
                        break;
                    case 0:
                        ralretec.setRssi(0x49);
                        break;
                }
                byte[] rssiTh = DeviceCommand.PTC_RSSI_THS_VALUE(ralretec.getRssi());
                sendChunk(rssiTh);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        sliderView2.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.d(TAG, "seekbar : " + seekParams.seekBar);
                Log.d(TAG, "progress: " + seekParams.progress);
                Log.d(TAG, "progressFloat : " + seekParams.progressFloat);
                Log.d(TAG, "fromUser : " + seekParams.fromUser);
                Log.d(TAG, "thumbPosition : " + seekParams.thumbPosition);
                Log.d(TAG, "tickText : " + seekParams.tickText);
                // Mirrors the RSSI slider. For example, 100 sets security 60 and sends
                // PTC_ACCEL_VALUE(60); other positions resend the previous security value.
                switch (seekParams.progress) {
                    case 50:
                        ralretec.setSecurity(40);
                        break;
                    case 100:
                        ralretec.setSecurity(60);
                        break;
                    case 0:
                        ralretec.setSecurity(20);
                        break;
                }
                byte[] mainSensitive = DeviceCommand.PTC_ACCEL_VALUE(ralretec.getSecurity());
                sendChunk(mainSensitive);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        muteSwitchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
                // Checked sends mute mode 1 and unchecked sends 0.
                byte[] mute = DeviceCommand.PTC_MUTE_MODE(isChecked ? 1 : 0);
                sendChunk(mute);
            }
        });
    }

    /**
     * Triggered by LOCK_CONFIG_BROAD_CAST, which the 11, 19 and 21 replies send. It turns the
     * stored values into widget positions, sets the switch from the mute byte, and then reveals
     * the screen.
     */
    @Receiver(actions = CommonConst.LOCK_CONFIG_BROAD_CAST)
    @UiThread
    void updateView() {
        sliderView1.setProgress(getRssi());
        sliderView2.setProgress(getSensitive());

        // The switch is toggled only when its state differs: mute 0 means unchecked and any other
        // value means checked.
        if (ralretec.getMute() == 0) {
            if (muteSwitchView.isChecked()) {
                muteSwitchView.toggle(false);
            }
        } else {
            if (muteSwitchView.isChecked() == false) {
                muteSwitchView.toggle(true);
            }
        }


        mProgressDialog.cancel();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Inverse of sliderView1's mapping: 0x49 gives 0, 0x4D gives 50 and 0x52 gives 100. Any other
     * value falls back to 0.
     */
    int getRssi() {
        Log.d(TAG, "getRssi: " + ralretec.toString());
        if (ralretec.getRssi() == 0x49) {
            return 0;
        } else if (ralretec.getRssi() == 0x4D) {
            return 50;
        } else if (ralretec.getRssi() == 0x52) {
            return 100;
        }
        return 0;
    }

    /**
     * Maps the stored sensitivity to a slider position: 20 gives 0, 40 gives 50 and 60 gives 100.
     * Other values, including an unset 0, give 0.
     */
    int getSensitive() {
        if (ralretec.getSensitive() == 20) {
            return 0;
        } else if (ralretec.getSensitive() == 40) {
            return 50;
        } else if (ralretec.getSensitive() == 60) {
            return 100;
        }
        return 0;
    }
}
