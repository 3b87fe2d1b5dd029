/*
 * Drives the device pick of setup: once BluetoothLeService is bound it scans, lists each ralretec
 * found and connects to the one tapped. Found devices arrive as NEW_BLUETOOTH_DEVICE broadcasts
 * and fill mUserDevices, which DeviceListAdapter shows. A tap maps the entry back to its
 * BluetoothDevice through the lists held by CommonActivity. GATT broadcasts then decide the
 * outcome: a descriptor event opens step 3, and a disconnect alerts the user and rescans. mDevice
 * is shared by connect and the GATT receiver and marks a pending connection.
 */
package com.ralretec.app.android.activity.setup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.common.PairingMode;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.UserDevice;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Second setup step. Scans for ralretecs in pairing mode, lists them, connects to the one picked
 * and goes on to step 3 with the Ralretec of step 1 and the picked Device.
 */
@EActivity
public class SetupStep2Activity extends CommonActivity {

    /**
     * Filled from the layout when setContentView runs in onCreate; none of these may be used
     * before that.
     */
    @ViewById
    IndicatorSeekBar sliderView;
    @ViewById
    ViewPager viewPager;
    @ViewById
    BottomNavigationView bottomNavigationView;
    @ViewById
    TextView descTextView;
    @ViewById
    ListView listView;

    /**
     * The Ralretec handed over by step 1 in the "ralretec" extra, passed on unchanged to step 3.
     */
    Ralretec mRalretec;
    /**
     * Rows shown in the list, in arrival order; a row's list position indexes this list.
     */
    List<UserDevice> mUserDevices;
    DeviceListAdapter deviceListAdapter;
    /**
     * The picked device while its connection is made; step 3 starts when the connection is ready
     * (notifications enabled) and this is cleared again.
     */
    Device mDevice;

    protected ServiceConnection mSetupServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            // A failed initialize is only logged; the bound flag is still set and the scan still
            // starts.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            isServiceBound = true;
            // Scanning starts only here, after the service is bound, since connect needs
            // mBluetoothLeService.
            scanNewRalretec();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that onDestroy skips unbinding and unregistering.
            isServiceBound = false;
        }
    };

    protected final BroadcastReceiver mSetupGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a pending pick, every GATT broadcast is ignored, including ones that arrive
            // after step 3 was started.
            if (mDevice == null) return;
            switch (intent.getAction()) {
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                    // mDevice is cleared before startActivity, so a repeated descriptor broadcast
                    // cannot open step 3 a second time.
                    Device device = mDevice;
                    mDevice = null;
                    Intent i = new Intent(mContext, SetupStep3Activity_.class);
                    i.putExtra("ralretec", mRalretec);
                    i.putExtra("device", device);
                    startActivity(i);
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // After a failed connection the pick is dropped, and scanNewRalretec empties
                    // the lists and starts over.
                    mDevice = null;
                    alertMessage(getString(R.string.connection_failed_try_again));
                    scanNewRalretec();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_step2);
        mRalretec = (Ralretec) getIntent().getSerializableExtra("ralretec");
        // Must follow setContentView, which is when sliderView is bound.
        sliderView.setProgress(50);

        mUserDevices = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter();
        listView.setAdapter(deviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connects using the tapped row's UserDevice; getItemId plays no part.
                connect(mUserDevices.get(position));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding runs on every onStart; onServiceConnected then starts the scan.
        bindService(gattServiceIntent, mSetupServiceConnection, Context.BIND_AUTO_CREATE);
        // The GATT receiver is registered alongside the bind and is unregistered with the unbind
        // in onDestroy, only while isServiceBound is set.
        registerReceiver(mSetupGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running scan before releasing the service.
        stopScan();
        if (isServiceBound) {
            isServiceBound = false;
            unbindService(mSetupServiceConnection);
            unregisterReceiver(mSetupGattUpdateReceiver);
        }
    }

    /**
     * Starts a fresh scan for ralretecs in pairing mode. The scan callback keeps bluetoothDevices and
     * userDevices in step, so a picked UserDevice finds its BluetoothDevice at the same index.
     */
    void scanNewRalretec() {
        stopScan();
        bluetoothDevices = new ArrayList<>();
        userDevices = new ArrayList<>();
        mUserDevices.clear();
        deviceListAdapter.notifyDataSetChanged();
        startScan(PairingMode.SETUP_NEW);
    }

    void connect(UserDevice userDevice) {
        // indexOf compares with equals, so the tapped entry has to match an entry in the
        // userDevices list filled during the scan. Its index then selects the BluetoothDevice at
        // the same position: the third device found has index 2 and connects to
        // bluetoothDevices.get(2).
        int index = userDevices.indexOf(userDevice);
        // Nothing happens for an unknown entry or before the service is bound.
        if (index < 0 || mBluetoothLeService == null) return;
        stopScan();
        // Set before connect so the GATT receiver accepts the events this connection produces.
        mDevice = userDevice.getDevice();
        boolean isConnected = mBluetoothLeService.connect(bluetoothDevices.get(index).getAddress());
        // The return value is only logged; the outcome is learned from the GATT broadcasts.
        Log.d(TAG, "isConnected " + isConnected);
    }

    @Receiver(actions = CommonConst.NEW_BLUETOOTH_DEVICE)
    @UiThread
    void newBluetoothDeviecReceiver(Intent intent) {
        UserDevice userDevice = (UserDevice) intent.getSerializableExtra("userDevice");
        // There is no duplicate check, so each broadcast adds a row.
        mUserDevices.add(userDevice);
        // Once anything is found, the description switches to the selection prompt.
        descTextView.setText(R.string.select_your_ralretec);
        deviceListAdapter.notifyDataSetChanged();
    }

    @Receiver(actions = CommonConst.SCAN_BLUETOOTH_DEVICE)
    @UiThread
    void scanBluetoothDeviecReceiver(Intent intent) {
        // A scan request broadcast restarts the scan from empty lists.
        scanNewRalretec();
    }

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
            // Every row has id 0; clicks go by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on each call; the recycled view argument is not reused.
            View convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            Device device = mUserDevices.get(position).getDevice();
            // For serial "123" and color "red" the row reads "ralretec 123 (red)".
            textView.setText(String.format("ralretec %s (%s)", device.getSerialNo(), device.getColor()));
            return convertView;
        }
    }
}
