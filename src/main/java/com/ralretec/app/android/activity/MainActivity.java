/*
 * Runs the main screen after login. It builds a side menu whose rows depend on whether the paired
 * UserDevice has a status other than SLAVE, swaps the tab and profile fragments into one frame,
 * and drives the BLE link to the paired device. onStart binds BluetoothLeService and registers
 * mGattUpdateReceiver; once the binder arrives, startScanRalretec scans, connectableScanCallback
 * matches the serial number carried in a service UUID and asks the service to connect, and frame
 * code 31 then sends the PIN, status and time sync commands. Incoming frames update the shared
 * Ralretec object, which is republished through Ralretec.setInstance and announced to other
 * screens by broadcasts. Activity frames are posted to the server through OkHttp, and the reset
 * row sends a factory reset, then releases the device on the server at the next disconnect.
 */
package com.ralretec.app.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.profile.ProfileFragment;
import com.ralretec.app.android.activity.setup.SetupActivity_;
import com.ralretec.app.android.activity.tab.TabFragment;
import com.ralretec.app.android.activity.tab.device.DeviceSharedInfoActivity_;
import com.ralretec.app.android.activity.tab.device.FirmwareUpdateActivity_;
import com.ralretec.app.android.activity.tab.device.PinCodeActivity_;
import com.ralretec.app.android.alarm.AlarmUtils;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.CommandGattAttributes;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Activity;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Cycling;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.ralretec.app.android.util.ByteUtil;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

/**
 * Main screen after login. It hosts the tab and profile fragments, the side menu, and the BLE link
 * to the paired device. GATT broadcasts arrive through mGattUpdateReceiver, and the parsed device
 * state is republished through the Ralretec and UserDevice singletons.
 */
@EActivity
@WindowFeature(Window.FEATURE_NO_TITLE)
public class MainActivity extends CommonActivity {

    /**
     * Intent extra key under which the launching screen passes the paired UserDevice. onCreate
     * reads it to decide whether to schedule a scan and which title to show.
     */
    private static final String PAIRED_DEVICE = "paired.user.device";

    /**
     * Static, so every instance of this activity shares it. It is set false on
     * ACTION_GATT_CONNECTED and true when frame code 31 arrives, and the delayed
     * ACTION_GATT_DESCRIPTOR task sends the key set only while it is false.
     */
    static boolean IS_REGISTER = false;


    @ViewById
    Toolbar toolbar;
    ActionBarDrawerToggle toggle;
    @ViewById(R.id.drawer_layout)
    DrawerLayout drawer;
    @ViewById(R.id.nav_view)
    NavigationView navigationView;

    ImageView profileImageView;
    ImageButton homeButton;
    Button profileButton;
    /**
     * Row titles are filled in onCreate: 11 rows when a paired device's status is not SLAVE, 7
     * rows otherwise. The adapter and the click listener index into whichever array matches that
     * same condition, so all three must change together when a row is added or moved.
     */
    String[] masterMenus;
    String[] slaveMenus;
    ListView settingListView;
    SettingListAdapter settingListAdapter;
    /**
     * Guards against starting a second scan. startScanRalretec and every scan result set it, and
     * only stopScanRalretec and onScanFailed clear it.
     */
    boolean isScaning = false;
    /**
     * True between onResume and onPause. While it is false, the delayed key-set task after
     * ACTION_GATT_DESCRIPTOR does nothing.
     */
    boolean isShow = false;
    /**
     * Set by the reset dialog's worker thread. The next ACTION_GATT_DISCONNECTED clears it and
     * calls removeRalretec, so one reset leads to at most one server release.
     */
    boolean deletable = false;
    /**
     * Limits the low-battery notification and dialog to one per connection. A status frame with
     * battery at or below 20 sets it, and ACTION_GATT_DISCONNECTED clears it.
     */
    boolean isBatteryWarning = false;

