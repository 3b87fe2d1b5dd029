package com.ralretec.app.android.activity.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;

import okhttp3.OkHttpClient;

/**
 * Base fragment of the tabs: the shared user, paired device and status singletons and the app's
 * one OkHttp client.
 */
public class CommonFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();
    protected final OkHttpClient client = BaseActivity.client;
    protected User user;
    protected UserDevice pairedUserDevice;
    protected Ralretec ralretec;

    /**
     * Subclasses call this first from their @AfterViews init.
     */
    protected void init() {
        user = User.getInstance();
        pairedUserDevice = UserDevice.getInstance();
        ralretec = Ralretec.getInstance();
    }

    /**
     * Posted to the UI thread so it can be called from OkHttp callbacks; dropped once the fragment
     * has left its activity.
     */
    protected void alertMessage(final String message) {
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
