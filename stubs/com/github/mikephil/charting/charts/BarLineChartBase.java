// Stand-in for MPAndroidChart's BarLineChartBase (not served here): a chart with an x axis and two y axes. It draws
// grid, axes, data, values, the highlighted value with its marker, legend and description, and turns a tap into a
// selected value (the nearest entry in x) for its listeners.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected XAxisRenderer mXAxisRenderer;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mPinchZoomEnabled;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mHighlightPerDragEnabled = true;
    protected float mMinOffset = 15f;
    protected float mVisibleXRangeMinimum;
    protected float mVisibleXRangeMaximum;
    protected float mViewStartX = Float.NaN;
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    /**
     * This stub always returns false. In MPAndroidChart it returns whether the given left or right
     * YAxis is set to be inverted.
     */
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** The least offset in dp around the content. */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    /** Scrolls so that the given x is the left edge of a range narrowed by setVisibleXRangeMaximum. */
    public void moveViewToX(float xValue) {
        mViewStartX = xValue;
        invalidate();
    }

    public LineData getLineData() {
        if (mData instanceof LineData) {
            return (LineData) mData;
        }
        return mData instanceof CombinedData ? ((CombinedData) mData).getLineData() : null;
    }

    public BarData getBarData() {
        if (mData instanceof BarData) {
            return (BarData) mData;
        }
        return mData instanceof CombinedData ? ((CombinedData) mData).getBarData() : null;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.calcMinMax();
        }
        if (mRenderer != null) {
            mRenderer.initBuffers();
        }
        invalidate();
    }

    /** Axis ranges from the data where the axes have none, then the content rectangle and the transformers. */
    protected void calculateRanges() {
        BarData barData = getBarData();
        float pad = barData != null ? barData.getBarWidth() / 2f : 0f;
        float xMin = mData.getXMin() - pad;
        float xMax = mData.getXMax() + pad;
        if (mData.getEntryCount() == 0) {
            xMin = 0f;
            xMax = 1f;
        }
        mXAxis.calculate(xMin, xMax);
        float[] left = yRange(YAxis.AxisDependency.LEFT);
        float[] right = yRange(YAxis.AxisDependency.RIGHT);
        mAxisLeft.calculate(left[0], left[1]);
        mAxisRight.calculate(right[0], right[1]);

        float labelHeight = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mXAxis.getTextSize() * 2.5f : 0f;
        float offsetLeft = Utils.convertDpToPixel(mMinOffset) + mExtraLeftOffset + yLabelWidth(mAxisLeft);
        float offsetRight = Utils.convertDpToPixel(mMinOffset) + mExtraRightOffset + yLabelWidth(mAxisRight);
        float offsetTop = Utils.convertDpToPixel(mMinOffset) + mExtraTopOffset;
        float offsetBottom = Utils.convertDpToPixel(mMinOffset) + mExtraBottomOffset;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
            offsetTop += labelHeight;
        } else {
            offsetBottom += labelHeight;
        }
        if (mLegend.isEnabled()) {
            offsetBottom += mLegend.getTextSize() * 1.5f;
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);

        float shownMin = mXAxis.getAxisMinimum();
        float shownRange = mXAxis.getAxisMaximum() - shownMin;
        if (mVisibleXRangeMaximum > 0 && shownRange > mVisibleXRangeMaximum) {
            float start = Float.isNaN(mViewStartX) ? mXAxis.getAxisMaximum() - mVisibleXRangeMaximum : mViewStartX;
            shownMin = Math.max(shownMin, Math.min(start, mXAxis.getAxisMaximum() - mVisibleXRangeMaximum));
            shownRange = mVisibleXRangeMaximum;
        }
        shownRange = Math.max(shownRange, mVisibleXRangeMinimum);
        mLeftAxisTransformer.prepareMatrixValuePx(shownMin, shownRange, mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(shownMin, shownRange, mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum(), mAxisRight.getAxisMinimum());
    }

    private float[] yRange(YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Object o : mData.getDataSets()) {
            IDataSet<?> set = (IDataSet<?>) o;
            if (set.getAxisDependency() == dependency && set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
                max = Math.max(max, set.getYMax());
            }
        }
        if (min > max) {
            min = mData.getEntryCount() > 0 ? mData.getYMin() : 0f;
            max = mData.getEntryCount() > 0 ? mData.getYMax() : 1f;
        }
        // Here the data range is stretched down to include 0 and padded by a tenth of |max| on
        // top. MPAndroidChart's YAxis instead pads both ends by a share of the data range (10% by
        // default) and does not stretch to 0.
        return new float[] {Math.min(0f, min), max + Math.abs(max) * 0.1f};
    }

    private float yLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        axisPaint.setTextSize(axis.getTextSize());
        return axisPaint.measureText(axis.getFormattedLabel(axis.getAxisMaximum())) + Utils.convertDpToPixel(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            drawNoData(canvas);
            return;
        }
        calculateRanges();
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer, true);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer, false);
        mXAxisRenderer.renderGridLines(canvas);
        mXAxisRenderer.renderAxisLine(canvas);
        int clip = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        canvas.restoreToCount(clip);
        if (mRenderer != null) {
            mRenderer.drawValues(canvas);
        }
        mXAxisRenderer.renderAxisLabels(canvas);
        drawMarkers(canvas);
        drawLegend(canvas);
        if (mDescription != null && mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            axisPaint.setTextSize(mDescription.getTextSize());
            axisPaint.setColor(mDescription.getTextColor());
            axisPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - Utils.convertDpToPixel(5f), getHeight() - Utils.convertDpToPixel(5f), axisPaint);
            axisPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] values = axis.getLabelValues();
        axisPaint.setStrokeWidth(axis.getGridLineWidth());
        if (axis.isDrawGridLinesEnabled()) {
            axisPaint.setColor(axis.getGridColor());
            for (float v : values) {
                float y = trans.yToPixel(v);
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, axisPaint);
            }
        }
        float x = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        if (axis.isDrawAxisLineEnabled()) {
            axisPaint.setColor(axis.getAxisLineColor());
            axisPaint.setStrokeWidth(axis.getAxisLineWidth());
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), axisPaint);
        }
        if (axis.isDrawLabelsEnabled()) {
            axisPaint.setTextSize(axis.getTextSize());
            axisPaint.setColor(axis.getTextColor());
            axisPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float gap = Utils.convertDpToPixel(3f);
            for (float v : values) {
                canvas.drawText(axis.getFormattedLabel(v), left ? x - gap : x + gap, trans.yToPixel(v) + axis.getTextSize() / 3f, axisPaint);
            }
            axisPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        float size = mLegend.getFormSize();
        float x = mViewPortHandler.contentLeft();
        float y = getHeight() - mLegend.getTextSize() / 2f;
        axisPaint.setTextSize(mLegend.getTextSize());
        for (Object o : mData.getDataSets()) {
            IDataSet<?> set = (IDataSet<?>) o;
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            axisPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 2f, y - size / 2f, size / 2f, axisPaint);
            } else if (mLegend.getForm() == Legend.LegendForm.LINE) {
                canvas.drawRect(x, y - size / 2f - 2f, x + size, y - size / 2f + 2f, axisPaint);
            } else if (mLegend.getForm() != Legend.LegendForm.NONE && mLegend.getForm() != Legend.LegendForm.EMPTY) {
                canvas.drawRect(x, y - size, x + size, y, axisPaint);
            }
            x += size + Utils.convertDpToPixel(4f);
            axisPaint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, axisPaint);
            x += axisPaint.measureText(set.getLabel()) + Utils.convertDpToPixel(12f);
        }
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarker == null) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            Entry e = entryFor(h);
            if (e != null) {
                mMarker.refreshContent(e, h);
                mMarker.draw(canvas, h.getXPx(), h.getYPx());
            }
        }
    }

    /** The data set a highlight points at: in combined data, its data index picks the line (0) or bar (1) data. */
    private IDataSet<?> dataSetFor(Highlight h) {
        ChartData data = mData;
        if (mData instanceof CombinedData && h.getDataIndex() >= 0) {
            data = ((CombinedData) mData).getDataByIndex(h.getDataIndex());
        }
        return data == null ? null : (IDataSet<?>) data.getDataSetByIndex(Math.max(0, h.getDataSetIndex()));
    }

    private Entry entryFor(Highlight h) {
        IDataSet<?> set = dataSetFor(h);
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == h.getX()) {
                Transformer trans = getTransformer(set.getAxisDependency());
                h.setDraw(trans.xToPixel(e.getX()), trans.yToPixel(e.getY()));
                return e;
            }
        }
        return null;
    }

    public void highlightValue(Highlight high) {
        highlightValue(high, false);
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(dataSetIndex < 0 ? null : new Highlight(x, dataSetIndex, -1), true);
    }

    protected void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null ? null : entryFor(high);
        if (e == null) {
            mIndicesToHighlight = new Highlight[0];
        } else {
            mIndicesToHighlight = new Highlight[] {high};
        }
        if (callListener && mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    /** The highlight for the entry nearest in x to a tap, or null when it lies beyond the tap distance. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Utils.convertDpToPixel(500f);
        int dataIndexCount = mData instanceof CombinedData ? 2 : 1;
        for (int dataIndex = 0; dataIndex < dataIndexCount; dataIndex++) {
            ChartData data = mData instanceof CombinedData ? ((CombinedData) mData).getDataByIndex(dataIndex) : mData;
            if (data == null) {
                continue;
            }
            List<?> sets = data.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                IDataSet<?> set = (IDataSet<?>) sets.get(s);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                Transformer trans = getTransformer(set.getAxisDependency());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = trans.xToPixel(e.getX());
                    float py = trans.yToPixel(e.getY());
                    float distance = Math.abs(px - x);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new Highlight(e.getX(), e.getY(), px, py, s);
                        if (mData instanceof CombinedData) {
                            best.setDataIndex(dataIndex);
                        }
                    }
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !isEnabled()) {
            return false;
        }
        // Only a tap, where the finger moves less than 8dp, is acted on. Drag, fling, pinch and
        // double-tap zoom never happen here, so the zoom, scale, drag and highlight-per-drag flags
        // have no effect. In MPAndroidChart the chart's touch listener handles those gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                return true;
            case MotionEvent.ACTION_UP:
                float slop = Utils.convertDpToPixel(8f);
                boolean tap = Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop;
                if (tap) {
                    if (mGestureListener != null) {
                        mGestureListener.onChartSingleTapped(event);
                    }
                    if (mHighLightPerTapEnabled && mData.isHighlightEnabled()) {
                        calculateRanges();
                        Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                        boolean same = h != null && mIndicesToHighlight.length == 1
                                && mIndicesToHighlight[0].getX() == h.getX()
                                && mIndicesToHighlight[0].getDataSetIndex() == h.getDataSetIndex()
                                && mIndicesToHighlight[0].getDataIndex() == h.getDataIndex();
                        highlightValue(same ? null : h, true);
                    }
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, tap ? ChartTouchListener.ChartGesture.SINGLE_TAP : ChartTouchListener.ChartGesture.DRAG);
                }
                return true;
            default:
                return true;
        }
    }
}
