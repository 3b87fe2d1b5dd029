/*
 * Generated AndroidAnnotations subclass that wires SetupShareActivity into the Android lifecycle.
 * During onCreate it registers itself for view-change events and registers the local broadcast
 * receiver. setContentView then fires onViewChanged, which binds listView and calls init.
 * Broadcasts are forwarded to the overridden newBluetoothDeviecReceiver, which replays them on the
 * main thread. IntentBuilder_ starts the activity from a Context or from either kind of Fragment.
 */
package com.ralretec.app.android.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralretec.app.android.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetupShareActivity_
    extends SetupShareActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects listeners during onCreate and notifies them each time the content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter_ = new IntentFilter();
    /**
     * Forwards every matching local broadcast to newBluetoothDeviecReceiver.
     */
    private final BroadcastReceiver newBluetoothDeviecReceiverReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            newBluetoothDeviecReceiver(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current while init_ runs, so registerOnViewChangedListener attaches
        // this activity to it. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged, and through it onViewChanged, then init.
        setContentView(R.layout.activity_setup_share);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter_.addAction("com.ralretec.app.android.NEW_BLUETOOTH_DEVICE");
        // Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
        // life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(newBluetoothDeviecReceiverReceiver, intentFilter_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static SetupShareActivity_.IntentBuilder_ intent(Context context) {
        return new SetupShareActivity_.IntentBuilder_(context);
    }

    public static SetupShareActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SetupShareActivity_.IntentBuilder_(fragment);
    }

    public static SetupShareActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SetupShareActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // listView is bound before init runs, because init attaches the adapter to it.
        listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
        init();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the parent's onDestroy, which unbinds the service and
        // stops the scan.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newBluetoothDeviecReceiverReceiver);
        super.onDestroy();
    }

    @Override
    void newBluetoothDeviecReceiver(final Intent intent) {
        // Posts the parent's handler to the main thread with no delay, so getDevice and its UI
        // work start there.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SetupShareActivity_.super.newBluetoothDeviecReceiver(intent);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SetupShareActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SetupShareActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SetupShareActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SetupShareActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting from a support fragment, then a framework fragment, sends the result to
            // that fragment's onActivityResult. Otherwise an Activity context starts for result,
            // and any other context starts the activity with no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
