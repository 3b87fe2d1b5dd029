/*
 * Binds the setup-step-2 screen's views and passes two app broadcasts on to SetupStep2Activity.
 * onCreate puts this instance's view notifier in place while the parent's onCreate runs. When the
 * parent calls setContentView, the notifier calls onViewChanged, which fills sliderView,
 * viewPager, bottomNavigationView, descTextView and listView by id. Both receivers are registered
 * before the parent's onCreate and unregistered in onDestroy. Each receiver hands its Intent to
 * the parent handler of the same name, and that call is moved onto the main thread. IntentBuilder_
 * builds the Intent that starts this class from a Context, a platform Fragment or a support
 * Fragment.
 */
package com.ralretec.app.android.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetupStep2Activity_
    extends SetupStep2Activity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Receives the NEW_BLUETOOTH_DEVICE action, which init_ adds to it; the receiver below is
     * registered with this filter.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver newBluetoothDeviecReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SetupStep2Activity_.this.newBluetoothDeviecReceiver(intent);
        }

    }
    ;
    /**
     * Receives the SCAN_BLUETOOTH_DEVICE action, which init_ adds to it.
     */
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver scanBluetoothDeviecReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SetupStep2Activity_.this.scanBluetoothDeviecReceiver(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active before, so it can be put back once
        // the parent's onCreate is done and the swap does not leak into other activities.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ has to run before the parent's onCreate. The listener must be registered before
        // the parent calls setContentView, or onViewChanged never runs and every view field stays
        // null.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of the wrong type fails with a ClassCastException where
        // the caller assigns the result, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The action strings must match the ones the broadcast senders use exactly, or the
        // receivers never fire.
        intentFilter1_.addAction("com.ralretec.app.android.NEW_BLUETOOTH_DEVICE");
        intentFilter2_.addAction("com.ralretec.app.android.SCAN_BLUETOOTH_DEVICE");
        registerReceiver(newBluetoothDeviecReceiverReceiver_, intentFilter1_);
        registerReceiver(scanBluetoothDeviecReceiverReceiver_, intentFilter2_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier runs after the layout is attached, so findViewById can already find the
        // views by then.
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

    public static SetupStep2Activity_.IntentBuilder_ intent(Context context) {
        return new SetupStep2Activity_.IntentBuilder_(context);
    }

    public static SetupStep2Activity_.IntentBuilder_ intent(android.app.Fragment supportFragment) {
        return new SetupStep2Activity_.IntentBuilder_(supportFragment);
    }

    public static SetupStep2Activity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new SetupStep2Activity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these ids that is missing from the inflated layout leaves its field null.
        sliderView = ((IndicatorSeekBar) hasViews.internalFindViewById(R.id.sliderView));
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewPager));
        bottomNavigationView = ((BottomNavigationView) hasViews.internalFindViewById(R.id.bottomNavigationView));
        descTextView = ((TextView) hasViews.internalFindViewById(R.id.descTextView));
        listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
    }

    @Override
    public void onDestroy() {
        // Each receiver is registered once, in init_, and released here before the parent's
        // teardown.
        unregisterReceiver(newBluetoothDeviecReceiverReceiver_);
        unregisterReceiver(scanBluetoothDeviecReceiverReceiver_);
        super.onDestroy();
    }

    @Override
    void newBluetoothDeviecReceiver(final Intent param) {
        // Receivers are invoked on the main thread by default. Routing the call through
        // UiThreadExecutor with delay 0 keeps the parent handler on the UI thread however it is
        // reached.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SetupStep2Activity_.super.newBluetoothDeviecReceiver(param);
            }

        }
        , 0);
    }

    @Override
    void scanBluetoothDeviecReceiver(final Intent param) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SetupStep2Activity_.super.scanBluetoothDeviecReceiver(param);
            }

        }
        , 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SetupStep2Activity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SetupStep2Activity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the Context for the Intent, so the fragment must already
            // be attached when the builder is created.
            super(fragment.getActivity(), SetupStep2Activity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SetupStep2Activity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Whoever started the screen gets the result. The support fragment is tried first,
            // then the platform fragment, then an Activity context. Only the platform fragment and
            // Activity paths pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the activity starts
                        // without requestCode.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
