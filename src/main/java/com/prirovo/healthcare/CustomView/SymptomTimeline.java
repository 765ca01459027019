package com.prirovo.healthcare.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plots symptom values against the time of day. Repeated entries of the same symptom are joined
 * by a line, and each joined symptom gets a legend entry below the graph.
 */
public class SymptomTimeline extends View {

    private int viewHeight;        // Measured height of the whole view (pixels)
    private float graphBottom;     // Y coordinate of the bottom edge of the graph area
    private float xMargin;         // Left edge of the graph area
    private float timelineEndX;    // Right edge of the graph area
    private float yMargin;         // Top edge of the graph area

    // A reference to the hosting main activity
    private MainActivity activity;

    private Paint axisPaint;

    private Paint hourTextPaint;
    private Paint valueTextPaint;

    private Paint labelPaint;
    private Paint smallCenterPaint;
    private Paint smallLeftPaint;
    private Paint smallRightPaint;

    private Rect textBounds = new Rect();

    // Width and height of the graph area
    private float timelineRunWidth;
    private float timelineRunHeight;
    private int startHour;

    private float labelOffset;

    private List<TimedSymptom> points;
    private List<String> pointLabels;
    private List<LabelInfo> labels;
    private List<Float> pointValues = new ArrayList<Float>();

    // Top of the symptom value scale
    private float maxValue = 10;
    private boolean hasExtraRow = false;

    private int labelCursorX = 0;

    // All symptom points of the day, grouped by symptom name
    HashMap<String, List<Symptom>> symptomsByName = new HashMap<String, List<Symptom>>();
    HashSet<String> namesSeen = new HashSet<String>();

    // Marker colours for the data types that may be shown on the timeline
    private EnumMap<MarkerType, Integer> markerColors = new EnumMap<MarkerType, Integer>(MarkerType.class);

    // A symptom recorded at a time of day
    public class TimedSymptom {

        // Time in minutes; the value comes from the symptom itself
        float time;
        Symptom symptom;
        String label;

        TimedSymptom(float time, Symptom symptom, String label ) {
            this.time = time;
            this.symptom = symptom;
            this.label = label;
        }

    }

    private static int compareByTime(TimedSymptom ts1, TimedSymptom ts2) {
        return Float.compare(ts1.time, ts2.time);
    }

    private static int compareByValue(TimedSymptom ts1, TimedSymptom ts2) {
        return Float.compare(ts1.symptom.value, ts2.symptom.value);
    }

    public enum MarkerType {
        Meal,
        Symptom
    }

    public SymptomTimeline(Context context, AttributeSet attrs) {

        super(context, attrs);
        // The hosting context must be a MainActivity, or this cast throws.
        this.activity = (MainActivity) context;

        // The scale top here and topValue in onDraw must use the same condition, or the grid
        // labels disagree with the plotted heights.
        if (AppUtils.getOrganizationName().equals("Northbrook Research Clinic")) {
            this.maxValue = 5F;
        }

        this.labelOffset = dpToPx(13f);
        this.innerRadius = dpToPx(4f);
        this.outerRadius = dpToPx(5f);

        // Marker colour for each data type
        // ----------------------------------------------------------------------------------------
        this.markerColors.put(MarkerType.Symptom, ContextCompat.getColor(this.activity,
                R.color.daily_cards_symptom_marker));

        // Paint object initialization here to minimize application logic in onDraw()
        // ----------------------------------------------------------------------------------------

        // Grid lines
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE); // 1 pixel stroke
        axisPaint.setStrokeWidth(1);
        axisPaint.setColor(ContextCompat.getColor(this.activity,
                R.color.daily_cards_timeline_background));

        // Text paints (drawText)
        hourTextPaint = createTextPaint(12f, R.color.grey_default, Paint.Align.CENTER,
                "sans-serif", Typeface.NORMAL);
        valueTextPaint = createTextPaint(12f, R.color.grey_default, Paint.Align.CENTER,
                "sans-serif", Typeface.NORMAL);

