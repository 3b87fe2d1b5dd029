/*
 * Shows who shares one device: its master and each user it is shared with. init takes the
 * UserDevice from the "user_device" extra and closes the screen if it or its device is missing;
 * otherwise it attaches the adapter and calls getSharedUsers. That call fetches the device's
 * UserDevice entries and, on the UI thread, puts the MASTER entry in masterUserDevice and all
 * others in sharedUserDevices. The adapter always draws two fixed rows before the shared users, so
 * the device header shows even before the response arrives.
 */
package com.ralretec.app.android.activity.tab.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.domain.code.DeviceColor;
import com.ralretec.app.android.domain.code.UserDeviceStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Who shares the device of the "user_device" extra: row 0 the device and its master, row 1 a
 * header, then one row per user it is shared with.
 */
@EActivity(R.layout.activity_device_shared_info)
public class DeviceSharedInfoActivity extends CommonActivity {

    @ViewById
    ListView listView;
    /**
     * Taken from the intent; supplies the device name, colour and the id used in the request path.
     */
    UserDevice userDevice;
    /**
     * Null until a response sets it; if several MASTER entries came back, the last one wins.
     */
    UserDevice masterUserDevice;
    List<UserDevice> sharedUserDevices = new ArrayList<>();
    SharedInfoAdapter sharedInfoAdapter;

    @AfterViews
    void init() {
        setTitle(R.string.share_info);
        userDevice = (UserDevice) getIntent().getSerializableExtra("user_device");
        // A missing UserDevice or device ends the screen before the adapter is created, so nothing
        // is drawn.
        if (userDevice == null || userDevice.getDevice() == null) {
            alertMessage("Not found ralretec.");
            // finish does not stop this method, so the return is needed to keep getSharedUsers
            // from running with no device.
            finish();
            return;
        }
        sharedInfoAdapter = new SharedInfoAdapter();
        listView.setAdapter(sharedInfoAdapter);
        getSharedUsers();
    }

    void getSharedUsers() {
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .url("https://api.vendor.example/share/" + user.getId() + "/users/" + userDevice.getDevice().getId())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                if (response.isSuccessful()) {
                    final List<UserDevice> userDevices = new Gson().fromJson(responseString,
                            new TypeToken<List<UserDevice>>() {}.getType());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new shared list on each response, while masterUserDevice is only
                            // ever overwritten, so an earlier master stays if a later response has
                            // none.
                            sharedUserDevices = new ArrayList<>();
                            for (UserDevice ud : userDevices) {
                                if (ud.getStatus() == UserDeviceStatus.MASTER) masterUserDevice = ud;
                                else sharedUserDevices.add(ud);
                            }
                            sharedInfoAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Error error = new Gson().fromJson(responseString, Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }

    class SharedInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Two fixed rows plus one per shared user, e.g. three shared users give five rows;
            // with none the header and title still show.
            return 2 + sharedUserDevices.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are built from the fields in getView, so the adapter hands out no item or id.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView;
            switch (position) {
                case 0:
                    rowView = getLayoutInflater().inflate(R.layout.fragment_tab_device_shared_info_header, null);
                    ImageView deviceImageView = (ImageView) rowView.findViewById(R.id.deviceImageView);
                    TextView deviceNameView = (TextView) rowView.findViewById(R.id.deviceNameTextView);
                    ImageView userImageView = (ImageView) rowView.findViewById(R.id.userImageView);
                    TextView userNameView = (TextView) rowView.findViewById(R.id.userNameTextView);
                    deviceNameView.setText(userDevice.getDevice().getFriedlyname());
                    if (DeviceColor.valueOf(userDevice.getDevice().getColor()) == DeviceColor.WHITE) {
                        deviceImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_device_white));
                    }
                    // Until a master is known, the header shows the device without a master name
                    // or picture.
                    if (masterUserDevice != null && masterUserDevice.getUser() != null) {
                        if (masterUserDevice.getUser().getProfileImg() != null) {
                            imageLoadFromUrl(masterUserDevice.getUser().getProfileImg(), 300, 300, 150, userImageView);
                        }
                        userNameView.setText(masterUserDevice.getUser().getUsername());
                    }
                    break;
                case 1:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_header, null);
                    TextView headerTextView = (TextView) rowView.findViewById(R.id.headerTextView);
                    headerTextView.setText(getString(R.string.shared_users));
                    break;
                default:
                    rowView = getLayoutInflater().inflate(R.layout.list_profile_item, null);
                    TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
                    TextView subTextView = (TextView) rowView.findViewById(R.id.subTextView);
                    ImageView arrowIamgeView = (ImageView) rowView.findViewById(R.id.arrowIamgeView);
                    // Rows from 2 on map to sharedUserDevices shifted by the two fixed rows, e.g.
                    // row 4 shows the entry at index 2.
                    UserDevice sharedUserDevice = sharedUserDevices.get(position - 2);
                    titleTextView.setText(sharedUserDevice.getUser().getUsername());
                    subTextView.setText(sharedUserDevice.getUser().getEmail());
                    // Alpha 0 hides the arrow but keeps its space in the row.
                    arrowIamgeView.setAlpha(0);
                    break;
            }
            return rowView;
        }
    }
}
