/*
 * Draws a four-slice pie in which each slice's outer radius grows with its value, over an inner
 * ring of fixed size, with a white center disc reading "My Digestive Profile". setData builds one
 * PieSlice per entry of the fixed categories list, gives each slice an equal sweep, and then
 * computes the shared bounds rectangles, label positions and text offsets. onSizeChanged repeats
 * that layout whenever the size changes, and onDraw only reads the stored geometry. A slice with
 * no value is drawn faded, with a calendar icon and a date label. A touch-down outside the center
 * disc is turned into an angle, matched against the start angles recorded while drawing, and
 * passed to the listener.
 */
package com.prirovo.healthcare;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui2.AttrIds;

import androidx.core.content.res.ResourcesCompat;

public class VariableRadiusPieChartView extends View {
    @com.google.gson.annotations.SerializedName("center_text_paint")
    private Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into slices of the last slice picked by onTouchEvent.
     */
    private int selectedIndex;
    private OnSliceSelectedListener listener;
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private Rect dateTextBounds = new Rect();
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint centerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF outerBounds = new RectF();
    private RectF innerBounds = new RectF();
    private RectF labelArcBounds = new RectF();
    private Bitmap calendarIcon;
    private int iconWidth;
    private int iconHeight;
    private List<PieSlice> slices;
    private float digestiveX;
    private float digestiveY;
    private float myX;
    private float myY;
    private float profileX;
    private float profileY;
    /**
     * Start angle of each slice in list order. onDraw fills it and onTouchEvent binary-searches
     * it, which works because assignAngles hands out angles that increase from 45.
     */
    private float[] sliceStartAngles;

    /**
     * Fixed slice order. With four entries each sweep is 90 degrees, so the slices start at 45,
     * 135, 225 and 315 and their midlines fall at 90, 180, 270 and 360. Those are the four cases
     * layoutSlices handles.
     */
    private List<Integer> categories = Arrays.asList(-7, -10, -9, -8);

    /**
     * One slice's data and cached geometry. A value of -1 marks a category with no value; such a
     * slice keeps the default "Pick a date" label unless a positive scheduled time replaces it.
     */
    public class PieSlice {
        int category;
        /**
         * A slice with a value owns this rectangle, while layoutSlices points a valueless slice at
         * the shared outerBounds object instead.
         */
        RectF arcBounds;
        PointF indicatorPoint;
        PointF labelPosition;
        Path labelPath;
        float startAngle;
        float sweepAngle;
        float value;
        String label;
        PointF dateLabelPoint;
        long scheduledTime;

        PieSlice(int category, float value, long scheduledTime) {
            this.category = category;
            this.value = value;
            this.startAngle = 0.0f;
            this.sweepAngle = 0.0f;
            indicatorPoint = new PointF();
            labelPosition = new PointF();
            dateLabelPoint = new PointF();
            this.scheduledTime = scheduledTime;
            this.arcBounds = new RectF();
            labelPath = new Path();
            this.label = "Pick a date";
        }

        public float getValue() {
            return this.value;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
    public VariableRadiusPieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                AttrIds.attrIdsEleven,
                0, 0);

