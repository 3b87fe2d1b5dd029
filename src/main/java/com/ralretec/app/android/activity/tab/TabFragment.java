/*
 * Builds a three-page pager with tabs and lets other parts of the app switch pages by broadcast.
 * onCreateView inflates the layout and gives the ViewPager an adapter that creates the lock,
 * dashboard and device list fragments by position. It then links the TabLayout to the pager and
 * registers the tab change receiver with the host activity; onDestroyView unregisters it.
 */
package com.ralretec.app.android.activity.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.activity.tab.dashboard.DashboardFragment_;
import com.ralretec.app.android.activity.tab.device.DeviceListFragment;
import com.ralretec.app.android.activity.tab.lock.LockFragment;

/**
 * Home of the main screen: the lock, dashboard and device list tabs. A TAB_CHANGE_INDEX_CAST
 * broadcast selects the tab given in its "tab.index" extra.
 */
public class TabFragment extends CommonFragment {

    /**
     * Set in onCreateView; tabChangeReceiver uses viewPager, which is ready by the time the
     * receiver is registered.
     */
    TabLayout tabLayout;
    ViewPager viewPager;

    public static TabFragment newInstance() {
        return new TabFragment();
    }

    BroadcastReceiver tabChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra selects page 0, the lock tab.
            viewPager.setCurrentItem(intent.getIntExtra("tab.index", 0));
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The titles array also fixes the page count at 3.
        final String[] titles = {getString(R.string.tab_lock), getString(R.string.tab_dashboard), getString(R.string.tab_device)};
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the lock tab, 1 the dashboard, and any other position, here 2, the
                // device list. FragmentPagerAdapter asks for a page only when the child fragment
                // manager does not already hold its fragment.
                switch (position) {
                    case 0:
                        return LockFragment.newInstance();
                    case 1:
                        return DashboardFragment_.builder().build();
                    default:
                        return DeviceListFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // All three tabs stay alive, so the device list hears CHANGE_DEVICE_INFO from any tab.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        tabLayout.setupWithViewPager(viewPager);
        // Registered once per view creation and removed in onDestroyView, keeping the two calls
        // paired across view recreation.
        getActivity().registerReceiver(tabChangeReceiver, new IntentFilter(CommonConst.TAB_CHANGE_INDEX_CAST));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base call, while getActivity still returns the host.
        getActivity().unregisterReceiver(tabChangeReceiver);
        super.onDestroyView();
    }
}
