package com.ralretec.app.android.activity.setup;

import android.content.Intent;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * Opened when the user has no device: either sets up a new ralretec or asks the master of a nearby
 * one for a share.
 */
@EActivity(R.layout.activity_setup)
public class SetupActivity extends CommonActivity {

    @Click(R.id.newButton)
    void newButton() {
        Intent intent = new Intent(mContext, SetupStep1Activity_.class);
        startActivity(intent);
    }

    @Click(R.id.shareButton)
    void shareButton() {
        Intent intent = new Intent(mContext, SetupShareActivity_.class);
        startActivity(intent);
    }
}
