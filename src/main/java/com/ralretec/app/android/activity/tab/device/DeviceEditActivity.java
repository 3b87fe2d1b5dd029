/*
 * Lets the user rename a device: the done button checks the entered name and posts it to the
 * device service, and a successful reply is parsed into a Device, broadcast to listeners, and
 * closes the screen. init reads the device id from the starting intent, and changeFriendlyName
 * puts it in the request URL along with the user id. The request runs asynchronously, so both
 * outcomes are handled in callbacks.
 */
package com.ralretec.app.android.activity.tab.device;

import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Error;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_device_edit)
public class DeviceEditActivity extends CommonActivity {

    @ViewById
    EditText editText;
    /**
     * Set from the device_id extra in init; it is 0 when the extra is absent, and that value then
     * goes into the URL.
     */
    int deviceID;

    @AfterViews
    void init() {
        setTitle(R.string.title_my_device);
        deviceID = getIntent().getIntExtra("device_id", 0);
    }

    @Click(R.id.doneButton)
    void doneButton() {
        String friendlyName = editText.getText().toString();
        // An empty field shows a message and sends no request.
        if (friendlyName == null || friendlyName.length() == 0) {
            alertMessage("Please enter a valid friendly name.");
            return;
        }
        try {
            changeFriendlyName(friendlyName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void changeFriendlyName(String name) throws IOException {
        // Sends the name as a single form field, with the Authorization header built by authBasic.
        FormBody formBody = new FormBody.Builder()
                .add("friedlyname", name)
                .build();

        Request request = new Request.Builder()
                .addHeader("Authorization", authBasic())
                .post(formBody)
                .url("https://api.ridehub.example/device/" + user.getId() + "/update_friedlyname/" + deviceID)
                .build();

        // enqueue returns at once; the callbacks run later on an OkHttp worker thread, not the
        // main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the exception's message.
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    Log.d(TAG, "device info : " + responseString);
                    // The Device parsed from the reply travels as the device extra of the
                    // CHANGE_DEVICE_INFO broadcast, and then the activity closes.
                    Device device = new Gson().fromJson(responseString, Device.class);
                    Intent refreshDeviceIntent = new Intent(CommonConst.CHANGE_DEVICE_INFO);
                    refreshDeviceIntent.putExtra("device", device);
                    sendBroadcast(refreshDeviceIntent);
                    finish();
                } else {
                    try {
                        String responseString = response.body().string();
                        Log.d(TAG, ">>>> " + responseString);
                        // A failed response body is read as an Error JSON object, and its message
                        // is shown. A body that cannot be read or holds no Error gets a general one.
                        Error error = new Gson().fromJson(responseString, Error.class);
                        alertMessage(error != null ? error.getMessage() : "The name could not be changed. Please try again.");
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                        alertMessage("The name could not be changed. Please try again.");
                    }

                }
            }
        });
    }
}
