package com.ralretec.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.profile.ProfileFragment;
import com.ralretec.app.android.activity.tab.TabFragment;
import com.ralretec.app.android.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

/** Job 4: the profile, and a new profile image reaching the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends MainTestSupport {

    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @Test
    public void newProfileImageReachesHeader() {
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");
        main.profileButton.performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof ProfileFragment);
        assertEquals("Mina Park", ((TextView) main.findViewById(R.id.usernameTextView)).getText().toString());

        main.findViewById(R.id.changeImageButton).performClick();
        ShadowActivity.IntentForResult pick;
        while (!Intent.ACTION_GET_CONTENT.equals((pick = shadowOf(main).getNextStartedActivityForResult()).intent.getAction())) { }
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Base64.decode(PNG, 0)));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        ImageView header = main.findViewById(R.id.nav_header).findViewById(R.id.profileImageView);
        waitFor(() -> User.getInstance().getProfileImg() != null && header.getDrawable() != null);
        assertTrue(User.getInstance().getProfileImg().startsWith(server.baseUrl() + "/images/"));
        assertNotNull(header.getDrawable());

        main.homeButton.performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof TabFragment);
    }
}
