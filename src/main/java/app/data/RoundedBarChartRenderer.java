package app.data;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import t2.b_2;
import u2.f_2;
import u2.h_2;
import u2.i_2;

/**
 * Draws bars with rounded top corners and square bottom corners. cornerRadius starts at 0, which
 * gives plain rectangles until setCornerRadius is called.
 */
public class RoundedBarChartRenderer extends b_2 {
    private int cornerRadius;
    /**
     * Reused for every background bar. Left and right are set from the entry's x, and top and
     * bottom are overwritten before each draw.
     */
    private RectF barRect = new RectF();

    public RoundedBarChartRenderer(o2.a_2 animator, i2.a_2 chart, i_2 viewPortHandler) {
        super(animator, chart, viewPortHandler);
    }

    /**
     * Builds a rectangle path whose corners are rounded only where requested.
     */
    private Path buildRoundedPath(RectF rectF, float radiusX, float radiusY, boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {
        float top = rectF.top;
        float left = rectF.left;
        float right = rectF.right;
        float bottom = rectF.bottom;

        Path path = new Path();

        // Negative radii become 0, and radii over half a side are capped at half, so innerWidth
        // and innerHeight are never negative. Example: a 20 x 100 bar with radius 15 uses radiusX
        // 10 and innerWidth 0.
        if (radiusX < 0) {
            radiusX = 0;
        }
        if (radiusY < 0) {
            radiusY = 0;
        }
        float width = right - left;
        float height = bottom - top;
        if (radiusX > width / 2) {
            radiusX = width / 2;
        }
        if (radiusY > height / 2) {
            radiusY = height / 2;
        }
        float innerWidth = width - 2 * radiusX;
        float innerHeight = height - 2 * radiusY;
        // The outline runs from the right edge to the top, then the left edge, then the bottom. A
        // square corner is drawn as two straight legs, so both branches of each corner end at the
        // same point.
        path.moveTo(right, top + radiusY);
        if (roundTopRight) {
            // The control point is the corner itself, so the curve meets both edges tangentially.
            path.rQuadTo(0, -radiusY, -radiusX, -radiusY);
        } else {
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
        path.rLineTo(0, -innerHeight);
        path.close();
        return path;
    }

    @Override
    protected void j(Canvas canvas, p2.a_2 dataSet, int index) {
        f_2 transformer = g.c(dataSet.c0());
        this.k.setColor(dataSet.j());
        this.k.setStrokeWidth(h_2.e(dataSet.q()));
        this.j.setColor(dataSet.I());
        boolean drawBorder = dataSet.q() > 0.0f;
        float phaseX = this.b.e();
        float phaseY = this.b.f();
        if (this.g.a()) {
            this.j.setColor(dataSet.I());
            float halfBarWidth = this.g.getBarData().v() / 2.0f;
            // This is the number of entries revealed by the horizontal phase, capped at the entry
            // count. Example: 10 entries at phase 0.35 gives 3.
            double min = Math.min(Math.ceil((int) (dataSet.e0() * phaseX)), dataSet.e0());
            for (int entryIndex = 0; entryIndex < min; entryIndex++) {
                float x = dataSet.B(entryIndex).f();
                RectF rectF = this.barRect;
                rectF.left = x - halfBarWidth;
                rectF.right = x + halfBarWidth;
                transformer.m(rectF);
                if (this.a_5.z(this.barRect.right)) {
                    // The loop stops at the first bar that fails this left-edge check, and no
                    // later entry is tested.
                    if (!this.a_5.A(this.barRect.left)) {
                        break;
                    }
                    // Top and bottom come from a_5, not from the entry, so only x sets a
                    // background bar's place.
                    this.barRect.top = this.a_5.j();
                    this.barRect.bottom = this.a_5.f();
                    canvas.drawRoundRect(this.barRect, this.cornerRadius, this.cornerRadius, j);
                }
            }
        }
        j2.b_2 buffer = this.i[index];
        buffer.b(phaseX, phaseY);
        buffer.g(index);
        buffer.h(g.e(dataSet.c0()));
        buffer.f(g.getBarData().v());
        buffer.e(dataSet);
        transformer.h(buffer.b);
        boolean singleColor = dataSet.N().size() == 1;
        if (singleColor) {
            this.c.setColor(dataSet.g0());
        }
        // Each bar takes four floats in left, top, right, bottom order, as the RectF below reads
        // them. So offset / 4 is the bar index.
        for (int offset = 0; offset < buffer.c(); offset += 4) {
            if (this.a_5.z(buffer.b[offset + 2])) {
                if (!this.a_5.A(buffer.b[offset])) {
                    // This returns instead of skipping, so no later bar in this data set is drawn
                    // after one fails the left-edge check.
                    return;
                }
                if (!singleColor) {
                    this.c.setColor(dataSet.G(offset / 4));
                }
                // The gradient runs vertically from the bar's bottom to its top. If both sources
                // are set, the per-bar one below is applied last and wins.
                if (dataSet.u() != null) {
                    s2.a_2 gradient = dataSet.u();
                    this.c.setShader(new LinearGradient(buffer.b[offset], buffer.b[offset + 3], buffer.b[offset], buffer.b[offset + 1], gradient.b(), gradient.a(), Shader.TileMode.MIRROR));
                }
                if (dataSet.U() != null) {
                    int barIndex = offset / 4;
                    this.c.setShader(new LinearGradient(buffer.b[offset], buffer.b[offset + 3], buffer.b[offset], buffer.b[offset + 1], dataSet.l0(barIndex).b(), dataSet.l0(barIndex).a(), Shader.TileMode.MIRROR));
                }
                float[] bounds = buffer.b;
                int rightIndex = offset + 2;
                RectF barBounds = new RectF(bounds[offset], bounds[offset + 1], bounds[rightIndex], bounds[offset + 3]);
                // Only the two top corners are rounded. The border pass builds the same shape
                // again for its own paint.
                canvas.drawPath(buildRoundedPath(barBounds, this.cornerRadius, this.cornerRadius, true, true, false, false), this.c);
                if (drawBorder) {
                    float[] borderBounds = buffer.b;
                    canvas.drawPath(buildRoundedPath(new RectF(borderBounds[offset], borderBounds[offset + 1], borderBounds[rightIndex], borderBounds[offset + 3]), this.cornerRadius, this.cornerRadius, true, true, false, false), this.k);
                }
            }
        }
    }

    @Override
    public void k(Canvas canvas, String text, float x, float y, int color) {
        this.e.setColor(color);
        // At most two lines are shown. With three or more lines, a second line longer than 9 chars
        // is cut to 8, "..." is always appended, and later lines are dropped. Example:
        // "ab\ncdefghijkl\nx" draws "ab" one text size above y and "cdefghij..." at y.
        String[] lines = text.split("\n");
        String firstLine = lines[0];
        if (lines.length > 2) {
            String secondLine = lines[1];
            if (secondLine.length() > 9) {
                secondLine = secondLine.substring(0, 8);
            }
            lines[1] = secondLine + "...";
        }
        if (lines.length > 1) {
            canvas.drawText(firstLine, x, y - this.e.getTextSize(), this.e);
            canvas.drawText(lines[1], x, y, this.e);
        } else {
            canvas.drawText(firstLine, x, y, this.e);
        }
    }

    /**
     * Read on every draw and used for both axes.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
