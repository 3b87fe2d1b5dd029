/*
 * Shows the app's opening screen. When the device has a connected network, it plays a muted,
 * looping intro video behind a full-screen layout and adds the login fragment on top. Without a
 * network, it shows a dialog whose only button ends the process. The stored sign-in token is read
 * from shared preferences under the key "auth" and parsed from JSON; when a token is present, the
 * video and the fragment container are hidden. init() runs only after the views are bound, so both
 * view fields are set by the time it uses them.
 */
package com.ralretec.app.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.BaseActivity;
import com.ralretec.app.android.domain.OAuth;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.google.gson.Gson;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

/**
 * The layout and the no-title feature are applied by the IntroActivity_ subclass, which is the
 * class that has to be launched.
 */
@EActivity(R.layout.activity_intro)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class IntroActivity extends BaseActivity {

    @ViewById
    ScalableVideoView videoView;

    @ViewById
    FrameLayout introFragmentContainer;

    /**
     * Called after the annotated views are bound. The online check chooses between the intro flow
     * and the blocking dialog.
     */
    @AfterViews
    void init() {

        if (isOnline()) {
            Log.d(TAG, "인터넷 연결 됨");

            try {
                videoView.setRawData(R.raw.intro);
                // A volume of 0 on both channels mutes the clip.
                videoView.setVolume(0, 0);
                videoView.setLooping(true);
                // Playback begins only in the prepared callback, because the player cannot start
                // before it has been prepared.
                videoView.prepare(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoView.start();
                    }
                });
            } catch (IOException e) {
                // If the raw clip fails to load, only the stack trace is printed; the rest of init
                // still runs, so login still appears without the video.
                e.printStackTrace();
            }
            setImmersiveMode(this);

            // commitNow attaches the fragment synchronously, so it is already in place when the
            // sign-in check below runs.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.add(R.id.introFragmentContainer,LoginFragment.getInstance())
                    .commitNow();

            // Already signed in: hide the intro so the login fragment can move on
            if(getOAuth() != null) {
                videoView.setVisibility(View.INVISIBLE);
                introFragmentContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            Log.d(TAG, "인터넷 연결 안됨");
            // Offline path: nothing else is set up, and the dialog is the only way forward.
            confirm();
        }
    }

    void confirm() {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setMessage("Please check your internet connectivity.");
        // Not cancelable, so neither the back key nor a tap outside can dismiss it; only the
        // button can.
        alert_confirm.setCancelable(false);
        alert_confirm.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process with status -1, rather than just finishing this
                        // activity.
                        System.exit(-1);
                    }
                });
        alert_confirm.show();
    }

    @Override
    protected OAuth getOAuth() {
        // Returns null when nothing is saved. A saved value is parsed as JSON into OAuth, and
        // malformed JSON makes Gson throw.
        String value = SharedPreferenceHelper.getValue(this, "auth");
        if(value != null) {
            return new Gson().fromJson(value, OAuth.class);
        }
        return null;
    }

    /**
     * Sets immersive sticky together with the fullscreen and hidden-navigation flags on the
     * content view, so the system bars hide and come back only briefly after a swipe.
     */
    public static void setImmersiveMode(Activity act) {
        ((ViewGroup) act.findViewById(android.R.id.content))
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network means there is no network at all, and a network can exist without
        // being connected, so both checks are needed.
        return (networkInfo != null && networkInfo.isConnected());
    }



}
