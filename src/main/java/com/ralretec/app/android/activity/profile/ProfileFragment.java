/*
 * Shows the signed-in user's name, email and round profile image, read from the User singleton
 * that init() copies into user. The button opens a system content picker for images. Its result
 * comes back through onActivityResult under PICK_IMAGE. upload then reads the picked bytes, posts
 * them as multipart with the user's bearer token, and on success writes the answered image URL
 * into the shared User. The fragment then broadcasts a reload to the menu and reloads its own
 * image on the UI thread.
 */
package com.ralretec.app.android.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonFragment;
import com.ralretec.app.android.domain.Error;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.util.CircleTransform;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The signed-in user's profile. A picked image is uploaded as the profile image; the answered
 * user's image URL replaces the one in User and the drawer header is told to reload it.
 */
public class ProfileFragment extends CommonFragment {

    /**
     * Request code of the image picker.
     */
    static final int PICK_IMAGE = 200;

    /**
     * Bound in onCreateView; null until the view has been inflated.
     */
    ImageView profileImageView;
    TextView usernameTextView;
    TextView emailTextView;
    Button changeImageButton;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
        usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
        emailTextView = (TextView) view.findViewById(R.id.emailTextView);
        changeImageButton = (Button) view.findViewById(R.id.changeImageButton);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() must run first; before it, user is null and the lines below would throw.
        init();
        usernameTextView.setText(user.getUsername());
        emailTextView.setText(user.getEmail());
        loadImage();
    }

    void loadImage() {
        // Picasso rejects an empty path, so both null and "" skip loading, and the view keeps its
        // layout's image.
        if (user.getProfileImg() != null && user.getProfileImg().length() > 0) {
            // centerCrop is valid only after resize. The crop happens during decoding, before
            // CircleTransform rounds the result.
            Picasso.get()
                    .load(user.getProfileImg())
                    .resize(CommonConst.PROFILE_IMAGE_WIDTH, CommonConst.PROFILE_IMAGE_HEIGHT)
                    .transform(new CircleTransform(CommonConst.PROFILE_IMAGE_RADIUS, 0))
                    .centerCrop()
                    .into(profileImageView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result code other than RESULT_OK or no data URI; results for
        // other request codes are ignored.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
    }

    /**
     * Sends the picked image as the multipart part "file".
     */
    void upload(Uri uri) {
        final Activity activity = getActivity();
        byte[] bytes;
        // The whole image is read into memory before sending. try-with-resources closes the
        // stream, and a missing file surfaces as an IOException caught below.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bytes = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            alertMessage(e.getMessage());
            return;
        }
        // The provider's MIME type is used when known, with image/jpeg as the fallback. The part's
        // file name is "profile.jpg" whatever the type.
        String type = activity.getContentResolver().getType(uri);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "profile.jpg",
                        RequestBody.create(MediaType.parse(type != null ? type : "image/jpeg"), bytes))
                .build();
        Request request = new Request.Builder()
                .addHeader("Authorization", String.format("Bearer %s", user.getAccessToken()))
                .post(body)
                .url("https://api.vendor.example" + String.format("/user/%d/profile_image", user.getId()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alertMessage(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Only the image URL is taken from the answer. The other fields of the local
                    // user, including the access token set at login, stay as they are.
                    User answered = new Gson().fromJson(response.body().string(), User.class);
                    user.setProfileImg(answered.getProfileImg());
                    User.setInstance(user);
                    // Tells other screens, such as the menu header, to reload the image; the local
                    // view is refreshed separately below.
                    activity.sendBroadcast(new Intent(CommonConst.MENU_PROFILE_IMAGE_REALOD_BROAD_CAST));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // loadImage reads user again, which now holds the new URL.
                            if (profileImageView != null) loadImage();
                        }
                    });
                } else {
                    // A non-2xx answer is parsed as Error and its message shown as a toast.
                    Error error = new Gson().fromJson(response.body().string(), Error.class);
                    alertMessage(error.getMessage());
                }
            }
        });
    }
}
