/*
 * Draws a horizontal pill whose filled part shows a 0–1 progress fraction, with optional diagonal
 * stripes, two solid stripe-coloured segments, a vertical marker and a label on the right. The
 * constructor reads styled attributes and then calls setLevels. setLevels clamps the levels, picks
 * the fill colour from colorScale, and either sets the fields at once or animates them together.
 * onDraw builds its layers with successive clips and brackets each group with save and restore, so
 * a clip affects only its own group.
 */
package com.prirovo.healthcare;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import app.ui2.AttrIds;

public class BarView extends View {

  private Paint backgroundPaint;
  private Paint zonePaint;
  private Paint stripePaint;
  private Paint textPaint;
  private Paint markerPaint;
  /**
   * Reused on every stripe draw and reset before each one, to avoid allocating a new path.
   */
  private Path stripePath = new Path();
  /**
   * Width and spacing are recomputed from the view height in onDraw whenever hasStripe is set.
   */
  private float stripeWidth;
  private float stripeSpacing;
  /** 0-1 fraction of the width that is filled */
  private float progress;
  private String text;
  private boolean hasStripe;
  /**
   * Fraction of the width, measured from the left, that is painted solid in the stripe colour;
   * kept no larger than progress.
   */
  private float stripeEnd = 0;
  /**
   * Start of a second solid stripe segment that runs up to progress; when it equals progress
   * nothing shows.
   */
  private float stripeStart = 1f;
  /**
   * -1 means no marker is drawn.
   */
  private float markerPosition = -1f;
  private AnimatorSet levelAnimator;
  /**
   * Colour resource ids from low to high; setLevels divides the 0–1 range evenly among them.
   */
  private List<Integer> colorScale = Arrays.asList(R.color.bar_low,
    R.color.bar_medium, R.color.bar_high);

  public BarView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // Init stuff from attributes
    TypedArray attributes=
      context.getTheme().obtainStyledAttributes(attributeSet, AttrIds.attrIdsThree, 0, 0);

    int bgColor;
    int textColor;

    try {
      // The numbers are positions in AttrIds.attrIdsThree, each with its own fallback for an
      // absent attribute.
      bgColor = attributes.getColor(0,
        getResources().getColor(R.color.grey_x_light));
      text = attributes.getString(2);
      textColor = attributes.getColor(4,
        getResources().getColor(R.color.grey_default));
      progress = attributes.getFloat(1, 0.5f);
      hasStripe = attributes.getBoolean(3, false);
      markerPosition = attributes.getFloat(5, -1f);
    } finally {
      attributes.recycle();  // recycle so someone else can use it later
    }

