/*
 * Subclass of FirmwareUpdateActivity that binds its views and listeners and builds intents for
 * starting it. During onCreate it installs its own notifier, registers itself as the view-change
 * listener, and registers a receiver for the DFU_START action that calls dfu(). Each
 * setContentView variant then notifies the listener, which looks up the six views, attaches the
 * done-button click handler and calls init(). The receiver is unregistered in onDestroy. The
 * static intent factories return a builder that can launch the screen from a context, a platform
 * fragment or a support fragment.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretec.app.android.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FirmwareUpdateActivity_
    extends FirmwareUpdateActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; it is made the current static notifier only while init_ and
     * super.onCreate run, so the listener registration in init_ attaches here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Runs dfu() for every broadcast that matches intentFilter1_, for as long as the receiver
     * stays registered.
     */
    private final BroadcastReceiver dfuReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            dfu();
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, so it can be put back at
        // the end of this step.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the listener and the DFU receiver are in place before the
        // base class's creation code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The overridden setContentView fires notifyViewChanged, which is what triggers
        // onViewChanged and, through it, init().
        setContentView(R.layout.activity_firmware_update);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged resolve ids against this activity through the HasViews interface.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction("com.ralretec.app.android.DFU_START");
        // Registered at creation, so DFU broadcasts reach dfu() even while the screen is in the
        // background, until onDestroy.
        registerReceiver(dfuReceiver_, intentFilter1_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the hierarchy is installed means the lookups in onViewChanged can find
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these lookups yields null if the layout lacks the id; only doneButton is
        // null-checked before use.
        usernameTextView = ((TextView) hasViews.internalFindViewById(R.id.usernameTextView));
        tCurrentVersionTextView = ((TextView) hasViews.internalFindViewById(R.id.tCurrentVersionTextView));
        tLastestVersionTextView = ((TextView) hasViews.internalFindViewById(R.id.tLastestVersionTextView));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        doneButton = ((Button) hasViews.internalFindViewById(R.id.doneButton));
        contentTextView = ((TextView) hasViews.internalFindViewById(R.id.contentTextView));
        if (doneButton!= null) {
            doneButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    doneButton();
                }

            }
            );
        }
        // Called after every field has been assigned, so init() can use all six views.
        init();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in init_.
        unregisterReceiver(dfuReceiver_);
        super.onDestroy();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<FirmwareUpdateActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, depending on the constructor used;
         * startForResult uses it to choose the launch path.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FirmwareUpdateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for building the intent.
            super(fragment.getActivity(), FirmwareUpdateActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FirmwareUpdateActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch precedence: support fragment, then platform fragment, then an Activity
            // context; any other context falls through to a plain start.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // On a non-Activity context the request code is dropped and no result
                        // comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
