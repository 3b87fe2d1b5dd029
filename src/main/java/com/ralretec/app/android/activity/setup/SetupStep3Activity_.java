/*
 * Binds the setup-step-3 screen's views and wires its two clicks to SetupStep3Activity. onCreate
 * puts this instance's view notifier in place around the parent's onCreate. The parent's
 * setContentView call then triggers onViewChanged, which fills the nine view fields by id.
 * onViewChanged also attaches the click listeners for codeRegImageView and doneButton.
 * IntentBuilder_ builds the Intent that starts this class from a Context or either kind of
 * Fragment.
 */
package com.ralretec.app.android.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetupStep3Activity_
    extends SetupStep3Activity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and restored afterwards, so only this activity's view
        // setup reaches onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration has to come before the parent's onCreate, because that is where
        // setContentView runs and fires the notifier.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails where the caller assigns it.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier runs after the layout is attached, so the lookups in onViewChanged find the
        // inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SetupStep3Activity_.IntentBuilder_ intent(Context context) {
        return new SetupStep3Activity_.IntentBuilder_(context);
    }

    public static SetupStep3Activity_.IntentBuilder_ intent(android.app.Fragment supportFragment) {
        return new SetupStep3Activity_.IntentBuilder_(supportFragment);
    }

    public static SetupStep3Activity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new SetupStep3Activity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        sliderView = ((IndicatorSeekBar) hasViews.internalFindViewById(R.id.sliderView));
        ralretecNameTextView = ((TextView) hasViews.internalFindViewById(R.id.ralretecNameTextView));
        codeRegImageView = ((ImageView) hasViews.internalFindViewById(R.id.codeRegImageView));
        friendlyNameEditText = ((TextView) hasViews.internalFindViewById(R.id.friendlyNameEditText));
        code1TextView = ((TextView) hasViews.internalFindViewById(R.id.code1TextView));
        code2TextView = ((TextView) hasViews.internalFindViewById(R.id.code2TextView));
        code3TextView = ((TextView) hasViews.internalFindViewById(R.id.code3TextView));
        code4TextView = ((TextView) hasViews.internalFindViewById(R.id.code4TextView));
        doneButton = ((Button) hasViews.internalFindViewById(R.id.doneButton));
        // A listener is attached only when the view exists in the layout, so a layout without this
        // id leaves the click unwired instead of throwing.
        if (codeRegImageView!= null) {
            codeRegImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the PIN screen through the parent method.
                    SetupStep3Activity_.this.codeRegImageView();
                }

            });
        }
        if (doneButton!= null) {
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The clicked view is passed on as a Button, so dontButton can disable it
                    // during registration and enable it again.
                    SetupStep3Activity_.this.dontButton(((Button) view));
                }

            });
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SetupStep3Activity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SetupStep3Activity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment must be attached, because its activity becomes the Intent's Context.
            super(fragment.getActivity(), SetupStep3Activity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SetupStep3Activity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the platform fragment, then an Activity
            // context. A non-Activity context starts the screen without requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
