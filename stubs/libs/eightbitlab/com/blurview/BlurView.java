/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview): a plain FrameLayout that draws its
 * children unblurred. The setupWith(...) chain LockFragment calls is accepted and logged.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    private static final String TAG = "BlurView";

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        Log.d(TAG, "setupWith " + rootView.getClass().getSimpleName());
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        Log.d(TAG, "setBlurAlgorithm " + algorithm);
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        Log.d(TAG, "setBlurRadius " + radius);
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        Log.d(TAG, "setHasFixedTransformationMatrix " + hasFixedTransformationMatrix);
        return this;
    }
}
