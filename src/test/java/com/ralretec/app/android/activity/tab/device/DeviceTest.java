/*
 * Robolectric tests that drive the device screens of a signed-in user against the test server and,
 * where a test needs it, the stub lock powered by signInNearLock. Each test clicks rows of the
 * device tab and the detail list, then builds each started activity from the intent it captured,
 * so the screens run one after another as the system would start them. Asynchronous server and
 * lock replies are awaited with run, which advances the main looper until the asserted state
 * appears. The static helpers read a freshly bound adapter row, find a view by its exact text, and
 * tap a PIN on the pad.
 */
package com.ralretec.app.android.activity.tab.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.code.DeviceStatus;
import com.ralretec.app.android.handler.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Device list, detail views, rename, PIN, share (master side), remove, reset. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends DeviceTestSupport {

    /**
     * Binds a new row view from the adapter with no convert view or parent, so it reads what the
     * adapter would render now rather than a view already on screen.
     */
    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, null).findViewById(id)).getText().toString();
    }

    /** The one view in the activity's window (its action bar included) that shows just this text. */
    static View shown(Activity activity, String text) {
        // Pending main-looper work, such as a title set after setup, is run first so the search
        // sees the finished window.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any text that merely contains the query, ignoring case, so
        // "Share" would also find "Share requests"; only TextViews whose text equals the query are
        // kept.
        found.removeIf(v -> !(v instanceof TextView) || !text.contentEquals(((TextView) v).getText()));
        // The message is the searched text, and the check fails on zero matches as well as on
        // duplicates.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** Enters a PIN twice on the PIN pad. */
    static void enterPin(Activity pad, String pin) {
        // For "5678" this taps 5,6,7,8,5,6,7,8, once to enter the PIN and once to confirm it.
        for (char digit : (pin + pin).toCharArray()) {
            // Each digit must have a view id named numberTextView plus that digit, for example
            // numberTextView5.
            int id = pad.getResources().getIdentifier("numberTextView" + digit, "id", pad.getPackageName());
            // Only an ACTION_UP event is sent, with no ACTION_DOWN before it, so the pad must act
            // on the up event alone.
            pad.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    @Test
    public void masterRenamesAndChangesPin() {
        MainActivity_ main = signInNearLock(email(1), "master1234", "v1.0");
        DeviceListFragment tab = deviceTab(main);
        // Row 0 is the seeded lock, shown as Master for user 1.
        assertEquals("Master", text(tab.deviceListView, 0, R.id.statusTextView));
        Intent intent = open(main, tab.deviceListView, 0, DeviceDetailActivity_.class);
        assertEquals(DeviceStatus.MASTER, intent.getSerializableExtra("device_status"));
        DeviceDetailActivity_ detail = Robolectric.buildActivity(DeviceDetailActivity_.class, intent).setup().get();
        // Detail rows used below: 0 name, 2 serial, 3 firmware version as reported by the lock, 4
        // PIN.
        assertEquals("1A2B3C4D", text(detail.listView, 2, R.id.subTextView));
        assertEquals("v1.0", text(detail.listView, 3, R.id.subTextView));

        detail.listView.getAdapter().getView(0, null, null).findViewById(R.id.editButton).performClick();
        DeviceEditActivity_ edit = Robolectric.buildActivity(DeviceEditActivity_.class,
                started(detail, DeviceEditActivity_.class)).setup().get();
        ((EditText) edit.findViewById(R.id.editText)).setText("Commuter");
        edit.findViewById(R.id.doneButton).performClick();
        // The rename reaches the server asynchronously, so the test waits until the detail row
        // shows the new name.
        run(() -> text(detail.listView, 0, R.id.deviceNameTextView).equals("Commuter"));
        assertEquals("Commuter", server.store().lock(10).getFriedlyname());
        // The device tab's own list must pick up the new name as well.
        run(() -> text(tab.deviceListView, 0, R.id.deviceNameTextView).equals("Commuter"));

        detail.listView.performItemClick(null, 4, 0);
        Intent pinIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        // 10 is the lock's id in the server store, the same id read back below.
        assertEquals(10, pinIntent.getIntExtra("device_id", 0));
        Activity pad = Robolectric.buildActivity(PinCodeActivity_.class, pinIntent).setup().get();
        enterPin(pad, "5678");
        // The server's answer finishes the pad on OkHttp's thread; the lock answers on the looper
        Activity changing = pad;
        // pad is reassigned further down, so this effectively final copy is what the lambda can
        // capture.
        run(() -> changing.isFinishing() && "5678".equals(lock.getKey()));
        assertEquals("5678", lock.getKey());
        assertEquals("5678", server.store().lock(10).getPin());
        // Robolectric does not return a result by itself; the pad's result intent is handed to the
        // detail screen so that row 4 is refreshed.
        shadowOf(detail).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        assertEquals("5678", text(detail.listView, 4, R.id.subTextView));

        // The server refuses (signed out elsewhere): the lock gets its old key back
        SharedPreferenceHelper.setValue(app(), "auth", "{\"access_token\":\"revoked\"}");
        pad = Robolectric.buildActivity(PinCodeActivity_.class, pinIntent).setup().get();
        // The number of frames the lock has already received marks where this attempt's frames
        // begin.
        int sent = lock.getReceived().size();
        enterPin(pad, "4321");
        // Two new frames are expected: the new key, then the rollback.
        run(() -> lock.getReceived().size() >= sent + 2);
        // The new key goes out first and the old key 5678 follows, so the lock and the server stay
        // on 5678.
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT_KEY_SET("4321"), lock.getReceived().get(sent));
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT_KEY_SET("5678"), lock.getReceived().get(sent + 1));
        assertEquals("5678", lock.getKey());
        assertEquals("5678", server.store().lock(10).getPin());
    }

    @Test
    public void masterAcceptsShareAndRequesterRemovesIt() throws Exception {
        // User 2 is signed in straight through the server store; the returned JSON's access_token
        // authorizes the share request sent next.
        String token = new com.google.gson.JsonParser().parse(server.store().signIn(email(2), "newbie1234"))
                .getAsJsonObject().get("access_token").getAsString();
        // User 2 asks for a share of serial 1A2B3C4D over HTTP; the response is closed so its
        // connection is released.
        new OkHttpClient().newCall(new Request.Builder().header("Authorization", "Bearer " + token)
                .url(server.baseUrl() + "/share/2/request?serial_no=1A2B3C4D").build()).execute().close();

        // Plain signIn is used here, so no lock is powered in this test.
        MainActivity_ main = signIn(email(1), "master1234");
        DeviceListFragment tab = deviceTab(main);
        DeviceDetailActivity_ detail = Robolectric.buildActivity(DeviceDetailActivity_.class,
                open(main, tab.deviceListView, 0, DeviceDetailActivity_.class)).setup().get();
        shown(detail, "My device");
        // Thanks to the exact match in shown, this finds the Share button and not the "Share
        // requests" title.
        shown(detail, "Share").performClick();
        DeviceShareActivity_ share = Robolectric.buildActivity(DeviceShareActivity_.class,
                started(detail, DeviceShareActivity_.class)).setup().get();
        shown(share, "Share requests");
        run(() -> share.listView.getCount() == 1);
        assertEquals("Jon Reyes", text(share.listView, 0, R.id.nameTextView));
        share.listView.getAdapter().getView(0, null, null).findViewById(R.id.acceptButton).performClick();
        // Accepting removes the request row, and the server records user 2 as SLAVE for the lock.
        run(() -> share.listView.getCount() == 0);
        assertEquals("SLAVE", server.store().shareStatus(2, "1A2B3C4D"));

        // Row 6 of the master's detail list opens the share information screen.
        DeviceSharedInfoActivity_ info = Robolectric.buildActivity(DeviceSharedInfoActivity_.class,
                open(detail, detail.listView, 6, DeviceSharedInfoActivity_.class)).setup().get();
        // The list fills asynchronously; rows 0 and 3 are checked below.
        run(() -> info.listView.getCount() == 4);
        shown(info, "Share info");
        assertEquals("Mina Park", text(info.listView, 0, R.id.userNameTextView));
        assertEquals("Jon Reyes", text(info.listView, 3, R.id.titleTextView));

        // The requester now sees the lock as shared, and removes it (signing out clears the stored sign-in)
        SharedPreferenceHelper.removeValue(app(), "auth");
        main = signIn(email(2), "newbie1234");
        tab = deviceTab(main);
        assertEquals("Shared", text(tab.deviceListView, 0, R.id.statusTextView));
        Intent intent = open(main, tab.deviceListView, 0, DeviceDetailActivity_.class);
        assertEquals(DeviceStatus.SLAVE, intent.getSerializableExtra("device_status"));
        DeviceDetailActivity_ shared = Robolectric.buildActivity(DeviceDetailActivity_.class, intent).setup().get();
        // On a shared device row 2 shows the master's name and row 3 removes the share after the
        // confirm dialog.
        assertEquals("Mina Park", text(shared.listView, 2, R.id.subTextView));
        shared.listView.performItemClick(null, 3, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(shared::isFinishing);
        assertEquals("NONE", server.store().shareStatus(2, "1A2B3C4D"));
        // tab was reassigned above, so the lambda captures this effectively final copy.
        DeviceListFragment sharedTab = tab;
        run(() -> sharedTab.deviceListView.getCount() == 0);
    }

    @Test
    public void resetOnlyUnlockedThenReleased() {
        MainActivity_ main = signInNearLock(email(1), "master1234", "v1.0");
        // Lock state 5 is treated as locked: the reset row only shows a toast and opens no dialog.
        lock.setLock(5);
        lock.sendStatus();
        // The app must hold the new state before the row is clicked, or the check would read the
        // earlier one.
        run(() -> Ralretec.getInstance().getLock() == 5);
        DeviceDetailActivity_ detail = Robolectric.buildActivity(DeviceDetailActivity_.class,
                open(main, deviceTab(main).deviceListView, 0, DeviceDetailActivity_.class)).setup().get();
        // Row 5 of the detail list is the reset entry.
        detail.listView.performItemClick(null, 5, 0);
        assertEquals("Please try after unlocking.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // State 2 counts as unlocked, so the same row now asks for confirmation.
        lock.setLock(2);
        lock.sendStatus();
        run(() -> Ralretec.getInstance().getLock() == 2);
        detail.listView.performItemClick(null, 5, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("If you delete it, you can not recover it.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(detail::isFinishing);
        // After the reset the lock has no key, the server no longer links user 1 to the lock, and
        // the app is disconnected.
        assertNull(lock.getKey());
        assertEquals("NONE", server.store().shareStatus(1, "1A2B3C4D"));
        assertTrue(!Ralretec.getInstance().isConnected());
    }
}
