/*
 * Shows and edits a connected device's cycling settings over Bluetooth LE, and relays the device's
 * other messages to the rest of the app. init builds thirteen row labels and hides the list behind
 * a progress dialog. onStart binds BluetoothLeService and registers mGattUpdateReceiver, and 500
 * ms after the connection is reported, initCommand sends two commands. Replies arrive as
 * ACTION_DATA_AVAILABLE broadcasts and are dispatched on their first byte. Types 22 and 23 update
 * the shared ralretec object and send DASHBOARD_CONFIG_BROAD_CAST, which updateView catches to
 * rebuild the rows and reveal the list, while row edits send commands through sendChunk.
 */
package com.ralretec.app.android.activity.tab.dashboard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.setup.SetupGuideFragment;
import com.ralretec.app.android.alarm.AlarmUtils;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Cycling;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.ralretec.app.android.util.ByteUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import vn.luongvo.widget.iosswitchview.SwitchView;

@EActivity(R.layout.fragment_tab_dashboard_config)
public class DashboardConfigActivity extends CommonActivity {

    @ViewById ListView listView;
    /**
     * Container of the settings list. init sets it to GONE, and updateView makes it visible again,
     * so it stays hidden until the first DASHBOARD_CONFIG_BROAD_CAST arrives.
     */
    @ViewById ConstraintLayout view;
    /**
     * Both radio button fields are replaced in getView each time row 2 is built, so the click
     * listeners read and check the buttons of the row currently on screen rather than the injected
     * ones.
     */
    @ViewById RadioButton lRadioButton;
    @ViewById RadioButton rRadioButton;

    /**
     * Created in init and refreshed by updateView. It reads ralretec on each rebuild, so switch
     * and radio states follow the latest device reply.
     */
    ConfigAdapter configAdapter;

    /**
     * Thirteen labels whose positions equal list positions. getView and the click listener pick
     * row kinds by these fixed indexes, so a label added or moved here must be matched in both.
     */
    String[] texts;
    /**
     * Becomes true after the setup guide fragment is first added. Later clicks on the direction
     * image call visible() on the same fragment instead of adding it a second time.
     */
    boolean openSetupGuide = false;
    SetupGuideFragment setupGuideFragment;

    /**
     * Runs when this activity's own receiver handles a reply of type 22 or 23 and broadcasts
     * DASHBOARD_CONFIG_BROAD_CAST. notifyDataSetChanged makes the list call getView again, so each
     * row rereads ralretec.
     */
    @Receiver( actions = CommonConst.DASHBOARD_CONFIG_BROAD_CAST )
    @UiThread
    void updateView() {
        configAdapter.notifyDataSetChanged();
        // Dismisses the progress dialog that init showed and reveals the list once the first
        // settings reply has been applied.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.cancel();
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it is not already running. The result arrives
        // later in mServiceConnection, which sets isServiceBound and schedules initCommand.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered at the first start only (the service is bound after it), so a return to this
        // screen does not handle each frame twice.
        if (!isServiceBound) registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onStart is unregistered together with the unbind, whether or
        // not the connection has been reported as bound.
        isServiceBound = false;
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        Log.d(TAG, "서비스 연결 해제");
    }

    /**
     * Sends a cycling configuration with direction 0 and wheel size 0, then low-power mode 3. The
     * device's replies come back as types 23 and 22 in mGattUpdateReceiver, and those are what
     * fill the rows and end the progress dialog.
     */
    void initCommand() {
        Log.d(TAG, "명령어 날리기");
        byte[] command = DeviceCommand.PTC_CYCLING_CONFIG(0,0);
        sendChunk(command);

        command = DeviceCommand.PTC_LOW_POWER_MODE(3);
        sendChunk(command);
    }

