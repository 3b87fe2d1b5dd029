/*
 * Robolectric tests for the firmware update screen, opened from the navigation drawer against the
 * stub lock and the test server, whose latest firmware is v1.1. The status helper makes the lock
 * report a lock state and battery level and waits until the app holds both values, so each check
 * that follows reads fresh values. The tests cover the refusals shown as toasts, with the lock
 * check coming before the version check, the successful path that downloads the zip, puts the lock
 * in DFU mode and starts DfuService, and a failed download that leaves the button usable.
 */
package com.ralretec.app.android.activity.tab.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.MainActivity_;
import com.ralretec.app.android.activity.tab.device.dfu.DfuService;
import com.ralretec.app.android.domain.Ralretec;
import com.ralretec.stub.lock.RalretecLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Firmware update: versions, the refusals, download, DFU mode, DfuTarg and the DFU service start. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends DeviceTestSupport {

    /**
     * Drawer row 2 starts the update screen.
     */
    FirmwareUpdateActivity_ openFromDrawer(MainActivity_ main) {
        ((ListView) main.findViewById(R.id.nav_view).findViewById(R.id.listView)).performItemClick(null, 2, 0);
        FirmwareUpdateActivity_ update = Robolectric.buildActivity(FirmwareUpdateActivity_.class,
                started(main, FirmwareUpdateActivity_.class)).setup().get();
        // The latest version text ending in v1.1 shows that the server's firmware information has
        // loaded.
        run(() -> update.tLastestVersionTextView.getText().toString().endsWith("v1.1"));
        return update;
    }

    void status(int lockState, int battery) {
        lock.setLock(lockState);
        lock.setBattery(battery);
        lock.sendStatus();
        run(() -> Ralretec.getInstance().getLock() == lockState && Ralretec.getInstance().getBattery() == battery);
    }

    void tapUpdate(FirmwareUpdateActivity_ update, String refusal) {
        // Clearing earlier toasts keeps an identical older message from satisfying the wait at
        // once.
        ShadowToast.reset();
        update.doneButton.performClick();
        run(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sameVersionHidesUpdateAndRefusals() {
        MainActivity_ main = signInNearLock(email(1), "master1234", "v1.1");
        status(5, 80);
        FirmwareUpdateActivity_ update = openFromDrawer(main);
        assertEquals("Current version: v1.1", update.tCurrentVersionTextView.getText().toString());
        // The button is hidden when the versions match, but performClick still reaches its
        // handler, which is how the refusals below are triggered.
        assertEquals(View.GONE, update.doneButton.getVisibility());
        // With state 5 the lock refusal appears even though the versions match, so the lock is
        // checked before the version.
        tapUpdate(update, "Please try after unlocking.");
        status(2, 80);
        tapUpdate(update, "The firmware version is the same.");
    }

    @Test
    public void updateDownloadsEntersDfuAndStartsDfuService() throws Exception {
        MainActivity_ main = signInNearLock(email(1), "master1234", "v1.0");
        status(2, 40);
        FirmwareUpdateActivity_ update = openFromDrawer(main);
        assertEquals("Current version: v1.0", update.tCurrentVersionTextView.getText().toString());
        assertTrue(update.contentTextView.getText().toString().startsWith("v1.1:"));
        assertEquals(View.VISIBLE, update.doneButton.getVisibility());
        // Battery 40 is refused as low, while 80 is accepted below.
        tapUpdate(update, "The Ralretec battery is low.");

        status(2, 80);
        update.doneButton.performClick();
        // The latest dialog is the confirmation shown by the Update button, a support-library
        // AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] dfu = new Intent[1];
        run(() -> {
            // getNextStartedService takes one started service per call, so services of other
            // classes are skipped until DfuService turns up.
            Intent started = shadowOf(update.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(DfuService.class.getName())) dfu[0] = started;
            return dfu[0] != null;
        });

        File file = new File(update.getFilesDir(), "ralretec.firmware.zip");
        // The saved file must equal the v1.1 zip byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("/firmware/ralretec_v1.1.zip").readAllBytes(),
                Files.readAllBytes(file.toPath()));
        assertTrue(lock.isDfuMode());
        // In DFU mode the lock reports the name RalretecLock.DFU_NAME.
        assertEquals(RalretecLock.DFU_NAME, lock.getName());
        assertEquals(file.getPath(), dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // DfuService gets the downloaded file's path and the lock's address.
        assertEquals(lock.getAddress(), dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // DfuTarg found: the DFU scan has ended, so it is connected once.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().stream()
                .noneMatch(callback -> callback.getClass().getEnclosingClass() == FirmwareUpdateActivity.class));
    }

    @Test
    public void failedDownloadCanBeTriedAgain() {
        MainActivity_ main = signInNearLock(email(1), "master1234", "v1.0");
        status(2, 80);
        FirmwareUpdateActivity_ update = openFromDrawer(main);
        // Pointing the download at a missing file makes it fail.
        update.mFirmware.setUrl(server.tlsBaseUrl() + "/firmware/missing.zip"); // not on the server
        update.doneButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the toast and the re-enabled button are awaited, since either may come first.
        run(() -> "Firmware download failed.".equals(ShadowToast.getTextOfLatestToast()) && update.doneButton.isEnabled());
        assertEquals("Update", update.doneButton.getText().toString());
        // A failed download never puts the lock in DFU mode.
        assertFalse(lock.isDfuMode());
    }
}
