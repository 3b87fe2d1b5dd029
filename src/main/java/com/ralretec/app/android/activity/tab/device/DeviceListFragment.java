package com.ralretec.app.android.activity.tab.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.DeviceColor;
import com.ralretec.app.android.domain.code.DeviceStatus;
import com.ralretec.app.android.domain.code.UserDeviceStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Device tab of the main screen: the user's devices in deviceListView.
 */
public class DeviceListFragment extends CommonFragment {

    ListView deviceListView;
    /**
     * The user's MASTER and SLAVE devices; requests are left out.
     */
    List<UserDevice> userDevices = new ArrayList<>();
    DeviceListAdapter deviceListAdapter;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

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
     * Runs once the view exists; the rows of deviceListView are filled here. A row opens the
     * device detail as master or shared view.
     */
    @Override
    protected void init() {
        super.init();
        deviceListAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserDevice userDevice = userDevices.get(position);
                Intent intent = new Intent(getActivity(), DeviceDetailActivity_.class);
                intent.putExtra("user_device", userDevice);
                intent.putExtra("device_status", DeviceStatus.valueOf(userDevice.getStatus().name()));
                startActivity(intent);
            }
        });
        reload();
        getActivity().registerReceiver(deviceListReceiver, new IntentFilter(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST));
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(deviceListReceiver);
        super.onDestroyView();
    }

    void reload() {
        user = User.getInstance();
        userDevices = new ArrayList<>();
        if (user.getUserDevices() != null) {
            for (UserDevice userDevice : user.getUserDevices()) {
                if (userDevice.getStatus() == UserDeviceStatus.MASTER || userDevice.getStatus() == UserDeviceStatus.SLAVE) {
                    userDevices.add(userDevice);
                }
            }
        }
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * One row per device: colour image, name, and whether the user is its master or shares it.
     */
    class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return userDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getLayoutInflater().inflate(R.layout.list_device_item, null);
            ImageView deviceImageView = (ImageView) rowView.findViewById(R.id.deviceImageView);
            TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
            TextView statusTextView = (TextView) rowView.findViewById(R.id.statusTextView);
            UserDevice userDevice = userDevices.get(position);
            deviceNameTextView.setText(userDevice.getDevice().getFriedlyname());
            if (DeviceColor.valueOf(userDevice.getDevice().getColor()) == DeviceColor.WHITE) {
                deviceImageView.setImageResource(R.drawable.ic_tab_device_white);
            }
            statusTextView.setText(userDevice.getStatus() == UserDeviceStatus.MASTER
                    ? R.string.device_master : R.string.device_shared);
            return rowView;
        }
    }
}
