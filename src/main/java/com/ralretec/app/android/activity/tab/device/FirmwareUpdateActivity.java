/*
 * Updates the paired device's firmware over BLE DFU, driven by a chain of callbacks and
 * broadcasts. init fetches the latest firmware info into mFirmware and binds BluetoothLeService.
 * The update button checks lock, version and battery, downloads the zip on a worker thread, writes
 * the DFU-mode command and disconnects 500 ms later. The GATT receiver answers that disconnect by
 * clearing the shared Ralretec state and scanning for "DfuTarg"; the scan callback connects to it,
 * and service discovery broadcasts DFU_START, which dfu turns into a DfuServiceInitiator run on
 * the downloaded zip. Progress is shown through a listener registered only between onResume and
 * onPause.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.ActivityOptions;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.tab.device.dfu.DfuService;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.Firmware;
import com.ralretec.app.android.util.ByteUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

/**
 * <p>BLE DFU 기능으로 펌웨어를 업데이트한다</p>
 * <p>1. DFU 모드로 진입 명령을 전송한다</p>
 * <p>2. BLE 연결을 해제시킨다</p>
 * <p>3. 블루투스 스캐너가 실행되고 DfuTarg를 찾는다</p>
 * <p>4. DfuTarg에 연결을 한다.</p>
 * <p>5. 펌웨어 업데이트를 한다</p>
 */
@EActivity(R.layout.activity_firmware_update)
public class FirmwareUpdateActivity extends CommonActivity {

    // UI
    @ViewById
    TextView usernameTextView;
    @ViewById
    TextView tCurrentVersionTextView;
    @ViewById
    TextView tLastestVersionTextView;
    @ViewById
    TextView contentTextView;
    @ViewById
    ProgressBar progressBar;
    @ViewById
    Button doneButton;

    /**
     * downloadFirmwareFile writes to this name and dfu hands the same name to setZip, both under
     * getFilesDir, so the two paths always point at one file.
     */
    final String FRIMWARE_FILE_NAME = "ralretec.firmware.zip";  //다운받을 펌웨어 파일명

    // 서버로 부터 내려 받은 펌웨어 정보
    Firmware mFirmware;

    // 서비스 커넥션
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        // Takes the service from the LocalBinder; mBluetoothLeService is later used by the
        // dialog's write and disconnect and by the scan callback's connect.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();

            // 블루투스 서비스를 초기화한다
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            // The flag is set even when initialize fails, so it records only that the binder
            // arrived.
            isServiceBound = true;
            Log.d(TAG, "서비스 연결 됨: " + pairedUserDevice.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mBluetoothLeService keeps its last reference.
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // init bound the service and registered the receiver: both are released whether or not
        // the service has connected since, and a DFU scan still running is stopped.
        isServiceBound = false;

        unbindService(mServiceConnection);
        unregisterReceiver(dfuGattUpdateReceiver);
        // getBluetoothLeScanner returns null while Bluetooth is off, so both the adapter and the
        // scanner are checked before stopScan.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(dfuScanCallback);
        }

