/*
 * Wires MainActivity's views and broadcasts around its own lifecycle. During onCreate its notifier
 * is made current, and the listener registered in init_ attaches to it. Any setContentView
 * overload then fires onViewChanged, which assigns toolbar, drawer and navigationView. Two
 * broadcast receivers are registered in init_ before super.onCreate and unregistered in onDestroy.
 * They forward to MainActivity's initReceiver and reloadReceiver. The static intent(...) builders
 * start this class from a context, a platform fragment or a support fragment.
 */
package com.ralretec.app.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralretec.app.android.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the toolbar, drawer and navigation view when MainActivity sets its content, requests the
 * window feature and registers the two menu receivers. Start this class, not MainActivity.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; all three setContentView overloads notify it, so each replacement of
     * content rebinds the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Receives the action added to intentFilter1_ in init_. Registered without a handler, so
     * onReceive runs on the main thread and initReceiver may touch views.
     */
    private final BroadcastReceiver initReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity_.this.initReceiver();
        }

    }
    ;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Same pattern for the action in intentFilter2_, forwarding to reloadReceiver.
     */
    private final BroadcastReceiver reloadReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity_.this.reloadReceiver();
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // MainActivity.onCreate sets its own layout, so the views are bound inside super.onCreate,
        // before it uses the toolbar.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must precede super.onCreate. The window feature has to be requested before any
        // content is set, and the listener must be registered before MainActivity's own
        // setContentView fires the notification.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps listeners registered by other components from
        // attaching to this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong view type fails with ClassCastException at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier current at this moment, which is onViewChangedNotifier_
        // because onCreate swapped it in just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // No title: the toolbar becomes the action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        intentFilter1_.addAction("com.ralretec.app.android.MENU_PROFILE_IMAGE_REALOD_BROAD_CAST");
        intentFilter2_.addAction("com.ralretec.app.android.MENU_REALOD_BROAD_CAST");
        // Registered here and unregistered in onDestroy, so both receivers stay active for the
        // activity's whole life, including while it is in the background.
        registerReceiver(initReceiverReceiver_, intentFilter1_);
        registerReceiver(reloadReceiverReceiver_, intentFilter2_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView guarantees the views exist when onViewChanged looks
        // them up.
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

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the layout, so these fields stay null
        // in that case.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        drawer = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        navigationView = ((NavigationView) hasViews.internalFindViewById(R.id.nav_view));
    }

    @Override
    public void onDestroy() {
        // Each unregister pairs with a registerReceiver in init_ and happens before the superclass
        // tears down.
        unregisterReceiver(initReceiverReceiver_);
        unregisterReceiver(reloadReceiverReceiver_);
        super.onDestroy();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, depending on which constructor was used.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, or getActivity() gives no context to build the intent
            // from.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order is support fragment, then platform fragment, then Activity context, so the
            // result returns to whoever started it. A non-Activity context cannot receive a result
            // and only starts the activity.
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
