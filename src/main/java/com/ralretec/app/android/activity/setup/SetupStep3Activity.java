/*
 * Third setup step: shows the device name, collects a four-digit PIN and a friendly name, then
 * registers the device with the server and writes setup frames to it over Bluetooth LE. onCreate
 * reads the "ralretec" and "device" extras. onStart binds BluetoothLeService and registers the
 * GATT receiver, and onDestroy releases both. The PIN screen (request 10) and the name screen
 * (request 20) return their values through onActivityResult, which writes them into mDevice.
 * dontButton posts mDevice as JSON. On a successful response it sends a config chunk, then a key
 * chunk, and after two seconds it closes the link and restarts at IntroActivity_.
 */
package com.ralretec.app.android.activity.setup;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.IntroActivity_;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.tab.device.PinCodeActivity_;
import com.ralretec.app.android.bluetooth.BluetoothLeService;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SetupStep3Activity
    extends CommonActivity
{

    /**
     * The view fields are filled by id when setContentView runs, so they are null until then.
     */
    @ViewById
    IndicatorSeekBar sliderView;
    @ViewById
    TextView ralretecNameTextView;
    @ViewById
    ImageView codeRegImageView;
    @ViewById
    TextView friendlyNameEditText;
    @ViewById
    TextView code1TextView;
    @ViewById
    TextView code2TextView;
    @ViewById
    TextView code3TextView;
    @ViewById
    TextView code4TextView;
    @ViewById
    Button doneButton;
    /**
     * Comes from the "ralretec" extra. Its direction and wheel size feed the config frame sent
     * after registration.
     */
    Ralretec mRalretec;
    /**
     * Comes from the "device" extra. It collects the PIN and the friendly name, and is serialized
     * whole as the registration body.
     */
    Device mDevice;
    /**
     * Stores the bound service in mBluetoothLeService and sets isServiceBound. Both are used by
     * onStart, onDestroy and the registration callback.
     */
    protected ServiceConnection mNewServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // The flag is set whatever initialize returned, so onDestroy still calls disconnect.
            isServiceBound = true;
            Log.d(TAG, "서비스 연결 됨: " + pairedUserDevice.toString());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isServiceBound = false;
            Log.d(TAG, "서비스 연결 해제");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first: the view fields are filled inside setContentView, and the code below
        // dereferences them.
        setContentView(R.layout.activity_setup_step3);
        // Both extras are required. mRalretec and mDevice are dereferenced straight away, so a
        // missing extra throws a NullPointerException in onCreate.
        mRalretec = (Ralretec) getIntent().getSerializableExtra("ralretec");
        mDevice = (Device) getIntent().getSerializableExtra("device");
        Log.d(TAG, mRalretec.toString());

        ralretecNameTextView.setText(mDevice.getFriedlyname());
        // Progress 100 marks the final setup step on the slider.
        sliderView.setProgress(100);
        friendlyNameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, SetupStep3NameActivity_.class);
                // Request code 20 is matched in onActivityResult, which reads the "friendly.name"
                // extra.
                SetupStep3Activity.this.startActivityForResult(i, 20);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later,
        // so isServiceBound is still false when the check below runs on the first start.
        bindService(gattServiceIntent, mNewServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered at the first start only (the service is bound after it), so a return from the
        // PIN or name screen does not handle each frame twice.
        if (!isServiceBound) registerReceiver(mNewGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The link is dropped only once the service connection has been made. The binding and the
        // receiver of onStart are released either way.
        if (isServiceBound) {
            isServiceBound = false;
            mBluetoothLeService.disconnect();
        }
        unbindService(mNewServiceConnection);
        unregisterReceiver(mNewGattUpdateReceiver);
        Log.d(TAG, "서비스 연결 해제");
    }

    @Click(R.id.codeRegImageView)
    void codeRegImageView() {
        Intent i = new Intent(getApplicationContext(), PinCodeActivity_.class);
        // Request code 10 brings back the "pin.code" extra, which onActivityResult stores as
        // mDevice's hashed PIN.
        i.putExtra("device_id", 0);
        startActivityForResult(i, 10);
    }

    @Click(R.id.doneButton)
    void dontButton(final Button button) {
        if (mDevice == null) {
            alertMessage("Please pair with ralretec.");
            return;
        }
        // onActivityResult stores any returned PIN, including null or one of the wrong length.
        // This check lets only exactly four characters through, so "123" or null is rejected here.
        if (mDevice.getHashedPin() == null || mDevice.getHashedPin().length() != 4) {
            alertMessage("Please enter the pin code.");
            return;
        }

        // Progress events are logged as steps 1 to 3, and failures as error 1 to 3, so the stage
        // reached can be read from the analytics.
        Answers.getInstance().logCustom(new CustomEvent("setup").putCustomAttribute("step", "1")
            .putCustomAttribute("user", String.valueOf(user.getId()))
            .putCustomAttribute("device", mDevice.getSerialNo()));

        // The button is disabled before any network work so that a second tap cannot start another
        // registration. Only enableDoneButton turns it back on, on a network failure or a rejected
        // response.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setBackgroundColor(getResources().getColor(R.color.text_color_inactive));
                button.setEnabled(false);
                button.setText("Registering...");
            }
        });

        // The JSON serialization runs on a worker thread, and the OkHttp callbacks below run on
        // OkHttp's own background thread, so the sendChunk writes also run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = new Gson().toJson(mDevice);
                Answers.getInstance().logCustom(new CustomEvent("setup").putCustomAttribute("step", "2")
                    .putCustomAttribute("user", String.valueOf(user.getId()))
                    .putCustomAttribute("device", mDevice.getSerialNo()));
                RequestBody body = RequestBody.create(JSON, json);
                // The path includes the user id, so for user 42 the request posts to
                // /user/42/device with the Basic authorization header.
                Request request = new Request.Builder().addHeader("Authorization", authBasic()).post(body).url("https://api.vendor.example" + String.format("/user/%d/device", user.getId())).build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        alertMessage(e.getMessage());
                        enableDoneButton(button);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            // The body of a successful response is not read, so the response is
                            // closed before the Bluetooth writes.
                            response.close();
                            // The config frame is sent before the key frame. If sendChunk returns
                            // false, the key frame is never sent and the screen disconnects and
                            // finishes.
                            byte[] config = DeviceCommand.PTC_CYCLING_CONFIG(mRalretec.getDirection(), mRalretec.getWheelSize());
                            if (!sendChunk(config)) {
                                alertMessage("Registration failed. Please try again. (1)");
                                Answers.getInstance().logCustom(new CustomEvent("setup error").putCustomAttribute("error", "1")
                                    .putCustomAttribute("user", String.valueOf(user.getId()))
                                    .putCustomAttribute("device", mDevice.getSerialNo()));
                                mBluetoothLeService.disconnect();
                                finish();
                                return;
                            }
                            // The key frame is built from the four-character PIN that was checked
                            // above.
                            byte[] cmd = DeviceCommand.PTC_ENCRYPT_KEY_SET(mDevice.getHashedPin());
                            if (!sendChunk(cmd)) {
                                alertMessage("Registration failed. Please try again. (2)");
                                Answers.getInstance().logCustom(new CustomEvent("setup error").putCustomAttribute("error", "2")
                                    .putCustomAttribute("user", String.valueOf(user.getId()))
                                    .putCustomAttribute("device", mDevice.getSerialNo()));
                                mBluetoothLeService.disconnect();
                                finish();
                                return;
                            }

                            Answers.getInstance().logCustom(new CustomEvent("setup").putCustomAttribute("step", "3")
                                .putCustomAttribute("user", String.valueOf(user.getId()))
                                .putCustomAttribute("device", mDevice.getSerialNo()));

                            // Waits 2000 ms before dropping the Bluetooth link, then resets the
                            // shared ralretec's version and connected flag and stores it back.
                            // finishAffinity closes the whole setup flow before IntroActivity_
                            // opens.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothLeService.disconnect();
                                    mBluetoothLeService.close();
                                    ralretec.setVersion("");
                                    ralretec.setConnected(false);
                                    Ralretec.setInstance(ralretec);
                                    finishAffinity();
                                    Intent i = new Intent(mActivity, IntroActivity_.class);
                                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity);
                                    ActivityCompat.startActivity(mActivity, i, options.toBundle());
                                }
                            }, 2000);
                        } else {
                            // A non-2xx response: the button is enabled again so the user can
                            // retry, unlike the sendChunk failures, which finish the screen.
                            Answers.getInstance().logCustom(new CustomEvent("setup error").putCustomAttribute("error", "3")
                                .putCustomAttribute("user", String.valueOf(user.getId()))
                                .putCustomAttribute("device", mDevice.getSerialNo()));
                            try {
                                // The error body is parsed as an Error so that its message can be
                                // shown. A body that cannot be read or holds no Error gets the
                                // numbered alert.
                                String json = response.body().string();

                                Error error = new Gson().fromJson(json, Error.class);
                                alertMessage(error != null ? error.getMessage() : "Registration failed. Please try again. (3)");
                            } catch (IOException | JsonSyntaxException e) {
                                e.printStackTrace();
                                alertMessage("Registration failed. Please try again. (3)");
                            }
                            enableDoneButton(button);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Enables the done button again after a failed registration, so the user can retry.
     */
    void enableDoneButton(final Button button) {
        // Posted to the UI thread because its callers run on OkHttp's callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setBackgroundColor(getResources().getColor(R.color.text_color_active));
                button.setEnabled(true);
                button.setText("Done");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing. Only RESULT_OK is handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                final String pinCode = data.getStringExtra("pin.code");
                // The PIN is stored even when it is not four characters long, and dontButton
                // rejects it later. Only a four-character PIN such as "1234" is split across the
                // four boxes, one digit each: "1", "2", "3", "4".
                mDevice.setHashedPin(pinCode);
                if (pinCode != null && pinCode.length() == 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            code1TextView.setText(pinCode.substring(0, 1));
                            code2TextView.setText(pinCode.substring(1, 2));
                            code3TextView.setText(pinCode.substring(2, 3));
                            code4TextView.setText(pinCode.substring(3, 4));
                            // The done button only looks active once a complete PIN has been
                            // entered.
                            doneButton.setBackgroundResource(R.color.text_color_active);
                            doneButton.setTextColor(Color.WHITE);
                        }
                    });
                }
            } else if (requestCode == 20) {
                final String friendlyName = data.getStringExtra("friendly.name");
                // The name screen only returns non-empty text, so the stored name is never empty.
                mDevice.setFriedlyname(friendlyName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ralretecNameTextView.setText(friendlyName);
                    }
                });
            }
        }
    }
}
