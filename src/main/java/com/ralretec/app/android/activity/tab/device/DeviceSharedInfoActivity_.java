/*
 * Wires the device shared info screen onto DeviceSharedInfoActivity and gives callers ways to
 * launch it. During onCreate the activity registers itself on its own OnViewChangedNotifier, and
 * every setContentView overload fires that notifier, so onViewChanged runs after each layout is
 * set. The static intent factories return an IntentBuilder_ that remembers whether a context, a
 * platform fragment or a support fragment asked. startForResult uses that to decide who launches
 * the activity and receives its result.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

/**
 * Activity subclass that sets the shared info layout, binds listView, then calls init.
 */
public final class DeviceSharedInfoActivity_ extends DeviceSharedInfoActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * A notifier for this activity alone; only listeners registered while it is swapped in during
     * onCreate end up here, and the setContentView overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState)
    {
        // This instance's notifier is current only while init_ and super.onCreate run.
        // setContentView below notifies that same notifier directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run while this notifier is current, otherwise registerOnViewChangedListener
        // would attach the activity to whatever notifier was current before.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps registrations made later by other objects off this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here triggers onViewChanged, so the views and init are ready once
        // onCreate returns.
        setContentView(R.layout.activity_device_shared_info);
    }

    /**
     * Unchecked cast: a wrong type shows up as a ClassCastException where the caller casts or
     * assigns the result.
     */
    public <T extends android.view.View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void setContentView(int layoutResID)
    {
        // The notification comes after super.setContentView so the new views exist when
        // onViewChanged looks them up; the other two overloads keep the same order.
        super.setContentView(layoutResID);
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
        // Stays null if the layout that was set has no view with id listView.
        listView = (ListView)hasViews.internalFindViewById(R.id.listView);
        // init runs again on every later setContentView call, since each overload notifies.
        init();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these is set, by the matching constructor; both stay null when built from
         * a Context, which sends startForResult to the context branches.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context)
        {
            super(context, com.ralretec.app.android.activity.tab.device.DeviceSharedInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The fragment's activity serves as the context, so the fragment must already be
            // attached to one.
            super(fragment.getActivity(), com.ralretec.app.android.activity.tab.device.DeviceSharedInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment)
        {
            super(fragment.getActivity(), com.ralretec.app.android.activity.tab.device.DeviceSharedInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode)
        {
            // The launcher is chosen in this order: support fragment, platform fragment, Activity
            // context, then any other context. In the last case requestCode is not used and no
            // result comes back.
            if(fragmentSupport_ != null)
            {
                // The support fragment call takes no options bundle, so lastOptions is not used on
                // this path.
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
