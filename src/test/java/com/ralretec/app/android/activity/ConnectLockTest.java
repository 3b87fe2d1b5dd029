/*
 * Robolectric tests that run MainActivity_ against a RalretecLock stub and the shadow Bluetooth LE
 * scanner. Sign-in, intents and polling come from MainTestSupport. The checks read the lock's
 * received commands, the Ralretec singleton, toasts and the settings list.
 */
package com.ralretec.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.app.android.domain.UserDevice;
import com.ralretec.stub.lock.RalretecLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen finds the paired lock by its serial, connects and registers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectLockTest extends MainTestSupport {

    /**
     * Reads row 2 of the settings list, so a change in row order breaks these checks; a null
     * convertView and parent make a fresh row view.
     */
    static String version(MainActivity_ main) {
        return MainScreenTest.text(main.settingListAdapter.getView(2, null, null).findViewById(R.id.subTextView));
    }

    @Test
    public void connectsRegistersAndRescansAfterDrop() {
        // Serial 1A2B3C4D matches the serial digits of the example UUID in CommandGattAttributes;
        // PIN 1234 is the value the key and encrypt commands below are built from.
        RalretecLock lock = new RalretecLock("1A2B3C4D", false, "1234");
        lock.setAutoLock(7);
        lock.powerOn();
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");

        // Polls until the lock has been given a time; only after that are the received commands
        // inspected.
        waitFor(() -> lock.getTime() != null);
        assertTrue(lock.isAuthenticated());
        // Order matters: key set, then encrypt, then status must be the first three commands the
        // lock received.
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT_KEY_SET("1234"), lock.getReceived().get(0));
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT("1234"), lock.getReceived().get(1));
        assertArrayEquals(DeviceCommand.PTC_STATUS(1), lock.getReceived().get(2));
        assertEquals(1, lock.getUserId());
        assertTrue(Ralretec.getInstance().isConnected());
        assertEquals(7, Ralretec.getInstance().getAutoLock());
        // The firmware revision read after connecting shows in row 2; it is blanked once the link
        // drops.
        assertEquals("v1.0", version(main));
        assertTrue(ShadowToast.showedToast("Mina's ralretec connected"));

        lock.disconnect();
        waitFor(() -> !Ralretec.getInstance().isConnected());
        assertEquals("", version(main));
        assertFalse(lock.isAuthenticated());
        // Auto-lock 7: the app scans again, finds the lock and registers on the new link.
        waitFor(() -> Ralretec.getInstance().isConnected());
        assertTrue(lock.isConnected() && lock.isAuthenticated());
        // Commands whose first byte is 32 are counted: one per link, so two after the reconnect.
        assertEquals(2, lock.getReceived().stream().filter(command -> command[0] == 32).count());
    }

    /** Closing the main screen ends its scan and its delayed rescan; with Bluetooth off no scan starts. */
    @Test
    public void scanEndsWithTheScreenAndNeedsBluetooth() {
        Intent intent = started(enterCredentials(SignInTest.MASTER, "master1234"), MainActivity_.class);
        // setup() drives the activity through create, start and resume.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty()); // the lock is off: the scan goes on
        controller.destroy();
        // Advances the main looper four seconds, so anything still posted would have run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(scanner.getScanCallbacks().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // no scanner now
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // With the adapter off, no scan is recorded even after four seconds of looper time.
        assertFalse(main.isScaning);
    }

    /** A paired device handed in without its Device: the screen is titled "ralretec". */
    @Test
    public void pairedDeviceWithoutDeviceIsTitledRalretec() {
        signIn(SignInTest.MASTER, "master1234");
        UserDevice passed = new UserDevice();
        passed.setId(20);
        // Only the extra paired.user.device is passed: a UserDevice with id 20 and nothing else
        // set.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                new Intent(app(), MainActivity_.class).putExtra("paired.user.device", passed)).setup().get();
        assertEquals("ralretec", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView)).getText().toString());
    }
}
