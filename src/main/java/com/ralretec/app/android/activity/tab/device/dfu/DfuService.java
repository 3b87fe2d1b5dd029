package com.ralretec.app.android.activity.tab.device.dfu;

import android.app.Activity;

import com.ralretec.app.android.activity.tab.device.FirmwareUpdateActivity_;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service of this app, started by FirmwareUpdateActivity through
 * DfuServiceInitiator; its notification opens the firmware update screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpdateActivity_.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
