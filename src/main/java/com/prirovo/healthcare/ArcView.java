/*
 * Draws a circular progress arc with a number centred inside it, and sizes both to the view in
 * onSizeChanged. The constructor reads colours, thickness, the maximum value and the
 * reverse-colour flag from styled attributes. setData draws a 270-degree gauge that opens at the
 * bottom and picks the arc colour from a bucket list. setValueAndTarget instead draws a full ring
 * measured against a target. onDraw treats the value -1 as "no value" and then draws only the
 * track and the text SET.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui2.AttrIds;


/**
 * A size-reactive view with an arc progress and a value display inside.
 */
public class ArcView extends View {
  private Paint arcPaint;
  private Paint valueTextPaint;
  private Paint backgroundPaint;
  private Paint innerPaint;
  private Paint targetTextPaint;
  private Paint progressPaint;
  private Paint placeholderPaint;

  /**
   * Arc thickness in pixels; createArcPaint copies whatever value this holds at the moment it is
   * called.
   */
  private float  strokeWidth;
  /**
   * -1 means no value; the field starts at 0 until setData or setValueAndTarget runs.
   */
  private float value;
  private float target;
  private RectF arcBounds;
  private RectF outerBounds;
  private Rect   textBounds;
  /**
   * Set by setValueAndTarget and cleared by setData; it selects full-ring drawing and the smaller
   * text paint.
   */
  private boolean hasTarget = false;
  public boolean showDecimals = false;
  /**
   * Denominator of the 270-degree gauge; the attribute default is 10.
   */
  private int    maxValue;
  private boolean reverseColors;

  public ArcView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // Init stuff from attributes
    TypedArray attributes=
            context.getTheme().obtainStyledAttributes(attributeSet, AttrIds.attrIdsTwo, 0, 0);

    int arcColor;
    int arcTrackColor;
    int arcBackgroundColor;
    int arcThickness;

    try {
      // The numbers are positions in AttrIds.attrIdsTwo, not resource ids, and the second argument
      // applies when an attribute is absent.
      maxValue = attributes.getInteger(5, 10);
      arcColor = attributes.getColor(2, 0);
      arcTrackColor = attributes.getColor(0, 0);
      arcBackgroundColor = attributes.getColor(1, 0);
      arcThickness = attributes.getInteger(3, 4);
      reverseColors = attributes.getBoolean(4, false);
    } finally {
      attributes.recycle();  // recycle so someone else can use it later
    }

    // Create paints with attribute props
    strokeWidth = dpToPx(arcThickness);
    progressPaint = createArcPaint(arcTrackColor);
    // createArcPaint expects a colour value, so the resource id passed here is replaced on the
    // next line by the resolved colour.
    innerPaint = createArcPaint(R.color.inner_arc_bg);
    innerPaint.setColor(getResources().getColor(R.color.inner_arc_bg));
    backgroundPaint = createArcPaint(arcBackgroundColor);
    arcPaint = createArcPaint(arcColor);
    arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setStrokeCap(Paint.Cap.ROUND);
    arcPaint.setStrokeWidth(strokeWidth);
    arcPaint.setColor(arcColor);
    // Sizes are in dp, and createTextPaint scales them with the display density.
    valueTextPaint = createTextPaint(30f, R.color.grey_opacity_2, Paint.Align.CENTER, "sans-serif", Typeface.BOLD);
    targetTextPaint = createTextPaint(15f, R.color.progress_arc_text, Paint.Align.CENTER, "sans-serif-light", Typeface.NORMAL);
    placeholderPaint = createTextPaint(22f, R.color.grey_opacity_5, Paint.Align.CENTER, "sans-serif", Typeface.BOLD);

