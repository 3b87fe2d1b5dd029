/*
 * Stand-in for the iOS-style SwitchView library (vn.luongvo.widget.iosswitchview): a drawn on/off
 * switch. It starts as the layout's android:checked says (off by default); a click or
 * toggle(animate) flips it, and every change reaches the OnCheckedChangeListener.
 */
package vn.luongvo.widget.iosswitchview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * checked flips at once, while thumbFraction follows it from 0 to 1 or back, over 200 ms when
 * animated, so the listener hears the new state before the thumb arrives. The view measures 51x31
 * dp unless the parent fixes its size. onDraw paints a green track when on or a grey one when off,
 * then a white circle with 90% of half the height as its radius, sliding between the two rounded
 * ends.
 */
public class SwitchView extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView switchView, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    /** Thumb place: 0 = left (off), 1 = right (on). */
    private float thumbFraction;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.checked});
        checked = a.getBoolean(0, false);
        a.recycle();
        thumbFraction = checked ? 1f : 0f;
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Flips the switch, moving the thumb with an animation when {@code animate} is true. */
    public void toggle(boolean animate) {
        checked = !checked;
        float target = checked ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(thumbFraction, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumbFraction = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            thumbFraction = target;
            invalidate();
        }
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        toggle(true);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
                resolveSize((int) (31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor(checked ? Color.rgb(76, 217, 100) : Color.rgb(229, 229, 234));
        canvas.drawRoundRect(track, radius, radius, paint);
        float cx = track.left + radius + (w - 2 * radius) * thumbFraction;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, track.centerY(), radius * 0.9f, paint);
    }
}
