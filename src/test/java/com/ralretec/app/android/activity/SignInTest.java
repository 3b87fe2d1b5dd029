/*
 * Checks sign-in from IntroActivity_: a good sign-in stores the auth value in shared preferences,
 * fills the User and UserDevice singletons and starts MainActivity_, while a malformed email, an
 * empty field, a refused sign-in or a missing network keeps the intro and shows a message. Later
 * tests cover a restart with stored auth, which refreshes the token into the main screen or, when
 * the refresh is refused, returns to the intro and clears the stored auth. The last test signs out
 * through the drawer's final row. Each test relies on the fresh server and cleared singletons that
 * MainTestSupport sets up before it.
 */
package com.ralretec.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.evernote.android.job.JobManager;
import com.ralretec.app.android.R;
import com.ralretec.app.android.domain.User;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.ralretec.app.android.job.SyncJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, stay signed in, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends MainTestSupport {

    /**
     * The seed account with the master role; MainScreenTest reuses this address.
     */
    static final String MASTER = "master@ralretec.test";

    /**
     * Reads the stored sign-in under the "auth" key; the tests treat null as signed out.
     */
    static String auth() {
        return SharedPreferenceHelper.getValue(app(), "auth");
    }

    @Test
    public void startThenSignInReachesMainScreen() {
        // One SyncJob request already exists before any screen is built, so it is scheduled when
        // the application starts, not by the intro.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).size());
        IntroActivity_ intro = enterCredentials(MASTER, "master1234");
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.introFragmentContainer) instanceof LoginFragment);
        assertNotNull(started(intro, MainActivity_.class));
        assertNotNull(auth());
        assertEquals("Mina Park", User.getInstance().getUsername());
        // The device record gets id 20 from the sign-in answer.
        assertEquals(20, UserDevice.getInstance().getId());
    }

    @Test
    public void offlineShowsConnectivityDialog() {
        // With no active network, the intro must show the connectivity dialog as soon as it is
        // created, without any sign-in attempt.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(IntroActivity_.class).setup();
        assertEquals("Please check your internet connectivity.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusedSignInShowsServerMessage() {
        enterCredentials(MASTER, "wrong");
        // The refusal arrives on OkHttp's threads, so the toast is awaited rather than checked at
        // once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bad credentials", ShadowToast.getTextOfLatestToast());
        assertNull(auth());
    }

    @Test
    public void malformedEmailAndEmptyFieldSaySo() {
        // Both checks run before any request is made: the toast is already there right after the
        // click, with no wait.
        enterCredentials("master.ralretec.test", "master1234");
        assertEquals(app().getString(R.string.please_enter_a_valid_email), ShadowToast.getTextOfLatestToast());
        enterCredentials(MASTER, "");
        assertEquals(app().getString(R.string.please_enter_email_and_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedAuthRefreshesTokenIntoMainScreen() {
        signIn(MASTER, "master1234");
        // Clearing the User singleton means the new intro can only reach the main screen through
        // the auth value stored by the sign-in above.
        User.setInstance(null);
        Intent main = started(Robolectric.buildActivity(IntroActivity_.class).setup().get(), MainActivity_.class);
        // The first MainActivity_ refreshes the token and then starts another MainActivity_; by
        // then the user has been reloaded with id 1.
        assertNotNull(started(Robolectric.buildActivity(MainActivity_.class, main).setup().get(), MainActivity_.class));
        assertEquals(1, User.getInstance().getId());
    }

    @Test
    public void refusedRefreshReturnsToIntro() {
        // A stored auth whose tokens the server refuses; MainActivity_ built without an intent
        // tries the refresh, and the refusal starts the intro and removes the stored value.
        SharedPreferenceHelper.setValue(app(), "auth", "{\"access_token\":\"old\",\"refresh_token\":\"old\",\"id\":1}");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertNotNull(started(main, IntroActivity_.class));
        assertNull(auth());
    }

    @Test
    public void signOutAsksThenReturnsToIntro() {
        MainActivity_ main = signIn(MASTER, "master1234");
        // Row 10 signs out, but only after a confirmation, so auth is still stored until the
        // dialog's positive button is pressed.
        main.settingListView.performItemClick(null, 10, 0);
        assertNotNull(auth());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(started(main, IntroActivity_.class));
        assertNull(auth());
    }
}
