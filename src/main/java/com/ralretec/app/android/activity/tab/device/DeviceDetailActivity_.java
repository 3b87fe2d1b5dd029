/*
 * Subclass of DeviceDetailActivity that binds the list view whenever content is set and forwards
 * each device-info broadcast to refreshDeviceInfo. onCreate makes its own notifier current, and
 * init_ both registers the activity as listener and registers the receiver before the parent's
 * onCreate runs, so broadcasts can arrive from then until onDestroy unregisters it. Each
 * setContentView overload notifies the listener, which fills listView. IntentBuilder_ starts the
 * activity from a Context or from either kind of Fragment.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralretec.app.android.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceDetailActivity_ extends DeviceDetailActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Passes the whole Intent on, leaving the reading of its extras to refreshDeviceInfo.
     */
    private final BroadcastReceiver refreshDeviceInfoReceiver_ = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent)
        {
            refreshDeviceInfo(intent);
        }

    };

    public void onCreate(Bundle savedInstanceState)
    {
        // init_ runs while this notifier is current so the listener is attached to it; the earlier
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends android.view.View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction("com.ralretec.app.android.CHANGE_DEVICE_INFO");
        // The receiver is registered here, before super.onCreate, so it is live while the parent
        // sets up; on API 33 and up it is marked not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshDeviceInfoReceiver_, intentFilter1_, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshDeviceInfoReceiver_, intentFilter1_);
        }
    }

    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Every overload ends with a notification, so listView is bound however the content is
        // set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Stays null if the layout has no listView id.
        listView = (ListView)hasViews.internalFindViewById(R.id.listView);
    }

    public void onDestroy()
    {
        // Unregisters the receiver that init_ registered during onCreate.
        unregisterReceiver(refreshDeviceInfoReceiver_);
        super.onDestroy();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context)
        {
            super(context, com.ralretec.app.android.activity.tab.device.DeviceDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The fragment's activity serves as the Context, so the fragment must be attached when
            // this builder is made.
            super(fragment.getActivity(), com.ralretec.app.android.activity.tab.device.DeviceDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment)
        {
            super(fragment.getActivity(), com.ralretec.app.android.activity.tab.device.DeviceDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode)
        {
            // Order of choice: support fragment, then platform fragment, then an Activity context,
            // each delivering the result to that caller; the support fragment path passes no
            // options. With any other Context, for example an application context,
            // startForResult(5) falls to startActivity and no result ever comes back.
            if(fragmentSupport_ != null)
            {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else
            if(fragment_ != null)
            {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else
            if(context instanceof Activity)
            {
                Activity activity = (Activity)context;
                ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
            } else
            {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
