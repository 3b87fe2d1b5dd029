/*
 * Screen that collects a four-digit PIN twice and, once both entries match, either returns it to
 * the caller or applies it to a paired device. Digit taps fill pinCodeFirst while stage is 1 and
 * pinCodeSecond once it becomes 2, and each PinCode also drives the four indicator views and
 * message texts. With a nonzero device_id, updatePinCode runs on a worker thread: it first sets
 * the key on the device over BLE, then posts the PIN to the server, and after a network failure or
 * error response it sends the device's stored PIN back. The BLE service is bound in onStart and
 * released, with the receiver, in onDestroy.
 */
package com.ralretec.app.android.activity.tab.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.util.ByteUtil;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_pincode)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PinCodeActivity extends CommonActivity {

    @ViewById ImageView closeImageView;
    @ViewById ImageView backImageView;
    @ViewById TextView textView1;
    @ViewById TextView textView2;

    @ViewById TextView pinCode1;
    @ViewById TextView pinCode2;
    @ViewById TextView pinCode3;
    @ViewById TextView pinCode4;

    @ViewById TextView numberTextView0;
    @ViewById TextView numberTextView1;
    @ViewById TextView numberTextView2;
    @ViewById TextView numberTextView3;
    @ViewById TextView numberTextView4;
    @ViewById TextView numberTextView5;
    @ViewById TextView numberTextView6;
    @ViewById TextView numberTextView7;
    @ViewById TextView numberTextView8;
    @ViewById TextView numberTextView9;

    /**
     * Filled by initNumberView and initPinCodeView: numberArr[i] is the key for digit i, and
     * pinCodeViewArr[i] is the indicator for PIN slot i.
     */
    TextView [] numberArr;
    TextView [] pinCodeViewArr;

    /**
     * Starts at 1 for the first entry; only addPinCode changes it, to 2, once the first four
     * digits are in.
     */
    int stage = 1;

    PinCode pinCodeFirst;
    PinCode pinCodeSecond;

    /**
     * A value of 0 means no device, so the confirmed PIN is handed back to the caller instead of
     * being written to a device.
     */
    int deviceID;

    boolean update = false;

    @AfterViews
    void init() {
        Intent intent = getIntent();
        // Defaults to 0 when the intent has no device_id extra.
        deviceID = intent.getIntExtra("device_id", 0);

        pinCodeFirst = new PinCode();
        pinCodeSecond = new PinCode();

        initPinCodeView();
        initNumberView();


        /*******************************************************
         * buttons
         *******************************************************/
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back deletes from whichever entry is in progress, so once stage is 2 the first
                // entry can no longer be edited.
                if (stage == 1) {
                    pinCodeFirst.removePinCode();
                } else {
                    pinCodeSecond.removePinCode();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection result arrives through
        // mServiceConnection.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered at the first start only (the service is bound after it); released in onDestroy.
        if (!isServiceBound) registerReceiver(mPinGattUpdateReceiver, makeGattUpdateIntentFilter());



    }

    //===================================================================
    // BLE
    //===================================================================
    protected final BroadcastReceiver mPinGattUpdateReceiver = new BroadcastReceiver() {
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
                    // The other actions are ignored; only a data payload is inspected, and one
                    // whose first byte is 0x20 sets update.
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    Log.d(TAG, "mPinGattUpdateReceiver: " + ByteUtil.bytesToHex(data));

                    //==============================================================
                    // PIN 번호 업데이트
                    //==============================================================
                    if( data[0] == 0x20)   update = true;
            }
        }
    };


    // Code to manage Service lifecycle.
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast relies on the service returning its LocalBinder, which only works when the
            // service runs in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // Set even when initialize() fails, so the flag means the service is bound, not that
            // Bluetooth is ready.
            isServiceBound = true;
            Log.d(TAG, "DeviceDetailActivity 서비스 연결 됨: " + pairedUserDevice.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the connection is lost; unbindService in onDestroy does
            // not trigger it.
            isServiceBound = false;
            Log.d(TAG, "DeviceDetailActivity 서비스 연결 해제");
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Released whether or not the service has connected since onStart.
        isServiceBound = false;
        unbindService(mServiceConnection);
        unregisterReceiver(mPinGattUpdateReceiver);
        Log.d(TAG, "DeviceDetailActivity 서비스 연결 해제");
    }

    /**
     * One PIN entry of four slots plus a cursor; currentIdx is the slot the next digit goes into,
     * and it stays at 3 once the fourth digit is in.
     */
    class PinCode {
        String pinCode[];
        int currentIdx;

        PinCode(){
            // Slots start as null and become "" only after a reset or a removal.
            pinCode = new String[4];
            currentIdx = 0;
        }

        /**
         * Only reached on a stage-2 mismatch, so it clears the second entry while the first is
         * kept, and shows the error message.
         */
        void resetPinCode() {
            currentIdx = 0;
            for(int i=0; i<pinCode.length; i++) {
                pinCode[i] = "";
            }
            resetPinCodeView();
            textView2.setText(R.string.pincode_error_message);
        }

        /**
         * Joins the slots in order; for the digits 1, 2, 3 and 4 this gives "1234".
         */
        public String getPinCode() {
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<pinCode.length; i++) {
                sb.append(pinCode[i]);
            }
            return sb.toString();
        }


        public void addPinCode(String code) {
            Log.d(TAG, "addpincode, current idx : " + currentIdx);
            if(pinCode.length == currentIdx) return;

            pinCode[currentIdx] = code;

            // Lights the slot's indicator and clears any error message left by an earlier
            // mismatch.
            pinCodeViewArr[currentIdx].setAlpha(1f);
            textView2.setText("");

            // Trace: digits into slots 0, 1 and 2 each advance the cursor, and the fourth digit
            // lands in slot 3 and triggers the completion branch instead.
            if(pinCode.length == currentIdx+1) {

                // 1차 핀번호
                if(stage == 1) {
                    // Dims all indicators so the second entry starts blank; pinCodeFirst keeps its
                    // digits for the comparison.
                    resetPinCodeView();
                    textView1.setText(R.string.pincode_second_message);
                    stage = 2;
                }
                else {

                    // Compares the two entries as whole joined strings.
                    if(!pinCodeFirst.getPinCode().equals(pinCodeSecond.getPinCode())) {
                        // 2차 핀번호 불일치
                        resetPinCode();
                    } else {

                        // No device: the PIN goes back to the caller under "pin.code" with no BLE
                        // or network step.
                        if(deviceID == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("pin.code", pinCodeFirst.getPinCode());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else {
                            // updatePinCode runs off the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePinCode();
                                }
                            }).start();
                        }
                    }

                }
            }
            else if(pinCode.length > currentIdx+1) {
                // The cursor advances only while a later slot remains.
                currentIdx ++;
            }

        }

        public void removePinCode() {
            // currentIdx is the next empty slot (the last slot once all are entered), so the last
            // digit entered is the one before an empty slot.
            if(currentIdx > 0 && (pinCode[currentIdx] == null || pinCode[currentIdx].isEmpty())) currentIdx--;
            // Trace: after two digits, currentIdx is 2 and slot 2 is empty, so the cursor steps
            // back and slot 1 is cleared; after four digits, slot 3 is cleared without moving the
            // cursor.
            pinCode[currentIdx] = "";
            pinCodeViewArr[currentIdx].setAlpha(0.5f);
        }
    }

    void initPinCodeView() {
        // The array order maps slot index to indicator view; an alpha of 0.5 marks a slot as empty
        // and 1 marks it as filled.
        pinCodeViewArr = new TextView[4];
        pinCodeViewArr[0] = pinCode1;
        pinCodeViewArr[1] = pinCode2;
        pinCodeViewArr[2] = pinCode3;
        pinCodeViewArr[3] = pinCode4;
    }

    void resetPinCodeView() {
        for(int i=0; i<pinCodeViewArr.length; i++) {
            pinCodeViewArr[i].setAlpha(0.5f);
        }
    }

    void initNumberView() {
        numberArr = new TextView[10];
        numberArr[0] = numberTextView0;
        numberArr[1] = numberTextView1;
        numberArr[2] = numberTextView2;
        numberArr[3] = numberTextView3;
        numberArr[4] = numberTextView4;
        numberArr[5] = numberTextView5;
        numberArr[6] = numberTextView6;
        numberArr[7] = numberTextView7;
        numberArr[8] = numberTextView8;
        numberArr[9] = numberTextView9;

        for(int i=0; i<numberArr.length; i++) {
            // The final copy lets each listener refer to its own key.
            final int idx = i;
            numberArr[idx].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Down greys the key and up restores it and enters the digit; returning true
                    // on down is what lets the later up event arrive.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            numberArr[idx].setTextColor(Color.LTGRAY);
                            break;
                        case MotionEvent.ACTION_UP:
                            numberArr[idx].setTextColor(Color.WHITE);

                            if(stage == 1) {
                                // The digit entered is the key view's own text.
                                pinCodeFirst.addPinCode(numberArr[idx].getText().toString());
                            } else {
                                pinCodeSecond.addPinCode(numberArr[idx].getText().toString());
                            }
                            break;
                    }

                    return true;
                }
            });
        }
    }

    void updatePinCode() {
        Log.d(TAG, "updatepincode");
        // 1개 전송
        String pin = pinCodeFirst.getPinCode();
        // A full entry of four single-digit slots joins to exactly four characters.
        if(pin.length() != 4) {
            alertMessage("Please enter the pin code.");
            return;
        }

        // The device is updated first; if that fails, nothing is sent to the server and the screen
        // stays open after logging the event.
        boolean isSecured = sendChunk(DeviceCommand.PTC_ENCRYPT_KEY_SET(pinCodeFirst.getPinCode()));
        if(!isSecured) {
            // Custom analytics event carrying the user id and device serial number.
            Answers.getInstance().logCustom(new CustomEvent("pincode")
                    .putCustomAttribute("error", "ble error")
                    .putCustomAttribute("user", String.valueOf(user.getId()))
                    .putCustomAttribute("device", pairedUserDevice.getDevice().getSerialNo()));

            return;
        }

        Log.d(TAG, "update pin 성공");

        FormBody formBody = new FormBody.Builder()
                .add("pin",  pinCodeFirst.getPinCode())
                .build();
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .post(formBody)
                .url("https://api.backend.example/device/" + user.getId() + "/update_pin/" + deviceID)
                .build();
        // enqueue is asynchronous, and OkHttp delivers both callbacks on its own worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // The device already holds the new key, so the stored PIN is sent again to bring
                // it back in line with the server.
                byte[] secureCommand = DeviceCommand.PTC_ENCRYPT_KEY_SET(pairedUserDevice.getDevice().getPin());
                boolean isSecured = sendChunk(secureCommand);
                if(!isSecured) {
                    Answers.getInstance().logCustom(new CustomEvent("pincode")
                            .putCustomAttribute("error", "ble error revover")
                            .putCustomAttribute("user", String.valueOf(user.getId()))
                            .putCustomAttribute("device", pairedUserDevice.getDevice().getSerialNo()));

                }

                alertMessage(e.getMessage());
                finish();
            }

            @Override
            public void onResponse(Call call, Response response) {

                if(response.isSuccessful()) {
                    // The body is not read on success, so it is closed here.
                    response.close();

                    // 1. BroadCast
                    Intent pinUpdateIntent = new Intent(CommonConst.CHANGE_DEVICE_INFO);
                    // Tells other components that listen for CHANGE_DEVICE_INFO that the device
                    // changed.
                    PinCodeActivity.this.sendBroadcast(pinUpdateIntent);

                    // 2. Device 모델 변경
                    pairedUserDevice.getDevice().setPin(pinCodeFirst.getPinCode());
                    // Stores the updated device as the shared instance, then reads it back into
                    // pairedUserDevice.
                    UserDevice.setInstance(pairedUserDevice);
                    pairedUserDevice = UserDevice.getInstance();

                    // 3. return
                    Intent intent = new Intent();
                    intent.putExtra("pin.code", pinCodeFirst.getPinCode());
                    // Same "pin.code" extra as the no-device path, so the caller handles both
                    // results alike.
                    setResult(RESULT_OK, intent);

                    finish();

                } else {

                    byte[] secureCommand = DeviceCommand.PTC_ENCRYPT_KEY_SET(pairedUserDevice.getDevice().getPin());
                    boolean isSecured = sendChunk(secureCommand);
                    if(!isSecured) {
                        Answers.getInstance().logCustom(new CustomEvent("pincode")
                                .putCustomAttribute("error", "ble error revover")
                                .putCustomAttribute("user", String.valueOf(user.getId()))
                                .putCustomAttribute("device", pairedUserDevice.getDevice().getSerialNo()));
                    }

                    try {
                        // An error response body is expected to be JSON matching Error.
                        String respStr = response.body().string();
                        Log.d(TAG, ">>>> " + respStr);
                        Gson gson = new Gson();
                        Error error = gson.fromJson(respStr, Error.class);
                        // Gson returns null for an empty body, and in that case the generic
                        // message is shown.
                        alertMessage(error != null ? error.getMessage() : "The PIN could not be changed. Please try again.");
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                        alertMessage("The PIN could not be changed. Please try again.");
                    }

                }
            }
        });
    }
}
