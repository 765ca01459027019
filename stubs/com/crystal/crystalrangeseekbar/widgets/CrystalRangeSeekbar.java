// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar, not served here): a two-thumb range bar that
// reports and changes its selected range. The range is min_value..max_value from the layout (0..100 if not given).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
    private float minValue = 0f;
    private float maxValue = 100f;
    private float selectedMin;
    private float selectedMax;
    private float minStartValue;
    private float maxStartValue;
    private int draggedThumb = -1;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * This stub reads only min_value and max_value from the layout and ignores the library's other
     * attributes, such as steps, gap and colours.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int minAttr = getResources().getIdentifier("min_value", "attr", context.getPackageName());
            int maxAttr = getResources().getIdentifier("max_value", "attr", context.getPackageName());
            if (minAttr != 0 && maxAttr != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[] {minAttr, maxAttr});
                minValue = a.getFloat(0, minValue);
                maxValue = a.getFloat(1, maxValue);
                a.recycle();
            }
        }
        minStartValue = selectedMin = minValue;
        maxStartValue = selectedMax = maxValue;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves the thumbs to the start values given and reports the new range. */
    public void apply() {
        selectedMin = clamp(Math.min(minStartValue, maxStartValue));
        selectedMax = clamp(Math.max(minStartValue, maxStartValue));
        invalidate();
        notifyChanged();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private float clamp(float value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    private float radius() {
        return Math.max(1f, getHeight() / 4f);
    }

    private float toX(float value) {
        float r = radius();
        float width = getWidth() - 2 * r;
        return r + (maxValue > minValue ? (value - minValue) / (maxValue - minValue) * width : 0);
    }

    private float toValue(float x) {
        float r = radius();
        float width = Math.max(1f, getWidth() - 2 * r);
        return clamp(minValue + (x - r) / width * (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float r = radius();
        paint.setColor(0xFFC0C0C0);
        paint.setStrokeWidth(r / 2);
        canvas.drawLine(toX(minValue), cy, toX(maxValue), cy, paint);
        paint.setColor(0xFF0099CC);
        canvas.drawLine(toX(selectedMin), cy, toX(selectedMax), cy, paint);
        canvas.drawCircle(toX(selectedMin), cy, r, paint);
        canvas.drawCircle(toX(selectedMax), cy, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax) ? 0 : 1;
                // fall through: the touched thumb jumps to the finger
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == 0) {
                    selectedMin = Math.min(value, selectedMax);
                } else if (draggedThumb == 1) {
                    selectedMax = Math.max(value, selectedMin);
                }
                invalidate();
                notifyChanged();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = -1;
                if (finalValueListener != null) {
                    finalValueListener.finalValue(selectedMin, selectedMax);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
