package com.prirovo.healthcare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The breath-test arcs: three rings that fill while the user exhales. startCounting() fills them
 * over the length of a breath, start() completes them once the test is done and then tells the
 * listener the breath is finished. markComplete() stops them where they are (a failed breath),
 * cancel() and reset() empty them.
 */
public class BreathArcsView extends View {

    public interface BreathArcListener {
        void onBreathFinished();
    }

    private static final long BREATH_MILLIS = 5000;
    private static final long COMPLETE_MILLIS = 600;
    private static final int[] ARC_COLORS = {
            Color.parseColor("#4DB6AC"), Color.parseColor("#26A69A"), Color.parseColor("#00897B")};

    /** In the walkthrough the arcs fill the whole view. */
    public boolean fullScale = false;
    public boolean canShowCalibrationGraph = false;

    private BreathArcListener listener;
    private ValueAnimator animator;
    private float progress = 0f;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public BreathArcsView(Context context) {
        this(context, null);
    }

    public BreathArcsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#E0E0E0"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setListenerReference(BreathArcListener listener) {
        this.listener = listener;
    }

    /** The exhale has started: the arcs fill over the length of a breath. */
    public void startCounting() {
        animateTo(1f, (long) (BREATH_MILLIS * (1f - progress)), false);
    }

    /** The test is complete: the arcs close, then the listener hears that the breath is finished. */
    public void start() {
        animateTo(1f, COMPLETE_MILLIS, true);
    }

    /** The breath failed: the arcs stop where they are. */
    public void markComplete() {
        stopAnimation();
        invalidate();
    }

    public void cancel() {
        stopAnimation();
        progress = 0f;
        invalidate();
    }

    public void reset() {
        cancel();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void animateTo(float target, long duration, final boolean notifyEnd) {
        stopAnimation();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(Math.max(0, duration));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (notifyEnd) {
                    Log.d("FM", "♦ BreathArcsView: breath finished");
                    if (listener != null) {
                        listener.onBreathFinished();
                    }
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        if (!fullScale) {
            size *= 0.8f;
        }
        float stroke = size / 16f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < ARC_COLORS.length; i++) {
            float radius = size / 2f - stroke / 2f - i * stroke * 1.6f;
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(bounds, 0, 360, false, trackPaint);
            // The inner rings start a little later and catch up with the outer one
            float ringProgress = Math.max(0f, Math.min(1f, progress * (1f + i * 0.25f) - i * 0.25f));
            arcPaint.setColor(ARC_COLORS[i]);
            canvas.drawArc(bounds, -90, 360 * ringProgress, false, arcPaint);
        }
    }
}
