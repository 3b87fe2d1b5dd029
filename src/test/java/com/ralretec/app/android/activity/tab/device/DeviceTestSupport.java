package com.ralretec.app.android.activity.tab.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.ralretec.app.android.CommonConst;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.MainTestSupport;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.stub.lock.RalretecLock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The seeded lock powered on, the clock run while waiting, and the device tab's rows opened. */
public abstract class DeviceTestSupport extends MainTestSupport {

    protected RalretecLock lock;

    /** Signs in with the seeded lock (serial 1A2B3C4D, PIN 1234) powered and waits for the link. */
    protected MainActivity_ signInNearLock(String email, String password, String firmware) {
        lock = new RalretecLock("1A2B3C4D", false, "1234");
        lock.setFirmware(firmware);
        lock.powerOn();
        MainActivity_ main = signIn(email, password);
        run(() -> Ralretec.getInstance().isConnected() && !Ralretec.getInstance().getVersion().isEmpty());
        return main;
    }

    /** The seeded user's email (1 master, 2 no lock, 3 shares the lock). */
    protected String email(int userId) {
        return server.store().account(userId).getEmail();
    }

    /** Runs the main looper's clock (delayed tasks too) until the condition holds; fails if it never does. */
    protected static void run(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("condition not met", i < 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device tab as the app selects it, with its list fragment. */
    protected static DeviceListFragment deviceTab(MainActivity_ main) {
        main.sendBroadcast(new Intent(CommonConst.TAB_CHANGE_INDEX_CAST).putExtra("tab.index", 2));
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                if (child instanceof DeviceListFragment) return (DeviceListFragment) child;
            }
        }
        return null;
    }

    /**
     * Clicks a row of an activity's list and returns the next started activity of that class, its
     * extras copied as the system hands them on (no object is shared with the list).
     */
    protected static Intent open(Activity from, android.widget.ListView list, int row, Class<?> cls) {
        list.performItemClick(null, row, 0);
        Parcel parcel = Parcel.obtain();
        started(from, cls).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
