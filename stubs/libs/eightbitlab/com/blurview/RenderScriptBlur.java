/*
 * Stand-in for the BlurView library's RenderScriptBlur: the blur algorithm LockFragment hands to
 * BlurView. RenderScript is not available here, so it computes no blur; BlurView only logs it.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }

    @Override
    public String toString() {
        return "RenderScriptBlur";
    }
}
