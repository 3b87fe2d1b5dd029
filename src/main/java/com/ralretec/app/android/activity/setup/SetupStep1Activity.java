/*
 * Handles the first setup screen. init creates a fresh Ralretec and attaches listeners that write
 * direction and wheel size into it. nextStep passes that object as the "ralretec" extra to
 * SetupStep2Activity_. Two other buttons open an installation video or overlay a guide fragment.
 */
package com.ralretec.app.android.activity.setup;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.CommonActivity;
import com.ralretec.app.android.domain.Ralretec;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * First setup step. Collects direction and wheel size into a Ralretec and passes it on to step 2.
 */
@EActivity(R.layout.activity_setup_step1)
public class SetupStep1Activity extends CommonActivity {

    Ralretec mRalretec;

    @ViewById
    EditText wheelSizeEditText;

    @ViewById
    Button skipButton;
    @ViewById
    Button button1;
    @ViewById
    Button button2;

    @ViewById
    ImageButton detailImageButton;
    @ViewById
    ListView listView;

    @ViewById
    RadioButton lRadioButton;
    @ViewById
    RadioButton rRadioButton;

    @AfterViews
    protected void init() {
        mRalretec = new Ralretec();
        lRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two radio buttons are kept exclusive by hand: each click sets the other
                // button to the opposite state. Left stores direction 1 and right stores direction
                // 2.
                rRadioButton.setChecked(!lRadioButton.isChecked());
                mRalretec.setDirection(1);
            }
        });

        rRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lRadioButton.setChecked(!rRadioButton.isChecked());
                mRalretec.setDirection(2);
            }
        });

        wheelSizeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles Enter on both key down and key up, since the action is not checked. Text
                // typed without pressing Enter is never stored.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    try {
                        // The entered number is multiplied by ten, so "26" is stored as 260.
                        int size = Integer.parseInt(((EditText)v).getText().toString()) *10;
                        mRalretec.setWheelSize(size);
                    } catch (NumberFormatException e) {
                        // input is empty or not a whole number; keep the previous wheel size
                    }
                }
                // Returning false lets the EditText go on with its own handling of the key.
                return false;
            }
        });
    }

    @Click(R.id.button1)
    void installationVideo() {
        openLink("https://youtu.be/Cgx6ufQw_R8");
    }

    @Click({R.id.button2, R.id.skipButton})
    void nextStep() {
        // Skip and next both send mRalretec as it stands. Fields never set keep Ralretec's defaults.
        Intent intent = new Intent(mContext, SetupStep2Activity_.class);
        intent.putExtra("ralretec", mRalretec);
        startActivity(intent);
    }

    @Click(R.id.detailImageButton)
    void guideImage() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          // Each tap adds a new guide fragment on top of fragmentContainer2, without a back stack
          // entry.
          ft.add(R.id.fragmentContainer2, SetupGuideFragment.newInstance()).commit();
    }
}
