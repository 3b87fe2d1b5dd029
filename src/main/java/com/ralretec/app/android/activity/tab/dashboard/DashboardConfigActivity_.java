/*
 * Extends DashboardConfigActivity to set its layout, bind its list, container and side radio
 * buttons, and refresh it on a broadcast. Before the base onCreate, onCreate registers this object
 * on its own OnViewChangedNotifier and registers a receiver for the dashboard config action. It
 * then sets the layout, which fires onViewChanged and init. Each broadcast calls updateView, whose
 * override runs the base updateView on the UI thread, and onDestroy removes the receiver.
 * IntentBuilder_ launches this activity from a context or from either kind of fragment.
 */
package com.ralretec.app.android.activity.tab.dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ralretec.app.android.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardConfigActivity_
    extends DashboardConfigActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered while this is the current notifier are called on each setContentView
     * below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the one action the update receiver listens for; it is filled in init_.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current for init_ and the base onCreate, then restores
        // the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, so the fields are null and init has not run
        // before this line.
        setContentView(R.layout.fragment_tab_dashboard_config);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction("com.ralretec.app.android.DASHBOARD_CONFIG_BROAD_CAST");
        // Registered before the layout exists and removed in onDestroy, so the receiver covers the
        // activity's whole lifetime.
        registerReceiver(updateViewReceiver_, intentFilter1_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after each layout change rebinds the four fields and runs init again.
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

    public static DashboardConfigActivity_.IntentBuilder_ intent(Context context) {
        return new DashboardConfigActivity_.IntentBuilder_(context);
    }

    public static DashboardConfigActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new DashboardConfigActivity_.IntentBuilder_(fragment);
    }

    public static DashboardConfigActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new DashboardConfigActivity_.IntentBuilder_(fragmentSupport);
    }

    public void onViewChanged(HasViews hasViews) {
        // Each field is null if its id is missing from the layout.
        listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
        view = ((ConstraintLayout) hasViews.internalFindViewById(R.id.view));
        lRadioButton = ((RadioButton) hasViews.internalFindViewById(R.id.lRadioButton));
        rRadioButton = ((RadioButton) hasViews.internalFindViewById(R.id.rRadioButton));
        // Called only after all four fields are assigned.
        init();
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base onDestroy, pairing with the registration in init_.
        unregisterReceiver(updateViewReceiver_);
        super.onDestroy();
    }

    private final BroadcastReceiver updateViewReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through the overridden updateView below, not straight to the base method.
            DashboardConfigActivity_.this.updateView();
        }

    };

    @Override
    void updateView() {
        // Hands the base updateView to the UI thread through UiThreadExecutor with zero delay, so
        // its view changes run on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches DashboardConfigActivity.updateView; a plain
                // updateView call here would land in this override and post itself again without
                // end.
                DashboardConfigActivity_.super.updateView();
            }

        }
        , 0L);
    }

    /**
     * Records which caller it was built from, so startForResult can launch through it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<DashboardConfigActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DashboardConfigActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's host activity as context, so the fragment must be attached.
            super(fragment.getActivity(), DashboardConfigActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DashboardConfigActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, without lastOptions; then the platform fragment;
            // then an Activity context. Otherwise it calls startActivity, and no result is
            // returned.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the context for calls made after the start.
            return new PostActivityStarter(context);
        }

    }

}
