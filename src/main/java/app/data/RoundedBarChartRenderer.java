/*
 * Draws bar charts whose bars have rounded top corners and square bottom corners, replacing the
 * charting library's default bar drawing. drawDataSet first draws optional full-height shadow bars
 * as rounded rectangles. It then fills the BarBuffer, converts it to pixels and draws each visible
 * bar as a path from buildRoundedPath, with optional per-bar colours, gradients and a border.
 * drawValue limits value labels to two lines. cornerRadius is 0 until setCornerRadius is called,
 * and 0 gives plain rectangles.
 */
package app.data;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RoundedBarChartRenderer extends BarChartRenderer {
    /**
     * Used for both radii in every path and shadow rectangle, in the same units as the pixel
     * coordinates the bars are drawn with.
     */
    private int cornerRadius;
    /**
     * Reused for every shadow bar, so the shadow loop allocates no rectangles.
     */
    private RectF barRect = new RectF();

    public RoundedBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /**
     * Builds a rectangle path whose corners are rounded only where requested.
     */
    private Path buildRoundedPath(RectF rectF, float radiusX, float radiusY, boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {
        // Copies the edges so that the rectangle passed in is never changed.
        float top = rectF.top;
        float left = rectF.left;
        float right = rectF.right;
        float bottom = rectF.bottom;

        Path path = new Path();

        // Negative radii are raised to 0, which makes every corner square.
        if (radiusX < 0) {
            radiusX = 0;
        }
        if (radiusY < 0) {
            radiusY = 0;
        }
        float width = right - left;
        float height = bottom - top;
        // Each radius is capped at half its side. For example, width 20, height 100 and radius 16
        // give radiusX 10 and radiusY 16.
        if (radiusX > width / 2) {
            radiusX = width / 2;
        }
        if (radiusY > height / 2) {
            radiusY = height / 2;
        }
        // These are the straight lengths left between corners. With the numbers above, innerWidth
        // is 0 and innerHeight is 68.
        float innerWidth = width - 2 * radiusX;
        float innerHeight = height - 2 * radiusY;
        // The path starts on the right edge just below the top-right corner. It runs up, left
        // along the top, down the left side, right along the bottom and back up.
        path.moveTo(right, top + radiusY);
        if (roundTopRight) {
            // The quadratic curve uses the corner point as its control point and ends radiusX to
            // the left on the top edge.
            path.rQuadTo(0, -radiusY, -radiusX, -radiusY);
        } else {
            // A square corner is drawn as two straight segments through the corner point. It ends
            // at the same spot as the curve, so the relative moves that follow stay aligned.
            path.rLineTo(0, -radiusY);
            path.rLineTo(-radiusX, 0);
        }
        path.rLineTo(-innerWidth, 0);
        if (roundTopLeft) {
            path.rQuadTo(-radiusX, 0, -radiusX, radiusY);
        } else {
            path.rLineTo(-radiusX, 0);
            path.rLineTo(0, radiusY);
        }
        path.rLineTo(0, innerHeight);

        if (roundBottomLeft) {
            path.rQuadTo(0, radiusY, radiusX, radiusY);
        } else {
            path.rLineTo(0, radiusY);
            path.rLineTo(radiusX, 0);
        }
        path.rLineTo(innerWidth, 0);
        if (roundBottomRight) {
            path.rQuadTo(radiusX, 0, radiusX, -radiusY);
        } else {
            path.rLineTo(radiusX, 0);
            path.rLineTo(0, -radiusY);
        }
        // Returns to the starting point before closing, so the outline has no gap.
        path.rLineTo(0, -innerHeight);
        path.close();
        return path;
    }

    @Override
    protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index) {
        Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
        this.mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        this.mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));
        this.mShadowPaint.setColor(dataSet.getBarShadowColor());
        // The border is drawn only for a positive border width. The stroke width is still
        // converted from dp to pixels on the line above.
        boolean drawBorder = dataSet.getBarBorderWidth() > 0.0f;
        float phaseX = this.mAnimator.getPhaseX();
        float phaseY = this.mAnimator.getPhaseY();
        if (this.mChart.isDrawBarShadowEnabled()) {
            this.mShadowPaint.setColor(dataSet.getBarShadowColor());
            // Shadow bars are centred on each entry's x, half the bar width to each side.
            float halfBarWidth = this.mChart.getBarData().getBarWidth() / 2.0f;
            // This is the number of entries revealed by the horizontal phase, capped at the entry
            // count. Example: 10 entries at phase 0.35 gives 4.
            double min = Math.min(Math.ceil(dataSet.getEntryCount() * phaseX), dataSet.getEntryCount());
            // Skips bars that lie wholly left of the viewport and stops at the first one starting
            // past the right edge. Entries after that one are not checked.
            for (int entryIndex = 0; entryIndex < min; entryIndex++) {
                float x = dataSet.getEntryForIndex(entryIndex).getX();
                RectF rectF = this.barRect;
                rectF.left = x - halfBarWidth;
                rectF.right = x + halfBarWidth;
                transformer.rectValueToPixel(rectF);
                if (this.mViewPortHandler.isInBoundsLeft(this.barRect.right)) {
                    if (!this.mViewPortHandler.isInBoundsRight(this.barRect.left)) {
                        break;
                    }
                    // Top and bottom come from mViewPortHandler, not from the entry, so only x sets a
                    // background bar's place.
                    this.barRect.top = this.mViewPortHandler.contentTop();
                    this.barRect.bottom = this.mViewPortHandler.contentBottom();
                    canvas.drawRoundRect(this.barRect, this.cornerRadius, this.cornerRadius, mShadowPaint);
                }
            }
        }
        // The buffer holds four floats per bar, which the code below reads as left, top, right and
        // bottom.
        BarBuffer buffer = this.mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        transformer.pointValuesToPixel(buffer.buffer);
        boolean singleColor = dataSet.getColors().size() == 1;
        if (singleColor) {
            this.mRenderPaint.setColor(dataSet.getColor());
        }
        // offset / 4 is the bar index. For example, offset 8 is bar 2, and that index picks its
        // colour or gradient.
        for (int offset = 0; offset < buffer.size(); offset += 4) {
            if (this.mViewPortHandler.isInBoundsLeft(buffer.buffer[offset + 2])) {
                if (!this.mViewPortHandler.isInBoundsRight(buffer.buffer[offset])) {
                    // return, not break, ends all drawing for this data set at the first bar past
                    // the right edge.
                    return;
                }
                if (!singleColor) {
                    this.mRenderPaint.setColor(dataSet.getColor(offset / 4));
                }
                // The gradient runs vertically at a fixed x, from the bar's bottom to its top. A
                // per-bar gradient list, checked next, replaces this shader.
                if (dataSet.getGradientColor() != null) {
                    GradientColor gradient = dataSet.getGradientColor();
                    this.mRenderPaint.setShader(new LinearGradient(buffer.buffer[offset], buffer.buffer[offset + 3], buffer.buffer[offset], buffer.buffer[offset + 1], gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
                }
                if (dataSet.getGradientColors() != null) {
                    int barIndex = offset / 4;
                    this.mRenderPaint.setShader(new LinearGradient(buffer.buffer[offset], buffer.buffer[offset + 3], buffer.buffer[offset], buffer.buffer[offset + 1], dataSet.getGradientColor(barIndex).getStartColor(), dataSet.getGradientColor(barIndex).getEndColor(), Shader.TileMode.MIRROR));
                }
                float[] bounds = buffer.buffer;
                int rightIndex = offset + 2;
                RectF barBounds = new RectF(bounds[offset], bounds[offset + 1], bounds[rightIndex], bounds[offset + 3]);
                // Only the top-left and top-right corners are rounded, so the bar's base stays
                // flat on the axis.
                canvas.drawPath(buildRoundedPath(barBounds, this.cornerRadius, this.cornerRadius, true, true, false, false), this.mRenderPaint);
                if (drawBorder) {
                    float[] borderBounds = buffer.buffer;
                    // The border follows the same rounded outline as the fill, so the two line up
                    // exactly.
                    canvas.drawPath(buildRoundedPath(new RectF(borderBounds[offset], borderBounds[offset + 1], borderBounds[rightIndex], borderBounds[offset + 3]), this.cornerRadius, this.cornerRadius, true, true, false, false), this.mBarBorderPaint);
                }
            }
        }
    }

    @Override
    public void drawValue(Canvas canvas, String text, float x, float y, int color) {
        this.mValuePaint.setColor(color);
        String[] lines = text.split("\n");
        String firstLine = lines[0];
        // With three or more lines, a second line longer than 9 characters is cut to 8, and "..."
        // is always added. For example, "LongLabelXY" becomes "LongLabe...".
        if (lines.length > 2) {
            String secondLine = lines[1];
            if (secondLine.length() > 9) {
                secondLine = secondLine.substring(0, 8);
            }
            lines[1] = secondLine + "...";
        }
        if (lines.length > 1) {
            canvas.drawText(firstLine, x, y - this.mValuePaint.getTextSize(), this.mValuePaint);
            canvas.drawText(lines[1], x, y, this.mValuePaint);
        } else {
            canvas.drawText(firstLine, x, y, this.mValuePaint);
        }
    }

    /**
     * Takes effect on the next draw, since both drawDataSet and buildRoundedPath read the field
     * each time.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
