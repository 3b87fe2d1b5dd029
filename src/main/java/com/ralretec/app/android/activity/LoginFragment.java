/*
 * Validates the email and password typed on the form and exchanges them for an OAuth token set
 * with a password-grant POST. On success the raw token JSON is stored under "auth". Its id and
 * access token then drive a second request for the user record. That callback fills the User and
 * UserDevice singletons and only then switches to the main screen on the UI thread. A network
 * failure or a non-2xx answer at either step ends in a toast through alertMessage, which posts to
 * the UI thread, so the OkHttp callbacks can call it directly.
 */
package com.ralretec.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.domain.AuthError;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.OAuth;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sign-in form of the intro screen. The token set is stored under "auth" and the user is loaded
 * before the main screen opens. With auth already stored it moves straight on; the main screen
 * then refreshes the token and loads the user itself.
 */
public class LoginFragment extends CommonFragment {

    /**
     * Bound in onCreateView; null until the view has been inflated.
     */
    EditText emailEditText;
    EditText passwordEditText;
    Button loginButton;

    public static LoginFragment getInstance() {
        return new LoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        // The cast requires the host to be IntroActivity. A non-null token set means an earlier
        // login stored "auth", so the form is skipped.
        if (((IntroActivity) getActivity()).getOAuth() != null) {
            // As on a cold start (e.g. the restart after a setup): the main screen loads the user again.
            User.setInstance(null);
            openMain(getActivity());
        }
    }

    void login() {
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // The emptiness check runs first so blank input gets its own message. For example, "   "
        // trims to "" and shows the first message, not the invalid-email one.
        if (email.length() == 0 || password.length() == 0) {
            alertMessage(getString(R.string.please_enter_email_and_password));
            return;
        }
        if (!CommonActivity.validateEmail(email)) {
            alertMessage(getString(R.string.please_enter_a_valid_email));
            return;
        }

        // Captured now because the callbacks run later on an OkHttp thread, where getActivity()
        // can return null once the fragment has left its activity.
        final Activity activity = getActivity();
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", email)
                .add("password", password)
                .build();
        // The token endpoint authenticates the OAuth client with HTTP Basic credentials, while the
        // user's own credentials travel in the form body.
        Request request = new Request.Builder()
                .addHeader("Authorization", Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
                .post(formBody)
                .url("https://api.vendor.example/oauth/token")
                .build();
        // enqueue returns at once; both callbacks run on an OkHttp background thread, not the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can be read only once. The raw JSON is stored before parsing so
                    // BaseActivity.getOAuth can rebuild the same token set later.
                    String auth = response.body().string();
                    SharedPreferenceHelper.setValue(activity, "auth", auth);
                    OAuth oAuth = new Gson().fromJson(auth, OAuth.class);
                    getMyInfo(activity, oAuth.getId(), oAuth.getAccess_token());
                } else {
                    // A failed token request is parsed as AuthError, a different shape from the
                    // Error used by the user request below.
                    AuthError error = new Gson().fromJson(response.body().string(), AuthError.class);
                    alertMessage(error.getError_description());
                }
            }
        });
    }

    /**
     * Loads the signed-in user into the User singleton and its active device into UserDevice,
     * then opens the main screen.
     */
    void getMyInfo(final Activity activity, int id, final String accessToken) {
        // Same Bearer form as BaseActivity.authBasic(String), built inline because a fragment has
        // no access to it.
        Request request = new Request.Builder()
                .addHeader("Authorization", String.format("Bearer %s", accessToken))
                .url("https://api.vendor.example/user/" + id)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    User user = new Gson().fromJson(response.body().string(), User.class);
                    user.setAccessToken(accessToken);
                    User.setInstance(user);
                    // Every active device overwrites the previous one, so the last active device
                    // in the list wins. If none is active, UserDevice keeps whatever instance it
                    // already held.
                    for (UserDevice userDevice : user.getUserDevices()) {
                        if (userDevice.isActive()) {
                            UserDevice.setInstance(userDevice);
                        }
                    }
                    // openMain starts an activity and finishes this one, so it is moved to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openMain(activity);
                        }
                    });
                } else {
                    Error error = new Gson().fromJson(response.body().string(), Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }

    /**
     * Finishing the intro activity removes it from the back stack, so Back on the main screen does
     * not return to the login form.
     */
    void openMain(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity_.class));
        activity.finish();
    }
}
