// Stand-in for MPAndroidChart's LineDataSet (not served here): a line through its entries with optional circles,
// fill below it and dashes.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float lineWidth = 2.5f;
    private boolean drawCircles = true;
    private float circleRadius = 8f;
    private int circleColor = 0xFF8CEAFF;
    private boolean drawCircleHole = true;
    private float circleHoleRadius = 4f;
    private int circleHoleColor = 0xFFFFFFFF;
    private boolean drawFilled;
    private int fillColor = 0xFF8CEAFF;
    private int fillAlpha = 85;
    private boolean drawHighlightIndicators = true;
    private float[] dashIntervals;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** The width in dp. */
    public void setLineWidth(float width) {
        // Kept in dp and converted when drawn; MPAndroidChart converts the width to pixels when it
        // is set.
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** The radius in dp. */
    public void setCircleRadius(float radius) {
        // Any radius is accepted here; MPAndroidChart ignores a radius below 1 dp.
        circleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    /** The radius in dp. */
    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    @Override
    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // The phase argument is ignored and the renderer always draws with phase 0; MPAndroidChart
        // passes the phase to its dash effect.
        dashIntervals = new float[] {lineLength, spaceLength};
    }

    @Override
    public boolean isDashedLineEnabled() {
        return dashIntervals != null;
    }

    @Override
    public float[] getDashIntervals() {
        return dashIntervals;
    }
}
