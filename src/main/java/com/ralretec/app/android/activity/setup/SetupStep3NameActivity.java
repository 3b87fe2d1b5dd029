/*
 * Friendly-name entry screen: it reads the "device_id" extra (0 by default), then on Done returns
 * the typed text as the "friendly.name" extra with RESULT_OK and finishes.
 */
package com.ralretec.app.android.activity.setup;

import android.content.Intent;
import android.widget.EditText;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_device_edit)
public class SetupStep3NameActivity extends CommonActivity {

    int deviceID;

    @ViewById
    EditText editText;

    @AfterViews
    void init() {
        setTitle(R.string.title_my_device);
        deviceID = getIntent().getIntExtra("device_id", 0);
    }

    @Click(R.id.doneButton)
    void doneButton() {
        String name = editText.getText().toString();
        // getText().toString() does not return null, so in practice the length check is what
        // rejects an empty field.
        if (name == null || name.length() == 0) {
            alertMessage(getString(R.string.please_enter_a_valid_friendly_name));
            return;
        }

        Intent data = new Intent();
        data.putExtra("friendly.name", name);
        setResult(RESULT_OK, data);
        finish();
    }

}
