package com.ralretec.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.widget.TextView;

import com.ralretec.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the drawer's header, rows, links, web view and back handling. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends MainTestSupport {

    static String sub(MainActivity_ main, int position) {
        return ((TextView) main.settingListAdapter.getView(position, null, null).findViewById(R.id.subTextView)).getText().toString();
    }

    @Test
    public void masterDrawerShowsUserAndOpensRows() {
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");
        assertEquals("Mina Park", ((TextView) main.findViewById(R.id.hUsernamTextView)).getText().toString());
        assertEquals(SignInTest.MASTER, ((TextView) main.findViewById(R.id.hEmailTextView)).getText().toString());
        assertEquals(11, main.settingListAdapter.getCount());
        assertEquals("1A2B3C4D", sub(main, 1));
        assertEquals("1234", sub(main, 3));

        main.settingListView.performItemClick(null, 6, 0);
        Intent guide;
        while ((guide = shadowOf(main).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(guide.getAction())) { }
        assertEquals("https://www.vendor.example/guide", guide.getDataString());

        main.settingListView.performItemClick(null, 7, 0);
        Intent faq = started(main, WebViewActivity_.class);
        WebViewActivity_ web = Robolectric.buildActivity(WebViewActivity_.class, faq).setup().get();
        assertEquals("FAQ", web.toolbar.getTitle());
        assertEquals("https://www.vendor.example/faq", shadowOf(web.webView).getLastLoadedUrl());

        main.drawer.openDrawer(GravityCompat.START);
        main.onBackPressed();
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedUserGetsShortList() {
        MainActivity_ main = signIn("sharer@ralretec.example", "sharer1234");
        assertEquals(7, main.settingListAdapter.getCount());
    }

    @Test
    public void resetWhileLockedOnlyAsksToUnlock() {
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");
        main.settingListView.performItemClick(null, 5, 0);
        assertEquals("Please try after unlocking.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
