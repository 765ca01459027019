/*
 * Draws a row of dotCount circles, the first filledCount in a fill color and the rest in an unset
 * color. Size and colors come from styled attributes read in the constructor. onMeasure stores the
 * padding that onDraw uses to place each circle. setNumDots sets how many dots are filled, picks
 * their color from a five-entry color list and redraws.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import app.ui2.AttrIds;

public class DotsView extends View {

    private Paint filledPaint;
    private Paint unsetPaint;

    private Paint currentPaint;
    private float dotRadius;
    private float dotSpacing;
    private int dotCount = 5;
    private boolean reverseColors;

    private int filledCount;
    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexes into AttrIds.attrIdsSix: 0 is the spacing, 1 the radius, 2 the filled color, 3
        // the unset color and 4 the reverse flag.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, AttrIds.attrIdsSix, 0, 0);
        int filledColor;
        int unsetColor;
        try {
            // The fallback radius 19 and spacing 13 are raw pixel values, not dp.
            dotRadius = styledAttributes.getDimension(1,19);
            dotSpacing = styledAttributes.getDimension(0,13);
            filledColor = styledAttributes.getColor(2, Color.TRANSPARENT);
            unsetColor = styledAttributes.getColor(3,getResources().getColor(R.color.dot_unset));
            reverseColors = styledAttributes.getBoolean(4, false);
        } finally {
            styledAttributes.recycle();
        }
        filledPaint = createPaint(filledColor);
        unsetPaint = createPaint(unsetColor);
    }

    private Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    int paddingLeft ;
    int paddingRight ;
    int paddingTop ;
    int paddingBottom ;

    @Override
    protected void onDraw(Canvas canvas) {

        for(int i =0;i<dotCount;i++) {
            currentPaint = i<filledCount? filledPaint : unsetPaint;
            // Each center moves one diameter plus one spacing per index; with radius 19, spacing
            // 13 and no padding, dot 2 sits at x = 19 + 76 + 26 = 121.
            canvas.drawCircle(paddingLeft+dotRadius+2*i*dotRadius+i*dotSpacing,paddingTop+dotRadius,dotRadius,currentPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        // The width counts five diameters and dotCount - 1 gaps; with radius 19 and spacing 13 and
        // no padding that is 190 + 52 = 242, and the height is 38.
        float contentWidth = paddingLeft+5*2*dotRadius + (dotCount-1)*dotSpacing+paddingRight;
        float contentHeight = paddingTop+2*dotRadius+paddingBottom;
        setMeasuredDimension((int)Math.ceil(contentWidth),(int)Math.ceil(contentHeight));
    }

    public void setNumDots(int numDots) {
        filledCount = numDots;
        if(numDots  > 0) {
            // numDots picks a color from this list by numDots - 1, for example 1 gives meal_low
            // and 4 gives meal_high. Reversing flips the order, so 1 gives meal_high. Values of 0
            // or less keep the previous fill color.
            List<Integer> ids = Arrays.asList(R.color.meal_low, R.color.meal_med,R.color.meal_med,R.color.meal_high,R.color.meal_high);
            if(reverseColors)
                Collections.reverse(ids);
            filledPaint.setColor(ContextCompat.getColor(getContext(),ids.get(numDots-1)));
        }
        invalidate();
    }
}
