/*
 * Draws a floating action button icon as a filled plus sign in a configurable colour, not a
 * supplied image. readAttributes reads the colour before handing the attributes to the superclass.
 * getIconDrawable turns that colour and three dimension resources into a ShapeDrawable with two
 * crossing bars. setIcon refuses custom icons, so the plus is the only icon this button shows.
 */
package com.prirovo.healthcare.FloatingActionButtonLibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;

import com.prirovo.healthcare.R;

import app.ui2.AttrIds;

public class PlusIcon extends FloatingActionButton {

    /**
     * Fill colour of the plus, read from index 1 of AttrIds.attrIdsOne, with android.R.color.white
     * as the default.
     */
    int iconColor;

    public PlusIcon(Context context) {
        this(context, null);
    }

    public PlusIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray=context.obtainStyledAttributes(attributeSet, AttrIds.attrIdsOne,0,0);
        iconColor=typedArray.getColor(1,getColor(android.R.color.white));
        typedArray.recycle();
        super.readAttributes(context,attributeSet);
    }

    @Override
    public void setIcon(int drawable) {
        throw new UnsupportedOperationException("Use FloatingActionButton if you want to use custom icon");
    }

    @Override
    Drawable getIconDrawable() {
        final float iconSize=getDimension(R.dimen.fab_icon_size);
        final float iconHalfSize=iconSize/2;
        final float plusSize= getDimension(R.dimen.fab_plus_icon_size);
        final float plusStroke= getDimension(R.dimen.fab_plus_icon_stroke);
        // Example: iconSize 24, plusSize 14 and stroke 2 give plusOffset 5, iconHalfSize 12 and
        // plusHalfStroke 1. The horizontal bar then spans (5,11) to (19,13) and the vertical one
        // (11,5) to (13,19), centred in the icon square.
        final float plusOffset=(iconSize-plusSize)/2;
        final float plusHalfStroke=(plusStroke/2);

        Shape plusShape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // drawRoundRect with float coordinates exists only from API 21. There, a corner
                // radius of half the stroke rounds each bar end fully; older versions draw
                // square-ended bars instead.
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(plusOffset,iconHalfSize-plusHalfStroke,iconSize-plusOffset,iconHalfSize+plusHalfStroke,plusHalfStroke,plusHalfStroke,paint);
                    canvas.drawRoundRect(iconHalfSize-plusHalfStroke,plusOffset,iconHalfSize+plusHalfStroke,iconSize-plusOffset,plusHalfStroke,plusHalfStroke,paint);
                }
                else{
                    canvas.drawRect(plusOffset,iconHalfSize-plusHalfStroke,iconSize-plusOffset,iconHalfSize+plusHalfStroke,paint);
                    canvas.drawRect(iconHalfSize-plusHalfStroke,plusOffset,iconHalfSize+plusHalfStroke,iconSize-plusOffset,paint);
                }
            }
        };
        ShapeDrawable shapeDrawable=new ShapeDrawable(plusShape);
        Paint paint=shapeDrawable.getPaint();
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        return shapeDrawable;
    }
}