    @AfterViews
    void init() {
        // Indexes 0, 3, 6 and 11 are section headers, and the others are settings or their
        // descriptions. The count here, 13, is what getCount returns.
        texts = new String[] { getString(R.string.extra_info), getString(R.string.wheel_size), getString(R.string.direction), getString(R.string.led),
                getString(R.string.riding_led), getString(R.string.during_driving_ralretec_led_responds_to_speed), getString(R.string.driving_screen), getString(R.string.invert_driving_color),
                getString(R.string.increase_visibility_of_driving_screen_at_night_driving), getString(R.string.screen_off_mode), getString(R.string.prevents_the_screen_of_the_smartphone_from_off_while_driving),
                getString(R.string.record), getString(R.string.initialize_current_record), };

        // Created once here and reused for every click on the direction row's image, so the
        // openSetupGuide flag can tell whether it has already been added.
        setupGuideFragment = SetupGuideFragment.newInstance();
        // Hides the content and shows the progress dialog until the device's first settings reply
        // makes updateView undo both.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                mProgressDialog.show(getSupportFragmentManager(), "tag");
            }
        });

        configAdapter = new ConfigAdapter();
        listView.setAdapter(configAdapter);
        // Only the row at position 12, "initialize current record", reacts to taps. Its reply,
        // type 24, is handled in the receiver by switching to tab index 1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "index:" + position);
                byte[] command;
                if(position == 12) {
                    command = DeviceCommand.PTC_DISTANCE_INIT();
                    sendChunk(command);
                }
            }
        });
    }

    /**
     * Builds each row by inflating a new layout on every call and never reuses convertView. Every
     * rebuild therefore attaches fresh listeners and sets the initial state again from ralretec or
     * preferences. Row kinds are fixed by position: headers at 0, 3, 6 and 11, wheel size at 1,
     * direction at 2, switches at 4, 7 and 9, description text at 5, 8 and 10, and an image row at
     * 12.
     */
    class ConfigAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return texts.length;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Header rows take only the label, in the header layout.
            if(index == 0 || index == 3 || index == 6 || index == 11 ) {
                convertView = getLayoutInflater().inflate(R.layout.list_profile_header, null);
                TextView textView = (TextView) convertView.findViewById(R.id.headerTextView);
                textView.setText(texts[index]);
            }
            else if(index == 1 ) {
                convertView = getLayoutInflater().inflate(R.layout.list_config_wheelsize_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.titleTextView);
                EditText editText = (EditText) convertView.findViewById(R.id.wheelSizeEditText);
                // The stored wheel size is ten times the number shown, and the division truncates.
                // A stored 2105 shows as 210, and pressing Enter on it unchanged sends 2105 again.
                editText.setText(String.valueOf(ralretec.getWheelSize()/10));
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key down of one Enter press sends. Empty or non-numeric text
                        // sends nothing.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                            EditText editText = ((EditText)v);
                            int wheelSize;
                            try {
                                // The typed number is multiplied back by ten. For example, typing
                                // 211 gives 2110, which differs from a stored 2105 truncated to
                                // 2100, so 2110 is stored before it is sent.
                                wheelSize = Integer.parseInt(editText.getText().toString()) * 10;
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            // Comparing with the stored value truncated to tens keeps the hidden
                            // last digit when the shown number is unchanged. ralretec is changed
                            // here before any reply, unlike the direction buttons.
                            if (wheelSize != ralretec.getWheelSize() / 10 * 10) ralretec.setWheelSize(wheelSize);
                            // Sends the current direction together with the wheel size, because
                            // both travel in one cycling-config command. The reply, type 23, then
                            // overwrites both values in ralretec.
                            byte[] command = DeviceCommand.PTC_CYCLING_CONFIG(ralretec.getDirection(), ralretec.getWheelSize());
                            sendChunk(command);
                        }
                        // Returning false does not consume the key, so the EditText still handles
                        // Enter and every other key as usual.
                        return false;
                    }
                });

                textView.setText(texts[index]);
            }
            else if(index == 2 ) {
                convertView = getLayoutInflater().inflate(R.layout.list_config_direction_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.titleTextView);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.detailImageView);

                lRadioButton = (RadioButton) convertView.findViewById(R.id.lRadioButton);
                rRadioButton = (RadioButton) convertView.findViewById(R.id.rRadioButton);

                textView.setText(texts[index]);
                // The image opens the setup guide inside fragmentContainer2 of this activity's
                // layout.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!openSetupGuide) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.add(R.id.fragmentContainer2, setupGuideFragment).commit();
                            openSetupGuide = true;
                        }
                        else {
                            setupGuideFragment.visible();
                        }
                    }
                });
                lRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two buttons keep each other exclusive by hand: checking one sets the
                        // other to the opposite state.
                        rRadioButton.setChecked(!lRadioButton.isChecked());

                        // Left sends direction 1 and right sends 2. The direction in ralretec is not
                        // changed here; it only follows the device's reply of type 23.
                        byte[] command = DeviceCommand.PTC_CYCLING_CONFIG(1, ralretec.getWheelSize());
                        sendChunk(command);
                    }
                });
                rRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lRadioButton.setChecked(!rRadioButton.isChecked());

                        byte[] command = DeviceCommand.PTC_CYCLING_CONFIG(2, ralretec.getWheelSize());
                        sendChunk(command);
                    }
                });

                // Direction 1 checks left. Any other value, including 0 before the first reply,
                // checks right.
                if(ralretec.getDirection() == 1) {
                    lRadioButton.setChecked(true);
                    rRadioButton.setChecked(false);
                }
                else {
                    lRadioButton.setChecked(false);
                    rRadioButton.setChecked(true);
                }
            }
            else if(index == 4 || index == 7 || index == 9) {
                convertView = getLayoutInflater().inflate(R.layout.list_switch_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                SwitchView switchView = (SwitchView) convertView.findViewById(R.id.switchView);

                textView.setText(texts[index]);

                // Row 7 is built as a switch too, but it gets neither an initial state from
                // ralretec nor a listener.
                if(index == 4){
                    // Toggled only when the stored low-power value is 1. The listener is attached
                    // after this step, so setting up the row sends no command.
                    if(ralretec.getLowPower() == 1) {
                        switchView.toggle(false);
                    }
                    switchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(SwitchView view, boolean isChecked) {
                            // Checked sends 0 and unchecked sends 1. The reply, type 22, stores
                            // the value and triggers updateView, which rebuilds this row from it.
                            byte[] command = DeviceCommand.PTC_LOW_POWER_MODE(isChecked ? 0 : 1);
                            sendChunk(command);
                        }
                    });
                }
                else if(index == 9) {
                    // A false or unset "screen.lock" preference toggles the switch. As with row 4,
                    // the listener is set afterwards so the initial state is not written back.
                    if(!SharedPreferenceHelper.getBoolValue(mContext, "screen.lock")) {
                        switchView.toggle(false);
                    }
                    switchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(SwitchView view, boolean isChecked) {
                            // The choice is stored in the "screen.lock" preference. The broadcast
                            // then asks whichever component handles TAB_CHANGE_INDEX_CAST to
                            // switch to tab index 1.
                            SharedPreferenceHelper.setValue(mContext, "screen.lock", isChecked);

                            Intent intent = new Intent(CommonConst.TAB_CHANGE_INDEX_CAST);
                            intent.putExtra("tab.index", 1);
                            sendBroadcast(intent);
                        }
                    });
                }
            }
            else if(index == 5 || index == 8 || index == 10) {
                // Description rows under a setting show only their text.
                convertView = getLayoutInflater().inflate(R.layout.list_text_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(texts[index]);
            }
            else if(index == 12) {
                convertView = getLayoutInflater().inflate(R.layout.list_image_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.titleTextView);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                textView.setText(texts[index]);
            }
            else {
                convertView = getLayoutInflater().inflate(R.layout.list_text_item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(texts[index]);
            }

            return convertView;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

    /**
     * Connects this screen to the BLE service. An initialize failure is only logged, and the
     * connection is still marked bound. initCommand runs 500 ms later through mHandler instead of
     * at once.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            isServiceBound = true;
            Log.d(TAG, "서비스 연결 됨: " + pairedUserDevice.toString());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initCommand();
                }
            }, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };

    /**
     * Handles every action in the filter from makeGattUpdateIntentFilter. Only disconnects and
     * data messages change state. Data messages are dispatched on msg[0] as a message type, and
     * most cases copy fields into ralretec and then broadcast so the other screens reload.
     */
    protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d(TAG, "mGattUpdateReceiver action: " + action);

            switch(action) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                {
                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 됨");
                    break;
                }
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                {
                    Log.d(TAG, "mGattUpdateReceiver: BLE 연결 해제");
                    // On disconnect the version is cleared and connected is set false. The shared
                    // instance is stored before the status broadcast, so receivers that read
                    // Ralretec.getInstance see the disconnected state.
                    ralretec.setVersion("");
                    ralretec.setConnected(false);
                    Ralretec.setInstance(ralretec);

                    Intent userDeviceIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                    userDeviceIntent.putExtra("user.device", pairedUserDevice);
                    userDeviceIntent.putExtra("user.ralretec", ralretec);
                    sendBroadcast(userDeviceIntent);

                    Intent versionIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                    sendBroadcast(versionIntent);

                    alertMessage("Disconnected!");
                    break;
                }
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                {
                    Log.d(TAG, "mGattUpdateReceiver: BLE 서비스들 발견 됨");
                    break;
                }
                case BluetoothLeService.ACTION_GATT_DESCRIPTOR:
                {
                    break;
                }
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                {
                    byte[] msg = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    Log.d(TAG, "mGattUpdateReceiver: " + ByteUtil.bytesToHex(msg));

                    switch( msg[0]) {
                        // 디바이스 정보 수신
                        case 1: {
                            // The lock state is saved before the message overwrites it, so a
                            // change can be detected after the fields are copied.
                            int stateLock = ralretec.getLock();

                            // This return also skips the Ralretec.setInstance call after the switch,
                            // so nothing from this message is stored.
                            if(pairedUserDevice == null || pairedUserDevice.getDevice() == null) {
                                return;
                            }

                            // The message fills fields in byte order: byte 0 is the type, byte 1
                            // the lock state, byte 2 auto-lock, byte 3 battery, byte 4
                            // sensitivity, byte 5 charging, byte 6 motion.
                            ralretec.setDevice(pairedUserDevice.getDevice().getId());
                            ralretec.setId(msg[0]);
                            ralretec.setLock(msg[1]);

                            ralretec.setAutoLock(msg[2]);
                            ralretec.setBattery(msg[3]);
                            ralretec.setSensitive(msg[4]);
                            ralretec.setCharging(msg[5]);

                            ralretec.setMotion(msg[6]);

                            Ralretec.setInstance(ralretec);

                            Intent ralretecIntent = new Intent(CommonConst.STATUS_BROAD_CAST);
                            ralretecIntent.putExtra("user.ralretec", ralretec);
                            sendBroadcast(ralretecIntent);
                            Intent deviceIntent = new Intent(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            AlarmUtils alarmUtils = AlarmUtils.getInstance();

                            // Acts only when the lock state changed. Value 5 takes the locked
                            // branch, which also requests the cycling list, and every other value
                            // counts as unlocked. The notification appears only when isActive is
                            // false, and the vibration only when it is true.
                            if(stateLock != ralretec.getLock()) {
                                Log.d("ralretec.getLock()", ralretec.toString());
                                if(ralretec.getLock() == 5) {
                                    if(!isActive) {

                                        Log.d(TAG, "Locked");
                                        alarmUtils.showNotification(context, "Locked");
                                    }
                                    byte[] command = DeviceCommand.PTC_CYCLING_LIST();
                                    sendChunk(command);
                                }
                                else {
                                    if(!isActive) {
                                        Log.d(TAG, "Unlocked");
                                        alarmUtils.showNotification(context, "Unlocked");
                                    }
                                }

                                if(isActive) {
                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibrator pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms.
                                    // Repeat index -1 plays it once.
                                    long pattern[] = {0, 1000, 1000};
                                    if(vibrator.hasVibrator()) {
                                        Log.d(TAG, "Vibrated!");
                                        vibrator.vibrate(pattern, -1);
                                    } else {
                                        Log.d(TAG, "Can Vibrate NO");
                                    }
                                }
                            }
                            break;
                        }
                        // 기기 펌웨어 버전 수신
                        case 118: {
                            // The version string is built from the whole message, including the
                            // type byte at index 0.
                            String version = new String(msg);
                            Log.d(TAG, version);

                            ralretec.setVersion(version);

                            Intent versionIntent = new Intent(CommonConst.MENU_REALOD_BROAD_CAST);
                            sendBroadcast(versionIntent);
                            break;
                        }
                        // 디바이스 초기화 결과 수신
                        case 6: {
                            alertMessage("It has been initialized.");
                            break;
                        }
                        // 사용자 등록 결과 수신
                        case 31: {
                            // User registration succeeded: the device is marked connected, then
                            // firmware read, encryption with the device PIN, status for the user
                            // id and time sync are sent in that order. The user is told the
                            // device's name, and the progress dialog is closed.
                            ralretec.setConnected(true);
                            mBluetoothLeService.readFirmware();
                            byte[] command = DeviceCommand.PTC_ENCRYPT(pairedUserDevice.getDevice().getPin());
                            sendChunk(command);
                            command = DeviceCommand.PTC_STATUS(user.getId());
                            sendChunk(command);
                            command = DeviceCommand.PTC_TIME_SYNC();
                            sendChunk(command);

                            String message = String.format("%s connected", pairedUserDevice.getDevice().getFriedlyname());
                            alertMessage(message);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            });
                            break;
                        }
                        // RSSI 수신
                        case 19: {
                            // The RSSI (type 19), mute (type 21) and motion sensitivity (type 11)
                            // replies each store byte 1 and ask the lock settings screen to reload
                            // through LOCK_CONFIG_BROAD_CAST.
                            ralretec.setRssi(msg[1]);

                            Intent deviceIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(deviceIntent);
                            break;
                        }
                        // 음소거 설정 수신
                        case 21: {
                            ralretec.setMute(msg[1]);

                            Intent deviceIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            break;
                        }
                        // 모션 감지 결과 수신
                        case 11: {
                            ralretec.setSensitive(msg[1]);

                            Intent deviceIntent = new Intent(CommonConst.LOCK_CONFIG_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            break;
                        }
                        // 주행기록 요청 결과 수신
                        case 12: {
                            // A cycling record is built from the whole message and passed on
                            // through TRIP_DRIVING_BROAD_CAST.
                            Cycling cycling = new Cycling(msg);
                            Log.d(TAG, cycling.toString());
                            Intent deviceIntent = new Intent(CommonConst.TRIP_DRIVING_BROAD_CAST);
                            deviceIntent.putExtra("cycling", cycling);
                            sendBroadcast(deviceIntent);
                            break;
                        }
                        // 모션 감지 시 수신
                        case 17: {
                            // Motion alert: the lock screen is warned, and a notification is shown
                            // whether or not this activity is active.
                            Intent deviceIntent = new Intent(CommonConst.LOCK_WARNING_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            AlarmUtils alarmUtils = AlarmUtils.getInstance();
                            alarmUtils.showNotification(context, "Ralretec sensed a motion");
                            break;
                        }
                        // setLowPower 결과 수신
                        case 22: {
                            // Reply to the low-power command sent by initCommand or the row 4
                            // switch. Storing byte 1 and broadcasting lets updateView redraw that
                            // switch.
                            ralretec.setLowPower(msg[1]);

                            Intent deviceIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            break;
                        }
                        // cyclingConfig 결과 수신
                        case 23: {
                            // Reply to a cycling-config command: byte 1 is the direction, and
                            // bytes 2 and 3 form the wheel size, passed to byteArrayToInt with
                            // msg[3] first. Row 1 shows that size divided by ten.
                            byte[] wheelSize = new byte[]{msg[3], msg[2]};
                            int value = ByteUtil.byteArrayToInt(wheelSize);

                            ralretec.setDirection(msg[1]);
                            ralretec.setWheelSize(value);

                            Intent deviceIntent = new Intent(CommonConst.DASHBOARD_CONFIG_BROAD_CAST);
                            sendBroadcast(deviceIntent);

                            break;
                        }
                        // 주행거리 초기화 결과 수신
                        case 24: {
                            // Reply to the record reset started from row 12. It asks for a switch
                            // to tab index 1, the same index the screen-lock switch uses.
                            Intent deviceIntent = new Intent(CommonConst.TAB_CHANGE_INDEX_CAST);
                            deviceIntent.putExtra("tab.index", 1);
                            sendBroadcast(deviceIntent);
                            break;
                        }
                    }

                    // Every data message that reaches this point ends by storing ralretec in the
                    // shared instance and reading it back into the field.
                    Ralretec.setInstance(ralretec);
                    ralretec = Ralretec.getInstance();
                }
            }
        }
    };
}
