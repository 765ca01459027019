/*
 * Draws a rounded, filled shape with a thin outline and optional centered text, and flips its
 * checked state on each click. The fill uses the checked paint when checked and the unchecked
 * paint otherwise. The text takes the other paint so it contrasts with the fill. Clicks go through
 * an internal forwarder that toggles the state first and then calls any listener set by callers.
 */
package com.prirovo.healthcare;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.AttrIds;

/** A square-ish view with rounded corners and support for a checked state. */
public class RoundCheckView extends View {


    /**
     * Installed as the real click listener in the constructor, while setOnClickListener only swaps
     * its delegate, so the state toggles even with no outside listener.
     */
    private final ClickForwarder clickForwarder = new ClickForwarder();

    private Paint uncheckedPaint;
    private Paint checkedPaint;
    private Paint strokePaint;
    private boolean checked;
    private String text;

    public RoundCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices 0 to 3 follow the order of AttrIds.attrIdsTen. Reordering that array changes
        // which value each read gets.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.attrIdsTen, 0, 0);
        final int checkedColor;
        final int uncheckedColor;
        try {
            checked = a.getBoolean(0, false);
            text = a.getString(2);
            checkedColor = a.getColor(1,
                    getResources().getColor(R.color.white));
            uncheckedColor = a.getColor(3,
                    getResources().getColor(R.color.healthcare_primary));
        } finally {
            a.recycle();
        }
        checkedPaint = createPaint(checkedColor, Paint.Style.FILL);
        uncheckedPaint = createPaint(uncheckedColor, Paint.Style.FILL);
        // The outline reuses the checked color, so when checked it matches the fill.
        strokePaint = createPaint(checkedColor, Paint.Style.STROKE);
        super.setOnClickListener(clickForwarder);
    }

    private Paint createPaint(final int checkedColor, Paint.Style fill) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(fill);
        paint.setColor(checkedColor);
        return paint;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(final Canvas c) {
        final int width = getHeight();
        final int height = getWidth();
        // Corner radius is half the smaller side, so a square view draws a circle. The division is
        // on ints, so sides of 101 and 200 give a radius of 50.
        final float rxy = width > height ? height / 2 : width / 2;
        final float innerRxy = rxy;
        // Outline thickness is 1% of the larger side, and the outline rect is inset by half of it
        // so the stroke stays inside the bounds; a 200-pixel side gives a 2-pixel stroke inset by
        // 1.
        final float outerValue = Math.max(width, height) * 0.01f;

        c.drawRoundRect(new RectF(0, 0, height, width), rxy, rxy, checked ? checkedPaint : uncheckedPaint);
        strokePaint.setStrokeWidth(outerValue);
        c.drawRoundRect(new RectF(outerValue / 2, outerValue / 2, height - outerValue / 2, width - outerValue / 2), innerRxy, innerRxy, strokePaint);
        if (text != null) {
            final Paint textPaint = new Paint(checked ? uncheckedPaint : checkedPaint);
            // Text size is 30% of the view's height (held in the variable width), centered
            // horizontally with its baseline at 60% of the height.
            textPaint.setTextSize(width * 0.3f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, getWidth() / 2, getHeight() * 0.6f, textPaint);
        }
        super.onDraw(c);
    }

    public void setChecked(final boolean newValue) {
        checked = newValue;
        invalidate();
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        clickForwarder.setListener(l);
    }

    public void setText(final String text) {
        this.text = text;
        invalidate();
    }

    private class ClickForwarder implements View.OnClickListener {

        View.OnClickListener listener;

        /** Set the delegate listener for click events. */
        public void setListener(final View.OnClickListener l) {
            listener = l;
        }

        @Override
        public void onClick(final View v) {
            // The state flips before the delegate runs, so a listener that reads isChecked sees
            // the new value.
            checked = !checked;
            if (listener != null) listener.onClick(v);
            invalidate();
        }

    }

}