    // Create paints with attribute props
    textPaint = createPaint(textColor);
    backgroundPaint = createPaint(bgColor);
    stripePaint = createPaint(getResources().getColor(R.color.bar_stripe));
    markerPaint = createPaint(getResources().getColor(R.color.intercom_black));
    // Stripe end 0 and start 1 mean no solid segments; setLevels lowers the start to progress.
    setLevels(progress, 0, 1f, false);
  }

  private Paint createPaint(int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.FILL);
    p.setColor(color);
    return p;
  }

  /**
   * Adds one right-leaning parallelogram per step to a single path and fills them all in one draw.
   * Heights under 1 px are skipped.
   */
  private void drawStripes(Canvas canvas, float top, float bottom, float left, float right, Paint paint) {
    final float height = bottom - top;
    if (height < 1f) {
      // too thin to draw stripes
      return;
    }
    // Stripes: clear Path, prepare vertices one by one in a loop
    stripePath.reset();
    // The first stripe's top-left corner lands exactly on left, so the slanted edge covers the
    // left border.
    float curOffset = left - stripeSpacing;
    // curOffset corresponds to the bottom left corner of the stripe's parallelogram
    float step = stripeSpacing + stripeWidth / 2f;
    // Stripes past the right edge are trimmed by the caller's clip.
    while (curOffset <= right) {
      stripePath.moveTo(curOffset, bottom);
      stripePath.lineTo(curOffset + stripeWidth, bottom);
      stripePath.lineTo(curOffset + stripeSpacing + stripeWidth, top);
      stripePath.lineTo(curOffset + stripeSpacing, top);
      stripePath.lineTo(curOffset, bottom);
      curOffset += step;
    }
    canvas.drawPath(stripePath, paint);
  }

  private void onProgressAnimated(ValueAnimator valueAnimator) {
    progress = (float) valueAnimator.getAnimatedValue();
    invalidate();
  }

  /**
   * This listener doesn't invalidate, because the progress animator in the same set redraws the
   * view on each frame.
   */
  private void onStripeEndAnimated(ValueAnimator valueAnimator) {
    stripeEnd = (float) valueAnimator.getAnimatedValue();
  }

  private void onStripeStartAnimated(ValueAnimator valueAnimator) {
    stripeStart = (float) valueAnimator.getAnimatedValue();
  }

  public void setLevels(float progress, float stripeEnd, float stripeStart, boolean animated) {
    // Cancelling first means the initial values read below are the interrupted animation's current
    // values, so a new animation continues from where the last one stopped.
    if (levelAnimator != null) {
      levelAnimator.cancel();
      levelAnimator = null;
    }
    float initialProgress = this.progress;
    float initialStripeEnd = this.stripeEnd;
    float initialStripeStart = this.stripeStart;

    // Only the upper bound is clamped. Both stripe levels are then pulled down to progress so they
    // stay inside the filled part.
    float newProgress = Math.min(progress, 1f);
    float newStripeEnd = Math.min(stripeEnd, 1f);
    float newStripeStart = Math.min(stripeStart, 1f);
    if (newStripeStart > newProgress) {
      newStripeStart = newProgress;
    }
    if (newStripeEnd > newProgress) {
      newStripeEnd = newProgress;
    }

    // Set color
    int zoneIndex = Math.min((int) (colorScale.size() * newProgress), colorScale.size() - 1);
    zonePaint = createPaint(getResources().getColor(colorScale.get(zoneIndex)));

    if (animated) {
      ValueAnimator progressAnim = ValueAnimator.ofFloat(initialProgress, newProgress);
      progressAnim.addUpdateListener(this::onProgressAnimated);
      ValueAnimator stripeAnim = ValueAnimator.ofFloat(initialStripeEnd, newStripeEnd);
      stripeAnim.addUpdateListener(this::onStripeEndAnimated);
      ValueAnimator stripeAnim2 = ValueAnimator.ofFloat(initialStripeStart, newStripeStart);
      stripeAnim2.addUpdateListener(this::onStripeStartAnimated);
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(progressAnim, stripeAnim, stripeAnim2);
      animatorSet.setDuration(400);
      levelAnimator = animatorSet;
      animatorSet.start();
    } else {
      this.progress = newProgress;
      this.stripeEnd = newStripeEnd;
      this.stripeStart = newStripeStart;
    }

    invalidate();
  }

  /**
   * Doesn't invalidate, so the new position appears on the next redraw; a markerPos of -1 falls
   * back to defaultMarkerPos.
   */
  public void setMarkerPosition(float markerPos, float defaultMarkerPos) {
    if (markerPos == -1f) {
      markerPosition = defaultMarkerPos;
    } else {
      markerPosition = markerPos;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int h = getHeight();
    final int w = getWidth();
    final int radius = Math.min(h, w) / 2;

    // A label reserves the right 20% of the width; the pill uses the rest.
    float usableWidth = text != null ? w * 0.8f : w;
    // Draw background pill
    RectF bounds = new RectF(0f, 0f, usableWidth, h);
    canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);

    // Pre-draw the zone indicator
    // Initial clip to the right percentage
    canvas.save();
    Path clip = new Path();
    // Clipping to the progress width cuts the rounded fill shape with a flat right edge.
    clip.addRect(0, 0, usableWidth * progress, h, Path.Direction.CCW);
    canvas.clipPath(clip);
    // Zone indicator with flat edges
    RectF bounds2 = new RectF(0f, 0f, usableWidth, h);
    canvas.drawRoundRect(bounds2, radius, radius, zonePaint);
    if (hasStripe) {
      // Stripes on top of flat zone indicator and clipped to pill shape
      stripeWidth = h * 0.2f;  // 20% of height
      stripeSpacing = h * 0.3f;
      clip.reset();
      // Clips intersect, so the stripes stay inside both the progress width and the rounded pill
      // outline.
      clip.addRoundRect(bounds2, radius, radius, Path.Direction.CW);
      canvas.clipPath(clip);
      drawStripes(canvas, 0, h, 0, usableWidth, stripePaint);
    }
    // Pre-draw stripe end
    // Additional clip
    clip.reset();
    // Intersects with the clips above, so the solid segment covers 0 to stripeEnd but never goes
    // past progress.
    clip.addRect(0, 0, stripeEnd * usableWidth, h, Path.Direction.CCW);
    canvas.clipPath(clip);
    //pre-draw a full rect in the right colour
    canvas.drawRoundRect(bounds2, radius, radius, stripePaint);
    // Remove clip
    canvas.restore();

    // Pre-draw stripe beginning
    // Additional clip
    canvas.save();
    clip.reset();
    // The region from stripeStart to progress; it is empty when stripeStart has been pulled down
    // to progress.
    clip.addRect(usableWidth * stripeStart, 0, usableWidth * progress, h, Path.Direction.CCW);
    canvas.clipPath(clip);
    //pre-draw a full rect in the right colour
    canvas.drawRoundRect(bounds2, radius, radius, stripePaint);
    // Remove clip
    canvas.restore();

    float top = h;
    if (markerPosition != -1) {
      // Optionally draw vertical marker
      float left = markerPosition * usableWidth;
      // The marker is 0.5% of the usable width and sits just left of its position; for example,
      // 0.5 on a 400 px pill spans 198–200.
      float markerWidth = usableWidth * 0.005f;
      RectF bounds3 = new RectF(left - markerWidth, 0f, left, h);
      canvas.drawRect(bounds3, markerPaint);
    }
    // Draw text
    if (text != null) {
      // Text size and baseline are both 80% of the height. With the paint's default left
      // alignment, the label starts at 85% of the full width, inside the reserved area.
      textPaint.setTextSize(top * 0.8f);
      canvas.drawText(text, w * 0.85f, top * 0.8f, textPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * A new scale only takes effect the next time setLevels runs.
   */
  public void setColorScale(List<Integer> colorScale) {
    this.colorScale = colorScale;
  }

  public void setHasStripe(boolean hasStripe) {
    this.hasStripe = hasStripe;
  }

  /**
   * Also resets both stripe segments and skips animation.
   */
  public void setPercentage(float percentage) {
    setLevels(percentage, 0, 1, false);
  }

  public void setText(String text) {
    this.text = text;
  }
}
