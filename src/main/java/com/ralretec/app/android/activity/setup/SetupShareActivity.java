/*
 * Finds nearby devices by BLE scan, looks each one up on the server together with the current
 * user's share status, and lists them with a button to ask for sharing. onStart binds
 * BluetoothLeService and starts the scan. Each new matching advertisement is turned into a
 * UserDevice with status NONE and sent as a local broadcast. The receiver, run on the UI thread,
 * calls getDevice, which chains two asynchronous HTTP requests and, when both succeed, appends the
 * result to mUserDevices and refreshes the adapter. onDestroy unbinds the service and stops the
 * scan.
 */
package com.ralretec.app.android.activity.setup;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.CommandGattAttributes;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.DeviceColor;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates SetupShareActivity_ from this class. That subclass sets the layout,
 * binds listView, calls init and registers the local receiver, so the activity has to be started
 * as SetupShareActivity_ for any of that to happen.
 */
@EActivity(R.layout.activity_setup_share)
public class SetupShareActivity extends CommonActivity {

    @ViewById ListView listView;
    DeviceListAdapter deviceListAdapter;
    /**
     * Backing list for DeviceListAdapter, created in init. Rows are added only inside a
     * runOnUiThread block, followed by notifyDataSetChanged.
     */
    List<UserDevice> mUserDevices;

    /**
     * Service connection set up by bindService in onStart. It casts the binder to
     * BluetoothLeService.LocalBinder, so the service must run in this process.
     */
    protected ServiceConnection mShareServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();
            // A failed initialize is only logged; the steps below still run.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // Set even when initialize failed, so onDestroy still unbinds.
            isServiceBound = true;

            // Gives the scan callback fresh lists on every connection, so devices already seen are
            // reported again after a reconnect.
            userDevices = new ArrayList<>();
            bluetoothDevices = new ArrayList<>();

            Log.d(TAG, "서비스 연결 됨: " + pairedUserDevice.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service is lost unexpectedly. Clearing the flag stops onDestroy
            // from calling unbindService.
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };


    /**
     * 주변의 신규 비세쿠를 찾을 때 받을 콜백을 생성한다.
     */
    private ScanCallback newScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice bluetoothDevice = result.getDevice();
            List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();