        try {
            a.getInt(1, 0);
            a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.WHITE);
        this.gridStrokePaint.setStyle(Paint.Style.STROKE);
        this.gridStrokePaint.setColor(Color.LTGRAY);
        this.gridStrokePaint.setAlpha(0);
        this.gridFillPaint.setStyle(Paint.Style.FILL);
        this.gridFillPaint.setColor(Color.LTGRAY);
        this.gridFillPaint.setAlpha(0);
        this.centerCirclePaint.setStyle(Paint.Style.FILL);
        this.centerCirclePaint.setColor(Color.WHITE);
        this.titlePaint.setColor(Color.BLACK);
        this.titlePaint.setAlpha(0);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        centerTextPaint.setTextSize(textSize);
        centerTextPaint.setColor(getResources().getColor(R.color.fab_black_semi_transparent));
        centerTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
        labelPaint.setColor(getResources().getColor(R.color.fab_black_semi_transparent));
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        whiteTextPaint.setTextSize(textSize);
        whiteTextPaint.setColor(getResources().getColor(R.color.white));
        whiteTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));


        // Rasterized once here, because iconWidth and iconHeight feed label placement for
        // valueless slices.
        calendarIcon = toBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null));
        iconWidth = calendarIcon.getWidth();
        iconHeight = calendarIcon.getHeight();
    }

    /**
     * Returns the drawable's own bitmap when it already has one; otherwise it draws the drawable
     * into a new ARGB bitmap at its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Stacks the three center words. "Digestive" has its baseline half a text height below the
     * view's midpoint, "My" sits one of its own heights above that baseline, and "Profile" sits
     * 1.5 of its heights below it. Each word is centered horizontally from its measured width.
     */
    private void layoutCenterText() {
        centerTextPaint.getTextBounds("Digestive", 0, 9, this.textBounds);
        this.digestiveX = (((float) getWidth()) / 2.0f) - (((float) this.textBounds.width()) / 2.0f);
        this.digestiveY = (((float) getHeight()) / 2.0f) + (((float) this.textBounds.height()) / 2.0f);
        centerTextPaint.getTextBounds("My", 0, 2, this.textBounds);
        this.myX = (((float) getWidth()) / 2.0f) - (((float) this.textBounds.width()) / 2.0f);
        this.myY = this.digestiveY - ((float) this.textBounds.height());
        centerTextPaint.getTextBounds("Profile", 0, 7, this.textBounds);
        this.profileX = (((float) getWidth()) / 2.0f) - (((float) this.textBounds.width()) / 2.0f);
        this.profileY = (float) (((double) this.digestiveY) + (((double) ((float) this.textBounds.height())) * 1.5d));
    }

    /**
     * Recomputes every rectangle and label point from the current size. It relies on slices and
     * their angles already set by setData.
     */
    private void layoutSlices() {
        float h = (float) getHeight();
        // The outer square is as tall as the view and centered horizontally, using integer halves
        // of width and height. For an 800x800 view, sl is 0 and sr is 800.
        float sl = ((float) (getWidth() / 2)) - (getHeight() / 2);
        float sr = ((float) (getWidth() / 2)) + (getHeight() / 2);
        float center = (sl + sr) / 2.0f;
        this.outerBounds.bottom = h;
        this.outerBounds.top = 0.0f;
        this.outerBounds.left = sl;
        this.outerBounds.right = sr;
        // innerBounds is the outer rectangle scaled to half, then moved with offsetTo using the
        // horizontal center for both axes. For an 800 square view it becomes 200..600 on each
        // axis, centered on 400.
        this.innerBounds.bottom = h / 2.0f;
        this.innerBounds.top = 0.0f;
        this.innerBounds.left = sl / 2.0f;
        this.innerBounds.right = sr / 2.0f;
        this.innerBounds.offsetTo(center - ((this.innerBounds.left + this.innerBounds.right) / 2.0f), center - ((this.innerBounds.left + this.innerBounds.right) / 2.0f));
        // The same scaling at 1/2.75 gives the ring along which slice names are drawn, about
        // 254.5..545.5 in an 800 square view.
        this.labelArcBounds.bottom = h / 2.75f;
        this.labelArcBounds.top = 0.0f;
        this.labelArcBounds.left = sl / 2.75f;
        this.labelArcBounds.right = sr / 2.75f;
        this.labelArcBounds.offsetTo(center - ((this.labelArcBounds.left + this.labelArcBounds.right) / 2.0f), center - ((this.labelArcBounds.left + this.labelArcBounds.right) / 2.0f));

        for (PieSlice s : this.slices) {
            // Names follow an arc that starts 10 degrees into the slice and is 10 degrees shorter
            // than the sweep, so start 45 with sweep 90 gives 55 and 80.
            float startAngle = s.startAngle + 10.0f;
            float sweep = s.sweepAngle - 10.0f;
            if (s.category == -9) {
                startAngle += 5.0f;
            } else if (s.category == -7) {
                startAngle += sweep - 25.0f;
                sweep = -sweep;
            }
            s.labelPath.reset();
            s.labelPath.addArc(this.labelArcBounds, startAngle, sweep);
            int labelWidth = 0;
            int labelHeight = 0;
            // A valueless slice spans the full outer square, and its label offsets come from half
            // the icon size.
            if (s.value == -1.0f) {
                s.arcBounds = this.outerBounds;
                labelWidth = iconWidth / 2;
                labelHeight = iconHeight / 2;
                centerTextPaint.getTextBounds("Pick a date", 0, 11, this.textBounds);

            } else {
                // The radius scale runs from 0.5 at value 0, the same as the inner ring, to 1.0 at
                // value 100. Value 60 gives 0.8, which in an 800 square view spans 80..720.
                float size = 0.5f + (s.value / 200.0f);
                s.arcBounds.bottom = h * size;
                s.arcBounds.top = 0.0f;
                s.arcBounds.left = sl * size;
                s.arcBounds.right = sr * size;
                s.arcBounds.offsetTo(center - ((s.arcBounds.left + s.arcBounds.right) / 2.0f), center - ((s.arcBounds.left + s.arcBounds.right) / 2.0f));
                centerTextPaint.getTextBounds(String.valueOf(s.getValue()), 0, String.valueOf(s.getValue()).length(), this.textBounds);
                labelWidth = this.textBounds.width() / 2;

            }
            // Placement depends on the slice's midline angle. Only exact 90, 180, 270 and 360 are
            // matched, which covers all four equal slices; with any other slice count,
            // labelPosition keeps its previous value.
            switch ((int) (s.startAngle + (s.sweepAngle / 2.0f))) {
                case 90:
                    // A value from just above 0 up to 30 puts the number a fixed 100 px below the
                    // inner ring. Otherwise it goes halfway between the inner and outer edges,
                    // raised by twice labelHeight.
                    if (s.value <= 30.0f && s.value > 0.0f) {
                        s.labelPosition.y = this.innerBounds.bottom + 100.0f;
                    } else {
                        s.labelPosition.y = ((s.arcBounds.bottom + this.innerBounds.bottom) / 2.0f) - ((float) (labelHeight * 2));
                    }
                    s.labelPosition.x = s.arcBounds.centerX() - ((float) labelWidth);
                    break;
                case 180:
                    // This test has no lower bound, unlike the vertical cases, so a valueless
                    // slice (-1) also takes the fixed offset of 150 px left of the inner ring.
                    if (s.value <= 30.0f) {
                        s.labelPosition.x = this.innerBounds.left - 150.0f;
                    } else {
                        s.labelPosition.x = ((s.arcBounds.left + this.innerBounds.left) / 2.0f) - ((float) labelWidth);
                    }
                    s.labelPosition.y = s.arcBounds.centerY() - ((float) labelHeight);
                    break;
                case 270:
                    if (s.value <= 30.0f && s.value > 0.0f) {
                        s.labelPosition.y = this.innerBounds.top - 100.0f;

                    } else {
                        s.labelPosition.y = ((s.arcBounds.top + this.innerBounds.top) / 2.0f) - ((float) ((labelHeight) * 2));

                    }
                    s.labelPosition.x = s.arcBounds.centerX() - ((float) labelWidth);
                    break;
                case 360:
                    // Same rule on the right side, with a 75 px offset past the inner ring.
                    if (s.value <= 30.0f) {
                        s.labelPosition.x = this.innerBounds.right + 75.0f;
                    } else {
                        s.labelPosition.x = ((s.arcBounds.right + this.innerBounds.right) / 2.0f) - ((float) labelWidth);
                    }
                    s.labelPosition.y = s.arcBounds.centerY() - ((float) labelHeight);
                    break;
                default:
                    break;
            }

            // The date text sits under the icon. Its x is labelPosition.x plus half the icon width
            // minus half the text width, which centers it on the icon; its y is iconHeight plus
            // two text heights below the icon's top.
            if (s.value == -1.0f) {

                labelPaint.getTextBounds("Pick a date", 0, 11, dateTextBounds);
                int textWidth = dateTextBounds.width() / 2;
                int textHeight = iconHeight + (dateTextBounds.height() * 2);
                s.dateLabelPoint.x = (s.labelPosition.x - (float) textWidth) + ((float) (iconWidth / 2));
                s.dateLabelPoint.y = s.labelPosition.y + (float) textHeight;
            }
        }
    }

    /**
     * Scales text sizes with the view height, so an 800 px height gives a title size of about 53.3
     * px.
     */
    private void updateTextSizes() {
        this.titlePaint.setTextSize(getHeight() / 15.0f);
        this.strokePaint.setTextSize(getHeight() / 80.0f);
        this.gridStrokePaint.setTextSize(getHeight() / 120.0f);
        this.gridFillPaint.setTextSize(getHeight() / 70.0f);
    }

    /**
     * Gives each slice an equal share of 360 degrees in list order, starting at 45; four slices
     * get 45, 135, 225 and 315. Valueless slices also receive their date label here.
     */
    private void assignAngles() {
        float start = 45.0f;
        for (PieSlice s : this.slices) {
            s.startAngle = start;
            s.sweepAngle = 360.0f / ((float) this.slices.size());
            start += s.sweepAngle;
            setIndicatorLocation(s);
            if (s.value == -1.0f) {
                setScheduledOn(s);
            }
        }
    }

    /**
     * Stores a point at radius height/2 - height/8 along the midline angle. Half the width (for x)
     * or half the height (for y) is added to the angle in radians before cos and sin are taken.
     */
    private void setIndicatorLocation(PieSlice s) {
        float angle = s.startAngle + (s.sweepAngle / 2.0f);
        float offset = (((float) getHeight()) / 2.0f) - (((float) getHeight()) / 8.0f);
        s.indicatorPoint.x = (float) (((double) offset) * Math.cos((double) ((((float) getWidth()) / 2.0f) + ((float) Math.toRadians((double) angle)))));
        s.indicatorPoint.y = (float) (((double) offset) * Math.sin((double) ((((float) getHeight()) / 2.0f) + ((float) Math.toRadians((double) angle)))));
    }

    /**
     * Only a positive scheduled time replaces the default label. A time of 0, which setData uses
     * for a missing entry, keeps "Pick a date".
     */
    private void setScheduledOn(PieSlice s) {
        long t = s.scheduledTime;
        if (t > 0) {
            s.setLabel(AppUtils.formatDate(t));
        }
    }



    /**
     * Tints the icon with the category's full color using SRC_IN, which keeps the icon's shape. A
     * category outside the four throws IllegalStateException.
     */
    public Paint createIconPaint(int category) {
        Paint p = new Paint();
        switch (category) {
            case -10:
                p.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.fructose_full_alpha), PorterDuff.Mode.SRC_IN));
                break;
            case -9:
                p.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.lactose_full_alpha), PorterDuff.Mode.SRC_IN));
                break;
            case -8:
                p.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.sorbitol_full_alpha), PorterDuff.Mode.SRC_IN));
                break;
            case -7:
                p.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.inulin_full_alpha), PorterDuff.Mode.SRC_IN));
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + category);
        }
        return p;
    }

    /**
     * Outer slices use the category's full color and the inner ring uses its center color; an
     * unknown category leaves the paint's default color. A slice with value -1 is drawn at alpha
     * 51 of 255, about 20 percent.
     */
    public Paint getSlicePaint(int category, boolean inner, float v) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        switch (category) {
            case -10:
                if (inner) {
                    p.setColor(getResources().getColor(R.color.fructose_center_color));
                } else {
                    p.setColor(getResources().getColor(R.color.fructose_full_alpha));
                }
                break;
            case -9:
                if (inner) {
                    p.setColor(getResources().getColor(R.color.lactose_center_color));
                } else {
                    p.setColor(getResources().getColor(R.color.lactose_full_alpha));
                }
                break;
            case -8:
                if (inner) {
                    p.setColor(getResources().getColor(R.color.sorbitol_center_color));
                } else {
                    p.setColor(getResources().getColor(R.color.sorbitol_full_alpha));
                }
                break;
            case -7:
                if (inner) {
                    p.setColor(getResources().getColor(R.color.inulin_center_color));
                } else {
                    p.setColor(getResources().getColor(R.color.inulin_full_alpha));
                }
                break;
            default:
                break;
        }
        if (v == -1.0f) {
            p.setAlpha((int) Math.round(51.0));
        }
        return p;
    }

    /**
     * Bold fill text in the category color, at 14 dp when inner is true (the date label) and 16 dp
     * otherwise.
     */
    public Paint getLabelPaint(int category, boolean inner) {
        Paint p = new Paint();
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  inner ? 14: 16, getResources().getDisplayMetrics()));
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setStyle(Paint.Style.FILL);
        switch (category) {
            case -10:
                p.setColor(getResources().getColor(R.color.fructose_full_alpha));
                break;
            case -9:
                p.setColor(getResources().getColor(R.color.lactose_full_alpha));
                break;
            case -8:
                p.setColor(getResources().getColor(R.color.sorbitol_full_alpha));
                break;
            case -7:
                p.setColor(getResources().getColor(R.color.inulin_full_alpha));
                break;
        }
        return p;
    }

    /**
     * Converts an offset from the chart center into a canvas angle in degrees, clockwise from the
     * positive x axis because y grows downward. atan yields -90..90, and angleOffset picks the
     * quadrant: (-1,-1) gives 45+180=225, (1,-1) gives -45+360=315, (-1,1) gives -45+180=135, and
     * (1,1) gives 45.
     */
    public float computeAngle(float tx, float ty) {
        float angleOffset = 0.0f;
        if (tx < 0.0f && ty < 0.0f) {
            angleOffset = 180.0f;
        } else if (ty < 0.0f && tx > 0.0f) {
            angleOffset = 360.0f;
        } else if (ty > 0.0f && tx < 0.0f) {
            angleOffset = 180.0f;
        }
        float computed = (float) (((double) angleOffset) + Math.toDegrees(Math.atan((double) (ty / tx))));
        // Negative results wrap into 0..360. For tx 0 and ty -5, ty/tx is negative infinity, atan
        // gives -90, and the result wraps to 270.
        return computed < 0.0f ? 360.0f + computed : computed;
    }

    /**
     * Builds one slice per fixed category, replacing any earlier slices. A category missing from
     * values gets -1 (no value), and one missing from scheduledTime gets 0. The listener receives
     * later touches.
     */
    public void setData(LinkedHashMap<Integer, Float> values,  LinkedHashMap<Integer, Long> scheduledTime, OnSliceSelectedListener listener) {
        this.listener = listener;
        new LinkedHashMap<Integer, Float>();
        new LinkedHashMap<Integer, Long>();
        this.slices = new ArrayList<>();
        for (Integer key : this.categories) {
            this.slices.add(new PieSlice(key,
                    values.containsKey(key) ? values.get(key).floatValue() : -1.0f,
                    scheduledTime.containsKey(key) ? scheduledTime.get(key).longValue() : 0L));
        }
        // Sized to the slice count; onDraw fills it.
        this.sliceStartAngles = new float[this.slices.size()];
        // Angles must be assigned before layoutSlices, which places labels by each slice's
        // midline.
        assignAngles();
        requestLayout();
        // Lays out at once with the current size; onSizeChanged repeats the layout when the size
        // changes.
        layoutSlices();
        updateTextSizes();
        layoutCenterText();
        for (PieSlice s : this.slices) {
            setIndicatorLocation(s);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first pass draws every variable-radius slice and records its start angle, in list
        // order, for touch lookup.
        int j = 0;
        for (PieSlice s : this.slices) {
            float startAngle = s.startAngle;
            this.sliceStartAngles[j] = startAngle;
            canvas.drawArc(s.arcBounds, startAngle, s.sweepAngle, true, getSlicePaint(s.category, false, s.value));
            j++;
        }


        // The second pass paints the inner part of each slice in its center color, so the outer
        // color shows only beyond the inner ring. It then draws the labels and the names.
        for (PieSlice s : this.slices) {
            canvas.drawArc(this.innerBounds, s.startAngle, s.sweepAngle, true, getSlicePaint(s.category, true, 0));
            if (s.value == -1.0f) {
                canvas.drawBitmap(calendarIcon, s.labelPosition.x, s.labelPosition.y, createIconPaint(s.category));
                canvas.drawText(s.label, s.dateLabelPoint.x, s.dateLabelPoint.y, getLabelPaint(s.category, true));
            } else {
                // The number is shown as value/10 with one decimal, so 45 becomes "4.5". Above 30
                // it is white, inside the wider colored band; otherwise it uses the category
                // color.
                canvas.drawText(String.format("%.1f", s.value / 10f), s.labelPosition.x, s.labelPosition.y, s.value > 30? whiteTextPaint: getLabelPaint(s.category, false));
            }

            canvas.drawTextOnPath(getSliceName(s.category), s.labelPath, 0, 0, whiteTextPaint);
        }
        // Center disc of radius 125 px; onTouchEvent ignores touches within that radius.
        canvas.drawCircle(((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f, 125.0f, centerCirclePaint);
        canvas.drawText("Digestive", this.digestiveX, this.digestiveY, centerTextPaint);
        canvas.drawText("My", this.myX, this.myY, centerTextPaint);
        canvas.drawText("Profile", this.profileX, this.profileY, centerTextPaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Relies on setData having filled slices before the first size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSlices();
        updateTextSizes();
        layoutCenterText();
        for (PieSlice s : this.slices) {
            setIndicatorLocation(s);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 0 is ACTION_DOWN, so only the start of a gesture selects a slice.
        if (event.getAction() == 0) {
            float tx = event.getX();
            float ty = event.getY();
            // Shifts the touch relative to the chart center. Because outerBounds.top is 0, the
            // vertical center works out to half the height.
            tx -= (this.outerBounds.right + this.outerBounds.left) / 2.0f;
            ty -= (this.outerBounds.bottom - (this.outerBounds.top / 2.0f)) / 2.0f;
            float right = this.labelArcBounds.right;
            float left = this.labelArcBounds.left;
            float angle = computeAngle(tx, ty);
            float radius = (float) Math.sqrt((double) ((tx * tx) + (ty * ty)));
            if (radius > 125.0f) {
                // Because sliceStartAngles ascends, a miss returns -(insertion point) - 1, and the
                // slice is the one before the insertion point. With starts 45, 135, 225 and 315,
                // angle 200 returns -3, which gives index 3 - 1 - 1 = 1, the slice from 135 to
                // 225.
                int i = Arrays.binarySearch(this.sliceStartAngles, angle);
                this.selectedIndex = i;
                if (i < 0) {
                    this.selectedIndex = ((-this.selectedIndex) - 1) - 1;
                }
                // An angle below 45 (insertion point 0) belongs to the last slice, which wraps
                // from 315 past 360, so angle 30 returns -1 and maps to index 3. An exact hit
                // keeps the slice's own index.
                if (i == -1) {
                    this.selectedIndex = 3;
                }

                // The listener hears about every selection, but index 0 triggers no redraw below.
                if(listener != null) listener.onSliceSelected(this.slices.get(this.selectedIndex));

                if (this.selectedIndex > 0) {
                    PieSlice s = this.slices.get(this.selectedIndex);
                    invalidate();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Name drawn along each slice's label path; an unknown category gets an empty name.
     */
    public String getSliceName(int category) {
        switch (category) {
            case -10:
                return "FRUCTOSE";

            case -9:
                return "LACTOSE";

            case -8:
                return "SORBITOL";

            case -7:
                return "INULIN";
            default:
                return "";
        }
    }

    /**
     * Receives the PieSlice under a touch-down outside the center disc.
     */
    public interface OnSliceSelectedListener {
        public void onSliceSelected(PieSlice pieSlice);
    }
}
