/*
 * Shows one device's details as a tappable list and runs the actions offered there. onCreate reads
 * the UserDevice and DeviceStatus extras and picks one of two adapter/listener pairs: MASTER gets
 * the full menu (firmware update, PIN change, factory reset, sharing), any other status gets the
 * shared-user menu with a Remove row. Both adapters draw rows by index from the matching menus
 * array, and the click listeners switch on the same indices. A factory reset works in two phases.
 * The reset command goes out over the bound BluetoothLeService and sets deletable, and the GATT
 * receiver's later disconnect broadcast calls removeRalretec, which deletes the share on the
 * server. Server calls go through OkHttp asynchronously and finish the screen on success.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.DeviceColor;
import com.ralretec.app.android.domain.code.DeviceStatus;
import com.ralretec.app.android.util.ByteUtil;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

@EActivity
public class DeviceDetailActivity extends CommonActivity {

    @ViewById
    ListView listView;
    /**
     * Each index is the list position of a row in MasterDeviceAdapter and
     * masterDeviceClickListener. Entry 0 is a placeholder, because row 0 is built as an image row
     * and never shows this text. Entry 1 is a section header.
     */
    String[] masterMenus;
    private MasterDeviceAdapter masterDeviceAdapter;

    /**
     * Indexed the same way as masterMenus: 0 is the header image row, 1 the section header, 2 the
     * master's name and 3 the Remove action.
     */
    String[] slaveMenus;
    private SlaveDeviceAdapter slaveDeviceAdapter;
    /**
     * onCreate treats only MASTER as the owner layout. Any other value, including null when the
     * extra is missing, selects the slave adapter.
     */
    private DeviceStatus deviceStatus;
    /**
     * Set on the reset worker thread after the command is sent. It is read by onBackPressed and by
     * the GATT disconnect branch of the receiver, which clears it before calling removeRalretec.
     */
    boolean deletable = false;

    private UserDevice userDevice;
    public void setUserDevice(UserDevice userDevice) {
        this.userDevice = userDevice;
    }
    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first leaves only the items from device_share in the menu, whatever was added
        // to it before.
        menu.clear();
        getMenuInflater().inflate(R.menu.device_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_device_share:
                Intent intent = new Intent(this, DeviceShareActivity_.class);
                // The share screen gets just the device id, not the whole UserDevice.
                intent.putExtra("device_id", userDevice.getDevice().getId());
                ActivityCompat.startActivity(this, intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        // Back is blocked while a factory reset is pending
        if (deletable) {

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult ");
        // requestCode is not checked, so any RESULT_OK result is read as a PIN change. The only
        // launch for a result shown here is the PIN screen with code 100.
        if (resultCode == RESULT_OK) {
            String pinCode = data.getStringExtra("pin.code");
            Log.d(TAG, "change pin code");
            userDevice.getDevice().setPin(pinCode);
            // Marks the viewed device as the paired one. The connection guards in the master click
            // listener compare serial numbers against this object.
            pairedUserDevice = userDevice;
        }
        // Only one of the two adapters is ever created, so at most one of these calls does
        // anything.
        if (masterDeviceAdapter != null) masterDeviceAdapter.notifyDataSetChanged();
        if (slaveDeviceAdapter != null) slaveDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tab_device_detail);
        masterMenus = new String[]{"Image",
                getString(R.string.device_info),
                getString(R.string.serial_number),
                getString(R.string.firmware_update),
                getString(R.string.change_pin_code),
                getString(R.string.reset_ralretec),
                getString(R.string.share_info)};
        slaveMenus = new String[]{"Image",
                getString(R.string.device_info),
                getString(R.string.master_name),
                getString(R.string.remove)};

        // Both values come from the launching intent as Serializable extras. deviceStatus may stay
        // null, which leads to the slave layout below.
        userDevice = (UserDevice)getIntent().getSerializableExtra("user_device");
        deviceStatus = (DeviceStatus)getIntent().getSerializableExtra("device_status");
        // Returning before any adapter is created means refreshDeviceInfo later sees both adapters
        // null and ignores broadcasts.
        if (userDevice == null) {
            alertMessage("Not found ralretec.");
            finish();
            return;
        }

        setTitle(R.string.title_my_device);

        if (deviceStatus == DeviceStatus.MASTER) {
            masterDeviceAdapter = new MasterDeviceAdapter();
            listView.setAdapter(masterDeviceAdapter);
            listView.setOnItemClickListener(masterDeviceClickListener);
        } else {
            slaveDeviceAdapter = new SlaveDeviceAdapter();
            listView.setAdapter(slaveDeviceAdapter);
            listView.setOnItemClickListener(slaveDeviceClickListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BluetoothLeService.class);
        // The service binding and receiver are set up here and released in onDestroy. The
        // receiver is registered at the first start only (the service is bound after it).
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        if (!isServiceBound) registerReceiver(mDetailGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isServiceBound = false;
        // Both calls throw IllegalArgumentException when the screen closed before onStart ran.
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mDetailGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
        }
        Log.d(TAG, "DeviceDetailActivity 서비스 연결 해제");
    }



    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder is the service's LocalBinder, so the service object is used directly from
            // this activity.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();
            
            // An initialize failure is only logged, and isServiceBound is still set to true just
            // below.
            if ( ! mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            isServiceBound = true;
            
            Log.d(TAG, "DeviceDetailActivity 서비스 연결 됨: " + pairedUserDevice.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            isServiceBound = false;
            Log.d(TAG, "DeviceDetailActivity 서비스 연결 해제");
        }
    };


    AdapterView.OnItemClickListener masterDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions match masterMenus: 3 firmware update, 4 PIN change, 5 factory reset, 6
            // sharing info. Taps on rows 0 to 2 do nothing.
            switch (position) {
                case 3:
                    // The device-changing actions at positions 3 to 5 need a paired device whose
                    // link is up. Each failed check shows the same "please connect" message.
                    if (pairedUserDevice == null
                            || pairedUserDevice.getDevice() == null
                            || ralretec.isConnected() == false
                            ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    // The connection must also be to this very device. For example, viewing serial
                    // A while paired with serial B stops here, even though ralretec reports a
                    // connection.
                    if (!userDevice.getDevice().getSerialNo()
                            .equals(pairedUserDevice.getDevice().getSerialNo()) ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    Intent intent = new Intent(mActivity, FirmwareUpdateActivity_.class);
                    intent.putExtra("user_device", userDevice);
                    startActivity(intent);
                    break;
                case 4:
                    if (pairedUserDevice == null
                            || pairedUserDevice.getDevice() == null
                            || ralretec.isConnected() == false
                            ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    if (!userDevice.getDevice().getSerialNo()
                            .equals(pairedUserDevice.getDevice().getSerialNo()) ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    Intent pinCodeIntent = new Intent(getApplicationContext(), PinCodeActivity_.class);
                    pinCodeIntent.putExtra("device_id", userDevice.getDevice().getId());
                    // Request code 100 brings the new PIN back through onActivityResult, which
                    // stores it and refreshes the list.
                    startActivityForResult(pinCodeIntent, 100);
                    break;
                case 5:
                    if (pairedUserDevice == null
                            || pairedUserDevice.getDevice() == null
                            || ralretec.isConnected() == false
                            ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    if (!userDevice.getDevice().getSerialNo()
                            .equals(pairedUserDevice.getDevice().getSerialNo()) ) {
                        alertMessage(getString(R.string.please_connect_with_ralretec));
                        return;
                    }
                    // Beyond the connection checks, reset also requires ralretec.getLock() to
                    // equal 2. Any other value shows the unlock message.
                    if (ralretec.getLock() != 2) {
                        alertMessage(getString(R.string.please_try_after_unlocking));
                        return;
                    }
                    // The "reset" attribute marks each stage: 1 when the user taps reset, 2 when
                    // removeRalretec sends the server delete, 3 when the server confirms it.
                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                            .putCustomAttribute("reset", "1")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("ralretec",String.valueOf(ralretec.getDevice()))
                    );
                    reset();
                    break;
                case 6:
                    // Sharing info needs no Bluetooth connection, so this case skips the checks
                    // above.
                    Intent sharedIntent = new Intent(mActivity, DeviceSharedInfoActivity_.class);
                    sharedIntent.putExtra("user_device", userDevice);
                    startActivity(sharedIntent);
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener slaveDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only row 3, the Remove entry, reacts to taps in the slave list.
            switch (position) {
                case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetailActivity.this);
                builder.setTitle(getString(R.string.remove_device));
                builder.setMessage(getString(R.string.you_can_no_longer_control_the_ralretec));

                builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes the UserDevice record's own id, not getDevice().getId().
                        release(userDevice.getId());
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                    break;
            }
        }
    };


    /**
     * Asks for confirmation, then sends the factory-reset command. The server-side delete does not
     * happen here. It runs later, in removeRalretec, once the GATT link drops while deletable is
     * true.
     */
    void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.are_you_sure_you_want_to_delete_this_ralretec));
        builder.setMessage(getString(R.string.if_you_delete_it_you_can_not_recover_it));

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                // sendChunk and the follow-up steps run on a new thread, not on the thread that
                // handles the dialog click.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The factory-reset command is built from the current user's id.
                        byte[] cmd = DeviceCommand.PTC_FACTORY_RESET(user.getId());
                        boolean result = sendChunk(cmd);
                        if (!result) {
                            alertMessage(getString(R.string.reset_failed));
                            Answers.getInstance().logCustom(new CustomEvent("device detail")
                                    .putCustomAttribute("reset error", "1")
                                    .putCustomAttribute("user", String.valueOf(user.getId()))
                                    .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice()))
                            );

                            // On a failed send, deletable stays false, so the disconnect that
                            // follows does not start the server delete.
                            mBluetoothLeService.disconnect();
                            finish();
                            return;
                        }

                        dialogInterface.dismiss();
                        // The device entry is removed once the GATT connection drops
                        deletable = true;
                    }
                }).start();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void release(int deviceId) {
        // Sends an authenticated DELETE to /share/{userId}/release/{id}. The callbacks run when
        // OkHttp completes the call, not on return from release.
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic()).delete()
                .url("https://api.vendor.example/share/" + user.getId() + "/release/" + deviceId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On success the screen closes and CHANGE_DEVICE_INFO goes out so other receivers
                // can reload their device lists. This activity's own handler does nothing with it,
                // because the broadcast has no "device" extra.
                if (response.isSuccessful()) {
                    response.close();
                    finish();
                    Intent intent = new Intent(CommonConst.CHANGE_DEVICE_INFO);
                    sendBroadcast(intent);
                } else {
                    // A non-2xx body is parsed as an Error JSON object, and its message is shown
                    // to the user.
                    try {
                        String body = response.body().string();
                        Gson gson = new Gson();
                        Error error = gson.fromJson(body, Error.class);
                        alertMessage(error.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
        });
    }

    @Receiver(actions = CommonConst.CHANGE_DEVICE_INFO)
    void refreshDeviceInfo(Intent intent) {
        // Both adapters are null only when onCreate returned early because the user_device extra
        // was missing.
        if (slaveDeviceAdapter == null && masterDeviceAdapter == null) {
            return;
        }
        Device changeDevice = (Device)intent.getSerializableExtra("device");
        // Broadcasts without a "device" extra, like those sent by release and removeRalretec, leave
        // the screen unchanged.
        if (changeDevice != null) {
            // The new Device replaces the one inside userDevice. Every later getView reads from
            // it, so the refresh shows its name, color, serial and PIN.
            userDevice.setDevice(changeDevice);
            // deviceStatus selects the same adapter that onCreate created, so the adapter notified
            // here is never null.
            if (deviceStatus == DeviceStatus.MASTER) {
                masterDeviceAdapter.notifyDataSetChanged();
            } else {
                slaveDeviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row count comes from masterMenus (seven rows). getItem and getItemId return placeholders,
     * because clicks are dispatched on position alone.
     */
    class MasterDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return masterMenus.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView;
            switch (position) {
                case 0:
                    rowView = getLayoutInflater().inflate(R.layout.list_device_image, null);
                    ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
                    TextView deviceNameTextView = (TextView)rowView.findViewById(R.id.deviceNameTextView);
                    deviceNameTextView.setText(userDevice.getDevice().getFriedlyname());
                    Button button = (Button)rowView.findViewById(R.id.editButton);
                    button.setText(getString(R.string.edit));

                    // valueOf needs the stored color string to match a DeviceColor constant name
                    // exactly. Only WHITE swaps the image; other colors keep the layout's default
                    // drawable.
                    if (DeviceColor.valueOf(userDevice.getDevice().getColor()) == DeviceColor.WHITE) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_device_white));
                    }

                    // The edit screen gets only the device id. Changes come back through
                    // CHANGE_DEVICE_INFO broadcasts, which refreshDeviceInfo applies.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, DeviceEditActivity_.class);
                            intent.putExtra("device_id", userDevice.getDevice().getId());
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity);
                            ActivityCompat.startActivity(mActivity, intent, options.toBundle());
                        }
                    });
                    break;
                case 1:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_header, null);
                    TextView headerTextView = (TextView)rowView.findViewById(R.id.headerTextView);
                    headerTextView.setText(masterMenus[position]);
                    break;
                default:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_item, null);
                    TextView titleTextView = (TextView)rowView.findViewById(R.id.titleTextView);
                    TextView subTextView = (TextView)rowView.findViewById(R.id.subTextView);
                    ImageView arrowIamgeView = (ImageView)rowView.findViewById(R.id.arrowIamgeView);
                    titleTextView.setText(masterMenus[position]);

                    // Alpha 0 hides a view but keeps its space. Rows 3 to 6, which are the
                    // tappable ones, show the arrow. Row 2 shows the serial number with no arrow,
                    // since it has no click action.
                    switch (position) {
                        case 2:
                            subTextView.setText(userDevice.getDevice().getSerialNo());
                            subTextView.setAlpha(1);
                            arrowIamgeView.setAlpha(0);
                            break;
                        case 3:
                            // 펌웨어 버전
                            subTextView.setText(ralretec.getVersion());
                            subTextView.setAlpha(1);
                            arrowIamgeView.setAlpha(1);
                            break;
                        case 4:
                            subTextView.setText(userDevice.getDevice().getPin());
                            subTextView.setAlpha(1);
                            arrowIamgeView.setAlpha(1);
                            break;
                        case 5:
                            // The reset and sharing rows show only a title and an arrow. Their
                            // subtext is blanked and hidden.
                            subTextView.setText("");
                            subTextView.setAlpha(0);
                            arrowIamgeView.setAlpha(1);
                            break;
                        case 6:
                            subTextView.setText("");
                            subTextView.setAlpha(0);
                            arrowIamgeView.setAlpha(1);
                            break;
                    }
                    break;

            }

            return rowView;
        }
    }

    /**
     * Same placeholder getItem and getItemId contract as the master adapter, with four rows taken
     * from slaveMenus.
     */
    class SlaveDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return slaveMenus.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView;
            switch (position) {
                case 0:
                    rowView = getLayoutInflater().inflate(R.layout.fragment_tab_device_shared_info_header, null);
                    ImageView deviceImageView = (ImageView)rowView.findViewById(R.id.deviceImageView);
                    TextView deviceNameView = (TextView)rowView.findViewById(R.id.deviceNameTextView);
                    ImageView userImageView = (ImageView)rowView.findViewById(R.id.userImageView);
                    TextView userNameView = (TextView)rowView.findViewById(R.id.userNameTextView);

                    deviceNameView.setText(userDevice.getDevice().getFriedlyname());
                    // Same exact-name rule for valueOf as in the master adapter. Non-white devices
                    // keep the default device image.
                    if (DeviceColor.valueOf(userDevice.getDevice().getColor()) == DeviceColor.WHITE) {
                        deviceImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_device_white));
                    }
                    // The owner's photo is loaded only when a URL is present. Otherwise the
                    // layout's default image stays.
                    if (userDevice.getMasterUserProfileImg() != null) {
                        imageLoadFromUrl(userDevice.getMasterUserProfileImg(), CommonConst.PROFILE_IMAGE_WIDTH,
                                CommonConst.PROFILE_IMAGE_HEIGHT, CommonConst.PROFILE_IMAGE_RADIUS, userImageView);
                    }
                    userNameView.setText(userDevice.getMasterUserName());
                    break;
                case 1:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_header, null);
                    TextView headerTextView = (TextView)rowView.findViewById(R.id.headerTextView);
                    headerTextView.setText(slaveMenus[position]);
                    break;
                default:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_item, null);
                    TextView titleTextView = (TextView)rowView.findViewById(R.id.titleTextView);
                    TextView subTextView = (TextView)rowView.findViewById(R.id.subTextView);
                    ImageView arrowIamgeView = (ImageView)rowView.findViewById(R.id.arrowIamgeView);
                    titleTextView.setText(slaveMenus[position]);

                        // Row 2 shows the owner's name without an arrow. Row 3 is the Remove
                        // action, with an arrow and empty text.
                        switch (position) {
                            case 2:
                                subTextView.setText(userDevice.getMasterUserName());
                                subTextView.setAlpha(1);
                                arrowIamgeView.setAlpha(0);
                                break;
                            case 3:
                                subTextView.setText("");
                                subTextView.setAlpha(1);
                                arrowIamgeView.setAlpha(1);
                                break;
                        }
                        break;

            }

            return rowView;
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server; finishes a pending reset.
    // ACTION_GATT_DESCRIPTOR: descriptor written.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    protected final BroadcastReceiver mDetailGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, action);
            // Only the disconnect case changes state. The connected and descriptor actions are
            // ignored, and incoming data is only logged.
            switch (action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    break;
                // Only a disconnect that follows a sent reset triggers removal. The flag is
                // cleared before removeRalretec, so a repeated disconnect broadcast cannot send the
                // delete request twice.
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    if (deletable) {
                        deletable = false;
                        removeRalretec();
                    }
                    break;
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    // The payload is logged as hex and not otherwise used on this screen.
                    byte[] rawData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    Log.d(TAG, "mDetailGattUpdateReceiver: " + ByteUtil.bytesToHex(rawData));
                    break;
            }
        }
    };

    /**
     * Sends the server delete for a device that took a reset. The id comes from pairedUserDevice,
     * which the reset guards confirmed was non-null and had the same serial as the viewed device.
     */
    void removeRalretec() {
        Answers.getInstance().logCustom(new CustomEvent("device detail")
                .putCustomAttribute("reset", "2")
                .putCustomAttribute("user", String.valueOf(user.getId()))
                .putCustomAttribute("ralretec",String.valueOf(ralretec.getDevice()))
        );

        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic()).delete()
                .url("https://api.vendor.example/share/" + user.getId() + "/release/" + pairedUserDevice.getId())
                .build();

        // Runs asynchronously, as in release. The local clean-up below happens only after the
        // server confirms the delete.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    response.close();
                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                            .putCustomAttribute("reset", "3")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("ralretec",String.valueOf(ralretec.getDevice()))
                    );
                    // Both disconnect and close run on the service, which tears down the Bluetooth
                    // link to the reset device.
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.close();
                    // The cleared version and connected flag are stored back into the shared
                    // Ralretec instance, so later readers see no connected device.
                    ralretec.setVersion("");
                    ralretec.setConnected(false);
                    Ralretec.setInstance(ralretec);


                    // The activity's field and the shared UserDevice instance are both cleared, so
                    // no paired device is left once this screen closes.
                    pairedUserDevice = null;

                    UserDevice.setInstance(null);

                    // Carries the updated ralretec so listeners can show the disconnected state.
                    Intent intent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    intent.putExtra("user.ralretec",ralretec);
                    sendBroadcast(intent);

                    // Sent without a "device" extra, it prompts list screens to reload and is
                    // ignored by this activity's own refreshDeviceInfo.
                    Intent deviceInfoIntent = new Intent(CommonConst.CHANGE_DEVICE_INFO);
                    sendBroadcast(deviceInfoIntent);

                    finish();
                } else {
                    // "reset error" 2 marks a failed server delete, while 1 marks a failed command
                    // send in reset.
                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                            .putCustomAttribute("reset error", "2")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("ralretec",String.valueOf(ralretec.getDevice()))
                    );

                    // On failure, the device has already taken the reset command but the share
                    // entry remains. The server's Error message is shown, and the screen stays
                    // open.
                    try {
                        String body = response.body().string();
                        Gson gson = new Gson();
                        Error error = gson.fromJson(body, Error.class);
                        alertMessage(error.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
        });
    }

}