    /**
     * Drawer header home button: it puts a new TabFragment into the main frame and closes the
     * drawer. The profile button below does the same with ProfileFragment.
     */
    View.OnClickListener homeclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragment(TabFragment.newInstance());
            drawer.closeDrawers();
        }
    };

    View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragment(ProfileFragment.newInstance());
            drawer.closeDrawers();
        }
    };

    /**
     * Maps a tapped row to an action. The same non-SLAVE test as SettingListAdapter picks the
     * layout. Positions 0 and 1 are display-only rows in both layouts, so neither switch handles
     * them.
     */
    AdapterView.OnItemClickListener settingListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (pairedUserDevice != null && pairedUserDevice.getStatus() != UserDeviceStatus.SLAVE) {

                // Non-SLAVE layout, matching masterMenus: 2 firmware update, 3 PIN change, 4 share
                // info, 5 reset, 6 guide, 7 FAQ, 8 contact, 9 legal, 10 logout.
                switch (position) {
                    case 2:

                        // Any status other than SLAVE reaches this branch, but the firmware row
                        // acts only for MASTER. For other statuses the tap just closes the drawer.
                        if (pairedUserDevice.getStatus() == UserDeviceStatus.MASTER) {
                            openView(FirmwareUpdateActivity_.class);
                        }

                        break;
                    case 3:

                        // The PIN screen is started with request code 100 and gets the device id
                        // under "device_id", so it knows which device to change.
                        Intent intent = new Intent(getApplicationContext(), PinCodeActivity_.class);
                        intent.putExtra("device_id", pairedUserDevice.getDevice().getId());
                        startActivityForResult(intent, 100);
                        break;
                    case 4:

                        Intent sharedIntent = new Intent(mActivity, DeviceSharedInfoActivity_.class);
                        sharedIntent.putExtra("user_device", pairedUserDevice);
                        startActivity(sharedIntent);

                        break;
                    case 5:

                        // The factory reset starts only when the shared Ralretec reports lock
                        // value 2. For any other lock value the user is asked to unlock first, and
                        // nothing is logged or sent.
                        if (ralretec.getLock() != 2) {
                            alertMessage("Please try after unlocking.");
                            break;
                        }

                        // Analytics stage "reset"=1 marks the menu tap. removeRalretec logs stage 2
                        // before the server call and stage 3 after it succeeds.
                        Answers.getInstance().logCustom(new CustomEvent("device detail")
                                .putCustomAttribute("reset", "1")
                                .putCustomAttribute("user", String.valueOf(user.getId()))
                                .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice())));

                        // reset only opens a confirmation dialog. The command is sent only after
                        // the user confirms there.
                        reset();
                        break;
                    case 6:

                        openLink("https://www.vendor.example/guide");
                        break;
                    case 7:

                        openWebView("FAQ", "https://www.vendor.example/faq");
                        break;
                    case 8:

                        openLink("mailto:contact@vendor.example");
                        break;
                    case 9:

                        openWebView("Legal", "https://www.vendor.example/legal");
                        break;
                    case 10:

                        logout();
                        break;

                }
            } else {

                // SLAVE or no paired device, matching slaveMenus: positions 2 to 6 open guide,
                // FAQ, contact, legal and logout.
                switch (position) {
                    case 2:

                        openLink("https://www.vendor.example/guide");
                        break;
                    case 3:

                        openWebView("FAQ", "https://www.vendor.example/faq");
                        break;
                    case 4:

                        openLink("mailto:contact@vendor.example");
                        break;
                    case 5:

                        openWebView("Legal", "https://www.vendor.example/legal");
                        break;
                    case 6:

                        logout();
                        break;

                }

            }

            // Runs after either switch, so every tap closes the drawer, including taps on rows
            // that have no action.
            drawer.closeDrawer(GravityCompat.START);
        }
    };

    /*
        Menu
     */
    class SettingListAdapter extends BaseAdapter {
        /**
         * The row count follows the paired device each time the list asks. A notifyDataSetChanged
         * after a pairing or status change therefore switches between 11 and 7 rows.
         */
        @Override
        public int getCount() {
            if (pairedUserDevice != null && pairedUserDevice.getStatus() != UserDeviceStatus.SLAVE) {
                return masterMenus.length;
            } else {
                return slaveMenus.length;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position, so each row starts from the layout
            // defaults. No title, subtitle, arrow state or header height carries over from another
            // row.
            View rowView = getLayoutInflater().inflate(R.layout.list_setting_item, null);
            LinearLayout headerLinearLayout = (LinearLayout) rowView.findViewById(R.id.headerLine);
            TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
            TextView subTextView = (TextView) rowView.findViewById(R.id.subTextView);
            ImageView arrowIamgeView = (ImageView) rowView.findViewById(R.id.arrowIamgeView);

            if (pairedUserDevice != null && pairedUserDevice.getStatus() != UserDeviceStatus.SLAVE) {
                titleTextView.setText(masterMenus[position]);
            } else {
                titleTextView.setText(slaveMenus[position]);
            }

            // The subtitle and alpha are reset before the position switch. Positions without a
            // case keep an empty subtitle and a visible arrow.
            subTextView.setText("");
            subTextView.setAlpha(1.0f);
            arrowIamgeView.setAlpha(1.0f);

            // The height of 22 is in pixels. It is applied to the header line of the rows that
            // start a new group.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 22
            );

            if (pairedUserDevice != null && pairedUserDevice.getStatus() != UserDeviceStatus.SLAVE) {
                switch (position) {
                    case 0:
                        if (pairedUserDevice != null) {
                            Device device = pairedUserDevice.getDevice();
                            if (device != null) {
                                // The friendly name shows only while the shared Ralretec is
                                // connected. Otherwise the row is blank even when a device is
                                // paired.
                                if (ralretec.isConnected()) {
                                    subTextView.setText(device.getFriedlyname());
                                } else {
                                    subTextView.setText("");
                                }
                            }
                        }
                        arrowIamgeView.setVisibility(View.INVISIBLE);
                        break;
                    case 1:

                        if (pairedUserDevice != null) {
                            if (pairedUserDevice.getDevice() != null) {
                                String serial = pairedUserDevice.getDevice().getSerialNo();
                                if (serial != null && serial.length() != 0) {
                                    subTextView.setText(serial);
                                } else {
                                    subTextView.setText("");
                                }
                            }
                        }

                        arrowIamgeView.setVisibility(View.INVISIBLE);
                        break;
                    case 2:

                        // The version comes from frame code 118 and is set to an empty string on
                        // disconnect. This row stays blank until the device reports it again.
                        String version = ralretec.getVersion();
                        if (version != null && version.length() != 0) {
                            subTextView.setText(version);
                        } else {
                            subTextView.setText("");
                        }

                        break;
                    case 3:

                        if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {

                            String pin = pairedUserDevice.getDevice().getPin();
                            if (pin != null && pin.length() != 0) {
                                subTextView.setText(pin);
                            } else {
                                subTextView.setText("");
                            }
                        }

                        break;
                    // Positions 6 and 8, guide and contact, get the 22-pixel header line.
                    case 6:

                        headerLinearLayout.setLayoutParams(params);
                        break;
                    case 8:

                        headerLinearLayout.setLayoutParams(params);
                        break;
                }
            } else {
                // SLAVE layout: rows 0 and 1 mirror the non-SLAVE ones. The header line goes on
                // rows 2 and 4, which are the same guide and contact rows moved up by the four
                // owner-only entries.
                switch (position) {
                    case 0:

                        if (pairedUserDevice != null) {
                            Device device = pairedUserDevice.getDevice();
                            if (device != null) {
                                if (ralretec.isConnected()) {
                                    subTextView.setText(device.getFriedlyname());
                                } else {
                                    subTextView.setText("");
                                }
                            }
                        }
                        arrowIamgeView.setVisibility(View.INVISIBLE);
                        break;
                    case 1:

                        if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {
                            String serial = pairedUserDevice.getDevice().getSerialNo();
                            if (serial != null && serial.length() != 0) {
                                subTextView.setText(serial);
                            } else {
                                subTextView.setText("");
                            }
                        }
                        arrowIamgeView.setVisibility(View.INVISIBLE);
                        break;
                    case 2:

                        headerLinearLayout.setLayoutParams(params);
                        break;
                    case 4:

                        headerLinearLayout.setLayoutParams(params);
                        break;
                }

            }

            return rowView;
        }
    }


    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both menu arrays are built before the adapter is attached further down. getCount reads
        // their lengths once the list lays out.
        setContentView(R.layout.activity_main);

        // Master User Side Menu
        masterMenus = new String[]{
                getString(R.string.connected_ralretec),
                getString(R.string.serial_number),
                getString(R.string.firmware_update),
                getString(R.string.change_pin_code),
                getString(R.string.share_info),
                getString(R.string.reset_ralretec),
                getString(R.string.guide),
                getString(R.string.faq),
                getString(R.string.contact),
                getString(R.string.legal),
                getString(R.string.logout)
        };

        // General User Side Menu
        slaveMenus = new String[]{
                getString(R.string.connected_ralretec),
                getString(R.string.serial_number),
                getString(R.string.guide),
                getString(R.string.faq),
                getString(R.string.contact),
                getString(R.string.legal),
                getString(R.string.logout)
        };

        toolbar.setElevation(0);
        setSupportActionBar(toolbar);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets the icon
        // to the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The header views are looked up inside the NavigationView. The profile image loads only
        // when a URL is present, and initReceiver repeats the same load on a reload broadcast.
        View headerView = navigationView.findViewById(R.id.nav_header);
        profileImageView = (ImageView) headerView.findViewById(R.id.profileImageView);
        if (user.getProfileImg() != null && user.getProfileImg().length() > 0) {
            imageLoadFromUrl(user.getProfileImg(), CommonConst.PROFILE_IMAGE_WIDTH,
                    CommonConst.PROFILE_IMAGE_HEIGHT, CommonConst.PROFILE_IMAGE_RADIUS, profileImageView);
        }

        TextView hUsernamTextView = (TextView) headerView.findViewById(R.id.hUsernamTextView);
        hUsernamTextView.setText(user.getUsername());

        TextView hEmailTextView = (TextView) headerView.findViewById(R.id.hEmailTextView);
        hEmailTextView.setText(user.getEmail());

        homeButton = (ImageButton) headerView.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(homeclickListener);

        profileButton = (Button) headerView.findViewById(R.id.profileButton);
        profileButton.setOnClickListener(profileClickListener);

        settingListView = (ListView) navigationView.findViewById(R.id.listView);
        settingListAdapter = new SettingListAdapter();
        settingListView.setAdapter(settingListAdapter);
        settingListView.setOnItemClickListener(settingListClickListener);

        // Shows the tab fragment at once. commitNow in openFragment applies it before onCreate
        // continues.
        openFragment(TabFragment.newInstance());

        //유저 정보 갱신
        user = User.getInstance();

        // User is reread from the singleton. A zero id means there is no account data, so a new
        // token is requested with the stored refresh token. A known user with no devices is sent
        // to setup instead.
        Log.d(TAG, "init user" + user.toString());

        //유저 정보가 없다면 새로운 토큰 발행
        if (user == null || user.getId() == 0) {
            // Refresh Token 구하기
            refreshToken(getOAuth().getRefresh_token());
        } else {
            if (user.getUserDevices() == null || user.getUserDevices().size() == 0) {
                openView(SetupActivity_.class);
            }
        }

        //시작할 때 연결되어 있는 장치가 있다면 연결 시도한다.
        Intent intent = getIntent();
        // A device passed in the intent becomes the shared UserDevice instance, so other screens
        // reading UserDevice.getInstance see the same pairing.
        UserDevice userDevice = (UserDevice) intent.getSerializableExtra(PAIRED_DEVICE);
        if (userDevice != null) {
            UserDevice.setInstance(userDevice);
            pairedUserDevice = UserDevice.getInstance();
            // Only saved pairings, with an id above 0, are scanned for. The scan is posted on
            // mHandler to run 3000 ms later, and onDestroy removes it if the screen closes first.
            if (pairedUserDevice.getId() > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScanRalretec(pairedUserDevice);
                    }
                }, 3000);

                // A paired device without a Device passes null here, and setTitle then shows
                // "ralretec" instead.
                setTitle(pairedUserDevice.getDevice() == null ? null : pairedUserDevice.getDevice().getFriedlyname());
            }
        } else {
            setTitle("ralretec");
        }
    }

    /**
     * Shows a custom action bar view with the given title. If the paired device has no Device,
     * "ralretec" is shown instead. pairedUserDevice must be non-null here.
     */
    void setTitle(String orgTitle) {

        String title = pairedUserDevice.getDevice() == null ? "ralretec" : orgTitle;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.action_bar_home, null);
        ActionBar.LayoutParams layoutparams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT
                , ActionBar.LayoutParams.MATCH_PARENT
                , Gravity.CENTER);
        // A new custom view is inflated and set on every call, replacing the earlier one. The
        // title view is therefore looked up again through getCustomView.
        actionBar.setCustomView(customView, layoutparams);

        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.titleTextView);
        titleTextView.setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does backPressCloseHandler
        // decide what back does.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to Service
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered at the first start only (the service is bound after it), so a return to this
        // screen does not handle each frame twice. It is removed only in onDestroy.
        if (!isServiceBound) registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;

        // Both fields are reread from the singletons on each resume, so changes published
        // elsewhere through setInstance take effect here.
        pairedUserDevice = UserDevice.getInstance();
        ralretec = Ralretec.getInstance();

        // When connected and the service is bound, a status request refreshes the device state.
        // When not connected, an active saved pairing triggers a scan instead.
        if (ralretec.isConnected()) {
            if (isServiceBound && ralretec.isConnected()) {
                sendChunk(DeviceCommand.PTC_STATUS(user.getId()));
            }
        } else {
            if (pairedUserDevice.isActive() && pairedUserDevice.getId() > 0) {
                startScanRalretec(pairedUserDevice);
            }
        }

        // Redraws the menu so the name, serial and version rows match the reread state.
        settingListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running scan or a pending delayed task would outlive this screen.
        stopScanRalretec();
        mHandler.removeCallbacksAndMessages(null);
        // onStart bound the service and registered the receiver, so both are released whether or
        // not the service has connected since.
        isServiceBound = false;
        // unbindService and unregisterReceiver throw IllegalArgumentException when onStart never
        // ran. Catching it keeps onDestroy from failing.
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
        }
        Log.d(TAG, "서비스 연결 해제");
    }

    void logout() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to sign out?");
        builder.setPositiveButton(
                "Logout",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Confirming logout drops and closes the BLE link and clears the shared
                        // pairing and the stored "auth" value. It then starts IntroActivity in a
                        // new task and finishes this screen.
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();

                        pairedUserDevice = null;
                        UserDevice.setInstance(null);
                        SharedPreferenceHelper.removeValue(getApplicationContext(), "auth");

                        dialog.dismiss();

                        Intent intent = new Intent(getApplicationContext(), IntroActivity_.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    @UiThread
    void openFragment(Fragment fragment) {
        // commitNow applies the replacement synchronously. It cannot be combined with
        // addToBackStack, so fragment swaps here leave no back history.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commitNow();
    }

    @Receiver(actions = CommonConst.MENU_PROFILE_IMAGE_REALOD_BROAD_CAST)
    void initReceiver() {

        // AndroidAnnotations registers this method for the profile image reload broadcast. It
        // rereads User and reloads only the header image; the name and email keep the values set
        // in onCreate.
        user = User.getInstance();

        if (user.getProfileImg() != null && user.getProfileImg().length() > 0) {
            imageLoadFromUrl(user.getProfileImg(), CommonConst.PROFILE_IMAGE_WIDTH,
                    CommonConst.PROFILE_IMAGE_HEIGHT, CommonConst.PROFILE_IMAGE_RADIUS, profileImageView);
        }
    }

    @Receiver(actions = CommonConst.MENU_REALOD_BROAD_CAST)
    void reloadReceiver() {
        // Sent after a disconnect, after a version frame, and possibly by other screens. It only
        // redraws the menu rows.
        settingListAdapter.notifyDataSetChanged();
    }

    void reset() {
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setTitle(getString(R.string.are_you_sure_you_wnat_to_delete_this_ralretec));
        build.setMessage(getString(R.string.if_you_delete_it_you_can_not_recover_it));
        build.setPositiveButton(
                getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The factory reset command is built and sent on a new thread, so
                        // sendChunk runs off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //기기초기화
                                byte[] factoryReset = DeviceCommand.PTC_FACTORY_RESET(user.getId());
                                // If sendChunk reports failure, the user is alerted, the failure
                                // is logged as "reset error" stage 1, and the BLE link is dropped.
                                if (!sendChunk(factoryReset)) {
                                    alertMessage(getString(R.string.reset_failed));

                                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                                            .putCustomAttribute("reset error", "1")
                                            .putCustomAttribute("user", String.valueOf(user.getId()))
                                            .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice())));

                                    mBluetoothLeService.disconnect();
                                }
                                dialog.dismiss();
                                // deletable is set whether or not the send succeeded. The next
                                // ACTION_GATT_DISCONNECTED therefore calls removeRalretec either
                                // way.
                                deletable = true;
                            }
                        }).start();
                    }
                });

        build.setNegativeButton(
                "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        build.show();
    }


    /*
        BLE
     */
    protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the broadcasts from BluetoothLeService that pass makeGattUpdateIntentFilter.
            // Actions without a case fall to default and are ignored.
            final String action = intent.getAction();
            Log.d(TAG, "mGattUpdateReceiver action: " + action);

            switch (action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 됨");
                    // A new GATT connection clears the registered flag, so the descriptor step
                    // that follows sends the key set again.
                    IS_REGISTER = false;
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:

                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 해제");

                    // On disconnect the battery warning is reset, and the version and connected
                    // state are cleared and republished. The status and menu broadcasts then tell
                    // other screens and this menu to redraw.
                    isBatteryWarning = false;

                    ralretec.setVersion("");
                    ralretec.setConnected(false);

                    Ralretec.setInstance(ralretec);

                    Intent connectIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    connectIntent.putExtra("user.device", pairedUserDevice);
                    connectIntent.putExtra("user.ralretec", ralretec);
                    sendBroadcast(connectIntent);

                    // 메뉴 아이템 리로드
                    Intent menuIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                    sendBroadcast(menuIntent);

                    // An automatic rescan happens only when the device last reported autoLock 7
                    // and the pairing is connectable. Otherwise reconnection waits for onResume or
                    // onServiceConnected.
                    if (ralretec.getAutoLock() == 7
                            && pairedUserDevice != null
                            && pairedUserDevice.isConnectable()) {
                        startScanRalretec(pairedUserDevice);
                    }

                    if (deletable) {
                        deletable = false;
                        removeRalretec();
                    }

                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    Log.d(TAG, "mGattUpdateReceiver: BLE 서비스들 발견 됨");
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    // Missing or empty payloads are dropped before the first byte is read.
                    byte[] rawValue = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    if (rawValue == null || rawValue.length == 0) {
                        break;
                    }
                    Log.d(TAG, "mGattUpdateReceiver: " + ByteUtil.bytesToHex(rawValue));
                    // Byte 0 is the frame code. The one-value cases check the length they read
                    // before indexing, and codes without a case still reach the republish at the
                    // end.
                    byte pctCode = rawValue[0];
                    switch (pctCode) {

                        case 19:
                            if (rawValue.length < 2) {
                                break;
                            }
                            // Code 19 stores byte 1 as the RSSI and sends LOCK_CONFIG_BROAD_CAST
                            // so listeners reread it. Codes 11 and 21 do the same for sensitivity
                            // and mute, and code 22 does it for low power with
                            // DASHBOARD_CONFIG_BROAD_CAST.
                            ralretec.setRssi(rawValue[1]);
                            Intent notiIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(notiIntent);
                            break;
                        // Code 31 ends connection setup. The scan stops, IS_REGISTER and connected
                        // are set, and the firmware is read. Three commands then follow in order:
                        // PIN encryption, a status request for this user, and a time sync.
                        case 31:
                            // Encryption handshake finished: the device is ready
                            stopScanRalretec();
                            IS_REGISTER = true;
                            ralretec.setConnected(true);
                            mBluetoothLeService.readFirmware();

                            // getDevice is used here without a null test, so pairedUserDevice must
                            // hold a Device when frame 31 arrives.
                            String devicePin = pairedUserDevice.getDevice().getPin();
                            byte[] encryptPin = DeviceCommand.PTC_ENCRYPT(devicePin);
                            sendChunk(encryptPin);
                            byte[] statusRequest = DeviceCommand.PTC_STATUS(user.getId());
                            sendChunk(statusRequest);
                            byte[] timeSync = DeviceCommand.PTC_TIME_SYNC();
                            sendChunk(timeSync);

                            alertMessage(String.format("%s connected", pairedUserDevice.getDevice().getFriedlyname()));

                            // The progress dialog is cancelled through runOnUiThread, which runs
                            // the task at once when already on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            });
                            break;
                        case 11:
                            if (rawValue.length < 2) {
                                break;
                            }
                            ralretec.setSensitive(rawValue[1]);
                            Intent notiSensitiveIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(notiSensitiveIntent);
                            break;
                        case 21:
                            if (rawValue.length < 2) {
                                break;
                            }
                            ralretec.setMute(rawValue[1]);
                            Intent notiMuteIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(notiMuteIntent);
                            break;
                        case 22:
                            if (rawValue.length < 2) {
                                break;
                            }
                            ralretec.setLowPower(rawValue[1]);
                            Intent notiPowerIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(notiPowerIntent);
                            break;
                        case 23:
                            if (rawValue.length < 4) {
                                break;
                            }
                            // Code 23 carries the direction in byte 1 and the wheel size in bytes
                            // 2 and 3. The two wheel-size bytes go to ByteUtil.byteArrayToInt in
                            // reverse order, byte 3 first, then byte 2.
                            int wheelSize = ByteUtil.byteArrayToInt(new byte[]{rawValue[3], rawValue[2]});
                            ralretec.setDirection(rawValue[1]);
                            ralretec.setWheelSize(wheelSize);
                            Intent notiDirectionIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(notiDirectionIntent);
                            break;
                        case 24:
                            // Code 24 changes nothing in Ralretec. It only broadcasts a tab change
                            // to index 1.
                            Intent tabIntent = new Intent(CommonConst.TAB_CHANGE_INDEX_CAST);
                            tabIntent.putExtra("tab.index", 1);
                            sendBroadcast(tabIntent);
                            break;
                        case 1:
                            if (rawValue.length < 7) {
                                break;
                            }
                            // The previous lock value is kept so that a change can be detected
                            // after the frame overwrites it.
                            int oLocked = ralretec.getLock();

                            // Without a paired Device the receiver returns here, so the Ralretec
                            // republish at the end of onReceive is skipped too.
                            if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {
                                ralretec.setDevice(pairedUserDevice.getDevice().getId());
                            } else {
                                return;
                            }

                            // Status frame layout, bytes 0 to 6: frame code, lock, autoLock,
                            // battery, sensitivity, charging, motion. Byte 0 is 1 in this case, so
                            // setId receives 1.
                            ralretec.setId(rawValue[0]);
                            ralretec.setLock(rawValue[1]);
                            ralretec.setAutoLock(rawValue[2]);
                            ralretec.setBattery(rawValue[3]);
                            ralretec.setSensitive(rawValue[4]);
                            ralretec.setCharging(rawValue[5]);
                            ralretec.setMotion(rawValue[6]);

                            // The frame is republished and broadcast with the Ralretec.
                            // DEVICE_LIST_REALOD_BROAD_CAST then asks the device cards to reload.
                            Ralretec.setInstance(ralretec);
                            Intent statusIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                            statusIntent.putExtra("user.ralretec", ralretec);
                            sendBroadcast(statusIntent);
                            // Card 아이템 리로드
                            Intent deviceListIntent = new Intent(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST);
                            sendBroadcast(deviceListIntent);

                            AlarmUtils alarm = AlarmUtils.getInstance();
                            // Only a change of lock value alerts. With isActive false, a
                            // notification names the new state; with isActive true, the phone
                            // vibrates. Lock value 5 also requests the cycling list from the
                            // device.
                            if (oLocked != ralretec.getLock()) {

                                Log.d("ralretec.getLock()", ralretec.toString());

                                if (ralretec.getLock() == 5) {
                                    if (!isActive) {
                                        Log.d(TAG, "Locked");
                                        alarm.showNotification(context, "Locked");
                                    }
                                    byte[] cyclingList = DeviceCommand.PTC_CYCLING_LIST();
                                    sendChunk(cyclingList);
                                } else {
                                    if (!isActive) {
                                        Log.d(TAG, "Unlocked");
                                        alarm.showNotification(context, "Unlocked");
                                    }
                                }

                                if (isActive) {

                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    // Pattern {0, 1000, 1000} with repeat -1 means no delay, 1000
                                    // ms of vibration, then a 1000 ms pause, played once.
                                    long[] pattern = {0, 1000, 1000};

                                    if (v.hasVibrator()) {
                                        Log.d(TAG, "Vibrated!");
                                        v.vibrate(pattern, -1);
                                    } else {
                                        Log.d(TAG, "Can Vibrate NO");
                                    }
                                }
                            }

                            // Example: battery 18 shows both a notification and a dialog that
                            // cannot be cancelled. A later frame with battery 15 does nothing
                            // until a disconnect clears isBatteryWarning.
                            if (ralretec.getBattery() <= 20 && !isBatteryWarning) {
                                isBatteryWarning = true;

                                alarm.showNotification(context, getString(R.string.the_battery_is_below_20_lease_charge_your_ralretec));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setMessage(getString(R.string.the_battery_is_below_20_lease_charge_your_ralretec));
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(
                                                getString(R.string.close),
                                                new DialogInterface.OnClickListener() {
                                                    // The dialog can only be left with this button. The
                                                    // empty listener relies on the standard dismiss
                                                    // after a button click to close it.
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                });
                            }

                            break;

                        case 12:
                            // Code 12 passes the whole frame, code byte included, to Cycling and
                            // broadcasts the result as TRIP_DRIVING_BROAD_CAST.
                            Cycling cycling = new Cycling(rawValue);
                            Log.d(TAG, cycling.toString());

                            Intent activityCastIntent = new Intent(CommonConst.TRIP_DRIVING_BROAD_CAST);
                            activityCastIntent.putExtra("cycling", cycling);
                            sendBroadcast(activityCastIntent);

                            break;
                        case 25:
                            // Code 25 builds an Activity from the whole frame and posts it to the
                            // server through sync. Nothing is broadcast until the server answers.
                            Activity activity = new Activity(rawValue);
                            Log.d(TAG, activity.toString());

                            // Server에 저장
                            sync(activity);

                            break;
                        case 6:
                            alertMessage("It has been initialized.");
                            break;
                        case 118:
                            // Code 118 turns the whole frame, code byte included, into a String
                            // with the platform default charset. It stores that as the version and
                            // reloads the menu, where row 2 shows it.
                            String rev = new String(rawValue);
                            Log.d(TAG, rev);
                            ralretec.setVersion(rev);
                            Intent revIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                            sendBroadcast(revIntent);
                            break;
                        case 17:

                            // Code 17 broadcasts LOCK_WARNING_BROAD_CAST and then notifies or
                            // vibrates depending on isActive. It compares against no earlier
                            // state, so every such frame alerts.
                            Intent warintIntent = new Intent(CommonConst.LOCK_WARNING_BROAD_CAST);
                            sendBroadcast(warintIntent);
                            if (!isActive) {
                                AlarmUtils.getInstance().showNotification(context, "Ralretec sensed a motion");
                            } else {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                long[] pattern = {0, 1000, 1000};

                                if (v.hasVibrator()) {
                                    Log.d(TAG, "Vibrated!");
                                    v.vibrate(pattern, -1);
                                } else {
                                    Log.d(TAG, "Can Vibrate NO");
                                }
                            }

                            break;
                    }

                    // Every data frame republishes the shared Ralretec, so other screens reading
                    // Ralretec.getInstance see the update.
                    Ralretec.setInstance(ralretec);
                    ralretec = Ralretec.getInstance();

                    break;
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                    Log.d(TAG, "mGattUpdateReceiver: ACTION_GATT_DESCRIPTOR");
                    // The key set is sent 1000 ms after the descriptor event, through mHandler.
                    // onDestroy removes the task if it is still pending.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Skipped when the screen is not shown, when frame 31 has already set
                            // IS_REGISTER, or when there is no paired Device. A failed send is
                            // only logged as "setup error" 999.
                            if (isShow && !IS_REGISTER && pairedUserDevice != null && pairedUserDevice.getDevice() != null) {
                                Log.d(TAG, "KEYSET 한다." + IS_REGISTER);

                                String pinCode = pairedUserDevice.getDevice().getPin();
                                byte[] encrypt = DeviceCommand.PTC_ENCRYPT_KEY_SET(pinCode);
                                if (!sendChunk(encrypt)) {

                                    Answers.getInstance().logCustom(new CustomEvent("setup error")
                                            .putCustomAttribute("error", "999")
                                            .putCustomAttribute("user", String.valueOf(user.getId()))
                                            .putCustomAttribute("device", pairedUserDevice.getDevice().getSerialNo()));

                                }
                            } else {
                                Log.d(TAG, "KEYSET 안한다." + IS_REGISTER);
                            }
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Once bound, it initialises Bluetooth and starts a scan if the paired device is not
     * connected. pairedUserDevice and ralretec must be non-null here.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder to reach the service object
            // directly. A failed initialize is only logged, and the connection still counts as
            // bound.
            BluetoothLeService.LocalBinder localBinder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = localBinder.getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            isServiceBound = true;
            Log.d(TAG, "1. 서비스 연결 됨: " + pairedUserDevice.toString());
            Log.d(TAG, "2. 서비스 연결 됨: " + ralretec.toString());
            // A saved pairing, with an id above 0, that is not yet connected starts a scan as soon
            // as the service exists. The scan callback needs mBluetoothLeService to connect.
            if (!ralretec.isConnected() && pairedUserDevice.getId() > 0) {
                startScanRalretec(pairedUserDevice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, onScanResult skips the connect call until the service is
            // bound again.
            mBluetoothLeService = null;
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };

    /**
     * Stores the given pairing for connectableScanCallback and starts a scan with no filter. Every
     * advertisement reaches the callback, and all matching is done there.
     */
    public void startScanRalretec(UserDevice userDevice) {
        // With Bluetooth off the adapter has no scanner, and no scan starts.
        if (!isScaning && mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            isScaning = true;
            pairedUserDevice = userDevice;
            Log.d(TAG, "startScanRalretec: " + pairedUserDevice.toString());
            mBluetoothAdapter.getBluetoothLeScanner().startScan(connectableScanCallback);
        }
    }

    public void stopScanRalretec() {
        if (isScaning && mBluetoothAdapter != null) {
            isScaning = false;
            Log.d(TAG, "stopScanRalretec: ");
            // Bluetooth switched off has ended the scan and leaves no scanner.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(connectableScanCallback);
            }
        } else {
            Log.d(TAG, "stopScanRalretec failed");
        }
    }

    /**
     * The scan is not stopped on a match. It keeps running until frame code 31 or onDestroy calls
     * stopScanRalretec, and each further matching result repeats the connect call.
     */
    private ScanCallback connectableScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // A result arriving also marks the scan as running, so startScanRalretec will not start
            // a second one.
            isScaning = true;

            BluetoothDevice bluetoothDevice = result.getDevice();
            // Advertisements without service UUIDs, or from a device without a name, are skipped.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids == null) {
                return;
            }

            if (bluetoothDevice.getName() == null) {
                return;
            }

            Log.d(TAG, String.format("connectableScanCallback: %s %d", bluetoothDevice.getName(), uuids.size()));
            for (ParcelUuid uuid : uuids) {
                //스캔 시
                String uuidStr = uuid.toString().toUpperCase();
                Log.d(TAG, String.format("connectableScanCallback uuid: %s", uuidStr));

                // Example: a matching UUID AAAAAAAA-1234-5678-9ABC-DEF012345678 loses its dashes
                // and keeps characters 8 to 15, giving serial 12345678. That must equal the paired
                // Device's serial number exactly, in upper case.
                if (uuidStr.startsWith(CommandGattAttributes.BLE_SERVICE_MAC_UUID)) {
                    // The serial number is carried in the service UUID (hex chars 8-16)
                    String serialNo = uuidStr.replaceAll("-", "").substring(8, 16);
                    if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {
                        if (serialNo.equals(pairedUserDevice.getDevice().getSerialNo())) {
                            Log.d(TAG, "connectableScanCallback: " + serialNo + " NAME: " + bluetoothDevice.getName());
                            // On a match the pairing is reread from the UserDevice singleton and
                            // the BluetoothDevice is kept. The advertisement RSSI is stored as
                            // coverage before connecting by address.
                            pairedUserDevice = UserDevice.getInstance();
                            pairedBluetoothDevice = bluetoothDevice;
                            ralretec.setCoverage(result.getRssi());

                            if (mBluetoothLeService != null && pairedUserDevice.getDevice() != null) {
                                mBluetoothLeService.connect(bluetoothDevice.getAddress());
                                setTitle(pairedUserDevice.getDevice().getFriedlyname());
                            }
                            break;
                        }
                    } else {
                        // With no paired Device the loop stops at the first UUID that has the
                        // prefix, and nothing connects.
                        break;
                    }
                }
            }
        }

        // Clears isScaning so a later startScanRalretec can try again.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "스캔 실패: " + errorCode);
            isScaning = false;
            alertMessage("Scan failed");
        }
    };

    /**
     * Calories are derived before upload: weight times distance times 0.653, scaled by 0.001 and
     * truncated to an int.
     */
    private void sync(Activity activity) {

        //칼로리 계산
        double cal = 0;
        // A zero weight is replaced by 60 on the shared User, so later calculations also use 60.
        if (user.getWeight() == 0) {
            user.setWeight(60);
        }
        // Example: weight 60 and distance 5000 give 60 x 5000 x 0.653 = 195900. Times 0.001 that
        // is 195.9, stored as 195.
        cal = (user.getWeight() * activity.getDistance()) * 0.653;
        cal = (cal * 0.001);

        activity.setCalorie((int) cal);

        final String json = new Gson().toJson(activity);
        RequestBody body = RequestBody.create(JSON, json);

        // The Activity is posted as JSON, with its own user id in the path.
        String apiUrl = "https://api.vendor.example" + String.format("/activity/%d/save", activity.getUserid());
        Request request = new Request.Builder()
                .post(body)
                .url(apiUrl)
                .build();

        // enqueue runs the request off the calling thread and calls back when it ends. A failure
        // shows the exception message. A success shows "Recorded." and sends
        // ACTIVITY_REALOD_BROAD_CAST, while any other status shows nothing.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not read, so it is closed here.
                response.close();

                // isSuccessful only reads the status code, so it still works after the close
                // above.
                if (response.isSuccessful()) {

                    alertMessage("Recorded.");

                    Intent intent = new Intent(CommonConst.ACTIVITY_REALOD_BROAD_CAST);
                    sendBroadcast(intent);
                }


            }
        });
    }

    /**
     * Releases the paired device on the server.
     */
    void removeRalretec() {

        Answers.getInstance().logCustom(new CustomEvent("device detail")
                .putCustomAttribute("reset", "2")
                .putCustomAttribute("user", String.valueOf(user.getId()))
                .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice())));

        // Sends a DELETE to the share release path for this user and the paired UserDevice id,
        // with the authBasic header. pairedUserDevice must be non-null when this runs; the success
        // path clears it only after the server answers.
        String apiUrl = "https://api.vendor.example" + String.format("/share/%d/release/%d", user.getId(), pairedUserDevice.getId());
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .delete()
                .url(apiUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // On success, analytics stage 3 is logged and the BLE link is dropped and closed.
                // The shared Ralretec is then marked disconnected with no version before the
                // broadcasts.
                if (response.isSuccessful()) {
                    response.close();

                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                            .putCustomAttribute("reset", "3")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice())));

                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.close();
                    ralretec.setVersion("");
                    ralretec.setConnected(false);
                    Ralretec.setInstance(ralretec);

                    // The drawer's rows depend on the paired device, so it is cleared, and the
                    // list told, on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pairedUserDevice = null;
                            UserDevice.setInstance(null);
                            settingListAdapter.notifyDataSetChanged();
                        }
                    });

                    // This STATUS_BROAD_CAST carries only the Ralretec, without the user device
                    // extra that the disconnect path adds. CHANGE_DEVICE_INFO follows with no
                    // extras.
                    Intent connectIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    connectIntent.putExtra("user.ralretec", ralretec);
                    sendBroadcast(connectIntent);

                    Intent cardIntent = new Intent(CommonConst.CHANGE_DEVICE_INFO);
                    sendBroadcast(cardIntent);


                } else {

                    // On a non-success status, analytics "reset error" stage 2 is logged. The body
                    // is then parsed as an Error JSON object and its message shown; an IOException
                    // while reading the body is only printed.
                    Answers.getInstance().logCustom(new CustomEvent("device detail")
                            .putCustomAttribute("reset error", "2")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("ralretec", String.valueOf(ralretec.getDevice())));

                    try {
                        final String json = response.body().string();
                        Error error = new Gson().fromJson(json, Error.class);
                        alertMessage(error.getMessage());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
