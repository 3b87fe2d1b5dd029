/*
 * Walks the setup of a new lock for a user who has none: SetupActivity_ leads through three steps
 * (wheel direction and size, choosing the advertising lock, name and PIN) to a registration on the
 * server and a restart through the intro. Other tests cover PIN entry, a registration that fails
 * and a share request. Screens are built from the intents the previous screen starts, found with
 * started, and recorded in task so finishTask can destroy them together. Screens started for a
 * result go through result, which hands their result code and intent back to the caller.
 * RalretecLock objects are the locks the app finds and talks to, and server.store() shows what the
 * server recorded.
 */
package com.ralretec.app.android.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.IntroActivity_;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.MainTestSupport;
import com.ralretec.app.android.activity.tab.device.PinCodeActivity_;
import com.ralretec.app.android.domain.Device;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.stub.lock.RalretecLock;
import com.ralretec.stub.server.Store;
import com.ralretec.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Set up a new lock, ask for a share; PIN entry. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends MainTestSupport {

    /**
     * A seed account with no lock, so signing in leads the main screen to the setup screen.
     */
    static final String NEWBIE = "newbie@ralretec.test";

    /** The screens opened so far, as in the app's task. */
    final List<ActivityController<?>> task = new ArrayList<>();

    /**
     * Builds whatever activity the intent names by reading the class from its component, and
     * records it in task.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) {
        // A null intent, meaning nothing was started, fails the test here instead of as a
        // NullPointerException further on.
        assertNotNull(intent);
        try {
            // The cast to T is unchecked, so a caller that assigns the result to the wrong type
            // gets a ClassCastException at the call site.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
            task.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app's finishAffinity() leads to on a device: the task's screens are destroyed. */
    void finishTask() {
        // Destroys the screens in the order they were opened and empties the list, so later open
        // calls begin a new task.
        task.forEach(ActivityController::destroy);
        task.clear();
    }

    /** Lets the lock advertise and the looper's delayed work run. */
    static void run(long ms) {
        // Advances the main looper's clock by ms and runs the work posted in that window; unlike
        // waitFor, it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void typePin(Activity pinCode, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit key is found through the resource id named numberTextView followed by the
            // digit, for example numberTextView5 for '5', and receives a touch DOWN followed by an
            // UP.
            View key = pinCode.findViewById(pinCode.getResources().getIdentifier("numberTextView" + c, "id", pinCode.getPackageName()));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    /** Runs a screen started for a result and hands its result back. */
    void result(Activity caller, Class<? extends Activity> cls, java.util.function.Consumer<Activity> use) {
        // The started intent also serves as the request that receiveResult matches against.
        Intent intent = started(caller, cls);
        Activity screen = open(intent);
        use.accept(screen);
        // The screen must have finished inside use; otherwise the test fails before any result is
        // delivered.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    SetupActivity_ signInWithoutLock() {
        // The main screen of a user with no lock starts SetupActivity_ by itself.
        MainActivity_ main = open(started(enterCredentials(NEWBIE, "newbie1234"), MainActivity_.class));
        return open(started(main, SetupActivity_.class));
    }

    @Test
    public void newUserSetsUpLockAndFindsItRegistered() {
        // Serial 5E7A9C01 is not yet registered on the server, and the null key means the lock
        // holds no PIN until the setup writes 5807.
        RalretecLock lock = new RalretecLock("5E7A9C01", false, null);
        lock.powerOn();
        SetupActivity_ setup = signInWithoutLock();

        setup.findViewById(R.id.newButton).performClick();
        SetupStep1Activity_ step1 = open(started(setup, SetupStep1Activity_.class));
        step1.rRadioButton.performClick();
        step1.wheelSizeEditText.setText("26");
        // Enter commits the typed size; the lock later holds 260, ten times the 26 typed.
        step1.wheelSizeEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        step1.button2.performClick();

        SetupStep2Activity_ step2 = open(started(step1, SetupStep2Activity_.class));
        // Half a second of looper time lets the scan find the advertising lock, and exactly one
        // row is expected.
        run(500);
        assertEquals(1, step2.listView.getAdapter().getCount());
        shadowOf(step2.listView).performItemClick(0);
        run(500);

        SetupStep3Activity_ step3 = open(started(step2, SetupStep3Activity_.class));
        step3.friendlyNameEditText.performClick();
        result(step3, SetupStep3NameActivity_.class, name -> {
            ((TextView) name.findViewById(R.id.editText)).setText("Jon's ralretec");
            name.findViewById(R.id.doneButton).performClick();
        });
        step3.codeRegImageView.performClick();
        // The PIN is typed twice (5807, then 5807 again to confirm); the step then shows its last
        // digit, 7, in code4TextView.
        result(step3, PinCodeActivity_.class, pin -> typePin(pin, "58075807"));
        assertEquals("7", step3.code4TextView.getText().toString());

        step3.doneButton.performClick();
        // Done registers the lock and writes the PIN to it; run(2500) then lets delayed work start
        // the intro again.
        waitFor(() -> "5807".equals(lock.getKey()));
        run(2500);
        Intent restart = started(step3, IntroActivity_.class);

        Store.Lock registered = server.store().lock("5E7A9C01");
        assertEquals("Jon's ralretec", registered.getFriedlyname());
        assertEquals("5807", registered.getPin());
        // User 2 is the new account, and the server records it as MASTER of the lock it just
        // registered.
        assertEquals("MASTER", server.store().shareStatus(2, "5E7A9C01"));
        // Direction 2 comes from the R radio button in step 1.
        assertEquals(2, lock.getDirection());
        assertEquals(260, lock.getWheelSize());
        assertEquals("5807", lock.getKey());

        // The restart: the stored sign-in loads the user again, who now has the lock, and the app
        // connects with the new PIN
        finishTask();
        // The intro opened from restart starts MainActivity_, and that one starts a second
        // MainActivity_ once the user is loaded; the second intent is kept, and the earlier
        // screens are destroyed before it is opened.
        Intent loaded = started(open(started(open(restart), MainActivity_.class)), MainActivity_.class);
        finishTask();
        MainActivity_ main = open(loaded);
        // Index 2 selects the device tab, where the registered lock is listed under the friendly
        // name set in step 3.
        main.sendBroadcast(new Intent(CommonConst.TAB_CHANGE_INDEX_CAST).putExtra("tab.index", 2));
        run(100);
        ListView devices = main.findViewById(R.id.deviceListView);
        assertEquals(1, devices.getCount());
        assertEquals("Jon's ralretec", ((TextView) devices.getAdapter().getView(0, null, devices)
                .findViewById(R.id.deviceNameTextView)).getText().toString());
        // Connecting sends the new key, and the lock becomes authenticated only if that key
        // matches its own.
        waitFor(() -> Ralretec.getInstance().isConnected());
        assertTrue(lock.isAuthenticated()); // the key 5807 was sent
    }

    @Test
    public void mismatchedPinSaysSoAndIsEnteredAgain() {
        // Built directly with device_id 0 and no calling screen, so the result is read from the
        // shadow.
        PinCodeActivity_ pin = Robolectric.buildActivity(PinCodeActivity_.class,
                new Intent(app(), PinCodeActivity_.class).putExtra("device_id", 0)).setup().get();
        typePin(pin, "9");
        // The back key removes the last digit typed at once, and that digit's dot returns to half
        // opacity.
        pin.findViewById(R.id.backImageView).performClick();
        assertEquals(0.5f, pin.findViewById(R.id.pinCode1).getAlpha(), 0f); // the digit is taken back at once
        // 1234 followed by 5678 is a mismatch: the error text shows and the screen stays open.
        typePin(pin, "12345678");
        assertEquals(app().getString(R.string.pincode_error_message),
                ((TextView) pin.findViewById(R.id.textView2)).getText().toString());
        assertFalse(pin.isFinishing());
        // After a mismatch, four more digits are enough to finish; they match the first entry,
        // 1234, which is returned as pin.code.
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals("1234", shadowOf(pin).getResultIntent().getStringExtra("pin.code"));
    }

    /** A refused or unsent registration says so and gives the done button back. */
    @Test
    public void failedRegistrationCanBeTriedAgain() {
        // Signs in so the app holds the new account's auth; step 3 is then opened directly with an
        // empty Ralretec and a device whose serial already belongs to a registered lock.
        started(enterCredentials(NEWBIE, "newbie1234"), MainActivity_.class);
        Device device = new Device();
        device.setSerialNo("1A2B3C4D"); // the master's lock: registered already
        device.setHashedPin("5807");
        SetupStep3Activity_ step3 = open(new Intent(app(), SetupStep3Activity_.class)
                .putExtra("ralretec", new Ralretec()).putExtra("device", device));
        // The button is disabled while the request runs and enabled again once the answer, here a
        // refusal, comes back.
        step3.doneButton.performClick();
        assertFalse(step3.doneButton.isEnabled());
        waitFor(() -> step3.doneButton.isEnabled());
        assertEquals("This ralretec is already registered.", ShadowToast.getTextOfLatestToast());

        // Points the API at a port where nothing listens; the failed call must also re-enable the
        // button and restore its "Done" label.
        System.setProperty(StubServer.API_URL_PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        step3.doneButton.performClick();
        waitFor(() -> step3.doneButton.isEnabled());
        assertTrue(step3.doneButton.isEnabled());
        assertEquals("Done", step3.doneButton.getText().toString());
    }

    @Test
    public void shareRequestReachesServer() {
        // The master's lock with key 1234, advertising so the share screen can find it.
        RalretecLock lock = new RalretecLock("1A2B3C4D", false, "1234");
        lock.powerOn();
        SetupActivity_ setup = signInWithoutLock();
        setup.findViewById(R.id.shareButton).performClick();
        SetupShareActivity_ share = open(started(setup, SetupShareActivity_.class));
        run(500);
        waitFor(() -> share.listView.getAdapter().getCount() == 1);
        // The share status is still NONE after the list fills, so listing the lock makes no
        // request.
        assertEquals("NONE", server.store().shareStatus(2, "1A2B3C4D"));

        View row = share.listView.getAdapter().getView(0, null, share.listView);
        assertEquals("Mina's ralretec", ((TextView) row.findViewById(R.id.userNameTextView)).getText().toString());
        // The row's own share button, not a row click, makes the server record a REQUEST from user
        // 2 on that lock.
        row.findViewById(R.id.shareButton).performClick();
        waitFor(() -> "REQUEST".equals(server.store().shareStatus(2, "1A2B3C4D")));
        assertEquals("REQUEST", server.store().shareStatus(2, "1A2B3C4D"));
    }
}
