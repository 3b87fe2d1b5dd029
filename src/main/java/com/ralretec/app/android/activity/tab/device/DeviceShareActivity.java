/*
 * Lists the pending share requests for one device and lets the master accept them. init reads
 * "device_id" from the intent, defaulting to 0, wires the adapter and empty view, then calls
 * getRequests, which fetches the requests and swaps them into requests on the UI thread. Each
 * row's accept button calls accept, which posts to the accept endpoint for that request and on
 * success shows a message and calls getRequests again. Both requests send the base class's
 * authBasic() header.
 */
package com.ralretec.app.android.activity.tab.device;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.UserDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The share requests of one device (extra "device_id"); the master accepts each, and the
 * requester then shares the device (SLAVE).
 */
@EActivity(R.layout.activity_device_share)
public class DeviceShareActivity extends CommonActivity {

    @ViewById
    ListView listView;
    @ViewById
    TextView emptyTextView;
    /**
     * Read once in init; a missing extra leaves it 0 and the request is still sent with that id.
     */
    int deviceID;
    /**
     * Replaced, never changed in place, by getRequests on the UI thread; the adapter reads the
     * field on every call.
     */
    List<UserDevice> requests = new ArrayList<>();
    ShareRequestAdapter shareRequestAdapter;

    @AfterViews
    void init() {
        setTitle(R.string.share_requests);
        deviceID = getIntent().getIntExtra("device_id", 0);
        shareRequestAdapter = new ShareRequestAdapter();
        listView.setAdapter(shareRequestAdapter);
        // The empty view shows whenever requests is empty, including before the first response
        // arrives.
        listView.setEmptyView(emptyTextView);
        getRequests();
    }

    void getRequests() {
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .url("https://api.vendor.example/share/" + user.getId() + "/requests/" + deviceID)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check because both branches need it and a response body
                // can be read only once.
                String responseString = response.body().string();
                if (response.isSuccessful()) {
                    // The TypeToken keeps the generic List<UserDevice> type so that Gson builds
                    // UserDevice elements rather than maps.
                    final List<UserDevice> userDevices = new Gson().fromJson(responseString,
                            new TypeToken<List<UserDevice>>() {}.getType());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Swapped on the UI thread so the list cannot change between the
                            // adapter's getCount and getView calls.
                            requests = userDevices;
                            shareRequestAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Error error = new Gson().fromJson(responseString, Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }

    void accept(UserDevice userDevice) {
        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .post(new FormBody.Builder().build())
                .url("https://api.vendor.example/share/" + user.getId() + "/accept/" + userDevice.getId())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                // Logs the raw response body under the base class's tag.
                Log.d(TAG, "accept : " + responseString);
                if (response.isSuccessful()) {
                    // On success the list is fetched again, so it reflects the server's state
                    // after the accept.
                    alertMessage(getString(R.string.share_accepted));
                    getRequests();
                } else {
                    Error error = new Gson().fromJson(responseString, Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }

    /**
     * One row per request: the requester's name and email and the accept button.
     */
    class ShareRequestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int i) {
            return requests.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view is not used.
            View rowView = getLayoutInflater().inflate(R.layout.list_share_request_item, null);
            TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
            TextView emailTextView = (TextView) rowView.findViewById(R.id.emailTextView);
            Button acceptButton = (Button) rowView.findViewById(R.id.acceptButton);
            // Final so the click listener holds this row's request rather than looking it up by
            // position later.
            final UserDevice userDevice = requests.get(position);
            nameTextView.setText(userDevice.getUser().getUsername());
            emailTextView.setText(userDevice.getUser().getEmail());
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept(userDevice);
                }
            });
            return rowView;
        }
    }
}
