/*
 * Draws the lookup box over the camera preview each time the overlay redraws. It draws a fixed
 * rounded rectangle centred in the overlay, then a second outline that grows and fades as the
 * animator's value rises. The animator is passed in and is never started here. draw only reads its
 * current value, so the overlay has to keep redrawing for the pulse to move.
 */
package scanner;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.prirovo.healthcare.Barcode.camera.GraphicOverlay;

/**
 * The box shown over the preview while a scanned barcode is looked up: it pulses with the
 * animator's value (0 to 1.1), growing and fading as the value rises.
 */
public class AnimatedOverlayGraphic extends GraphicOverlay.Graphic {
    private final ValueAnimator animator;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedOverlayGraphic(GraphicOverlay overlay, ValueAnimator animator) {
        super(overlay);
        this.animator = animator;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStrokeWidth(6f);
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setColor(Color.WHITE);
        pulsePaint.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = overlay.getWidth();
        float height = overlay.getHeight();
        // The box is three quarters of the overlay's width and half that tall. On a 1000 x 2000
        // overlay it is 750 x 375, spanning 125..875 across and 812.5..1187.5 down.
        float boxWidth = width * 0.75f;
        float boxHeight = boxWidth / 2f;
        RectF box = new RectF((width - boxWidth) / 2f, (height - boxHeight) / 2f,
                (width + boxWidth) / 2f, (height + boxHeight) / 2f);
        float corner = boxHeight / 8f;
        canvas.drawRoundRect(box, corner, corner, boxPaint);

        // Modulo 1 wraps values past 1 back to the start, so 1.05 becomes 0.05 and the pulse
        // restarts small and opaque. At 0.5 the pulse grows by an eighth of the box height on
        // every side, with alpha round(127.5) = 128.
        float value = (float) animator.getAnimatedValue() % 1f;
        float grow = value * boxHeight / 4f;
        pulsePaint.setAlpha(Math.round(255 * (1f - value)));
        RectF pulse = new RectF(box.left - grow, box.top - grow, box.right + grow, box.bottom + grow);
        canvas.drawRoundRect(pulse, corner, corner, pulsePaint);
    }
}
