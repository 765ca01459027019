/*
 * Draws a line chart of daily scores and joins the consecutive points of each group with straight
 * segments. setData turns an ordered day-to-score map into a single group and requests layout.
 * onMeasure derives the insets, usable width and chart height that xForDay and drawSegment read,
 * so positions are only valid after a measure pass. The constructor casts its context to
 * MainActivity, so the view must be inflated there.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public class BasicTimeline extends View {

    /**
     * Top inset of the chart in dp, converted to pixels in onMeasure.
     */
    private final static int ARC_INNER_PADDING_DP = 8;

    private int measuredHeight;
    private float totalHeight;
    private Paint dotPaint;
    private List<DayScore2> points;
    private float topInset;
    private float leftInset;
    private float usableWidth;
    private float chartHeight;

    // Points grouped by data type
    HashMap<String, List<DayScore2>> dayGroups = new HashMap<>();

    /**
     * Scores map onto 0..maxScore, with maxScore at the top of the chart and 0 at its bottom.
     */
    private float maxScore = 100;
    private EnumMap<MetricType, Integer> colors = new EnumMap<>(MetricType.class);
    private MainActivity activity;

    public BasicTimeline(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        activity = (MainActivity) context;
        colors.put(MetricType.Breath, ContextCompat.getColor(activity, R.color.healthcare_primary));

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(ContextCompat.getColor(activity, R.color.FM_new_accent1));

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setColor(ContextCompat.getColor(activity, R.color.daily_cards_columns));
    }

    /**
     * Each day adds a seventh of the usable width plus 8 raw pixels. Example: width 700 and
     * leftInset 14 put day 0 at 14 and day 1 at 14 + 100 + 8 = 122.
     */
    private float xForDay(int day) {
        return leftInset + day * usableWidth / 7.0f + day*8;
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    /**
     * A new paint is made for each segment and draws an 8 px line in the primary colour.
     */
    private Paint getLinePaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(8);
        p.setColor(getResources().getColor(R.color.healthcare_primary));
        return p;
    }

    protected void drawAllSegments(HashMap<String, List<DayScore2>> dayGroups, Canvas canvas) {
        for (Map.Entry<String, List<DayScore2>> entry : dayGroups.entrySet()) {
            // A group with a single point draws nothing, because only segments between points are
            // drawn.
            if (entry.getValue().size() > 1) {
                for (int i = 1; i < entry.getValue().size(); i++) {
                    drawSegment(entry.getValue(), i, canvas);
                }
            }
        }
    }

    protected void drawSegment(List<DayScore2> pointsList, int targetIndex, Canvas canvas) {
        int prevIndex = targetIndex-1;
        float xStart = xForDay(pointsList.get(prevIndex).day);
        float xEnd = xForDay(pointsList.get(targetIndex).day);

        float yStartPrep = (maxScore - pointsList.get(prevIndex).score);
        float yEndPrep = (maxScore - pointsList.get(targetIndex).score) / maxScore;

        // Both ends use (maxScore - score) / maxScore of the chart height below the top inset.
        // Example: score 75, chart height 200 and inset 21 give y = 71, so higher scores sit
        // higher.
        float yStart = topInset + yStartPrep / maxScore * chartHeight;
        float yEnd = topInset + yEndPrep * chartHeight;
        canvas.drawLine(xStart, yStart, xEnd, yEnd, getLinePaint());

        Log.d("BB", "coordinates 1: x = " + xStart + " y = " + yStart + " day 1= " + pointsList.get(prevIndex).day + " score = " + pointsList.get(prevIndex).score);

        Log.d("BB", "coordinates 2: x = " + xEnd + " y = " + yEnd + " day 2= " + pointsList.get(targetIndex).day + " score = " + pointsList.get(targetIndex).score);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAllSegments(dayGroups, canvas);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        super.onLayout(b, i, i1, i2, i3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode.
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingStart = this.getPaddingLeft();
        int paddingEnd = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        this.usableWidth = wSize - paddingStart - paddingEnd;
        this.leftInset = usableWidth*0.02f;
        this.chartHeight = (hSize - paddingTop - paddingBottom)*0.9f;

        this.topInset = dpToPx(ARC_INNER_PADDING_DP);
        this.totalHeight = this.topInset + this.chartHeight;
        // Height is the top inset, plus 90% of the content height, plus 22 dp of space below the
        // chart.
        this.measuredHeight = Math.round(totalHeight + dpToPx(22));

        setMeasuredDimension(wSize, measuredHeight);
    }

    /**
     * Keys are day indexes and values are scores; the map's insertion order sets the order in
     * which segments join.
     */
    public void setData(LinkedHashMap<Integer, Integer> data) {

        points = new ArrayList<>();

        dayGroups = new HashMap<>();

        int count = data.size();

        Iterator<Map.Entry<Integer, Integer>> it = data.entrySet().iterator();
        Map.Entry<Integer, Integer> entry = it.hasNext() ? it.next() : null;
        // Runs once per entry, pairing each key with its value in iteration order.
        while (points.size() < count) {
            Integer hrValue = entry.getValue();
            points.add(new DayScore2(entry.getKey(), hrValue));
            entry = it.hasNext() ? it.next() : null;
        }
        dayGroups.put("Breaths", points);
        // Triggers a new measure pass so the insets and chart size are recomputed before drawing.
        requestLayout();
    }

    public enum MetricType {
        Breath}

    /**
     * As an inner class, each instance holds a reference to its BasicTimeline.
     */
    public class DayScore2 {
        int day;
        /**
         * Boxed, so a null map value is stored here and fails when drawSegment unboxes it.
         */
        Integer score;

        DayScore2(int day, Integer score) {
            this.day = day;
            this.score = score;
        }
    }
}
