/*
 * Serves as the shared base for this app's screens: it holds the user, paired-device and
 * device-status singletons, runs Bluetooth LE scans, and decodes device notifications. A scan
 * started by startScan reports to scanCallback, which acts according to mPairingMode: it lists new
 * or shared devices, connects to the paired device by serial number, or connects to a
 * firmware-update target. Replies arrive through mNewGattUpdateReceiver, which writes the decoded
 * values into the Ralretec singleton and rebroadcasts app-level intents so that screens refresh.
 * The rest covers token refresh and profile loading over OkHttp, toasts posted to the UI thread,
 * image loading and navigation helpers.
 */
package com.ralretec.app.android.activity.common;

import android.Manifest;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.IntroActivity_;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.WebViewActivity_;
import com.ralretec.app.android.alarm.AlarmUtils;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.CommandGattAttributes;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.AuthError;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.OAuth;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.ralretec.app.android.handler.BackPressCloseHandler;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.ralretec.app.android.util.ByteUtil;
import com.ralretec.app.android.util.CircleTransform;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommonActivity extends BaseActivity {
    /**
     * Media type for JSON request bodies, with the charset made explicit.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    protected BackPressCloseHandler backPressCloseHandler;
    protected InputMethodManager imm;
    protected DelayedProgressDialog mProgressDialog;
    protected User user;
    /**
     * Taken from the UserDevice singleton in onCreate, and replaced by getMyInfo and by the
     * CONNECT scan branch. Scans and status packets both read it.
     */
    protected UserDevice pairedUserDevice;
    protected Ralretec ralretec;
    private static final int REQUEST_ENABLE_BT = 1;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeService mBluetoothLeService;
    /**
     * Read by scanCallback on every result. startScan sets it, and until then it is CONNECT.
     */
    PairingMode mPairingMode = PairingMode.CONNECT;
    public BluetoothDevice pairedBluetoothDevice;
    /**
     * Created by startScan when missing and never cleared here. It works as the duplicate filter
     * for setup scans, so a device already in the list is not announced twice, even in a later
     * scan.
     */
    protected List<BluetoothDevice> bluetoothDevices;
    /**
     * Filled in step with bluetoothDevices, one UserDevice with status NONE for each device found.
     */
    protected List<UserDevice> userDevices;
    protected boolean isServiceBound = false;
    boolean isConnecting = false;
    /**
     * Set to true after any non-empty data packet is handled, including packets whose first byte
     * matches no case.
     */
    boolean isBleResponse = false;

    /**
     * True only between onResume and onPause. The receiver reads it to choose between vibrating in
     * the foreground and posting a notification in the background.
     */
    protected boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The field setup below must follow super.onCreate, so that the Context-based services
        // used by initBluetooth and TedPermission are available.
        super.onCreate(savedInstanceState);
        backPressCloseHandler = new BackPressCloseHandler(this);
        isConnecting = false;
        mProgressDialog = new DelayedProgressDialog();
        user = User.getInstance();
        pairedUserDevice = UserDevice.getInstance();
        ralretec = Ralretec.getInstance();
        initBluetooth();
        initPermission();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Works on a copy, so the Configuration object passed in by the system is not modified
        // when fontScale is reset.
        newConfig = new Configuration(newConfig);
        adjustFontScale(getApplicationContext(), newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Pins text scaling to 1 so that the user's system font size does not change layouts. With
     * fontScale 1.3 and density 2.0, fontScale becomes 1 and scaledDensity becomes 2.0, so one sp
     * equals one dp. A configuration already at 1 is left untouched.
     */
    public static void adjustFontScale(Context mContext, Configuration configuration) {
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // Recomputed from the display metrics that were just refreshed, since the sp-to-pixel
            // factor is scaledDensity.
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            mContext.getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Receives results from every scan started by startScan. Each result is handled according to
     * the mPairingMode in effect at that moment, so changing the mode during a scan changes how
     * later results are treated.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("mPairingMode", mPairingMode.name());
            BluetoothDevice device = result.getDevice();

            if (mPairingMode == PairingMode.SETUP_NEW) {
                // Only devices that advertise service UUIDs are considered. A result with no UUID
                // list is dropped.
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                if (uuids == null) return;
                for (ParcelUuid uuid : uuids) {
                    String strUuid = uuid.toString().toUpperCase();
                    // the advertised service UUID carries serial number, color and pairing mode
                    if (strUuid.startsWith(CommandGattAttributes.BLE_SERVICE_MAC_UUID) == true) {
                        // With dashes removed the UUID is 32 hex characters. For an example string
                        // XXXXXXXX1234ABCD42AA..., characters 8–15 give serial "1234ABCD", 16–17
                        // give color "42" and 18–19 give mode "AA".
                        String targetMac = strUuid.replaceAll("-", "");
                        String serialNo = targetMac.substring(8, 16);
                        String pairingMode = targetMac.substring(18, 20);
                        String color = targetMac.substring(16, 18);
                        Log.d("pairingMode", pairingMode+"::"+color);
                        // In new-device setup, only devices that advertise the pairing mode "AA"
                        // are listed. This returns from the whole callback, not just this UUID.
                        if(!pairingMode.equals("AA")) return;
                        // Uses BluetoothDevice equality, so a device seen again in a later
                        // advertisement is neither added nor broadcast a second time.
                        if (bluetoothDevices.contains(device) == false) {
                            Log.d(TAG, String.valueOf(device.getName()));
                            bluetoothDevices.add(device);
                            Device newDevice = new Device();
                            newDevice.setSerialNo(serialNo);
                            newDevice.setRssi(result.getRssi());
                            // Only the code "42" maps to BLACK. Any other value, including unknown
                            // ones, gives WHITE.
                            if(color.equals("42")) newDevice.setColor("BLACK");
                            else newDevice.setColor("WHITE");
                            UserDevice newUserDevice = new UserDevice();
                            newUserDevice.setStatus(UserDeviceStatus.NONE);
                            newUserDevice.setDevice(newDevice);
                            userDevices.add(newUserDevice);
                            Intent intent=new Intent(CommonConst.NEW_BLUETOOTH_DEVICE);
                            // The UserDevice travels as an Intent extra, so listeners receive it
                            // as a parcel and do not share the list entry.
                            intent.putExtra("userDevice", newUserDevice);
                            sendBroadcast(intent);
                        }
                    }
                }
            } else if (mPairingMode == PairingMode.SETUP_SHARE)  {
                // Same parsing as new-device setup, but without the pairing-mode check, so any
                // advertising device of this service is listed.
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                if (uuids == null) return;
                for (ParcelUuid uuid : uuids) {
                    String strUuid = uuid.toString().toUpperCase();
                    if (strUuid.startsWith(CommandGattAttributes.BLE_SERVICE_MAC_UUID) == true) {
                        String targetMac = strUuid.replaceAll("-", "");
                        String serialNo = targetMac.substring(8, 16);
                        String color = targetMac.substring(16, 18);
                        if (bluetoothDevices.contains(device) == false) {
                            bluetoothDevices.add(device);
                            Device newDevice = new Device();
                            newDevice.setSerialNo(serialNo);
                            newDevice.setRssi(result.getRssi());
                            if(color.equals("42")) newDevice.setColor("BLACK");
                            else newDevice.setColor("WHITE");
                            UserDevice newUserDevice = new UserDevice();
                            newUserDevice.setStatus(UserDeviceStatus.NONE);
                            newUserDevice.setDevice(newDevice);
                            userDevices.add(newUserDevice);
                            Log.d(TAG, newUserDevice.toString());
                            Intent intent=new Intent(CommonConst.NEW_BLUETOOTH_DEVICE);
                            intent.putExtra("userDevice", newUserDevice);
                            sendBroadcast(intent);
                        }
                    }
                }
            } else if (mPairingMode == PairingMode.CONNECT) {
                // Reconnects to the already-paired device by comparing the serial number parsed
                // from the advertisement with the stored one.
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                if (uuids == null) return;
                for (ParcelUuid uuid : uuids) {
                    String strUuid = uuid.toString().toUpperCase();
                    if (strUuid.startsWith(CommandGattAttributes.BLE_SERVICE_MAC_UUID) == true) {
                        String targetMac = strUuid.replaceAll("-", "");
                        String serialNo = targetMac.substring(8, 16);
                        // With no paired device or device record, there is nothing to match, so
                        // the result is ignored.
                        if (pairedUserDevice == null) return;
                        if (pairedUserDevice.getDevice() == null) return;
                        if (serialNo.equals(pairedUserDevice.getDevice().getSerialNo()) == true) {
                            Log.d(TAG, "serialNo: "+serialNo);
                            pairedUserDevice = UserDevice.getInstance();
                            pairedBluetoothDevice = device;
                            // The RSSI of the matching advertisement is stored as the device's
                            // coverage value.
                            ralretec.setCoverage(result.getRssi());
                            if (mBluetoothLeService != null) {
                                // The connection uses the MAC address of the scanned device, not
                                // the serial number. The scan keeps running after this.
                                boolean isConnected = mBluetoothLeService.connect(pairedBluetoothDevice.getAddress());
                                Log.d(TAG, "isConnected " + isConnected);
                            }
                            // Stops checking the remaining UUIDs once the paired device is found.
                            break;
                        }
                    }
                }
            } else if (mPairingMode == PairingMode.DFU)  {
                // In firmware-update mode, devices are matched only by the advertised name
                // "DfuTarg". Unnamed devices are skipped.
                String deviceName = device.getName();
                if (deviceName == null) return;
                if (deviceName.equals("DfuTarg")) {
                    pairedBluetoothDevice = device;
                    boolean isConnected = mBluetoothLeService.connect(pairedBluetoothDevice.getAddress());
                    Log.d(TAG, "isConnected " + isConnected);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * Starts scanning with scanCallback in the given mode; the setup lists are made when missing.
     */
    protected void startScan(PairingMode pairingMode) {
        // The mode is set before the scan starts, so the first result is already handled in the
        // new mode.
        mPairingMode = pairingMode;
        if (bluetoothDevices == null) bluetoothDevices = new ArrayList<>();
        if (userDevices == null) userDevices = new ArrayList<>();
        // With Bluetooth off the adapter has no scanner, and no scan starts.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    /**
     * Must pass the same scanCallback instance that startScan used, because the LE scanner
     * identifies the scan by its callback.
     */
    protected void stopScan() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Decodes data from BluetoothLeService. The first byte of the payload selects the packet type,
     * and the remaining bytes hold its fields. Connection events are received but change nothing
     * here.
     */
    protected final BroadcastReceiver mNewGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, action);
            switch (action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    break;
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    final byte[] bytes = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    // Empty or missing payloads are dropped before bytes[0] is read.
                    if (bytes == null || bytes.length == 0) break;
                    Log.d(TAG, "mNewGattUpdateReceiver: " + ByteUtil.bytesToHex(bytes));
                    switch (bytes[0]) {
                        case 0x01://PRT_STAT
                            // A status packet needs seven bytes, indexes 0 through 6. Shorter
                            // packets skip the update but still reach the trailing store below.
                            if (bytes.length < 7) break;
                            // The lock value is captured before the overwrite, so that a change
                            // can be detected after the fields are updated.
                            int old_lock = ralretec.getLock();
                            // These use return rather than break, so the trailing singleton store
                            // and the isBleResponse flag are skipped when no device is paired.
                            if (pairedUserDevice == null) return;
                            if (pairedUserDevice.getDevice() == null) return;
                            ralretec.setDevice(pairedUserDevice.getDevice().getId());
                            // The id field receives the packet type byte, which is always 0x01 in
                            // this branch.
                            ralretec.setId(bytes[0]);
                            ralretec.setLock(bytes[1]);
                            ralretec.setAutoLock(bytes[2]);
                            ralretec.setBattery(bytes[3]);
                            ralretec.setSensitive(bytes[4]);
                            ralretec.setCharging(bytes[5]);
                            ralretec.setMotion(bytes[6]);
                            // The singleton is stored before broadcasting, so that screens reading
                            // Ralretec.getInstance on receipt see the new values.
                            Ralretec.setInstance(ralretec); //keep updated ralretec
                            Intent statusIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                            sendBroadcast(statusIntent);
                            Intent deviceListIntent = new Intent(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST);
                            sendBroadcast(deviceListIntent);
                            AlarmUtils alarmUtils = AlarmUtils.getInstance();
                            // Feedback is given only on a transition. Repeated status packets with
                            // the same lock value produce no notification or vibration.
                            if (old_lock != ralretec.getLock()) {
                                Log.d("ralretec.getLock()", ralretec.toString());
                                // The value 5 is treated as locked, and any other new value as
                                // unlocked. Locking also requests the cycling list from the
                                // device.
                                if (ralretec.getLock() == 5) {
                                    if(!isActive) {
                                        Log.d(TAG, "Locked");
                                        alarmUtils.showNotification(context, "Locked");
                                    }
                                    byte[] cmd = DeviceCommand.PTC_CYCLING_LIST();
                                    sendChunk(cmd);
                                } else {
                                    if(!isActive) {
                                        Log.d(TAG, "Unlocked");
                                        alarmUtils.showNotification(context, "Unlocked");
                                    }
                                }
                                // In the foreground the user gets a vibration instead of a
                                // notification.
                                if(isActive){
                                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                    // In the Vibrator pattern format, this waits 0 ms, vibrates
                                    // for 1000 ms, then pauses 1000 ms. The repeat index -1 plays
                                    // it once.
                                    long[] pattern = {0, 1000, 1000};
                                    if(vibrator.hasVibrator()) {
                                        Log.d(TAG, "Vibrated!");
                                        vibrator.vibrate(pattern, -1);
                                    }
                                    else Log.d(TAG, "Can Vibrate NO");
                                }
                            }
                            break;
                        case 0x06://PRT_CLEAR_COUNTER
                            alertMessage("It has been initialized.");
                            break;
                        case 0x17://PRT_DASHBOARD_CONFIG
                            if (bytes.length < 4) break;
                            // The two bytes are passed in swapped order, bytes[3] first, so
                            // ByteUtil builds the wheel size from bytes 3 and 2. Byte 1 holds the
                            // direction.
                            byte[] wheelSizeBytes = new byte[]{bytes[3], bytes[2]};
                            int wheelSize = ByteUtil.byteArrayToInt(wheelSizeBytes);
                            ralretec.setDirection(bytes[1]);
                            ralretec.setWheelSize(wheelSize);
                            Intent dashboardIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(dashboardIntent);
                            break;
                        case 0x1F://PTR_AUTHENTICATED
                            // Authentication triggers setup writes in this order: encrypted PIN,
                            // status request for the current user, then time sync. The return
                            // values of sendChunk are not checked.
                            ralretec.setConnected(true);
                            mBluetoothLeService.readFirmware();
                            byte[] encryptPin = DeviceCommand.PTC_ENCRYPT(pairedUserDevice.getDevice().getPin());
                            sendChunk(encryptPin);
                            byte[] statusRequest = DeviceCommand.PTC_STATUS(user.getId());
                            sendChunk(statusRequest);
                            byte[] timeSync = DeviceCommand.PTC_TIME_SYNC();
                            sendChunk(timeSync);
                            // Reads the name through the getter getFriedlyname as it is spelled on
                            // Device.
                            String message = String.format("%s connected", pairedUserDevice.getDevice().getFriedlyname());
                            alertMessage(message);
                            break;
                        case 0x76://PTR_FIRMVERSION
                            // The whole payload, including the type byte 0x76, is decoded as text
                            // with the platform's default charset.
                            String version = new String(bytes);
                            Log.d(TAG, version);
                            ralretec.setVersion(version);
                            Intent menuIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                            sendBroadcast(menuIntent);
                            break;
                    }
                    // Every handled data packet ends by storing the shared state and re-reading
                    // it. This keeps the field and the singleton as the same object.
                    Ralretec.setInstance(ralretec);//keep updated
                    ralretec = Ralretec.getInstance();
                    isBleResponse = true;
                    break;
            }
        }
    };

    /**
     * Builds the filter for mNewGattUpdateReceiver. Actions listed here but missing from its
     * switch, such as services discovered or RSSI, are received and ignored.
     */
    protected static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DESCRIPTOR);
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RSSI");
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.EXTRA_DATA);
        return intentFilter;
    }

    /**
     * BLE support is checked without stopping, so only a missing adapter ends setup. In that case
     * mBluetoothAdapter stays null, which startScan and stopScan guard against.
     */
    private void initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Ble not supported", Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // A disabled adapter only prompts the user with the system enable dialog, under request
        // code REQUEST_ENABLE_BT, and does not wait for the answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Passes the whole array to sendCommand in one call, with no splitting.
     */
    public boolean sendChunk(byte[] bytes) {
        return sendCommand(bytes);
    }

    /**
     * Returns false and shows a toast when the service is not set. Otherwise the result is
     * whatever writeCharacteristic reports.
     */
    private boolean sendCommand(byte[] bytes) {
        if (mBluetoothLeService == null) {
            alertMessage("Please connect with ralretec.");
            return false;
        }
        return mBluetoothLeService.writeCharacteristic(bytes);
    }

    /**
     * Requests fine location and storage write permission through TedPermission when each screen
     * is created. Location is required for BLE scan results on modern Android. A grant is only
     * logged, and a denial shows a toast listing the denied permissions.
     */
    private void initPermission() {
        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "블루투스 연결을 위한 권한이 수락 되었습니다.");
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(getApplicationContext(), "블루투스 연결을 위한 권한 거절되었습니다.\n설정 -> 애플리케이션 -> 권한에서 변경할 수있습니다.\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT)
                        .show();
            }

        };
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("만약 이 권한 요청을 거절 하셨다면 설정 -> 권한에서 켬수 있습니다.")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from OkHttp callbacks and from the
     * broadcast receiver.
     */
    protected void alertMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void openView(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // FLAG_ACTIVITY_NEW_TASK lets the target start as a new task when no existing task matches
        // its affinity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it. A malformed URL reaches Uri.parse
     * without any check.
     */
    protected void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
    }


    /**
     * Opens the in-app web view screen. The screen reads the title and URL from the extras named
     * "title" and "url".
     */
    protected void openWebView(String title, String url) {

        Intent intent = new Intent(this, WebViewActivity_.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected String authBasic() {
        // Builds a bearer Authorization header from the stored access token.
        return String.format("Bearer %s", getAccessToken());
    }

    @Override
    protected String getAccessToken() {
        // The stored "auth" value is the raw token response JSON that refreshToken saves. If it
        // parses to null, this falls back to an empty token instead of throwing.
        String auth = SharedPreferenceHelper.getValue(mContext, "auth");
        OAuth oauth = new Gson().fromJson(auth, OAuth.class);
        return oauth != null ? oauth.getAccess_token() : "";
    }

    public static boolean validateEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        // find is enough here, because the pattern's anchors force the match to cover the whole
        // string.
        return matcher.find();
    }

    protected void imageLoadFromUrl(final String imageURL,
                                    final int width,
                                    final int height,
                                    final int radius,
                                    final ImageView imageView) {
        // Picasso's into must run on the main thread, so the load is posted through runOnUiThread
        // and can be started from network callbacks.
        runOnUiThread(new Runnable() {
            public void run() {
                // The order matters: the image is resized, then cut to a circle with the given
                // radius, and centerCrop fills the target size without distortion.
                Picasso.get()
                        .load(imageURL)
                        .resize(width, height)
                        .transform(new CircleTransform(radius, 0))
                        .centerCrop()
                        .into(imageView);
            }
        });
    }

    protected void imageLoadFromFile(final File file,
                                     final int width,
                                     final int height,
                                     final int radius,
                                     final ImageView imageView) {
        // The same pipeline as imageLoadFromUrl, but the source is a local file.
        runOnUiThread(new Runnable() {
            public void run() {
                Picasso.get()
                        .load(file)
                        .resize(width, height)
                        .transform(new CircleTransform(radius, 0))
                        .centerCrop()
                        .into(imageView);
            }
        });
    }

    /**
     * Focuses editText right away, then after 500 ms moves focus to next and toggles the soft
     * keyboard. The delay lets the first focus change settle before the keyboard is shown.
     */
    protected void setEditTextFocus(EditText editText, EditText next) {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.setFocusable(true);
        editText.requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                next.setFocusable(true);
                next.requestFocus();
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        }, 500);
    }

    /**
     * Exchanges a refresh token for a new token set using the refresh_token grant, authenticated
     * with the client credentials header. The callbacks run on an OkHttp background thread.
     */
    protected void refreshToken(String refreshToken) {
        String basic = authBasic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build();
        Request request = new Request.Builder()
                .addHeader("Authorization", basic)
                .post(formBody)
                .url("https://api.vendor.example/oauth/token")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The raw JSON body is stored as "auth", which getAccessToken later parses,
                    // and then the profile is loaded with the new token.
                    String auth = response.body().string();
                    SharedPreferenceHelper.setValue(mContext, "auth", auth);
                    OAuth oAuth = new Gson().fromJson(auth, OAuth.class);
                    getMyInfo(oAuth.getId(), oAuth.getAccess_token());
                } else {
                    AuthError error = new Gson().fromJson(response.body().string(), AuthError.class);
                    alertMessage(error.getError_description());
                    // On rejection the stored token is cleared and every activity in the task is
                    // closed, then the intro screen starts, so the user must sign in again.
                    finishAffinity();
                    SharedPreferenceHelper.removeValue(mContext, "auth");
                    Intent intent = new Intent(mContext, IntroActivity_.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Loads the user's profile with the given token, updates the shared singletons, and then
     * replaces the task with the main screen.
     */
    void getMyInfo(int id, String accessToken) {
        String basic = authBasic(accessToken);
        Request request = new Request.Builder()
                .addHeader("Authorization", basic)
                .url("https://api.vendor.example/user/" + id)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String info = response.body().string();
                    // This local variable shadows the field, so only the User singleton receives
                    // the new object.
                    User user = new Gson().fromJson(info, User.class);
                    user.setAccessToken(accessToken);
                    User.setInstance(user);//keep updated
                    // Every active device overwrites the paired-device singleton in turn, so the
                    // last active entry in the list wins. With none active, the earlier paired
                    // device is kept.
                    for (UserDevice userDevice : user.getUserDevices()) {
                        Log.d("userDevice", userDevice.toString());
                        if (userDevice.isActive()) {
                            pairedUserDevice = userDevice;
                            UserDevice.setInstance(pairedUserDevice);//keep updated
                            pairedUserDevice = UserDevice.getInstance();
                        }
                    }
                    // The activity is switched on the UI thread. The scene transition starts
                    // before finishAffinity closes the previous screens of the task.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mActivity, MainActivity_.class);
                            ActivityOptions options =
                                    ActivityOptions.makeSceneTransitionAnimation(mActivity);
                            ActivityCompat.startActivity(mActivity, intent, options.toBundle());
                            finishAffinity();
                        }
                    });
                } else {
                    // A failed response only shows the server's message. The user stays on the
                    // current screen.
                    Error error = new Gson().fromJson(response.body().string(), Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }
}
