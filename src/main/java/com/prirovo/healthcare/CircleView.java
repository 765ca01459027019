package com.prirovo.healthcare;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.AttrIds;

/**
 * Circle view showing an arc of a circle
 * */
public class CircleView extends View {
    private final Paint paint;
    private float arcAngle = 0f;
    private final RectF arcBounds;

    /**
     * Constructs a circle view with a given context and attribute set
     * @param context given context
     * @param attrs given attribute set
     */
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes =
                context.getTheme().
                        obtainStyledAttributes(
                                attrs,
                                AttrIds.attrIdsFive,
                                0,
                                0);
        int color = attributes.getColor(0, 0);
        attributes.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.circle_stroke_width));
        paint.setColor(color);
        arcBounds = new RectF(
                getResources().getDimension(R.dimen.circle_location2),
                getResources().getDimension(R.dimen.circle_location2),
                getResources().getDimension(R.dimen.circle_location1),
                getResources().getDimension(R.dimen.circle_location1)
        );
    }


    /** gets arc angle */
    public float getArcAngle() {
        return arcAngle;
    }

    /** draws view on canvas
     *
     * @param canvas given canvas*/
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcBounds, 90f, arcAngle, false, paint);
    }

    /** sets arc angle
     *
     * @param arcAngle arc angle
     * */
    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
    }

}