        // Legend label paint
        labelPaint = createTextPaint(12f, R.color.daily_cards_symptom_marker, Paint.Align.LEFT, "sans-serif",
                Typeface.NORMAL);
        smallCenterPaint = createTextPaint(10f, R.color.grey_default, Paint.Align.CENTER, "sans-serif",
                Typeface.NORMAL);
        smallLeftPaint = createTextPaint(10f, R.color.grey_default, Paint.Align.LEFT, "sans-serif",
                Typeface.NORMAL);
        smallRightPaint = createTextPaint(10f, R.color.grey_default, Paint.Align.RIGHT, "sans-serif",
                Typeface.NORMAL);

        Paint circleBordeRPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Base shape color is the base app accent 1
        circleBordeRPaint.setStyle(Paint.Style.STROKE); // 1 pixel stroke
        circleBordeRPaint.setStrokeWidth(1);
        circleBordeRPaint.setColor(ContextCompat.getColor(this.activity, R.color.FM_new_accent1));

        columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setStyle(Paint.Style.STROKE);
        columnPaint.setStrokeCap(Paint.Cap.ROUND);
        columnPaint.setColor(ContextCompat.getColor(this.activity, R.color.daily_cards_columns));

        arcBuffer = new float[12];
    }

    // Creates an anti-aliased text paint with a size in dp
    private Paint createTextPaint(float textSize, int colorRes, Paint.Align align, String fontName,
                                  int fontStyle) {

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSize, getResources().getDisplayMetrics()));

        textPaint.setColor(getResources().getColor(colorRes));
        textPaint.setTypeface(Typeface.create(fontName, fontStyle));
        textPaint.setTextAlign(align);

        return textPaint;

    }

    // Radii of the filled symptom marker and of the white disc drawn behind it
    private float innerRadius;
    private float outerRadius;

    private Paint getCircleBGPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        return paint;
    }

    private Paint getCirclePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
        return paint;
    }

    // Computes value offsets that move the labels of nearby points apart so they do not overlap.
    // The values are expected in ascending order; only two or three values are handled.
    private float[] computeOffsets(float... values) {

        float[] offsets = new float[values.length];

        if (values.length == 1) {

            return offsets;

        } else if (values.length == 2) {

            float delta = values[1] - values[0];

            if (delta == 0f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.75f;

                } else if (values[1] == this.maxValue) {

                    offsets[0] = -0.75f;
                    offsets[1] = 0f;

                } else {

                    offsets[0] = -0.375f;
                    offsets[1] = 0.375f;

                }

            } else if (delta == 0.5f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.25f;

                } else if (values[1] == 10f) {

                    offsets[0] = -0.25f;
                    offsets[1] = 0f;

                } else {

                    offsets[0] = -0.125f;
                    offsets[1] = 0.125f;

                }

            }

        } else if (values.length == 3) {

            float slope0 = values[1] - values[0];
            float slope1 = values[2] - values[1];

            if (slope0 == 0f && slope1 == 0f) {

                if (values[0] != 0f && values[0] != 0.5f) {

                    if (values[2] == 10f || values[2] == 9.5f) {
                        offsets[0] = -1.5f;
                        offsets[1] = -0.75f;
                        offsets[2] = 0f;
                    } else {
                        offsets[0] = -0.75f;
                        offsets[1] = 0f;
                        offsets[2] = 0.75f;
                    }

                } else {

                    offsets[0] = 0f;
                    offsets[1] = 0.75f;
                    offsets[2] = 1.5f;

                }

            } else if (slope0 == 0.5f && slope1 == 0.5f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.25f;
                    offsets[2] = 0.5f;

                } else if (values[2] == 10f) {

                    offsets[0] = -0.5f;
                    offsets[1] = -0.25f;
                    offsets[2] = 0f;

                } else {

                    offsets[0] = -0.25f;
                    offsets[1] = 0f;
                    offsets[2] = 0.25f;

                }

            } else if (slope0 == 1f && slope1 == 0f) {

                if (values[2] == 10f) {
                    offsets[0] = -0.75f;
                    offsets[1] = -0.75f;
                    offsets[2] = 0F;
                } else if (values[2] == 9.5f) {
                    offsets[0] = -0.25f;
                    offsets[1] = -0.25f;
                    offsets[2] = 0.5F;
                } else {
                    offsets[0] = 0f;
                    offsets[1] = 0f;
                    offsets[2] = 0.75F;
                }

            } else if (slope0 == 0f && slope1 == 1f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.75f;
                    offsets[2] = 0.75f;

                } else if (values[0] == 0.5f) {

                    offsets[0] = -0.5f;
                    offsets[1] = 0.25f;
                    offsets[2] = 0.25f;

                } else {

                    offsets[0] = -0.75f;
                    offsets[1] = 0f;
                    offsets[2] = 0f;

                }

            } else if (slope0 == 0.5f && slope1 == 1f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.25f;
                    offsets[2] = 0.25f;

                } else {

                    offsets[0] = -0.125f;
                    offsets[1] = 0.125f;
                    offsets[2] = 0f;

                }

            } else if (slope0 == 1f && slope1 == 0.5f) {

                if (values[2] == 10f) {

                    offsets[0] = -0.25f;
                    offsets[1] = -0.25f;
                    offsets[2] = (0f);

                } else {

                    offsets[0] = 0f;
                    offsets[1] = -0.125f;
                    offsets[2] = 0.125f;

                }

            } else if (slope0 == 0.5f && slope1 == 0f) {

                if (values[0] == 0.0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.5f;
                    offsets[2] = 1.25f;

                } else if (values[2] == 10f) {

                    offsets[0] = -1.25f;
                    offsets[1] = -0.75f;
                    offsets[2] = 0f;

                } else if (values[0] == 0.5f) {

                    offsets[0] = -0.5f;
                    offsets[1] = 0.0f;
                    offsets[2] = 0.75f;

                } else if (values[2] == 9.5f) {

                    offsets[0] = -0.75f;
                    offsets[1] = -0.25f;
                    offsets[2] = 0.5F;

                } else {

                    offsets[0] = -0.875f;
                    offsets[1] = -0.375f;
                    offsets[2] = 0.375F;

                }

            } else if (slope0 == 0f && slope1 == 0.5f) {

                if (values[0] == 0f) {

                    offsets[0] = 0f;
                    offsets[1] = 0.75f;
                    offsets[2] = 1.25f;

                } else if (values[2] == 10f) {

                    offsets[0] = -1.25f;
                    offsets[1] = -0.5f;
                    offsets[2] = 0f;

                } else if (values[0] == 0.5f) {

                    offsets[0] = -0.5f;
                    offsets[1] = 0.25f;
                    offsets[2] = 0.75f;

                } else if (values[2] == 9.5f) {

                    offsets[0] = -0.75f;
                    offsets[1] = 0f;
                    offsets[2] = 0.5f;

                } else {

                    offsets[0] = -0.375f;
                    offsets[1] = 0.375f;
                    offsets[2] = 0.875f;

                }

            } else if (slope1 >= 1f && slope0 <= 0.5f) {

                // Only the first two points are close together
                float[] tmp = computeOffsets(values[0], values[1]);
                offsets[0] = tmp[0];
                offsets[1] = tmp[1];

            } else if (slope0 >= 1f && slope1 <= 0.5f) {

                // Only the last two points are close together
                float[] tmp = computeOffsets(values[1], values[2]);
                offsets[1] = tmp[0];
                offsets[2] = tmp[1];

            }

        }

        // Otherwise no label offsetting applied
        return offsets;

    }

    /**
     * Creates the paint used to draw the line of a symptom group.
     *
     * @param style 2 for a dotted line, 3 for a dashed line, anything else for a solid line.
     * @return the configured Paint object.
     */
    private Paint createLinePaint(int style) {

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(5);

        if (style == 2) {

            // Intervals alternate on and off: 0 on, 2 off, 4 on, 6 off, in pixels.
            float[] pathEffectVals = {0.0F, 2.0F , 4.0F , 6.0F};
            DashPathEffect pathEffect = new DashPathEffect(pathEffectVals, 0);
            linePaint.setPathEffect(pathEffect);

        } else if (style == 3) {

            float[] pathEffectVals = {10.0f, 8.0f};
            DashPathEffect pathEffect = new DashPathEffect(pathEffectVals, 5);
            linePaint.setPathEffect(pathEffect);

        }

        linePaint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
        return linePaint;

    }

    // Converts a time in minutes to an x coordinate on the timeline, which runs from the start
    // hour to midnight
    private float timeToX(float timeInMinutes) {

        float startX = this.startHour * 60;
        // Worked example: with startHour 6 the axis spans 360 to 1440 minutes. Minute 900 gives
        // 540 / 1080 = 0.5, the middle of the run width, and minute 1440 lands on timelineEndX.
        float xCoord = this.xMargin + ((timeInMinutes - startX) / (1440.0F - startX)) * this.timelineRunWidth;

        return xCoord;

    }

    /**
     * Erase the graph data pipeline.
     */
    protected void clearData() {

        symptomsByName.clear();
        pointValues.clear();

    }

    /**
     * Truncate a label to a maximum length.
     * @param text the label
     * @param maxLen the maximum length
     * @return the label, or its first maxLen - 1 characters followed by an ellipsis
     */
    private String truncateLabel(String text, int maxLen) {

        // Example: with maxLen 14, a 20-character label keeps its first 13 characters, trimmed,
        // plus an ellipsis.
        return text.length() > maxLen ? text.substring(0, maxLen - 1).trim() + "…" : text;

    }

    /**
     * Draws the legend entry of a symptom group below the graph: a line sample followed by the
     * symptom name.
     *
     * @param canvas The graphics context upon which the content should be drawn
     * @param text the text label to draw on the canvas.
     * @param lineType the line style passed to {@link #createLinePaint(int)}
     */
    protected void drawLabel(Canvas canvas, String text, int lineType) {

        // onMeasure reads this flag, so the taller legend row only takes effect on the next
        // measure pass, not in the draw that sets it.
        hasExtraRow = true;
        text = truncateLabel(text, 14);
        List<Integer> labelSlot = allocateLabelSlot(text, this.labelPaint);

        float lineStartX = labelSlot.get(0);
        float lineStartY = this.graphBottom + dpToPx(32);
        float lineEndX = labelSlot.get(1);
        float lineEndY = this.graphBottom + dpToPx(32);

        Paint linePaint = createLinePaint(lineType);
        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);

        float labelStartX = labelSlot.get(1) + 10;
        float labelStartY = this.graphBottom + dpToPx(36);

        canvas.drawText(text, labelStartX, labelStartY, labelPaint);

    }

    /**
     * Reserves horizontal space for the next legend entry and advances the legend cursor.
     * @param text the text contained by the label
     * @param textPaint the paint used to draw the label
     * @return the x coordinates of the start and end of the line sample
     */
    protected List<Integer> allocateLabelSlot(String text, Paint textPaint) {

        // If the label cursor is not yet initialized, start at the left edge of the timeline
        if (this.labelCursorX == 0) {
            this.labelCursorX = Math.round(this.xMargin);
        }

        // The line sample is 60px wide and the text starts 10px after it. With cursor 80 and a
        // text width of 100, the line runs 80–140, the text starts at 150, and the next entry
        // starts at 260.
        List<Integer> labelPosition = new ArrayList<Integer>(Arrays.asList(new Integer[] {
                labelCursorX, // X coordinate of the start of the line sample
                labelCursorX + 60 // X coordinate of the end of the line sample
        }));

        // Advance the cursor by the width of the label plus 80 pixels of padding
        float labelWidth = textPaint.measureText(text);
        labelCursorX += (int) labelWidth + 80;

        return labelPosition;

    }

    private Paint columnPaint;

    private float[] arcBuffer;

    /**
     * index must be at least 1. The segment joins entry index - 1 to entry index, so the list must
     * already be in time order.
     */
    protected void drawSegment(List<Symptom> symptomsForName, final int index, Canvas canvas, final int style) {

        // Start and end points of the segment between two consecutive entries
        float startX = timeToX(symptomsForName.get(index - 1).time);
        float endX = timeToX(symptomsForName.get(index).time);
        // startY is divided by maxValue in drawLine below, while endY is divided here; both end up
        // as a fraction from the top. With maxValue 10, a value of 7.5 gives 0.25, so y = yMargin
        // + 0.25 × graph height.
        float startY = this.maxValue - symptomsForName.get(index - 1).value;
        float endY = ((this.maxValue - symptomsForName.get(index).value) / this.maxValue);
        Paint linePaint = createLinePaint(style);
        canvas.drawLine(startX, this.yMargin + ((startY / this.maxValue) * this.timelineRunHeight),
                endX, this.yMargin + (endY * this.timelineRunHeight), linePaint);

    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float lxOffset = timelineRunHeight * 0.35F;

        // Test mode shows a single sample symptom
        Symptom testSymptom = new Symptom("Bloated", 5.0F);
        // Test mode replaces points only for drawing. The labels shown still come from the last
        // measure pass.
        if (this.activity.isEspressoTest()) {
            List<TimedSymptom> testPoints = new ArrayList<>();
            testPoints.add(new TimedSymptom(1200.0F, testSymptom, "Test"));
            points = testPoints;
        }

        float startOffset = this.startHour * 60.0F;
        float gridMaxTime = 1440.0F - startOffset;
        float labelX = this.xMargin - dpToPx(8);
        float labelY = this.graphBottom + dpToPx(16);

        // Horizontal grid lines and value labels
        float lineY = this.yMargin;
        float dashedSegmentLength = dpToPx(4);

        int topValue;
        if (AppUtils.getOrganizationName().equals("Northbrook Research Clinic")) {
            topValue = 5;
        } else {
            topValue = 10;
        }

        // Each step moves down five value units. With topValue 10 this draws lines labelled
        // 10 and 5, and the line after the loop closes the graph at the bottom.
        for (int v = topValue; v > 0; v -= 5) {

            canvas.drawLine(this.xMargin, lineY, this.timelineEndX, lineY, axisPaint);
            canvas.drawText("" + v, labelX, lineY + dashedSegmentLength, valueTextPaint);
            lineY += this.timelineRunHeight * 5f / topValue;

        }

        canvas.drawLine(this.xMargin, lineY, this.timelineEndX, lineY, axisPaint);

        // Vertical grid lines and hour labels, one every three hours
        float lineX = this.xMargin;
        // The integer division gives 3, so one grid line is drawn every three hours.
        double hourIncrement = (int) 180.0F / 60;
        int xIncrement = (int) Math.round(gridMaxTime / 60.0);
        // Pixels per three hours. With startHour 6 there are 18 hours, so 6 steps of width / 6.
        // Rounding to int can leave the last line a few pixels from timelineEndX.
        int xModBase = (int) Math.round(this.timelineRunWidth / (xIncrement / hourIncrement));
        int hourIdx = (int) startOffset / 60;

        // The last label reads 24 at midnight when 24 - startHour is a multiple of 3.
        while (hourIdx <= 24) {

            canvas.drawLine(lineX, this.yMargin, lineX, this.graphBottom, axisPaint);
            canvas.drawText(String.format("%02d", hourIdx),
                    lineX, labelY, this.hourTextPaint);

            hourIdx = (int) (hourIdx + hourIncrement);
            lineX += (float) xModBase;

        }

        // Labels are built only in onMeasure. When there are fewer labels than points, a new
        // layout pass is requested. Symptoms with repeated entries never get a label, so this also
        // runs whenever a symptom repeats.
        if (points.size() > labels.size()) {
            requestLayout();
        }

        for (LabelInfo l : labels) {
            l.paint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
            canvas.drawText(l.text, l.x, l.y + lxOffset, l.paint);
        }

        // namesSeen is not cleared here, so names from earlier data stay in it. Such names get an
        // empty list below, and empty lists draw no line.
        this.clearData();

        // Draw the symptom markers
        for (TimedSymptom symptomPoint : points) {

            this.namesSeen.add(symptomPoint.symptom.label);

            // Scale X and Y values according to the relative domain of the timeline
            float posX = timeToX(symptomPoint.time);
            float posY = (maxValue - symptomPoint.symptom.value) / this.maxValue * timelineRunHeight;

            float offsetY = posY + this.yMargin;

            canvas.drawCircle(posX, offsetY, outerRadius, getCircleBGPaint());
            canvas.drawCircle(posX, offsetY, innerRadius, getCirclePaint());

        }

        // Sort the points by time so that each symptom's series is in order
        points.sort((o1, o2) -> compareByTime(o1, o2));

        // Group the values by symptom name
        for (String name: this.namesSeen) {

            List<Symptom> tmp = new ArrayList<Symptom>();
            for (TimedSymptom p : points) {
                if (p.symptom.label.equals(name)) {
                    // Only time and value are copied; drawSegment reads nothing else.
                    tmp.add(new Symptom(p.time, p.symptom.value));
                }
            }

            this.symptomsByName.put(name, tmp);

        }

        // Draw a line and a legend entry for each symptom recorded more than once
        drawSymptomGroups(this.symptomsByName, canvas);

    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {

        // The legend cursor is reset only here. A draw without a new measure pass continues
        // placing legend entries from where the previous legend ended.
        labelCursorX = 0;

        int viewWidth = MeasureSpec.getSize(wSpec);

        labels = new ArrayList<LabelInfo>();

        // The timeline takes 90% of the content width, starting at 8%
        float contentWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        float runWidth = 0.9F * contentWidth;
        this.timelineRunWidth = runWidth;
        // Worked example: a content width of 1000 gives run width 900, xMargin 80, end 980 and
        // graph height 360.
        this.xMargin = contentWidth * 0.08F;
        this.timelineEndX = this.xMargin + runWidth;

        this.timelineRunHeight = Math.round(runWidth * 0.4F);

        // Additional offset due to padding at the top of the view
        this.yMargin = dpToPx(8f);
        this.graphBottom = this.yMargin + this.timelineRunHeight;

        // 22dp leaves room for the hour labels at graphBottom + 16dp. 46dp also fits the legend
        // line at +32dp and its text at +36dp.
        this.viewHeight = Math.round(this.graphBottom + dpToPx(22f));

        // Leave room for the legend once it has been drawn
        if (hasExtraRow) {
            this.viewHeight = Math.round(this.graphBottom + dpToPx(46f));
        }

        float minLabelX = this.xMargin + 10.0F;

        if (this.points == null) {
            this.points = new ArrayList<TimedSymptom>();
        }

        // This sorts points by value in place, ascending as computeOffsets expects. onDraw
        // re-sorts the same list by time before it joins entries.
        Collections.sort(points, (o1, o2) -> compareByValue(o1, o2));

        if (this.points.size() > 0) {

            float[] yVals = new float[points.size()];

            for (int i = 0; i < points.size(); i++) {
                yVals[i] = points.get(i).symptom.value;
            }

            float[] vertOffways = computeOffsets(yVals);

            for (int i = 0; i < points.size(); i++) {

                TimedSymptom tp = points.get(i);

                // Only symptoms recorded once get a label next to their marker
                if (Collections.frequency(this.pointLabels, tp.symptom.label) == 1) {

                    this.pointValues.add(tp.symptom.value);

                    String text = tp.symptom.label;
                    // The offset at index i belongs to points.get(i) only because yVals was filled
                    // from the same value-sorted list. Offsets are in value units, so two equal
                    // values of 4 give label heights of 3.625 and 4.375.
                    float labelStartY = this.yMargin + (((maxValue - (tp.symptom.value + vertOffways[i])) / this.maxValue) * this.timelineRunHeight);
                    float xCoord = timeToX(tp.time);

                    // Longer than 15 characters keeps 13 characters plus an ellipsis. If character
                    // 12 is a space, only 12 are kept, so no space precedes the ellipsis.
                    if (text.length() > 15) {
                        text = text.charAt(12) == ' ' ?
                                text.substring(0, 12) + "…" : text.substring(0, 13) + "…";
                    }

                    Paint labelPaint = smallCenterPaint;

                    smallCenterPaint.getTextBounds(text, 0, text.length(), textBounds);
                    // With centred text drawn at labelRight, the text spans from labelLeft to 10dp
                    // left of the marker. labelLeft is therefore the label's left edge.
                    float labelLeft = (xCoord - 1*textBounds.width() - dpToPx(10));
                    float labelRight = (xCoord - 0.5f*textBounds.width() - dpToPx(10));

                    // Labels that would run past the left edge are drawn right of the marker
                    if (labelLeft < minLabelX) {
                        labelPaint = smallLeftPaint;
                        labelRight = xCoord + dpToPx(7);
                    }

                    // The final baseline is labelStartY - 130px + 4dp, plus 0.35 of the graph
                    // height added in onDraw. The 130 is in pixels, not dp.
                    float cursor = labelStartY - 130.0F;
                    labels.add(new LabelInfo(text, labelRight, cursor + dpToPx(4F), labelPaint));

                }

            }

        }

        // This also empties pointValues, which was filled above, so pointValues is empty outside a
        // measure pass.
        this.clearData();

        setMeasuredDimension(viewWidth, viewHeight);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private class LabelInfo {

        String text;
        float x;
        float y;
        Paint paint;

        LabelInfo(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }

    }

    private static int compareEntriesByValueDesc(Map.Entry<String, Float> e1, Map.Entry<String, Float> e2) {
        return e2.getValue().compareTo(e1.getValue());
    }

    /**
     * Replaces the plotted symptoms and requests a new layout. Only the three symptoms with the
     * highest peak values are kept.
     *
     * @param startHour The hour at which the x axis begins
     * @param symptomValues Symptoms keyed by their time in minutes
     */
    public void setData(int startHour, LinkedHashMap<Float, Symptom> symptomValues) {

        // Highest value recorded for each symptom name
        LinkedHashMap<String, Float> symptomByMax = new LinkedHashMap<String, Float>();
        for (Symptom s : symptomValues.values()) {
            if (symptomByMax.containsKey(s.label)) {
                float value = symptomByMax.get(s.label);
                if (value < s.value) {
                    symptomByMax.put(s.label, s.value);
                }
            } else {
                symptomByMax.put(s.label, s.value);
            }
        }

        // The sort is stable, so among equal peaks the symptom inserted first in symptomValues is
        // kept. At most three names stay, and each gets one of the three line styles.
        if (symptomByMax.size() > 3) {

            List<Map.Entry<String, Float>> values = new ArrayList<Map.Entry<String, Float>>(symptomByMax.entrySet());

            // Highest peak first
            Collections.sort(values, (e1, e2) -> compareEntriesByValueDesc(e1, e2));

            List<String> topFour = new ArrayList<String>();

            for (int i = 0; i < 3; i++) {
                topFour.add(values.get(i).getKey());
            }

            // Collect the times of every entry of the other symptoms
            List<Float> removeList = new ArrayList<Float>();

            for (Map.Entry<Float, Symptom> entry : symptomValues.entrySet()) {

                if (!topFour.contains(entry.getValue().label)) {
                    removeList.add(entry.getKey());
                }

            }

            for (Float r : removeList) {
                symptomValues.remove(r);
            }

        }

        this.startHour = startHour;

        this.points = new ArrayList<TimedSymptom>();
        this.pointLabels = new ArrayList<String>();

        int eventCount = symptomValues.size();
        Iterator<Map.Entry<Float, Symptom>> it = symptomValues.entrySet().iterator();
        Map.Entry<Float, Symptom> entry = null;

        if (it.hasNext()) {
            entry = it.next();
        }

        // This runs exactly eventCount times, so entry is non-null whenever it is read. Points
        // keep the map's insertion order.
        while (this.points.size() < eventCount) {

            Symptom gs = entry.getValue();
            this.points.add(new TimedSymptom(entry.getKey(), gs, gs.label));
            this.pointLabels.add(new String(gs.label));

            if (it.hasNext()) {
                entry = it.next();
            } else {
                entry = null;
            }

        }

        // Labels and offsets are computed in onMeasure, so new data needs a layout pass before it
        // is drawn correctly.
        this.hasExtraRow = false;
        requestLayout();

    }

    protected void drawSymptomGroups(HashMap<String, List<Symptom>> symptomsByName, Canvas canvas) {

        int iter = 0;
        for(Map.Entry<String, List<Symptom>> mapElement : symptomsByName.entrySet()) {

            // Only symptoms with more than one entry get a line
            if (mapElement.getValue().size() > 1) {

                // Styles are numbered from 1 in HashMap iteration order: 1 solid, 2 dotted, 3
                // dashed. Which symptom gets which style does not depend on its name.
                iter++;

                for (int i = 1; i < mapElement.getValue().size(); i++) {
                    drawSegment(mapElement.getValue(), i, canvas, iter);
                }

                drawLabel(canvas, mapElement.getKey(), iter);

            }

        }

    }

}
