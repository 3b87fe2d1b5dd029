/*
 * Exercises the tabs and settings screens that show and change a connected lock: status icons,
 * battery and charging, hold-to-lock, auto-lock, the lock and dashboard settings, weather and trip
 * figures, saved rides, the firmware update button, battery warnings and background notifications.
 * Each test calls connect, which powers the lock on, signs in and waits until connectedLayout is
 * visible. The test then changes the lock with RalretecLock setters and sendStatus, and advances
 * the main looper with run so the app's Bluetooth callbacks land. Checks read either the views or
 * the commands the lock received, where byte 0 of each command is its code.
 */
package com.ralretec.app.android.activity.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.MainTestSupport;
import com.ralretec.app.android.activity.tab.dashboard.DashboardConfigActivity_;
import com.ralretec.app.android.activity.tab.lock.LockConfigActivity;
import com.ralretec.app.android.activity.tab.lock.LockConfigActivity_;
import com.ralretec.app.android.handler.SharedPreferenceHelper;
import com.ralretec.stub.lock.RalretecLock;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import vn.luongvo.widget.iosswitchview.SwitchView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Lock tab, lock settings, dashboard, dashboard settings, ride records. */
@RunWith(RobolectricTestRunner.class)
public class LockDashboardTest extends MainTestSupport {

