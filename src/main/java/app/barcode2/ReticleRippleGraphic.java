/*
 * Draws an animated ring around the scanning reticle, on top of what ReticleGraphicBase draws. The
 * colour and base size come from resources once in the constructor. Each frame, PulseState scales
 * the ring's opacity, stroke width and distance from the box. baseAlpha holds the colour's own
 * alpha so the scaling starts from it and does not build up frame after frame.
 */
package app.barcode2;

import androidx.core.content.ContextCompat;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.animation.PulseState;

import com.prirovo.healthcare.Barcode.camera.GraphicOverlay;
import com.prirovo.healthcare.R;

class ReticleRippleGraphic extends ReticleGraphicBase {
  private final Paint paint;
  private final int rippleSizeOffset;
  private final int strokeWidth;
  private final PulseState pulseState;
  private final int baseAlpha;

  ReticleRippleGraphic(GraphicOverlay overlay, PulseState pulseState) {
    super(overlay);
    this.pulseState = pulseState;

    Resources resources = overlay.getResources();
    paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(ContextCompat.getColor(context, R.color.intercom_composer_blue));
    rippleSizeOffset = resources
        .getDimensionPixelOffset(com.prirovo.healthcare.R.dimen.barcode_reticle_ripple_size_offset);
    strokeWidth = resources
        .getDimensionPixelOffset(com.prirovo.healthcare.R.dimen.barcode_reticle_ripple_stroke_width);
    baseAlpha = paint.getAlpha();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    paint.setAlpha((int) (baseAlpha * pulseState.getRippleAlphaScale()));
    paint.setStrokeWidth(strokeWidth * pulseState.getRippleStrokeWidthScale());
    // The box grows by offset on every side. With an offset of 10 px and a size scale of 0.5, the
    // ring sits 5 px outside each edge and keeps the box's corner radius.
    float offset = rippleSizeOffset * pulseState.getRippleSizeScale();
    RectF rippleBox = new RectF(
        this.boxRect.left - offset,
        this.boxRect.top - offset,
        this.boxRect.right + offset,
        this.boxRect.bottom + offset);
    canvas.drawRoundRect(rippleBox, this.boxCornerRadius, this.boxCornerRadius, paint);
  }
}
