package com.ralretec.app.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralretec.app.android.R;
import com.ralretec.app.android.bluetooth.DeviceCommand;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.stub.lock.RalretecLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the main screen finds the paired lock by its serial, connects and registers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectLockTest extends MainTestSupport {

    static String version(MainActivity_ main) {
        return MainScreenTest.text(main.settingListAdapter.getView(2, null, null).findViewById(R.id.subTextView));
    }

    @Test
    public void connectsRegistersAndRescansAfterDrop() {
        RalretecLock lock = new RalretecLock("1A2B3C4D", false, "1234");
        lock.setAutoLock(7);
        lock.powerOn();
        MainActivity_ main = signIn(SignInTest.MASTER, "master1234");

        waitFor(() -> lock.getTime() != null);
        assertTrue(lock.isAuthenticated());
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT_KEY_SET("1234"), lock.getReceived().get(0));
        assertArrayEquals(DeviceCommand.PTC_ENCRYPT("1234"), lock.getReceived().get(1));
        assertArrayEquals(DeviceCommand.PTC_STATUS(1), lock.getReceived().get(2));
        assertEquals(1, lock.getUserId());
        assertTrue(Ralretec.getInstance().isConnected());
        assertEquals(7, Ralretec.getInstance().getAutoLock());
        assertEquals("v1.0", version(main));
        assertTrue(ShadowToast.showedToast("Mina's ralretec connected"));

        lock.disconnect();
        waitFor(() -> !Ralretec.getInstance().isConnected());
        assertEquals("", version(main));
        assertFalse(lock.isAuthenticated());
        // Auto-lock 7: the app scans again, finds the lock and registers on the new link.
        waitFor(() -> Ralretec.getInstance().isConnected());
        assertTrue(lock.isConnected() && lock.isAuthenticated());
        assertEquals(2, lock.getReceived().stream().filter(command -> command[0] == 32).count());
    }
}
