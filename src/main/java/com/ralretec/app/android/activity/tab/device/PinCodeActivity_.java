/*
 * Binds the PIN code screen's views into PinCodeActivity and gives callers ways to launch it.
 * onCreate makes this activity's notifier current, runs init_ to register as its listener and drop
 * the title bar, calls super.onCreate, restores the previous notifier and then sets
 * activity_pincode. Each setContentView override fires the notifier, so onViewChanged fills
 * eighteen view fields and then calls init. IntentBuilder_ picks the launcher in the same order as
 * in DeviceSharedInfoActivity_: support fragment, platform fragment, Activity context, then any
 * other context.
 */
package com.ralretec.app.android.activity.tab.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.app.android.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PinCodeActivity_
    extends PinCodeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives this activity's registration during onCreate; the setContentView overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate and before any content is set, which the window feature
        // request inside init_ depends on.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Put back so that registrations made later by other objects do not land on this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_pincode);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong type shows up as a ClassCastException where the caller casts or
        // assigns the result.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A window feature must be requested before content is added, so this call cannot move
        // after the setContentView call in onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout is in place, so lookups in onViewChanged find the new
        // views; the other two overloads do the same.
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

    public static PinCodeActivity_.IntentBuilder_ intent(Context context) {
        return new PinCodeActivity_.IntentBuilder_(context);
    }

    public static PinCodeActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PinCodeActivity_.IntentBuilder_(fragment);
    }

    public static PinCodeActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PinCodeActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the current layout has no view with that id.
        closeImageView = ((ImageView) hasViews.internalFindViewById(R.id.closeImageView));
        backImageView = ((ImageView) hasViews.internalFindViewById(R.id.backImageView));
        textView1 = ((TextView) hasViews.internalFindViewById(R.id.textView1));
        textView2 = ((TextView) hasViews.internalFindViewById(R.id.textView2));
        pinCode1 = ((TextView) hasViews.internalFindViewById(R.id.pinCode1));
        pinCode2 = ((TextView) hasViews.internalFindViewById(R.id.pinCode2));
        pinCode3 = ((TextView) hasViews.internalFindViewById(R.id.pinCode3));
        pinCode4 = ((TextView) hasViews.internalFindViewById(R.id.pinCode4));
        // Ten text views with ids numberTextView0 to numberTextView9, one field each.
        numberTextView0 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView0));
        numberTextView1 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView1));
        numberTextView2 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView2));
        numberTextView3 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView3));
        numberTextView4 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView4));
        numberTextView5 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView5));
        numberTextView6 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView6));
        numberTextView7 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView7));
        numberTextView8 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView8));
        numberTextView9 = ((TextView) hasViews.internalFindViewById(R.id.numberTextView9));
        // Called only after all eighteen fields are assigned, so init may use any of them; it runs
        // again on each later setContentView.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PinCodeActivity_.IntentBuilder_>
    {

        /**
         * Only the constructor that was used sets one of these; both null means startForResult
         * falls through to the context checks.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PinCodeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PinCodeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PinCodeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // No options overload is used here, so lastOptions is dropped for support
                // fragments.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // Not an Activity: this is an ordinary start, so requestCode is ignored
                        // and no result is delivered.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
