/*
 * Shows a paired lock device's state on one tab and lets the user lock or unlock it by holding a
 * button. Status broadcasts feed statusReceiver, which stores the latest device and state objects
 * and repaints the icons, pulsators, auto-lock switch, battery and connection views. Each status
 * broadcast also starts an asynchronous firmware lookup, and its result decides whether the update
 * button or the message area is shown. Holding lockImageButton animates progressView to 100 over
 * 2500 ms, and only a finished animation sends commands through the activity's sendChunk;
 * releasing early rewinds the ring. The auto-lock switch sends its own command, and lock-warning
 * broadcasts paint a warning state after a short delay.
 */
package com.ralretec.app.android.activity.tab.lock;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.MainActivity;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.activity.tab.device.FirmwareUpdateActivity_;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.Firmware;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.github.bradaza.circularprogressview.CircularProgressView;
import com.google.gson.Gson;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import vn.luongvo.widget.iosswitchview.SwitchView;

/*
* 잠금, 잠금설정, 자동잠금, 도난감지, 배터리 정보를 조회하고 잠금, 잠금설정을 조작 하는 화면 
*/
@EFragment(R.layout.fragment_tab_lock)
public class LockFragment
        extends CommonFragment {

    /**
     * Set in init from getActivity(). Every handler that sends a device command or opens a screen
     * goes through it, so none of them may run before init.
     */
    private MainActivity                     activity;
    /**
     * Latest firmware description parsed from the server in checkVersion. It is written on the
     * network callback thread and read on the UI thread right after.
     */
    private Firmware                         mFirmware;
    @ViewById
    ConstraintLayout                         rootView;
    @ViewById
    BlurView                                 blurView;
    @ViewById
    ImageView                                statusImageView;
    @ViewById
    PulsatorLayout                           bluePulsator, redPulsator;
    @ViewById
    CircularProgressView                     progressView;
    @ViewById
    SwitchView                               autoLockSwitchView;
    @ViewById
    ImageButton                              lockImageButton;
    @ViewById
    ConstraintLayout                         connectedLayout;
    @ViewById
    ConstraintLayout                         autoConnectedLayout;
    @ViewById
    TextView                                 batteryTextView;
    @ViewById
    ImageView                                chargingImageView;
    @ViewById
    ImageView                                batteryImageView;
    @ViewById
    ConstraintLayout                         motionLayout;
    @ViewById
    ConstraintLayout                         motionMessageLayout;
    @ViewById
    LinearLayout                             messageLayout;
    @ViewById
    ImageButton                              updateButton;

    /**
     * Returns the LockFragment_ subclass, which binds the views and broadcast receivers this class
     * relies on. A plain LockFragment would leave them null.
     */
    public static CommonFragment newInstance() {

        return new LockFragment_();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps entries from a previously shown menu from sitting alongside this
        // tab's items.
        menu.clear();
        inflater.inflate(R.menu.tab_lock, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_lock:
                // Opens the lock settings screen with a scene transition from the host activity.
                // Returning true stops any further handling of the item.
                Intent intent = new Intent(activity, LockConfigActivity_.class);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                ActivityCompat.startActivity(activity, intent, options.toBundle());

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @AfterViews
    @Override
    protected void init() {

        // Runs after the LockFragment_ subclass has bound every @ViewById field, so the views used
        // below are non-null here.
        super.init();

        setHasOptionsMenu(true);

        // main activity binding
        activity = (MainActivity) getActivity();
        activity.setTitle(R.string.app_name);

        // touch event handler bind
        lockImageButton.setOnTouchListener(lockTouchListener);

        // proress event handler bind
        progressView.setProgressAnimationCallback(progressChangeAnimationCallback);

        // auto lock change event handler bind
        autoLockSwitchView.setOnCheckedChangeListener(checkedChangeListener);

        // Picks the button artwork from the device colour: exactly "BLACK" gets the black icon and
        // any other value gets the silver one. getColor() must not be null once a device is
        // present.
        if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {

            if (pairedUserDevice.getDevice().getColor().equals("BLACK")) {
                lockImageButton.setImageResource(R.drawable.ico_ralretec_black);
            } else {
                lockImageButton.setImageResource(R.drawable.ico_ralretec_silver);
            }
        }

        // Blur Effect setting
        blurView.setupWith(rootView)
            .setBlurAlgorithm(new RenderScriptBlur(getContext()))
            .setBlurRadius(20.0f)
            .setHasFixedTransformationMatrix(true);
    }

    // receive status information
    @UiThread
    @Receiver(actions = CommonConst.STATUS_BROAD_CAST)
    void statusReceiver(Intent intent) {

        // Starts the firmware lookup on every status broadcast. Its result arrives later on the UI
        // thread and can override the message and update-button visibility set at the end of this
        // method.
        this.checkVersion();

        // An extra missing from the broadcast leaves the stored object in place, so a broadcast
        // carrying only one of them updates just that one. Each new object is also published
        // through setInstance.
        UserDevice tempUserDevice = (UserDevice) intent.getSerializableExtra("user.device");
        Ralretec     tempRalretec = (Ralretec) intent.getSerializableExtra("user.ralretec");

        if (tempUserDevice != null) {
            pairedUserDevice = tempUserDevice;
            UserDevice.setInstance(pairedUserDevice);
        }

        if (tempRalretec != null) {
            ralretec = tempRalretec;
            Ralretec.setInstance(ralretec);
        }

        // Same colour rule as in init, repeated because a new device object may have arrived.
        if (pairedUserDevice != null && pairedUserDevice.getDevice() != null) {

            if (pairedUserDevice.getDevice().getColor().equals("BLACK")) {
                lockImageButton.setImageResource(R.drawable.ico_ralretec_black);
            } else {
                lockImageButton.setImageResource(R.drawable.ico_ralretec_silver);
            }
        }

        // Clears any ring left over from an earlier hold or warning before repainting.
        progressView.setProgress(0);

        // Status UI Binding
        if (ralretec.getLock() == 5) {
            // Only a getLock() value of 5 selects the locked icon and every other value shows
            // unlocked. A disconnected device replaces either one with the disconnected icon
            // further down.
            statusImageView.setImageResource(R.drawable.ico_lock);

        } else {
            statusImageView.setImageResource(R.drawable.ico_unlock);
        }

        // locking, motion warning alert!!
        if (ralretec.getLock() == 2 && ralretec.getMotion() == 2) {

            // Shown only when getLock() and getMotion() are both 2. Otherwise the message fades
            // out over 400 ms while motionLayout keeps its current state.
            motionMessageLayout.setVisibility(View.VISIBLE);
            motionMessageLayout.animate().alpha(1.0f).setDuration(400);
            motionLayout.setAlpha(1.0f);
            motionLayout.setVisibility(View.VISIBLE);

        } else {
            motionMessageLayout.setVisibility(View.INVISIBLE);
            motionMessageLayout.animate().alpha(0.0f).setDuration(400);
        }

        // chageing
        if (ralretec.getCharging() == 1) {
            chargingImageView.setVisibility(View.VISIBLE);
        } else {
            chargingImageView.setVisibility(View.INVISIBLE);
        }

        // auto lock!! UI
        if (ralretec.getAutoLock() == 7) {

            // toggle runs only when the switch disagrees with the device, so repeated broadcasts
            // with the same auto-lock value leave the switch alone.
            if (autoLockSwitchView.isChecked() == false) {
                autoLockSwitchView.toggle(true);
            }

            // With getAutoLock() at 7, exactly one pulsator animates: blue when getLock() is 2 and
            // red for any other lock value.
            bluePulsator.setCount(4);
            redPulsator.setCount(4);

            if (ralretec.getLock() == 2) {
                redPulsator.setVisibility(View.INVISIBLE);
                redPulsator.stop();

                bluePulsator.setVisibility(View.VISIBLE);
                bluePulsator.start();
            } else {

                redPulsator.setVisibility(View.VISIBLE);
                redPulsator.start();

                bluePulsator.setVisibility(View.INVISIBLE);
                bluePulsator.stop();
            }
        } else {

            if (autoLockSwitchView.isChecked() == true) {
                autoLockSwitchView.toggle(false);
            }

            // Same teardown as pulsStop: the count drops to 0 only for a pulsator that was
            // running, and both are hidden either way.
            if (redPulsator.isStarted()) {
                redPulsator.stop();
                redPulsator.setCount(0);
            }

            if (bluePulsator.isStarted()) {
                bluePulsator.stop();
                bluePulsator.setCount(0);
            }

            bluePulsator.setVisibility(View.INVISIBLE);
            redPulsator.setVisibility(View.INVISIBLE);
        }

        // battery 남음 정보 UI
        batteryTextView.setText(String.valueOf(ralretec.getBattery()));

        // The threshold of 20 is inclusive: a reading of 20 shows the orange icon and 21 shows the
        // blue one.
        if (ralretec.getBattery() <= 20) {
            batteryImageView.setImageResource(R.drawable.ico_battery_orange);
        } else {
            batteryImageView.setImageResource(R.drawable.ico_battery_blue);
        }

        // connect status UI
        if (ralretec.isConnected() == true) {

            // When connected, the controls and message area are shown. The update button stays
            // hidden until checkVersion's result says otherwise.
            connectedLayout.setVisibility(View.VISIBLE);
            autoConnectedLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);

        } else {
            connectedLayout.setVisibility(View.INVISIBLE);
            autoConnectedLayout.setVisibility(View.INVISIBLE);
            messageLayout.setVisibility(View.GONE);

            updateButton.setVisibility(View.GONE);

            // Set after the lock/unlock icon above, so the disconnected icon wins whatever the
            // lock value.
            statusImageView.setImageResource(R.drawable.ico_disconnected);

            // Stops the pulsators even if the auto-lock branch above just started them, so a
            // disconnected device shows no pulse.
            this.pulsStop();

            motionMessageLayout.animate().alpha(0.0f).setDuration(400);
            // The motion views are hidden only in onAnimationEnd, after the 400 ms fade, so they
            // fade out instead of vanishing at once.
            motionLayout.animate().alpha(0.0f).setDuration(400).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator animator) {
                    
                }
                
                @Override
                public void onAnimationCancel(Animator animator) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animator) {
                    LockFragment.this.motionMessageLayout.setVisibility(View.INVISIBLE);
                    LockFragment.this.motionLayout.setVisibility(View.INVISIBLE);
                }
                
            });
        }
    }

    /**
     * Stops a pulsator and zeroes its count only if it is running, then hides both regardless.
     * When neither is started, it only hides them.
     */
    void pulsStop() {

        if (redPulsator.isStarted()) {
            redPulsator.stop();
            redPulsator.setCount(0);
        }

        if (bluePulsator.isStarted()) {
            bluePulsator.stop();
            bluePulsator.setCount(0);
        }

        bluePulsator.setVisibility(View.INVISIBLE);
        redPulsator.setVisibility(View.INVISIBLE);
    }

    // proress event handler
    CircularProgressView.OnProgressChangeAnimationCallback progressChangeAnimationCallback = new CircularProgressView.OnProgressChangeAnimationCallback() {

        @Override
        public void onProgressChanged(float valueAnimated) {
        }

        // Called when any progress animation ends, including the rewind to 0 after an early
        // release. The threshold check below is what keeps a short hold from sending anything.
        @Override
        public void onAnimationFinished(float newProgress) {

            // abort. non-connect , newProgress is 0
            if (newProgress < 100) {
                return;
            }

            if (ralretec.isConnected() == false) {
                return;
            }

            // The app command always goes before the lock or unlock command. A getLock() value of
            // 2 sends lock and any other value sends unlock.
            byte[] appcommand = DeviceCommand.PTC_APP();
            activity.sendChunk(appcommand);

            if (ralretec.getLock() == 2) {

                byte[] command = DeviceCommand.PTC_LOCK();
                activity.sendChunk(command);
            } else {

                byte[] command = DeviceCommand.PTC_UNLOCK();
                activity.sendChunk(command);
            }

            // Resets the ring so the next hold starts from 0.
            progressView.setProgress(0);
        }
    };

    // touch event handler
    View.OnTouchListener lockTouchListener = new View.OnTouchListener() {

        // Returns false for every event so the button's own touch handling still runs; this
        // listener only drives the progress ring. Nothing happens while the device is
        // disconnected.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // non-connect
            if (ralretec.isConnected() == false) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    Log.d(TAG, "DOWN:" + ralretec.getLock());

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The ring colour matches the command a full hold would send: one
                            // colour when getLock() is 2 (lock) and the other otherwise (unlock).
                            if (ralretec.getLock() == 2) {
                                progressView.setProgressColor(Color.parseColor("#0099cc"));
                            } else {
                                progressView.setProgressColor(Color.parseColor("#cc2f5c"));
                            }

                            // Animates to 100 over 2500 ms. The user must keep holding that long
                            // for onAnimationFinished to send a command.
                            progressView.setProgress(100, true, 2500);
                        }
                    });

                    break;

                // A cancelled press ends the hold like a release.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    Log.d(TAG, "UP:" + progressView.getProgress());

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // A release before 100 rewinds the ring with animation. A release
                            // after it finished is left alone, because onAnimationFinished has
                            // already reset it.
                            if (progressView.getProgress() < 100) {
                                progressView.setProgress(0, true);
                            }
                        }
                    });

                    break;

                default:
                    break;
            }

            return false;
        }
    };

    // auto lock change
    SwitchView.OnCheckedChangeListener checkedChangeListener = new SwitchView.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SwitchView switchView, boolean isChecked) {

            // Switching on sends the RSSI command and switching off sends the app command, both
            // through sendChunk.
            if (isChecked) {

                byte[] command = DeviceCommand.PTC_RSSI();
                activity.sendChunk(command);

            } else {

                byte[] command = DeviceCommand.PTC_APP();
                activity.sendChunk(command);
            }
        }
    };

    // lock warning!!
    @UiThread
    @Receiver(actions = CommonConst.LOCK_WARNING_BROAD_CAST)
    void lockWarningReceiver(Intent intent) {

        // 0.1sec delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // After 100 ms the ring is filled at once, recoloured, and the status icon shows a
                // warning. The next status broadcast resets the ring to 0 and repaints the icon.
                progressView.setProgress(100);
                progressView.setProgressColor(Color.parseColor("#f5a623"));

                statusImageView.setImageResource(R.drawable.ico_warning);
            }
        }, 100);
    }

    // lock - > update button UI
    @Click(R.id.updateButton)
    void updateButton() {

        // Passes the paired device under the "user_device" key to the firmware update screen.
        Intent intent = new Intent(activity, FirmwareUpdateActivity_.class);
        intent.putExtra("user_device", pairedUserDevice);
        startActivity(intent);
    }

    /**
     * Fetches the latest firmware description with a GET on the shared OkHttp client. enqueue
     * returns at once and the callbacks run on a background thread.
     */
    void checkVersion() {

        // 최신 firmware version 조회
        Request request = new Request.Builder().get().url("https://api.vendor.example/device/firmware").build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the exception message through alertMessage.
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can be read only once, so it is parsed into Firmware before
                    // switching to the UI thread.
                    String body = response.body().string();
                    mFirmware = new Gson().fromJson(body, Firmware.class);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A disconnected device keeps the layout that statusReceiver set, so
                            // the update button stays hidden.
                            if(ralretec.isConnected() == false) {
                                return;
                            }

                            // The update button replaces the message area only for a MASTER device
                            // whose server version is newer, e.g. server "v1.10" against device
                            // "v1.9". Equal or older versions show the message area instead.
                            if (pairedUserDevice.getStatus() == UserDeviceStatus.MASTER
                                    && compareVersions(mFirmware.getVersion(), ralretec.getVersion()) > 0) {

                                messageLayout.setVisibility(View.GONE);
                                updateButton.setVisibility(View.VISIBLE);


                            } else {
                                updateButton.setVisibility(View.GONE);
                                messageLayout.setVisibility(View.VISIBLE);

                            }
                        }
                    });
                } else {
                    try {
                        // A non-success response is parsed as a JSON Error and its message is
                        // shown. A failure while reading the body is only printed.
                        String body = response.body().string();
                        Error error = new Gson().fromJson(body, Error.class);
                        alertMessage(error.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Compares firmware versions such as "v1.10" and "v1.9" part by part as numbers: above 0 when
     * the first is newer. A missing part counts as 0.
     */
    static int compareVersions(String first, String second) {
        // Every "v" is removed and the rest is split on dots. Each part must parse as an int, or
        // parseInt throws NumberFormatException.
        String[] a = first.replaceAll("v", "").split("\\.");
        String[] b = second.replaceAll("v", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Example: "v2.0.1" against "v2.0" compares 2 with 2 and 0 with 0, then 1 with the
            // missing part's 0, and returns a positive value.
            int diff = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }
}
