/*
 * Subclass that ties LockFragment into the fragment lifecycle. It registers both broadcast
 * receivers on the host activity from onCreate to onDestroy, keeps or inflates the layout, binds
 * every view field once the view exists, and then calls init. Binding goes through an
 * OnViewChangedNotifier: onCreate installs this fragment's notifier so init_ registers with it,
 * onViewCreated fires it, and onViewChanged does the lookups. Broadcast handlers are re-posted to
 * the UI thread, and view fields are cleared when the view is destroyed.
 */
package com.ralretec.app.android.activity.tab.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.github.bradaza.circularprogressview.CircularProgressView;

import eightbitlab.com.blurview.BlurView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import vn.luongvo.widget.iosswitchview.SwitchView;

public final class LockFragment_
    extends LockFragment
    implements HasViews, OnViewChangedListener {

    /**
     * A notifier for this fragment alone. onCreate makes it the current one so the registration in
     * init_ lands here rather than on another component's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Forwards status broadcasts to the overridden statusReceiver, which re-posts them to the UI
     * thread.
     */
    private final BroadcastReceiver statusReceiverReceiver_ = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            LockFragment_.this.statusReceiver(intent);
        }

    }
    ;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver lockWarningReceiverReceiver_ = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            LockFragment_.this.lockWarningReceiver(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored at the end so the swap does not carry over to
        // components created afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The receivers stay registered from here until onDestroy unregisters them, whether or not
        // a view currently exists.
        getActivity().registerReceiver(statusReceiverReceiver_, intentFilter1_);
        getActivity().registerReceiver(lockWarningReceiverReceiver_, intentFilter2_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null until onCreateView stores the root and again after onDestroyView, so lookups at
        // those times return null.
        return ((contentView_ == null)?null:((T) contentView_ .findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view supplied by the superclass when there is one; otherwise it inflates the tab
        // layout without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_tab_lock, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the destroyed view hierarchy be released while the
        // fragment itself lives on.
        contentView_ = null;
        rootView = null;
        blurView = null;
        statusImageView = null;
        bluePulsator = null;
        redPulsator = null;
        progressView = null;
        autoLockSwitchView = null;
        lockImageButton = null;
        connectedLayout = null;
        autoConnectedLayout = null;
        batteryTextView = null;
        chargingImageView = null;
        batteryImageView = null;
        motionLayout = null;
        motionMessageLayout = null;
        messageLayout = null;
        updateButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while this fragment's notifier is current, which onCreate ensures.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // These action strings must match the ones used when the status and lock-warning
        // broadcasts are sent.
        intentFilter1_.addAction("com.ralretec.app.android.STATUS_BROAD_CAST");
        intentFilter2_.addAction("com.ralretec.app.android.LOCK_WARNING_BROAD_CAST");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and then runs init.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LockFragment_.FragmentBuilder_ builder() {
        return new LockFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootView = ((ConstraintLayout) hasViews.internalFindViewById(R.id.rootView));
        blurView = ((BlurView) hasViews.internalFindViewById(R.id.blurView));
        statusImageView = ((ImageView) hasViews.internalFindViewById(R.id.statusImageView));
        bluePulsator = ((PulsatorLayout) hasViews.internalFindViewById(R.id.bluePulsator));
        redPulsator = ((PulsatorLayout) hasViews.internalFindViewById(R.id.redPulsator));
        progressView = ((CircularProgressView) hasViews.internalFindViewById(R.id.progressView));
        autoLockSwitchView = ((SwitchView) hasViews.internalFindViewById(R.id.autoLockSwitchView));
        lockImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.lockImageButton));
        connectedLayout = ((ConstraintLayout) hasViews.internalFindViewById(R.id.connectedLayout));
        autoConnectedLayout = ((ConstraintLayout) hasViews.internalFindViewById(R.id.autoConnectedLayout));
        batteryTextView = ((TextView) hasViews.internalFindViewById(R.id.batteryTextView));
        chargingImageView = ((ImageView) hasViews.internalFindViewById(R.id.chargingImageView));
        batteryImageView = ((ImageView) hasViews.internalFindViewById(R.id.batteryImageView));
        motionLayout = ((ConstraintLayout) hasViews.internalFindViewById(R.id.motionLayout));
        motionMessageLayout = ((ConstraintLayout) hasViews.internalFindViewById(R.id.motionMessageLayout));
        messageLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.messageLayout));
        updateButton = ((ImageButton) hasViews.internalFindViewById(R.id.updateButton));
        if (updateButton!= null) {
            updateButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LockFragment_.this.updateButton();
                }

            }
            );
        }
        // Called last so init sees every bound field and the click listener.
        init();
    }

    @Override
    public void onDestroy() {
        // Mirrors the two registrations made in onCreate.
        getActivity().unregisterReceiver(statusReceiverReceiver_);
        getActivity().unregisterReceiver(lockWarningReceiverReceiver_);
        super.onDestroy();
    }

    @Override
    void statusReceiver(final Intent intent) {
        {
            // Posts the base handler to the UI thread with no delay, so broadcast handling touches
            // views only on that thread.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LockFragment_.super.statusReceiver(intent);
                }

            }, 0L);
        }
    }

    @Override
    void lockWarningReceiver(final Intent intent) {
        {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LockFragment_.super.lockWarningReceiver(intent);
                }

            }, 0L);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, LockFragment> {



        @Override
        public LockFragment build() {
            LockFragment_ fragment_ = new LockFragment_();
            // Carries any arguments gathered by the builder into the new fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
