/*
 * Drives the signed-in main screen through Robolectric: the drawer header and setting rows, the
 * links the rows start, back handling, the reset row that depends on the lock state, and the
 * profile screen with its image upload and tab switching. Each test signs in through the intro
 * with inherited helpers and then acts on views of the returned MainActivity_, waiting on the main
 * looper where answers arrive from other threads. Row positions passed to performItemClick are
 * positions in settingListAdapter, so these tests depend on the row order the master account gets.
 */
package com.ralretec.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.profile.ProfileFragment;
import com.ralretec.app.android.activity.tab.TabFragment;
import com.ralretec.app.android.activity.tab.device.DeviceTestSupport;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;

/** The drawer (header, rows, links, web view, back, reset) and the profile. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends DeviceTestSupport {

    /**
     * Takes Object so that both findViewById results and children of adapter rows can be passed
     * without a cast at the call site; a view that is not a TextView throws ClassCastException.
     */
    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** Draws frames that let the drawer slide shut, as on a phone. */
    static void closeDrawer(MainActivity_ main) {
        // A 1x1 bitmap is enough, because the draw passes only need to run so that the drawer's
        // slide advances; no pixels are checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms give the close animation one simulated second of looper time, and
        // each round is followed by a draw of the whole window.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            main.getWindow().getDecorView().draw(canvas);
        }
        // Fails the calling test if the drawer is still open after the frames, so later back
        // presses are known to reach the screen rather than the drawer.
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void masterDrawerShowsUserAndOpensRows() {
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");
        assertEquals("Mina Park", text(main.findViewById(R.id.hUsernamTextView)));
        assertEquals(SignInTest.MASTER, text(main.findViewById(R.id.hEmailTextView)));
        // Eleven rows for the master account; the indexes used below (5 reset, 6 guide, 7 FAQ) and
        // row 10 in SignInTest assume this list.
        assertEquals(11, main.settingListAdapter.getCount());
        // getView with no convertView and no parent inflates a fresh row, so rows 1 and 3 are read
        // straight from the adapter's data without being scrolled into view.
        assertEquals("1A2B3C4D", text(main.settingListAdapter.getView(1, null, null).findViewById(R.id.subTextView)));
        assertEquals("1234", text(main.settingListAdapter.getView(3, null, null).findViewById(R.id.subTextView)));

        main.settingListView.performItemClick(null, 6, 0);
        Intent guide;
        // Other activities may be started before the guide link, so the loop drains started
        // intents until it reaches the ACTION_VIEW one.
        while (!Intent.ACTION_VIEW.equals((guide = shadowOf(main).getNextStartedActivity()).getAction())) { }
        assertEquals("https://www.vendor.example/guide", guide.getDataString());
        main.settingListView.performItemClick(null, 7, 0);
        // Row 7 opens the app's own WebViewActivity_, which the test builds from the captured
        // intent to check its title and the URL it loads.
        WebViewActivity_ web = Robolectric.buildActivity(WebViewActivity_.class, started(main, WebViewActivity_.class)).setup().get();
        assertEquals("FAQ", web.getSupportActionBar().getTitle());
        assertEquals("https://www.vendor.example/faq", shadowOf(web.webView).getLastLoadedUrl());

        // Opened without animation, so the first back press has an open drawer to close.
        main.drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        closeDrawer(main);
        // With the drawer shut, one back press leaves the activity running and the next one
        // finishes it, so leaving the main screen takes two presses.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedUserGetsShortList() {
        // A shared user gets seven drawer rows, against the master's eleven.
        assertEquals(7, signIn("sharer@ralretec.test", "sharer1234").settingListAdapter.getCount());
    }

    @Test
    public void drawerResetOnlyUnlockedThenDeviceListEmpty() {
        MainActivity_ main = signInNearLock(SignInTest.MASTER, "master1234", "v1.0");
        // State 5 is the locked state, as the lock tab tests show; the test waits until the app's
        // Ralretec singleton reports it before using the reset row.
        lock.setLock(5);
        lock.sendStatus();
        run(() -> Ralretec.getInstance().getLock() == 5);
        // While the lock is locked, row 5 only shows a toast and opens no dialog.
        main.settingListView.performItemClick(null, 5, 0);
        assertEquals("Please try after unlocking.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A single ACTION_DOWN on the lock button unlocks it here; state 2 is the unlocked value
        // the test waits for before it tries row 5 again.
        main.findViewById(R.id.lockImageButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run(() -> Ralretec.getInstance().getLock() == 2);
        main.drawer.openDrawer(GravityCompat.START, false);
        main.settingListView.performItemClick(null, 5, 0);
        // The drawer slides shut before the dialog's button is pressed, so the press reaches the
        // reset dialog.
        closeDrawer(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming makes the server set the share of lock 1A2B3C4D for user 1 to NONE, the
        // lock's key is cleared, and the device tab's list is then awaited until it is empty.
        run(() -> "NONE".equals(server.store().shareStatus(1, "1A2B3C4D")));
        assertNull(lock.getKey());
        ListView devices = deviceTab(main).getView().findViewById(R.id.deviceListView);
        run(() -> devices.getCount() == 0);
    }

    @Test
    public void newProfileImageReachesHeaderAndTabsSwitch() {
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");
        // The profile button puts ProfileFragment into main_frame, and that fragment shows the
        // same user name as the drawer header.
        main.profileButton.performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof ProfileFragment);
        assertEquals("Mina Park", text(main.findViewById(R.id.usernameTextView)));

        main.findViewById(R.id.changeImageButton).performClick();
        IntentForResult pick;
        // Drains the started-for-result intents until the gallery pick (ACTION_GET_CONTENT)
        // appears; the request is kept so the result can be matched to it.
        while (!Intent.ACTION_GET_CONTENT.equals((pick = shadowOf(main).getNextStartedActivityForResult()).intent.getAction())) { }
        Uri uri = Uri.parse("content://gallery/images/1");
        // The content resolver serves the chosen URI as a few bytes; the app uploads them, and the
        // header image is only set after the server answers, hence the wait.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("png".getBytes()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView header = main.findViewById(R.id.nav_header).findViewById(R.id.profileImageView);
        waitFor(() -> header.getDrawable() != null);
        // The stored profile image address now lies under the server's /images/ path, which shows
        // that the upload answer was saved in the User singleton.
        assertTrue(User.getInstance().getProfileImg().startsWith(server.baseUrl() + "/images/"));

        main.homeButton.performClick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof TabFragment);
        // A TAB_CHANGE_INDEX_CAST broadcast with the extra tab.index selects the pager page;
        // idling the main looper delivers the broadcast before the check.
        main.sendBroadcast(new Intent(CommonConst.TAB_CHANGE_INDEX_CAST).putExtra("tab.index", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