        Log.d(TAG, "서비스 연결 해제");
    }

    @AfterViews
    protected void init() {
        // Runs once the injected views exist. The version request goes out first and answers
        // asynchronously; the bind and receiver registration that follow are the ones onDestroy
        // releases unconditionally.
        setTitle(R.string.firmware_update);
        ralretec = Ralretec.getInstance();
        Log.d("ralretec", ralretec.toString());

        // init runs on the UI thread, so this Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usernameTextView.setText(
                        String.format("%s's ralretec", user.getUsername())
                );
            }
        });

        getVersion();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(dfuGattUpdateReceiver, makeGattUpdateIntentFilter());

        contentTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Receives every advertisement while the scan runs; results whose device reports no name are
     * dropped before the name check.
     */
    private ScanCallback dfuScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            final BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();

            if (deviceName == null) {
                return;
            }
            Log.d(TAG, "name: "   + deviceName);

            // Exact, case-sensitive match on the name the device uses in DFU mode.
            if (deviceName.equals("DfuTarg")) {
                // The first DfuTarg found ends the scan, so it is connected once.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(dfuScanCallback);
                // The DFU-mode device replaces pairedBluetoothDevice, and dfu later reads its
                // address and name for the initiator. The connect result is only logged; the flow
                // continues when the receiver sees ACTION_GATT_SERVICES_DISCOVERED.
                pairedBluetoothDevice = device;

                boolean isConnected = mBluetoothLeService.connect(pairedBluetoothDevice.getAddress());
                Log.d(TAG, "isConnected " + isConnected);
            }
        }
    };

    /**
     * DFU 모드의 디바이스를 스캔한다
     */
    public void startScanDfuRalretec() {
        // Called from the receiver when the GATT link drops after the DFU-mode command.
        Log.d(TAG, "DFU 모드 스캔");
        // With Bluetooth off the adapter has no scanner, and no scan starts.
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().startScan(dfuScanCallback);
    }

    /**
     * 펌웨어 업데이트 버튼 클릭
     */
    @Click(R.id.doneButton)
    void doneButton() {
        // 잠금 해제 상태가 아니면 업데이트가 불가능하다
        if (ralretec.getLock() != 2) {
            // Only a lock value of 2 passes; any other value stops here before the version and
            // battery checks.
            alertMessage(getString(R.string.please_try_after_unlocking));
            return ;
        }

        // 현재 펌웨어 버전과 서버에서 받은 펌웨어의 버전정보가 같다면 업데이트를 할 수 없다
        if (mFirmware != null && ralretec.getVersion().equals(mFirmware.getVersion())) {
            // While mFirmware is still null this check is skipped; the dialog's positive handler
            // turns that case away instead.
            alertMessage(getString(R.string.the_firmware_version_is_the_same));
            return ;
        }

        // 배터리가 50퍼센트 미만인 경우 업데이트를 할 수 없다
        if (ralretec.getBattery() < 50) {
            // The threshold is strict: a battery of 49 is refused, 50 passes.
            alertMessage(getString(R.string.the_ralretec_battery_is_ow));
            return ;
        }

        // Nothing is downloaded or sent to the device until the user confirms this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.firmware_update));
        builder.setMessage(R.string.please_keep_within_50cm);
        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // mFirmware stays null if the version request failed or has not answered yet.
                if (mFirmware == null) {
                    alertMessage(getString(R.string.firmware_version_check_failed));
                    return ;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Disabling the button keeps a second tap from starting another download
                        // and DFU command while this one runs.
                        doneButton.setEnabled(false);
                        doneButton.setTextColor(Color.WHITE);
                        doneButton.setText(getString(R.string.firmware_downloading));
                    }
                });

                // The download uses blocking network I/O, which Android refuses on the main
                // thread, so it runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Blocks until the whole file is written; false means an exception
                        // occurred somewhere along the way.
                        boolean isSuccess = downloadFirmwareFile(mFirmware.getUrl());
                        if (!isSuccess) {
                            alertMessage(getString(R.string.firmware_download_failed));
                            // The button comes back so that the update can be tried again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doneButton.setEnabled(true);
                                    doneButton.setText(getString(R.string.update));
                                }
                            });
                            return ;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doneButton.setText(getString(R.string.entering_dfu));
                            }
                        });

                        // DFU모드로 변경하고 DFU Dervice를 통해서 펌웨어 변경
                        byte[] dfuCommand = DeviceCommand.PTC_DFU_MODE();
                        // Sends the DFU-mode command over the current connection.
                        mBluetoothLeService.writeCharacteristic(dfuCommand);
                        // The disconnect waits 500 ms so that the write can go out first. The
                        // resulting ACTION_GATT_DISCONNECTED is what starts the DfuTarg scan.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothLeService.disconnect();
                            }
                        }, 500L);
                    }
                }).start();
            }
        });
        // Cancelling only closes the dialog; the button and the device are left untouched.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * DFU 서비스를 설정하고 펌웨어 업데이트를 시작한다
     */
    @Receiver(actions = CommonConst.DFU_START)
    void dfu() {
        // DFU options come from the default SharedPreferences. Unset keys fall back to keepBond
        // false, forceDfu false, and packet receipt notifications on only below Android 6.0 (API
        // 23).
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);
        final boolean forceDfu = preferences.getBoolean("settings_assume_dfu_mode", false);
        final boolean enablePRNs = preferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        int numberOfPackets = DfuServiceInitiator.DEFAULT_PRN_VALUE;
        final String sNumberOfPackets = preferences.getString("settings_number_of_packets", String.valueOf(DfuServiceInitiator.DEFAULT_PRN_VALUE));
        // A value that does not parse keeps DEFAULT_PRN_VALUE: "abc" leaves the default, while
        // "10" gives 10.
        try {
            numberOfPackets = Integer.parseInt(sNumberOfPackets);
        } catch (final NumberFormatException e) {
        }

        // DFU 서비스 설정
        final BluetoothDevice device = pairedBluetoothDevice;
        // Without a device address no DFU can start, so the user is asked to pair instead.
        if (device != null && device.getAddress() != null) {
            final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                    .setDeviceName(device.getName())
                    .setKeepBond(keepBond)
                    .setForceDfu(forceDfu)
                    .setPacketsReceiptNotificationsEnabled(enablePRNs)
                    .setPacketsReceiptNotificationsValue(numberOfPackets)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // Same file that downloadFirmwareFile wrote, so the download must have finished before
            // DFU_START arrives.
            String path = new File(getFilesDir(), FRIMWARE_FILE_NAME).getPath();
            final DfuServiceInitiator init = starter.setZip(path);

            // 안드로이드 8.0 (Oreo) 이상에서는 포그라운드로 실행하지 않고 알림을 끈다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                init.setForeground(false);
                init.setDisableNotification(true);
            }

            // Limits the update to the application part of the zip.
            init.setScope(DfuServiceInitiator.SCOPE_APPLICATION);
            // Launches DfuService; its progress reaches mDfuProgressListener only while this
            // activity is resumed.
            init.start(mContext, DfuService.class);
        } else {
            alertMessage("Please pair with ralretec.");
        }
    }

    /**
     * 펌웨어 버전을 받아와서 UI를 구성한다
     */
    void getVersion() {
        // A GET for the latest firmware info. enqueue runs the callbacks on an OkHttp worker
        // thread, which is why view changes below go through runOnUiThread.
        Request request = new Request
                .Builder()
                .get()
                .url("https://api.device-maker.example/device/firmware")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures surface only as the exception's message; mFirmware then stays
                // null.
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBodyString = response.body().string();

                    // The parsed result is what doneButton and its dialog read later.
                    mFirmware = new Gson().fromJson(responseBodyString, Firmware.class);

                    // 서버에서 받은 최신 펌웨어 버전 정보를 화면에 표시한다
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // replaceAll swaps every "-" in the resource text for the version: a
                            // text "Current: -" with version "1.2" would read "Current: 1.2".
                            tCurrentVersionTextView.setText(
                                    getString(R.string.current).replaceAll("-", ralretec.getVersion())
                            );
                            tLastestVersionTextView.setText(
                                    getString(R.string.latest).replaceAll("-", mFirmware.getVersion())
                            );
                            contentTextView.setText(
                                    mFirmware.getMessage()
                            );

                            // 만약 버전 정보가 동일하다면 progress bar와 버튼을 화면에서 떼어낸다
                            if (ralretec.getVersion().equals(mFirmware.getVersion())) {
                                progressBar.setVisibility(View.GONE);
                                doneButton.setVisibility(View.GONE);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                doneButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    try {
                        String responseBodyString = response.body().string();

                        // Non-success responses are parsed as an Error body, and its message is
                        // shown.
                        Error error = new Gson().fromJson(responseBodyString, Error.class);
                        alertMessage(error.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * 펌웨어 파일을 다운로드 받는다
     * @param path firmware file url
     */
    public boolean downloadFirmwareFile(String path) {
        try {
            // Any earlier file under the same name is deleted first, so the DFU step cannot pick
            // up a leftover zip under this name.
            File root = getFilesDir();
            File firmwareFile = new File(root, FRIMWARE_FILE_NAME);

            // 이전에 내려 받은 파일이 있다면 삭제하고 다시 받아온다
            if (firmwareFile.exists()) {
                Log.d(TAG, "파일 있음");
                firmwareFile.delete();
            }

            URL url = new URL(path);
            // The cast assumes an https URL. For a plain http URL the cast throws
            // ClassCastException, which the outer catch turns into false.
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            // Both streams and the connection are closed, also when the download fails midway.
            try (InputStream is = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(firmwareFile)) {

                // Copies in 1024-byte chunks until read returns -1. A 2500-byte file is written as
                // 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int len1;
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Downloader", e.getMessage());

            return false;
        }
    }

    /**
     * Receives events from DfuService. Most callbacks only log; the visible effects are the button
     * text, the progress bar and the completion path.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d(TAG, "연결 중");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d(TAG, "시작 됨");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Button text changes once DFU begins, after the downloading and entering-DFU
                    // texts set earlier.
                    doneButton.setText(getString(R.string.updating));
                }
            });
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d(TAG, "DFU 활성화");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d(TAG, "펌웨어 유효성 검사 중");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d(TAG, "해제 됨");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // On success the main screen opens with a scene transition, and finishAndRemoveTask
            // removes this whole task from recents.
            alertMessage(getString(R.string.update_completed));

            // 태스크를 종료하고 메인화면으로 넘어간다
            Intent intent = new Intent(mActivity, MainActivity_.class);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity);
            ActivityCompat.startActivity(mActivity, intent, options.toBundle());

            finishAndRemoveTask();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d(TAG, "취소됨");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d(TAG, "percent:" + percent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The percent from the DFU service goes straight into the progress bar.
                    progressBar.setProgress(percent);
                }
            });
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Errors are only logged; the button stays disabled and keeps its last text.
            Log.d(TAG, "에러에러:" + message);
        }
    };

    /**
     * Registered in init and unregistered in onDestroy; it moves the flow from disconnect to scan
     * and from service discovery to DFU.
     */
    protected final BroadcastReceiver dfuGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "dfuGattUpdateReceiver action: " + action);

            switch (action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    Log.d(TAG, "dfuGattUpdateReceiver: BLE 연결 됨");

                    break;

                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    Log.d(TAG, "dfuGattUpdateReceiver: BLE 연결 해제");
                    // The shared singleton is marked disconnected with an empty version and stored
                    // back, so other screens read the new state.
                    ralretec.setVersion("");
                    ralretec.setConnected(false);
                    Ralretec.setInstance(ralretec);

                    // 디바이스 연결 해제 상태를 브로드캐스트한다
                    Intent statusBroadcastIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    // Other screens learn of the disconnect through this status broadcast and the
                    // menu reload broadcast after it.
                    statusBroadcastIntent.putExtra("user.device", pairedUserDevice);
                    statusBroadcastIntent.putExtra("user.ralretec", ralretec);
                    sendBroadcast(statusBroadcastIntent);

                    Intent menuChangedIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                    sendBroadcast(menuChangedIntent);

                    // DFU 모드로 변경된 디바이스를 스캔한다
                    startScanDfuRalretec();

                    break;

                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 서비스들 발견 됨");
                    // Service discovery after connecting to DfuTarg is the trigger; dfu picks up
                    // this broadcast through its @Receiver.
                    Intent dfuIntent = new Intent(CommonConst.DFU_START);
                    sendBroadcast(dfuIntent);

                    break;

                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    // Incoming data is only logged as hex here.
                    final byte[] txValue = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    Log.d(TAG, "mGattUpdateReceiver: " + ByteUtil.bytesToHex(txValue));

                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means progress events that arrive while
        // the activity is paused are never delivered.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }
}