    // Extra prep for the drawing
    textBounds = new Rect();
  }

  private Paint createArcPaint (int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeWidth(strokeWidth);
    p.setColor(color);
    return p;
  }

  /**
   * colorId is resolved as a colour resource, so callers must pass an R.color id, not a packed
   * colour.
   */
  private Paint createTextPaint(float sizeDp, int colorId, Paint.Align align, String face, int style) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, this.getResources().getDisplayMetrics()));
    p.setColor(this.getResources().getColor(colorId));
    p.setTypeface(Typeface.create(face, style));
    p.setTextAlign(align);
    return p;
  }

  private float dpToPx(float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
  }

  /**
   * Horizontal centring comes from CENTER alignment at half the width. Vertically, subtracting the
   * bounds' exactCenterY (negative for glyphs above the baseline) puts the glyphs' visual middle
   * at half the height; this needs outerBounds, which is set in onSizeChanged.
   */
  private void drawCenteredText(String str, Paint p, Canvas canvas) {
    p.getTextBounds(str, 0, str.length(), textBounds);
    canvas.drawText(str, outerBounds.width() * 0.5f, outerBounds.height() * 0.5f - textBounds.exactCenterY(), p);
  }

  /**
   * color is a colour resource id resolved through ContextCompat, not a packed colour value.
   */
  public void setValueAndTarget(float value, float target, int color) {
    hasTarget=true;
    this.value=value;
    this.target=target;
    arcPaint.setColor(ContextCompat.getColor(getContext(), color));
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    boolean hasValue=value!=-1;
    Paint trackPaint = progressPaint;
    if (!hasValue) {
      trackPaint=backgroundPaint;
    }
    // Background arc, has big opening at the bottom
    canvas.drawArc(arcBounds, 135, 270, false, trackPaint);
    if (hasTarget) {
      canvas.drawArc(arcBounds, 90, 360, false, innerPaint);  // Full circle for the inner arc
    }
    // Main data arc with the actual colour
    if (hasValue) {
      if (!hasTarget) {
        // Example: value 5 with maxValue 10 sweeps 135 degrees, which fills half of the gauge.
        float sweep2 = (value / maxValue) * 270f;
        canvas.drawArc(arcBounds, 135, sweep2, false, arcPaint);
      } else { // This is a full arc with the initial point at 270 and extra swipe
        // Starts at the top (270 degrees); for example, value 3 with target 4 sweeps 270 degrees
        // clockwise.
        float sweep2 = (value / target) * 360f;
        canvas.drawArc(arcBounds, 270, sweep2, false, arcPaint);
      }
    }

    String numberText;
    if (value==-1) {
      numberText="SET";
    } else {
      // Number text: either a whole number or one decimal
      if (!showDecimals) {
        numberText = ""+Math.round(value);
      } else {
        // Rounds to one decimal; for example, 7.46 becomes 74.6, rounds to 75 and prints as 7.5.
        float roundedValue=Math.round(value*10)/10f;
        // A value that rounds to exactly 10 prints as "10" rather than "10.0".
        if (roundedValue == 10) {
          numberText = String.format("%.0f", roundedValue);
        } else {
          numberText = String.format("%.1f", roundedValue);
        }
      }
    }
    // Draw text inside
    drawCenteredText(numberText, value==-1 ? placeholderPaint :
            hasTarget ? targetTextPaint : valueTextPaint, canvas);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);

    outerBounds = new RectF(0, 0, width, height);
    //Arc rect should be inset 1/2 total stroke width so it fits
    final float inset = strokeWidth / 2.f;
    // The bottom edge uses the width, so the arc's box is a square as wide as the view. A 4 px
    // stroke gives an inset of 2, so a 100 px wide view gets bounds 2..98 and the stroke stays
    // inside the view.
    arcBounds = new RectF(inset, inset, width - inset, width - inset);
  }

  // Sets the value and picks the arc colour from its rounded value
  public void setData(float value) {
    this.value = value;
    hasTarget = false;
    // For a value of 0 or below, including -1, the previous arc colour is kept.
    if (value > 0) {
      // There are eleven entries, indexed 0 to 10 by the rounded value: 0–2 are bad, 3–6 mid and
      // 7–10 good.
      List<Integer> colors = Arrays.asList(
              R.color.arc_1_or_2_bad,
              R.color.arc_1_or_2_bad,
              R.color.arc_1_or_2_bad,
              R.color.arc_3_or_4_mid,
              R.color.arc_3_or_4_mid,
              R.color.arc_3_or_4_mid,
              R.color.arc_3_or_4_mid,
              R.color.arc_5_or_6_good,
              R.color.arc_5_or_6_good,
              R.color.arc_5_or_6_good,
              R.color.arc_5_or_6_good
      );
      if (reverseColors) {
        // The list is rebuilt on each call, so reversing it in place doesn't carry over. After
        // reversal, indices 0–3 map to good and 8–10 to bad.
        Collections.reverse(colors);
      }
      // Example: 3.6 rounds to 4 and picks a mid colour; 12 rounds to 12 and is capped at index
      // 10.
      int colorIndex = Math.min(Math.round(value), colors.size() - 1);
      arcPaint.setColor(ContextCompat.getColor(getContext(), colors.get(colorIndex)));
    }
    invalidate();
  }
}