    static final String MASTER = "master@ralretec.test";
    /** The paired lock of the seed data, in range once connect() powers it on. */
    RalretecLock lock = new RalretecLock("1A2B3C4D", false, "1234");
    /**
     * Kept so tests can step the main screen through lifecycle changes such as pause and restart;
     * only connect sets it.
     */
    ActivityController<MainActivity_> controller;
    MainActivity_ main;

    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int image(Activity a, int id) {
        // Returns the resource id the shown drawable was created from, so icons can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in from the intro with the lock in range, until the lock's status is shown. */
    void connect(String email, String password) {
        // Powered on before sign-in, so the app finds the lock while it connects.
        lock.powerOn();
        controller = Robolectric.buildActivity(MainActivity_.class, started(enterCredentials(email, password), MainActivity_.class)).setup();
        main = controller.get();
        waitFor(() -> main.findViewById(R.id.connectedLayout).getVisibility() == View.VISIBLE);
    }

    <T extends Activity> T open(Class<T> cls, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        // The menu item starts the settings screen, which is built from the started intent; one
        // second of looper time lets it receive the lock's current values.
        T screen = Robolectric.buildActivity(cls, started(main, cls)).setup().get();
        run(1000);
        return screen;
    }

    @Test
    public void lockTabShowsStatusAndLocksOnHold() {
        connect(MASTER, "master1234");
        assertEquals(R.drawable.ico_unlock, image(main, R.id.statusImageView));
        assertEquals("80", text(main, R.id.batteryTextView));
        assertEquals(R.drawable.ico_battery_blue, image(main, R.id.batteryImageView));
        // In the next status, charging 1 and motion 2 make the charging icon and the motion
        // message visible.
        lock.setCharging(1);
        lock.setMotion(2);
        lock.sendStatus();
        run(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.chargingImageView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.motionMessageLayout).getVisibility());

        // A hold is an ACTION_DOWN with no UP; 2.6 s of looper time is long enough for it to lock.
        main.findViewById(R.id.lockImageButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run(2600);
        List<byte[]> sent = lock.getReceived();
        assertEquals(5, lock.getLock());
        // Before the final command, the lock received commands with codes 8 and then 5, and it
        // ends in state 5.
        assertEquals(8, sent.get(sent.size() - 3)[0]);
        assertEquals(5, sent.get(sent.size() - 2)[0]);
        assertEquals(R.drawable.ico_lock, image(main, R.id.statusImageView));
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Turning auto-lock on sends the value 7 to the lock.
        main.findViewById(R.id.autoLockSwitchView).performClick();
        run(100);
        assertEquals(7, lock.getAutoLock());
        // Locked with auto-lock: the red pulsator shows with its 4 pulses (the pulse animation is the library's).
        PulsatorLayout red = main.findViewById(R.id.redPulsator);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals(4, red.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bluePulsator).getVisibility());

        // A motion warning replaces the status icon with the warning icon.
        lock.sendMotionWarning();
        run(200);
        assertEquals(R.drawable.ico_warning, image(main, R.id.statusImageView));

        // Powering off drops the connection: the disconnected icon shows and connectedLayout is
        // hidden.
        lock.powerOff();
        run(100);
        assertEquals(R.drawable.ico_disconnected, image(main, R.id.statusImageView));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.connectedLayout).getVisibility());
    }

    @Test
    public void lockSettingsShowAndSendValues() {
        connect(MASTER, "master1234");
        Activity settings = open(LockConfigActivity_.class, R.id.action_lock);
        SeekBar threshold = settings.findViewById(R.id.sliderView1);
        SeekBar sensitivity = settings.findViewById(R.id.sliderView2);
        SwitchView mute = settings.findViewById(R.id.muteSwitchView);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view).getVisibility());
        assertEquals(50, threshold.getProgress());
        assertEquals(50, sensitivity.getProgress());
        assertFalse(mute.isChecked());

        // The sliders are not sent as 0 to 100: full threshold arrives as 0x52 and zero
        // sensitivity as 20.
        threshold.setProgress(100);
        sensitivity.setProgress(0);
        mute.performClick();
        run(100);
        assertEquals(0x52, lock.getThreshold());
        assertEquals(20, lock.getSensitivity());
        assertEquals(1, lock.getMute());
        assertTrue(mute.isChecked());
    }

    /** Back from another screen the settings hear the lock once; closed, they hear it no more. */
    @Test
    public void lockSettingsRegisterOnceAndLetGoAtClose() {
        connect(MASTER, "master1234");
        shadowOf(main).clickMenuItem(R.id.action_lock);
        ActivityController<LockConfigActivity_> settings = Robolectric.buildActivity(LockConfigActivity_.class,
                started(main, LockConfigActivity_.class)).setup();
        run(1000);
        // A full pause-to-resume cycle must leave exactly one receiver from the settings screen.
        settings.pause().stop().restart().start().resume();
        assertEquals(1, receiversOf(LockConfigActivity.class));
        settings.pause().stop().destroy();
        assertEquals(0, receiversOf(LockConfigActivity.class));
    }

    /**
     * Counts registered receivers whose class is nested in the given screen, so receivers declared
     * elsewhere are not counted.
     */
    static long receiversOf(Class<?> screen) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == screen).count();
    }

    @Test
    public void dashboardShowsWeatherAndTrip() {
        // The location fix and the permission are in place before sign-in, so the dashboard's
        // weather request can use them.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.13);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect(MASTER, "master1234");
        waitFor(() -> text(main, R.id.weatherNameTextView).length() > 0);
        assertEquals("London", text(main, R.id.weatherNameTextView));
        assertEquals("10.0°C", text(main, R.id.weatherTempTextView));
        assertEquals("90%", text(main, R.id.weatherRainTextView));
        assertEquals(R.drawable.ico_weather_rain, image(main, R.id.weatherIconImageView));

        // Trip values: speed 25 and tenth 3 show 25.3, average 18 and 7 show 18.7, distance 12345
        // shows 12.35 (divided by 1000 and rounded to two places), and 0 h 42 min 5 s shows
        // 00:42:05.
        lock.sendCycling(25, 3, 12345, 18, 7, 0, 42, 5);
        run(100);
        assertEquals("25.3", text(main, R.id.speedTextView));
        assertEquals("18.7", text(main, R.id.aveSpeedTextView));
        assertEquals("12.35", text(main, R.id.distanceTextView));
        assertEquals("00:42:05", text(main, R.id.timeTextView));
    }

    @Test
    public void dashboardSettingsSendEachSetting() {
        connect(MASTER, "master1234");
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The dashboard settings item is clicked while page 1 is shown; row 12 later brings the
        // pager back to this page.
        pager.setCurrentItem(1);
        Activity settings = open(DashboardConfigActivity_.class, R.id.action_dashboard);
        ListView list = settings.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view).getVisibility());

        // Row 1 shows the wheel size without its last digit, so typing 260 sends 2600.
        EditText wheel = list.getAdapter().getView(1, null, list).findViewById(R.id.wheelSizeEditText);
        assertEquals("210", wheel.getText().toString());
        wheel.setText("260");
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        run(100);
        assertEquals(2600, lock.getWheelSize());

        // In row 2, choosing R and then the detail icon sends direction 2 and puts a detail
        // fragment in fragmentContainer2.
        View direction = list.getAdapter().getView(2, null, list);
        direction.findViewById(R.id.rRadioButton).performClick();
        direction.findViewById(R.id.detailImageView).performClick();
        run(100);
        assertEquals(2, lock.getDirection());
        assertNotNull(((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2));

        SwitchView led = list.getAdapter().getView(4, null, list).findViewById(R.id.switchView);
        assertTrue(led.isChecked());
        // Row 4's switch is turned off and row 9's switch turns low-power mode on (1); row 4 is
        // read again through a fresh getView, so its off state comes from the adapter's data and
        // not from the old view.
        led.performClick();
        list.getAdapter().getView(9, null, list).findViewById(R.id.switchView).performClick();
        run(100);
        assertEquals(1, lock.getLowPower());
        assertFalse(((SwitchView) list.getAdapter().getView(4, null, list).findViewById(R.id.switchView)).isChecked());
        assertTrue(SharedPreferenceHelper.getBoolValue(settings, "screen.lock"));

        pager.setCurrentItem(0);
        // Row 12 switches the pager back to page 1.
        list.performItemClick(null, 12, 0);
        run(100);
        assertEquals(1, pager.getCurrentItem());
        // After a pause and resume, the main window keeps the screen on, in line with the
        // screen.lock value saved above.
        controller.pause().resume();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Enter sends the shown size once; unchanged it keeps the lock's unshown last digit; empty sends nothing. */
    @Test
    public void wheelSizeEnterSendsOnceAndOnlyANumber() {
        // 2105 ends in a digit the field cannot show (it shows 210); Enter without an edit must
        // still leave 2105 on the lock, not 2100.
        lock.setWheelSize(2105);
        connect(MASTER, "master1234");
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        Activity settings = open(DashboardConfigActivity_.class, R.id.action_dashboard);
        ListView list = settings.findViewById(R.id.listView);
        EditText wheel = list.getAdapter().getView(1, null, list).findViewById(R.id.wheelSizeEditText);
        assertEquals("210", wheel.getText().toString());
        long before = configsSent();
        // DOWN and UP of one Enter press must together send exactly one config command.
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        run(100);
        assertEquals(before + 1, configsSent());
        assertEquals(2105, lock.getWheelSize());

        // An empty field sends no command on Enter, so the count stays the same.
        wheel.setText("");
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        run(100);
        assertEquals(before + 1, configsSent());
    }

    /** Cycling config commands (23) the lock has received. */
    long configsSent() {
        // Counts every received command whose first byte is 23, including any the app sent while
        // connecting.
        return lock.getReceived().stream().filter(command -> command[0] == 23).count();
    }

    @Test
    public void lockingSavesTheLocksRides() {
        Calendar start = Calendar.getInstance();
        // One ride of distance 12000 stored on the lock; the saved activity later shows calorie
        // 485 for it.
        lock.addRide(12000, 20, 5, 3600, start, start);
        connect(MASTER, "master1234");
        controller.pause().stop().restart().start().resume(); // back from another screen: rides saved once
        run(100);
        // Locking makes the app read the rides and save them; the "Recorded." toast follows once
        // the server has stored them.
        lock.setLock(5);
        lock.sendStatus();
        run(100);
        waitFor(() -> "Recorded.".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> saved = server.store().activities(1);
        // Exactly one activity is saved, although the lifecycle cycle above could have triggered a
        // second save.
        assertEquals(1, saved.size());
        assertEquals(12000, saved.get(0).get("distance").getAsInt());
        assertEquals(485, saved.get(0).get("calorie").getAsInt());
        assertEquals("Recorded.", ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    /** Warned once per connection: a second status does not warn again, a new connection does. */
    @Test
    public void batteryWarningOncePerConnection() {
        // Battery 15 is below the 20% named in the warning, so the orange icon and one warning
        // dialog follow.
        lock.setBattery(15);
        lock.setAutoLock(7);
        connect(MASTER, "master1234");
        lock.sendStatus();
        run(100);
        assertEquals(R.drawable.ico_battery_orange, image(main, R.id.batteryImageView));
        assertEquals(1, batteryWarnings());
        // The app reconnects after the drop; up to 50 rounds of 200 ms wait for the second warning
        // that the new connection brings.
        lock.disconnect();
        for (int i = 0; i < 50 && batteryWarnings() < 2; i++) run(200);
        assertEquals(2, batteryWarnings());
    }

    int batteryWarnings() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs whose message is the battery warning text are counted.
            if (d instanceof AlertDialog && main.getString(R.string.the_battery_is_below_20_lease_charge_your_ralretec)
                    .equals(((ShadowAlertDialog) Shadow.extract(d)).getMessage())) n++;
        }
        return n;
    }

    @Test
    public void updateButtonOnlyForMasterWithOlderFirmware() {
        connect(MASTER, "master1234");
        // With the lock's default firmware, the master sees the update button once the server's
        // answer arrives.
        waitFor(() -> main.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateButton).getVisibility());
    }

    /** Version parts compare as numbers: v1.0.10 is older than the server's v1.1. */
    @Test
    public void updateButtonComparesVersionPartsAsNumbers() {
        // Compared part by part as numbers, the second part decides (0 < 1), so the 10 in the
        // third part does not make this version newer.
        lock.setFirmware("v1.0.10");
        connect(MASTER, "master1234");
        waitFor(() -> main.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateButton).getVisibility());
    }

    /** A hold that the parent takes over (cancel) neither locks nor unlocks. */
    @Test
    public void cancelledHoldDoesNotLock() {
        connect(MASTER, "master1234");
        View button = main.findViewById(R.id.lockImageButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The CANCEL comes before the hold time ends, so after 2.6 s the lock is still in state 2.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        run(2600);
        assertEquals(2, lock.getLock());
    }

    @Test
    public void noUpdateButtonForSharedUser() {
        connect("sharer@ralretec.test", "sharer1234");
        // A condition that never holds makes waitFor run all 200 rounds, which is 5 s of looper
        // time plus about 5 s of real parking, so a late answer would have had time to show the
        // button.
        waitFor(() -> false);
        assertEquals(View.GONE, main.findViewById(R.id.updateButton).getVisibility());
        // A shared user sees messageLayout in place of the update button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageLayout).getVisibility());
    }

    @Test
    public void lockChangeInBackgroundPostsNotification() {
        connect(MASTER, "master1234");
        // While paused, the main screen reports a lock change as a notification whose text is
        // "Locked".
        controller.pause();
        lock.setLock(5);
        lock.sendStatus();
        run(100);
        assertEquals("Locked", shadowOf(app().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString("android.text"));
    }
}