            // Advertisements without service UUIDs carry no device data and are skipped.
            if (serviceUuids == null) return;
            for (ParcelUuid serviceUuid : serviceUuids) {
                // ParcelUuid.toString gives lowercase hex, so the text is upper-cased before the
                // prefix check.
                String uuid = serviceUuid.toString().toUpperCase();
                if (uuid.startsWith(CommandGattAttributes.BLE_SERVICE_MAC_UUID)) {

                    // Removing the four hyphens leaves 32 hex characters. Characters 8–15 are the
                    // serial, 16–17 the color code and 18–19 the pairing mode. For
                    // 00000000-1111-2222-3333-444444444444 this gives serial 11112222, color 33
                    // and pairing mode 33. The pairing mode is only logged.
                    String macAddr = uuid.replaceAll("-", "");
                    String serialNo = macAddr.substring(8, 16);
                    String pairingMode = macAddr.substring(18, 20);
                    String color = macAddr.substring(16, 18);

                    Log.d("pairingMode", pairingMode + "::" + color);

                    // BluetoothDevice equality is by hardware address, so repeated results from
                    // one device are dropped and it is looked up only once.
                    if (!bluetoothDevices.contains(bluetoothDevice)) {
                        Log.d(TAG, String.valueOf(bluetoothDevice.getName()));
                        bluetoothDevices.add(bluetoothDevice);
                        Device device = new Device();
                        device.setSerialNo(serialNo);
                        device.setRssi(result.getRssi());

                        // Color code "42" becomes BLACK and any other value becomes WHITE. These
                        // strings must be DeviceColor constant names, since getView passes the
                        // color to DeviceColor.valueOf.
                        if (color.equals("42")) {
                            device.setColor("BLACK");
                        } else {
                            device.setColor("WHITE");
                        }

                        UserDevice userDevice = new UserDevice();
                        // Placeholder status. getDevice overwrites it with the status the server
                        // returns.
                        userDevice.setStatus(UserDeviceStatus.NONE);
                        userDevice.setDevice(device);
                        userDevices.add(userDevice);

                        /**
                         * 비세쿠 서버에서 비세쿠 디바이스를 검색한다.
                         */
                        Intent intent = new Intent(CommonConst.NEW_BLUETOOTH_DEVICE);
                        // The broadcast hands the device to newBluetoothDeviecReceiver, which the
                        // generated subclass runs on the UI thread. The receiver reads it back
                        // with getSerializableExtra.
                        intent.putExtra("userDevice", userDevice);
                        LocalBroadcastManager.getInstance(SetupShareActivity.this).sendBroadcast(intent);

                    }
                }
            }
        }
    };

    @AfterViews
    protected void init() {
        // The list is created before the adapter is attached, because getCount reads it straight
        // away.
        mUserDevices = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter();
        listView.setAdapter(deviceListAdapter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous; mShareServiceConnection gets its callback later.
        bindService(intent, mShareServiceConnection, BIND_AUTO_CREATE);

        // The scan is started at once, without waiting for the service connection.
        startScanNewRalretec();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check.
        if (isServiceBound) {
            isServiceBound = false;
            unbindService(mShareServiceConnection);
            Log.d(TAG, "서비스 연결 해제");
        }
        // stopScan finds the scan by the same callback instance that was passed to startScan.
        stopScanNewRalretec();
    }

    /**
     * Ralretec 디바이스를 새로 찾는다.
     */
    public void startScanNewRalretec() {
        // With Bluetooth off the adapter has no scanner, and no scan starts.
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().startScan(newScanCallback);
    }

    /**
     * Uses the same null-scanner guard as startScanNewRalretec. With Bluetooth off there is
     * nothing to stop.
     */
    public void stopScanNewRalretec() {
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().stopScan(newScanCallback);
    }


    /**
     * 서버에서 해당 비세쿠 디바이스를 검색한다.
     */

    void getDevice(UserDevice userDevice) {
        // First of two chained GET requests, keyed by the serial number parsed from the
        // advertisement. OkHttp runs both callbacks on a background thread. A failure at either
        // step shows alertMessage, and the device is not added.
        String url = String.format("%s/device?serial_no=%s", "https://api.vendor.example", userDevice.getDevice().getSerialNo());
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .get()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    // The server's Device replaces the scanned one entirely. From here on, the
                    // serial, color and name come from the server's JSON.
                    Device device = new Gson().fromJson(result, Device.class);
                    userDevice.setDevice(device);
                    Log.d(TAG, "userDevice:" + userDevice.toString());
                    // Gson returns null for a body of JSON null. In that case the device is
                    // treated as not registered, and nothing is added.
                    if (userDevice.getDevice() != null) {
                        Device d = userDevice.getDevice();
                        // Second request: the share status for the logged-in user's id and the
                        // server's serial number.
                        String url = String.format("%s/share/%d/status?serial_no=%s", "https://api.vendor.example", user.getId(), d.getSerialNo());
                        Request request = new Request.Builder()
                                .addHeader("Authorization", authBasic())
                                .get()
                                .url(url)
                                .build();

                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                alertMessage(e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String result = response.body().string();
                                    UserDevice shareStatus = new Gson().fromJson(result, UserDevice.class);
                                    // Only the status is taken from this response; the Device set
                                    // above is kept.
                                    userDevice.setStatus(shareStatus.getStatus());
                                    Log.d(TAG, "userDevice:" + userDevice.toString());
                                    // The list the adapter shows changes, and is notified, on the
                                    // UI thread, hence the hop from the OkHttp thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUserDevices.add(userDevice);
                                            deviceListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // A non-success response is read as an Error JSON, and its
                                    // message is shown. A failure to read the body is only
                                    // printed.
                                    try {
                                        String res = response.body().string();
                                        Error error = new Gson().fromJson(res, Error.class);
                                        alertMessage(error.getMessage());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, "서버에 등록된 장치가 아닙니다.");
                        return;
                    }
                } else {
                    try {
                        String res = response.body().string();
                        Error error = new Gson().fromJson(res, Error.class);
                        alertMessage(error.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void requestShare(String serialNo) {
        // Sends the share request. The row's "requested" look is set locally in getView's click
        // handler, not from this response.
        String url = String.format("%s/share/%d/request?serial_no=%s", "https://api.vendor.example", user.getId(), serialNo);
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .get()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // ResponseBody.string reads the body and closes it. The content is not used.
                    response.body().string();

                } else {
                    try {

                        String res = response.body().string();

                        Error error = new Gson().fromJson(res, Error.class);
                        alertMessage(error.getMessage());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Registered on the local broadcast manager by the generated subclass, which also posts the
     * call to the main thread.
     */
    @Receiver(actions = CommonConst.NEW_BLUETOOTH_DEVICE, local = true)
    @UiThread
    void newBluetoothDeviecReceiver(Intent intent) {
        // The extra must be a UserDevice, as put by the scan callback, or the cast throws.
        UserDevice userDevice = (UserDevice) intent.getSerializableExtra("userDevice");
        getDevice(userDevice);
    }

    /**
     * Draws one row per entry of mUserDevices. It reads the list directly, so the list may change
     * only on the UI thread, followed by notifyDataSetChanged.
     */
    class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserDevices.size();
        }

        @Override
        public UserDevice getItem(int position) {
            return mUserDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.activity_setup_share_device_item, null);

            ImageView deviceImageView = (ImageView) rowView.findViewById(R.id.deviceImageView);
            TextView userNameTextView = (TextView) rowView.findViewById(R.id.userNameTextView);
            final Button shareButton = (Button) rowView.findViewById(R.id.shareButton);
            ImageView arrowImageView = (ImageView) rowView.findViewById(R.id.arrowIamgeView);

            final UserDevice userDevice = mUserDevices.get(position);
            final Device device = userDevice.getDevice();
            // DeviceColor.valueOf throws IllegalArgumentException if the server's color is not a
            // constant name. Only WHITE changes the image; any other color keeps the layout's
            // drawable.
            DeviceColor color = DeviceColor.valueOf(userDevice.getDevice().getColor());
            if (color == DeviceColor.WHITE)
                deviceImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_device_white));
            userNameTextView.setText(userDevice.getDevice().getFriedlyname());

            // The status picks the button. NONE gives a filled, clickable request button. REQUEST
            // gives "requested" with no action. MASTER and SLAVE give an outlined "available"
            // button with no action. Any other status leaves the button as the layout defines it.
            if (userDevice.getStatus() == UserDeviceStatus.NONE) {
                shareButton.setText(getString(R.string.request));
                shareButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_fill));
                shareButton.setTextColor(Color.WHITE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the request, then switches the button to the "requested" look.
                        // Removing the listener stops a second request from this row view.
                        requestShare(device.getSerialNo());
                        shareButton.setText(getString(R.string.requested));
                        shareButton.setBackground(null);
                        shareButton.setTextColor(Color.BLACK);
                        shareButton.setOnClickListener(null);
                    }
                });
            }
            else if (userDevice.getStatus() == UserDeviceStatus.REQUEST) {
                shareButton.setText(getString(R.string.requested));
                shareButton.setBackground(null);
                shareButton.setTextColor(Color.BLACK);
                shareButton.setOnClickListener(null);
            }
            else if (userDevice.getStatus() == UserDeviceStatus.MASTER) {
                shareButton.setText(getString(R.string.available));

                shareButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                shareButton.setTextColor(getResources().getColor(R.color.text_color_active));
                shareButton.setOnClickListener(null);
            }
            else if (userDevice.getStatus() == UserDeviceStatus.SLAVE) {
                shareButton.setText(getString(R.string.available));

                shareButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                shareButton.setTextColor(getResources().getColor(R.color.text_color_active));
                shareButton.setOnClickListener(null);
            }
            return rowView;
        }
    }
}
