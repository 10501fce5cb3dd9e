/*
 * Draws RIPPLE_COUNT circles growing outward beneath the children, all driven by one repeating
 * linear animator whose value reaches onDraw through the shared progress field. Nothing is drawn
 * until startRippleAnimation runs. Each frame stores the value and invalidates, and onDraw derives
 * every circle's radius and alpha from it. Detaching cancels and drops the animator, which also
 * stops drawing until the animation is started again.
 */
package com.fendanex.godzilla.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fendanex.godzilla.R;

/**
 * A layout that draws circles growing from its centre and fading out behind its children.
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** Progress of the first circle, from 0 to 1; the others follow at even steps. */
    private float progress;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // A ViewGroup skips onDraw by default, so without this the circles would never be painted.
        setWillNotDraw(false);
    }

    /**
     * Starts the circles, repeating until the view leaves the window.
     */
    public void startRippleAnimation() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // The radius is capped at half the shorter side, so a circle centred in the view stays
        // inside it.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // The i/3 offsets keep the circles a third of a cycle apart, and % 1 wraps them: at
            // progress 0.8 the fractions are 0.8, 0.133 and 0.467, so one circle restarts at the
            // centre while two keep growing.
            float fraction = (progress + (float) i / RIPPLE_COUNT) % 1f;
            // A circle is most opaque while small and fades out as it reaches the edge.
            paint.setAlpha((int) (120 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
    }
}
