package com.ralretec.app.android.activity.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * A plain spinner that appears only when the wait lasts longer than DELAY_MILLIS, so quick
 * answers do not flash it. cancel() may be called whether or not it is showing or pending.
 */
public class DelayedProgressDialog extends DialogFragment {

    private static final long DELAY_MILLIS = 450;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(inflater.getContext());
    }

    /**
     * Must be called on the UI thread; a second call while pending or showing does nothing.
     */
    @Override
    public void show(final FragmentManager manager, final String tag) {
        if (pendingShow != null || isAdded()) return;
        pendingShow = new Runnable() {
            @Override
            public void run() {
                pendingShow = null;
                // A screen that has saved its state cannot take the dialog any more.
                if (!manager.isStateSaved()) {
                    showNow(manager, tag);
                }
            }
        };
        handler.postDelayed(pendingShow, DELAY_MILLIS);
    }

    public void cancel() {
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
