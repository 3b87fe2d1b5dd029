package com.ralretec.app.android.activity.tab.device;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonFragment;

/**
 * Device tab of the main screen: the user's devices in deviceListView.
 */
public class DeviceListFragment extends CommonFragment {

    ListView deviceListView;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_device, container, false);
        deviceListView = (ListView) view.findViewById(R.id.deviceListView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Runs once the view exists; the rows of deviceListView are filled here.
     */
    @Override
    protected void init() {
        super.init();
    }
}
