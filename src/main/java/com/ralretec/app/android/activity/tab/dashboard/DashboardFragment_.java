/*
 * Subclass of DashboardFragment that inflates the dashboard layout, binds its text and image
 * views, and relays a trip broadcast to the fragment on the UI thread. In onCreate it makes its
 * own view-changed notifier current, registers itself as listener and registers the receiver for
 * the trip action, then restores the earlier notifier. Once the view is created the notifier calls
 * onViewChanged, which looks up the views and only then runs init and initLocation. onDestroyView
 * drops the view references, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.ralretec.app.android.activity.tab.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.domain.Cycling;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardFragment_ extends DashboardFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Turns each matching broadcast into an initReceiver call with the Cycling taken from the
     * extras.
     */
    private final BroadcastReceiver initReceiverReceiver_ = new BroadcastReceiver() {

        public static final String CYCLING_EXTRA = "cycling";
        public void onReceive(Context context, Intent intent)
        {
            Bundle _extras;
            // A broadcast with no extras gets an empty Bundle, so getSerializable yields null and
            // initReceiver receives a null Cycling rather than this throwing.
            if(intent.getExtras() == null)
                _extras = new Bundle();
            else
                _extras = intent.getExtras();
            Cycling _cycling = (Cycling)_extras.getSerializable(CYCLING_EXTRA);
            initReceiver(_cycling);
        }

    };
    private View contentView_;

    public void onCreate(Bundle savedInstanceState)
    {
        // init_ must run while this notifier is current so that registerOnViewChangedListener
        // attaches to it; the earlier notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // On API 33 and up the receiver is marked not exported, so broadcasts from other apps do
        // not reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(initReceiverReceiver_, intentFilter1_, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(initReceiverReceiver_, intentFilter1_);
        }
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends android.view.View> T internalFindViewById(int id) {
        // Null before onCreateView has run or after onDestroyView has cleared it, so lookups at
        // those times find nothing.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view is kept when it supplies one; only a null result makes this inflate
        // fragment_tab_dashboard without attaching it to the container.
        if(contentView_ == null)
            contentView_ = inflater.inflate(R.layout.fragment_tab_dashboard, container, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing these keeps no reference to the destroyed view tree; onViewChanged binds them
        // again when a new view is created.
        contentView_ = null;
        speedTextView = null;
        aveSpeedTextView = null;
        distanceTextView = null;
        timeTextView = null;
        weatherNameTextView = null;
        weatherRainTextView = null;
        weatherTempTextView = null;
        weatherIconImageView = null;
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction("com.ralretec.app.android.TRIP_DRIVING_BROAD_CAST");
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        speedTextView = (TextView)hasViews.internalFindViewById(R.id.speedTextView);
        aveSpeedTextView = (TextView)hasViews.internalFindViewById(R.id.aveSpeedTextView);
        distanceTextView = (TextView)hasViews.internalFindViewById(R.id.distanceTextView);
        timeTextView = (TextView)hasViews.internalFindViewById(R.id.timeTextView);
        weatherNameTextView = (TextView)hasViews.internalFindViewById(R.id.weatherNameTextView);
        weatherRainTextView = (TextView)hasViews.internalFindViewById(R.id.weatherRainTextView);
        weatherTempTextView = (TextView)hasViews.internalFindViewById(R.id.weatherTempTextView);
        weatherIconImageView = (ImageView)hasViews.internalFindViewById(R.id.weatherIconImageView);
        // Runs after all eight fields are bound, so both methods can use the views; a field whose
        // id the layout lacks stays null.
        init();
        initLocation();
    }

    public void onDestroy()
    {
        getActivity().unregisterReceiver(initReceiverReceiver_);
        super.onDestroy();
    }

    void initReceiver(final Cycling cycling)
    {
        // Runs the parent's initReceiver on the UI thread with no delay, under an empty task id.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                DashboardFragment_.super.initReceiver(cycling);
            }

        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DashboardFragment>
    {

        public DashboardFragment build()
        {
            // Builds this subclass so the view binding and receiver above apply, and hands it the
            // collected arguments.
            DashboardFragment_ fragment_ = new DashboardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
