/*
 * Lists the signed-in user's own and shared devices and opens a detail screen for the tapped one.
 * reload filters the User singleton's devices into userDevices, keeping MASTER and SLAVE entries,
 * and tells the adapter to redraw. loadUser first fetches the user from the server, swaps the
 * singleton while keeping the current access token, then runs reload on the UI thread. A
 * list-reload broadcast calls reload directly and a device-info broadcast calls loadUser; both
 * receivers are registered at the end of init, after the adapter exists, and unregistered in
 * onDestroyView.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.Activity;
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
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.DeviceColor;
import com.ralretec.app.android.domain.code.DeviceStatus;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Device tab of the main screen: the user's devices in deviceListView.
 */
public class DeviceListFragment extends CommonFragment {

    /**
     * Found by hand in onCreateView, which runs before onViewCreated calls init, so init can use
     * it.
     */
    ListView deviceListView;
    /**
     * The user's MASTER and SLAVE devices; requests are left out.
     */
    List<UserDevice> userDevices = new ArrayList<>();
    /**
     * Created in init; reload calls notifyDataSetChanged on it, so reload may only run after init.
     */
    DeviceListAdapter deviceListAdapter;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    /**
     * Rebuilds the rows from the in-memory User without a network call.
     */
    BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * A device was renamed, released or reset: the user is loaded again with its devices.
     */
    BroadcastReceiver deviceInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUser();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tab_device, container, false);
        deviceListView = (ListView) view.findViewById(R.id.deviceListView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreateView so that the list view is already found and the
        // view is fully created.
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
                // The adapter maps each row one to one onto userDevices, so the click position
                // indexes the list directly.
                UserDevice userDevice = userDevices.get(position);
                Intent intent = new Intent(getActivity(), DeviceDetailActivity_.class);
                intent.putExtra("user_device", userDevice);
                // The status is converted by enum constant name, so MASTER becomes
                // DeviceStatus.MASTER; a name with no matching DeviceStatus constant throws
                // IllegalArgumentException.
                intent.putExtra("device_status", DeviceStatus.valueOf(userDevice.getStatus().name()));
                startActivity(intent);
            }
        });
        // Rows are filled from memory first, then the receivers start listening for changes.
        reload();
        // Registered on the host activity and paired with the unregister calls in onDestroyView,
        // so each view creation adds them once and each view destruction removes them.
        getActivity().registerReceiver(deviceListReceiver, new IntentFilter(CommonConst.DEVICE_LIST_REALOD_BROAD_CAST));
        getActivity().registerReceiver(deviceInfoReceiver, new IntentFilter(CommonConst.CHANGE_DEVICE_INFO));
    }

    @Override
    public void onDestroyView() {
        // Must mirror the registration in init; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(deviceListReceiver);
        getActivity().unregisterReceiver(deviceInfoReceiver);
        super.onDestroyView();
    }

    void reload() {
        // Refreshes the inherited user field from the singleton, so after loadUser swaps the
        // instance this fragment works with the new one.
        user = User.getInstance();
        // A new list replaces the old one rather than clearing it; the adapter reads the field on
        // every call, so it picks up the new list.
        userDevices = new ArrayList<>();
        if (user.getUserDevices() != null) {
            for (UserDevice userDevice : user.getUserDevices()) {
                if (userDevice.getStatus() == UserDeviceStatus.MASTER || userDevice.getStatus() == UserDeviceStatus.SLAVE) {
                    userDevices.add(userDevice);
                }
            }
        }
        // Touches the list view's adapter, so it has to run on the UI thread; loadUser posts its
        // call through runOnUiThread for this reason.
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the User singleton with the user as the server now holds it, then rebuilds the rows.
     */
    void loadUser() {
        // Taken now on the calling thread because the callback can run after the fragment
        // detaches, when getActivity() returns null.
        final Activity activity = getActivity();
        // Kept so it can be set on the user parsed from the response before that user replaces the
        // singleton.
        final String accessToken = User.getInstance().getAccessToken();
        Request request = new Request.Builder()
                .addHeader("Authorization", String.format("Bearer %s", accessToken))
                .url("https://api.vendor.example/user/" + User.getInstance().getId())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Gson builds a new User from the JSON; copying the token onto it keeps later
                    // authorised requests working after the swap.
                    User loaded = new Gson().fromJson(response.body().string(), User.class);
                    loaded.setAccessToken(accessToken);
                    User.setInstance(loaded);
                    // The singleton swap happens on the background thread; only reload is posted
                    // to the UI thread, since it drives the adapter.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                } else {
                    // A non-success response body is read as an Error and its message shown.
                    Error error = new Gson().fromJson(response.body().string(), Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }

    /**
     * One row per device: colour image, name, and whether the user is its master or shares it.
     */
    class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field on each call, so replacing the list in reload is enough for
            // notifyDataSetChanged to show the new rows.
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
            // A new row is inflated on every call; convertView is never reused.
            View rowView = getLayoutInflater().inflate(R.layout.list_device_item, null);
            ImageView deviceImageView = (ImageView) rowView.findViewById(R.id.deviceImageView);
            TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
            TextView statusTextView = (TextView) rowView.findViewById(R.id.statusTextView);
            UserDevice userDevice = userDevices.get(position);
            deviceNameTextView.setText(userDevice.getDevice().getFriedlyname());
            // Only WHITE changes the image, so any other colour keeps the image the row starts
            // with; a colour string that is no DeviceColor constant throws
            // IllegalArgumentException.
            if (DeviceColor.valueOf(userDevice.getDevice().getColor()) == DeviceColor.WHITE) {
                deviceImageView.setImageResource(R.drawable.ic_tab_device_white);
            }
            // Every status other than MASTER, which after reload's filter means SLAVE, is labelled
            // as shared.
            statusTextView.setText(userDevice.getStatus() == UserDeviceStatus.MASTER
                    ? R.string.device_master : R.string.device_shared);
            return rowView;
        }
    }
}
