/*
 * Stand-in for the CircularProgressView library (com.github.bradaza.circularprogressview): a ring
 * drawn from 0 to 100. setProgress sets it at once, or animates it (android.animation.
 * ValueAnimator) from where it is; getProgress is the value shown now. A new setProgress stops a
 * running animation; an animation that runs to its end calls
 * OnProgressChangeAnimationCallback.onAnimationFinished with the value it reached.
 * (The library's R class in src/main is kept as it is.)
 */
package com.github.bradaza.circularprogressview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Keeps progress clamped to 0..100, whether set at once or animated linearly. The canceled flag in
 * the end listener keeps an animation that was cut off, by a newer set call or by detaching, from
 * reporting onAnimationFinished. onDraw draws a faint full ring and then a round-capped arc from
 * the top (-90°) sweeping 3.6° per unit, inset by half the stroke so it stays inside the padding;
 * progress 25 sweeps 90°.
 */
public class CircularProgressView extends View {

    public interface OnProgressChangeAnimationCallback {
        void onProgressChanged(float progress);

        void onAnimationFinished(float progress);
    }

    private static final float MAX = 100f;
    private static final long DEFAULT_DURATION = 1000;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private ValueAnimator animator;
    private OnProgressChangeAnimationCallback callback;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float thickness = 6 * getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(thickness);
        backgroundPaint.setColor(Color.argb(40, 0, 0, 0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(thickness);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#0099cc"));
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        stopAnimation();
        this.progress = Math.max(0f, Math.min(MAX, progress));
        invalidate();
    }

    public void setProgress(float progress, boolean animate) {
        setProgress(progress, animate, DEFAULT_DURATION);
    }

    public void setProgress(float progress, boolean animate, long duration) {
        if (!animate) {
            setProgress(progress);
            return;
        }
        stopAnimation();
        final ValueAnimator started = ValueAnimator.ofFloat(this.progress, Math.max(0f, Math.min(MAX, progress)));
        started.setDuration(duration);
        started.setInterpolator(new LinearInterpolator());
        started.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressView.this.progress = (float) animation.getAnimatedValue();
                invalidate();
                if (callback != null) {
                    callback.onProgressChanged(CircularProgressView.this.progress);
                }
            }
        });
        started.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == started) {
                    animator = null;
                }
                if (!canceled && callback != null) {
                    callback.onAnimationFinished(CircularProgressView.this.progress);
                }
            }
        });
        animator = started;
        started.start();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgressAnimationCallback(OnProgressChangeAnimationCallback callback) {
        this.callback = callback;
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(oval, 0, 360, false, backgroundPaint);
        canvas.drawArc(oval, -90, 360 * progress / MAX, false, progressPaint);
    }
}
