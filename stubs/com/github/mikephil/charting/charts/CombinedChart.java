// Stand-in for MPAndroidChart's CombinedChart (not served here): bars, then lines, in one chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;

public class CombinedChart extends BarLineChartBase<CombinedData> implements BarDataProvider {
    private boolean drawBarShadow;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        final BarChartRenderer bars = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        final LineChartRenderer lines = new LineChartRenderer(this, mAnimator, mViewPortHandler);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            // Only the bar buffers are set up here, while MPAndroidChart's combined renderer
            // initialises the buffers of every sub-renderer.
            @Override
            public void initBuffers() {
                bars.initBuffers();
            }

            @Override
            public void drawData(Canvas c) {
                bars.drawData(c);
                lines.drawData(c);
            }

            @Override
            public void drawValues(Canvas c) {
                bars.drawValues(c);
                lines.drawValues(c);
            }

            // The body is empty, so highlighted values are never drawn, unlike MPAndroidChart,
            // which draws them through each sub-renderer.
            @Override
            public void drawHighlighted(Canvas c, Highlight[] indices) {
            }
        };
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return drawBarShadow;
    }
}
