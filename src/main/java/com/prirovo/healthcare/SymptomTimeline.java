/*
 * Draws a custom chart of symptom intensity over the part of the day from a start hour to
 * midnight. setData keeps the three labels with the highest peak values, fills the parallel points
 * and labelNames lists, and requests a layout. onMeasure then sizes the plot from the parent width
 * and places text labels for symptoms that occur only once. onDraw draws the value grid, the hour
 * axis, those labels, one marker per point, and for each symptom with two or more points a styled
 * connecting line plus a legend entry. State passes between the passes: onMeasure resets the
 * legend cursor, and a legend drawn in onDraw makes the next measure taller.
 */
package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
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

import com.prirovo.healthcare.DataTypes.Symptom;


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
 * Must be inflated with a MainActivity context, because the constructor casts the context to it.
 */
public class SymptomTimeline extends View {
    public enum MarkerType {Meal, Symptom}

    ;

    /**
     * Pairs a time, in minutes after midnight, with the symptom whose value sets the marker
     * height; the label argument is not stored.
     */
    public class TimelinePoint {
        // minutes after midnight
        float time;
        Symptom symptom;

        TimelinePoint(float time, Symptom symptom, String label) {
            this.time = time;
            this.symptom = symptom;
        }
    }

    /**
     * Holds a label's text and position, computed in onMeasure and drawn in onDraw with the chosen
     * alignment paint.
     */
    private class TimelineLabel {
        private String text;
        private float x;
        private float y;
        private Paint paint;

        TimelineLabel(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }
    }

    /**
     * Parallel to labelNames: entry i of both comes from the same map entry in setData.
     */
    private List<TimelinePoint> points;
    private List<String> labelNames;
    /**
     * Values of the once-only symptoms measured so far, used to count close neighbours for label
     * staggering; cleared by clearState.
     */
    private List<Float> values = new ArrayList<>();

    /**
     * Top of the value scale; a marker's height is (maxValue - value) / maxValue of the plot
     * height below plotTop.
     */
    private float maxValue = 10;
    private int startHour;
    private int measuredHeight;
    private MainActivity activity;

    private float plotWidth;
    private float plotHeight;
    private float plotLeft;
    private float plotRight;
    private float plotTop;
    private float plotBottom;

    /**
     * Set while a legend entry is drawn, and read by the next onMeasure to reserve room for the
     * legend row below the plot.
     */
    private boolean hasSymptomLabel = false;
    private float spacing;
    private float markerInnerRadius, markerOuterRadius;
    /**
     * Next free x position in the legend row; 0 means start again at plotLeft, and onMeasure
     * resets it to 0.
     */
    private int labelCursor = 0;
    private Paint gridPaint, hourTextPaint, valueTextPaint, labelCenterPaint, labelLeftPaint, columnPaint, symptomTextPaint;
    /**
     * Rebuilt on every onMeasure, so onDraw relies on a measure pass having run first.
     */
    List<TimelineLabel> labels;
    private Rect textBounds = new Rect();

    // Maps a symptom name to a list of its values at different times during the day
    HashMap<String, List<Symptom>> symptomGroups = new HashMap<>();
    // Set of symptom names found in the points list
    HashSet<String> seenLabels = new HashSet<>();
    private EnumMap<MarkerType, Integer> markerColors = new EnumMap<>(MarkerType.class);

    public SymptomTimeline(Context context, AttributeSet attr) {
        super(context, attr);

        // Keeps the activity for resource lookups and for the test-mode check in onDraw.
        activity = (MainActivity) context;

        // For one particular sponsor the scale tops out at 5 instead of 10, and onDraw uses a
        // matching grid interval.
        if (AppUtils.getSponsorName().equals("Example Research Hospital")) {
            maxValue = 5;
        } else {
            maxValue = 10;
        }

        spacing = dpToPx(13);
        markerInnerRadius = dpToPx(4);
        markerOuterRadius = dpToPx(5);
        markerColors.put(MarkerType.Symptom, ContextCompat.getColor(activity, R.color.daily_cards_symptom_marker));
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(ContextCompat.getColor(activity, R.color.daily_cards_grid));
        hourTextPaint = createTextPaint(12, R.color.grey_default, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL);
        valueTextPaint = createTextPaint(12, R.color.grey_default, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL);
        symptomTextPaint = createTextPaint(12, R.color.daily_cards_symptom_marker, Paint.Align.LEFT, "sans-serif", Typeface.NORMAL);
        labelCenterPaint = createTextPaint(10, R.color.grey_default, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL);
        labelLeftPaint = createTextPaint(10, R.color.grey_default, Paint.Align.LEFT, "sans-serif", Typeface.NORMAL);
        Paint labelRightPaint = createTextPaint(10, R.color.grey_default, Paint.Align.RIGHT, "sans-serif", Typeface.NORMAL);
        Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(1);
        accentPaint.setColor(ContextCompat.getColor(activity, R.color.FM_new_accent1));
        columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setStyle(Paint.Style.STROKE);
        columnPaint.setStrokeCap(Paint.Cap.ROUND);
        columnPaint.setColor(ContextCompat.getColor(activity, R.color.daily_cards_columns));
    }

    private Paint createTextPaint(float size, int color, Paint.Align alignment, String fontFamily, int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()));
        paint.setColor(getResources().getColor(color));
        paint.setTypeface(Typeface.create(fontFamily, style));
        paint.setTextAlign(alignment);
        return paint;
    }


    private float dpToPx(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Gives a multiplier that onMeasure scales by the neighbour count: values above 8 give 1,
     * values below 2 give -1, otherwise an even count (including 0) gives 0.5, exactly one
     * neighbour gives -0.75, and other odd counts give -0.5. For example, a value of 5 with one
     * neighbour yields a shift of -0.75, so its label sits at 5.75 on the scale.
     */
    private float getStaggerOffset(TimelinePoint p, int numberOfNeighbors) {
        float staggerAmount;
        float importance = p.symptom.value;
        if (importance > 8) {
            staggerAmount = 1;
        } else if (importance < 2) {
            staggerAmount = -1;
        } else if (numberOfNeighbors % 2 == 0) {
            staggerAmount = .5f;
        } else {
            if (numberOfNeighbors == 1) {
                staggerAmount = -.75f;
            } else {
                staggerAmount = -.5f;
            }
        }

        return staggerAmount;
    }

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

    /**
     * Style 1, or any value other than 2 or 3, gives a solid line; styles 2 and 3 give two
     * different dash patterns, so the first three symptom groups can be told apart.
     */
    private Paint createLinePaint(int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5);
        switch (style) {
            case 2:
                paint.setPathEffect(new DashPathEffect(new float[]{0, 2, 4, 6}, 0));
                break;

            case 3:
                paint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 5));
                break;
        }
        paint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
        return paint;
    }

    /**
     * Reverses the argument order in the comparison so that sorting puts larger Float values
     * first.
     */
    private static int compareByValueDesc(Map.Entry entry1, Map.Entry entry2) {
        return ((Float) entry2.getValue()).compareTo((Float) entry1.getValue());
    }

    /**
     * Maps minutes onto the plot width across the window from startHour to midnight. For example,
     * with startHour 6 the window is 1080 minutes, and noon (720) gives (720 - 360) / 1080, which
     * is one third of the way from plotLeft.
     */
    private float timeToX(float time) {
        // time is in minutes
        // Full range is from startHour to midnight
        float maxWidth = 60 * 24 - (startHour * 60);
        float percentage = (time - (startHour * 60)) / maxWidth;
        return plotLeft + percentage * plotWidth;
    }

    /**
     * Labels longer than size are cut to size - 1 characters, trimmed and given an ellipsis, so
     * the result never exceeds size characters; shorter labels are returned unchanged.
     */
    private String truncateLabel(String label, int size) {
        if (label.length() > size) {
            label = label.substring(0, size - 1).trim() + "\u2026";
        }
        return label;
    }

    /**
     * Clear the cached data structures used in onDraw and onMeasure
     */
    protected void clearState() {
        symptomGroups.clear();
        values.clear();
    }


    /**
     * Draws one legend entry below the plot: a sample of the group's line style, then the label
     * text.
     */
    protected void drawSymptomLabel(Canvas canvas, String label, int style) {
        hasSymptomLabel = true;

        label = truncateLabel(label, 14);
        List<Integer> labelSpot = reserveLabelSpace(label, symptomTextPaint);
        // The legend line is drawn from the reserved start position to that position plus 60
        // pixels, at plotBottom + 32dp.
        canvas.drawLine(labelSpot.get(0), plotBottom + dpToPx(32), labelSpot.get(1), plotBottom + dpToPx(32), createLinePaint(style));

        canvas.drawText(label, labelSpot.get(1) + 10, plotBottom + dpToPx(36), symptomTextPaint);

    }

    /**
     * Connects point index - 1 to point index, so callers must pass index 1 or more; a value equal
     * to maxValue lands on plotTop and a value of 0 lands on plotBottom.
     */
    protected void drawSegment(List<Symptom> s, int index, Canvas canvas, int style) {
        float x1 = timeToX(s.get(index - 1).time);
        float x2 = timeToX(s.get(index).time);

        float y1Multiplier = (maxValue - s.get(index - 1).value) / maxValue;
        float y2Multiplier = (maxValue - s.get(index).value) / maxValue;

        canvas.drawLine(x1, plotTop + y1Multiplier * plotHeight, x2, plotTop + y2Multiplier * plotHeight, createLinePaint(style));
    }

    /**
     * Returns the start and end of a 60-pixel line segment and advances the cursor past the text
     * by a further 80 pixels. For example, with plotLeft 40 and text 50 pixels wide, the line runs
     * from 40 to 100, the text is drawn from 110, and the next entry starts at 170, leaving a
     * 10-pixel gap.
     */
    protected List<Integer> reserveLabelSpace(String label, Paint paint) {
        if (labelCursor == 0) {
            labelCursor = Math.round(plotLeft);
        }

        int startX = labelCursor;
        int spaceNeeded = (int) (startX + paint.measureText(label));
        labelCursor = spaceNeeded + 80;

        int labelCursorEnd = startX + 60;
        List<Integer> extents = Arrays.asList(startX, labelCursorEnd);

        // The Arrays.asList results in a fixed-size list,
        // so some downstream application might break
        // (like trying to merge lists or just anything
        // that tries to add or remove entries). So we make
        // a new copy.
        return new ArrayList<Integer>(extents);
    }

    /**
     * Takes an insertion-ordered map from time in minutes to symptom; since times are keys, no two
     * points share a time.
     */
    public void setData(int startHour, LinkedHashMap<Float, Symptom> dict) {
        // Records each label's highest value, in order of first appearance.
        LinkedHashMap<String, Float> labelsByValue = new LinkedHashMap<>();
        for (Symptom s : dict.values()) {
            if (labelsByValue.containsKey(s.label)) {
                float currentMax = labelsByValue.get(s.label);
                if (currentMax < s.value) {
                    labelsByValue.put(s.label, s.value);
                }
            } else {
                labelsByValue.put(s.label, s.value);
            }
        }

        // With more than three labels, only the three with the highest peaks are kept; the sort is
        // stable, so ties go to the label seen first, and the caller's map loses every other
        // entry.
        if (labelsByValue.size() > 3) {
            List<Map.Entry<String, Float>> sortedPairs = new ArrayList<>(labelsByValue.entrySet());
            Collections.sort(sortedPairs, (entry1, entry2) -> compareByValueDesc(entry1, entry2));
            List<String> maxGroupLabels = new ArrayList<>();
            // Get only the top 3 most important labels
            for (int i = 0; i < 3; i++) {
                maxGroupLabels.add(sortedPairs.get(i).getKey());
            }
            // Remove everything from the dict that doesn't fall into the top 3
            List<Float> keysToRemove = new ArrayList<>();
            for (Map.Entry<Float, Symptom> entry : dict.entrySet()) {
                if (!maxGroupLabels.contains(entry.getValue().label)) {
                    keysToRemove.add(entry.getKey());
                }
            }

            for (float key : keysToRemove) {
                dict.remove(key);
            }
        }

        this.startHour = startHour;
        points = new ArrayList<>();
        labelNames = new ArrayList<>();

        // Walks the map in insertion order; the loop runs once per remaining entry, so pair is
        // non-null whenever it is read.
        Iterator<Map.Entry<Float, Symptom>> it = dict.entrySet().iterator();
        Map.Entry<Float, Symptom> pair;
        int numOfSymptoms = dict.size();
        if (it.hasNext()) {
            pair = it.next();
        } else {
            pair = null;
        }
        while (points.size() < numOfSymptoms) {
            Symptom s = pair.getValue();
            points.add(new TimelinePoint(pair.getKey(), s, s.label));
            labelNames.add(new String(s.label));
            if (it.hasNext()) {
                pair = it.next();
            } else {
                pair = null;
            }
        }
        // Triggers onMeasure, which rebuilds the text labels for the new points.
        requestLayout();
    }

    /**
     * Only groups with two or more points get lines and a legend entry; the style index counts
     * those groups from 1, so the first such group gets style 1.
     */
    protected void drawSymptomGroups(HashMap<String, List<Symptom>> groups, Canvas canvas) {
        int index = 0;
        for (Map.Entry<String, List<Symptom>> group : groups.entrySet()) {
            if (group.getValue().size() > 1) {
                index++;
                for (int i = 1; i < group.getValue().size(); i++) {
                    drawSegment(group.getValue(), i, canvas, index);
                }
                drawSymptomLabel(canvas, group.getKey(), index);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical offset added to every text label when drawn; its value depends on plotHeight
        // from the last measure.
        float v = plotHeight * 0.35f;


        // In instrumented test mode the real points are replaced by a single fixed point at minute
        // 1200.
        if (activity.isEspressoTest()) {
            List<TimelinePoint> newList = new ArrayList<>();
            Symptom test_s = new Symptom("Bloated", 5);
            newList.add(new TimelinePoint(1200, test_s, "Test"));
            points = newList;
        }

        float minutesRemaining = startHour * 60;
        float maxMinutes = 24 * 60;
        float timespan = maxMinutes - minutesRemaining;
        float hourLabelX = plotLeft - dpToPx(8);
        float hourLabelY = plotBottom + dpToPx(16);
        float gridY = plotTop;
        float static_spacing = dpToPx(4);

        // With the alternative scale of 5, the single pass labels 5 at plotTop and steps a full
        // plotHeight, so the closing line marks the bottom.
        int interval = 10;
        if (AppUtils.getSponsorName().equals("Example Research Hospital")) {
            interval = 5;
        }
        String label;

        // Each pass moves down 5 units of the scale. With interval 10 this labels 10
        // at the top and 5 at the middle, and the line after the loop closes the bottom.
        while (interval > 0) {
            // The width of this is the timeline itself
            canvas.drawLine(plotLeft, gridY, plotRight, gridY, gridPaint);
            label = "" + interval;
            // Draw the y-axis label
            canvas.drawText(label, hourLabelX, gridY + static_spacing, valueTextPaint);
            gridY += plotHeight * 5 / maxValue;
            interval -= 5;
        }

        // Closes the grid at the bottom, since each loop pass draws the line above its step.
        canvas.drawLine(plotLeft, gridY, plotRight, gridY, gridPaint);

        float gridX = plotLeft;
        // Hour lines are spaced every three hours across the window. For example, with startHour 6
        // the window is 18 hours, giving 6 chunks; lines are drawn at 06, 09 and so on through 24,
        // and the last one falls at plotRight.
        int hoursNeeded = Math.round(timespan / 60);
        int hourInterval = 3;
        double chunks = hoursNeeded / (double) hourInterval;
        int hourSpacing = ((int) Math.round(plotWidth / chunks));

        int next = ((int) minutesRemaining / 60);

        while (next <= 24) {
            label = String.format("%02d", next);
            canvas.drawLine(gridX, plotTop, gridX, plotBottom, gridPaint);
            canvas.drawText(label, gridX, hourLabelY, hourTextPaint);
            next += hourInterval;
            gridX += hourSpacing;
        }

        // More points than measured labels asks for a new measure, so the labels can catch up with
        // the data on the next pass.
        if (points.size() > labels.size()) {
            requestLayout();
        }

        for (TimelineLabel l : labels) {
            // The shared label paints are recoloured before each label is drawn, whatever colour
            // they held before.
            l.paint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
            canvas.drawText(l.text, l.x, l.y + v, l.paint);
        }
        // Draw marks at each data point
        clearState();
        for (TimelinePoint point : points) {
            seenLabels.add(point.symptom.label);
            float x = timeToX(point.time);
            // Uses the same value-to-height mapping as drawSegment, so markers sit exactly on the
            // line ends.
            float y = plotTop + (maxValue - point.symptom.value) / maxValue * plotHeight;
            canvas.drawCircle(x, y, markerOuterRadius, getCircleBGPaint());
            canvas.drawCircle(x, y, markerInnerRadius, getCirclePaint());
        }

        // Group the data points by symptom name
        for (String labelName : seenLabels) {
            List<Symptom> listForLabel = new ArrayList<>();
            for (TimelinePoint point : points) {
                if (point.symptom.label.equals(labelName)) {
                    // Each grouped entry keeps the point's time and value in point order, which is
                    // the order the segments are drawn in.
                    listForLabel.add(new Symptom(point.time, point.symptom.value));
                }
            }
            symptomGroups.put(labelName, listForLabel);
        }
        drawSymptomGroups(symptomGroups, canvas);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        super.onLayout(b, i, i1, i2, i3);
    }

    /**
     * Height comes only from the width: the plot is 40% as tall as it is wide, plus room for the
     * hour row and, once a legend has been drawn, the legend row. For example, a padded width of
     * 1000 gives plotWidth 900, plotHeight 360, plotLeft 80 and plotRight 980.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Restarts the legend row at plotLeft for the next draw.
        labelCursor = 0;

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        labels = new ArrayList<>();

        int paddedWidth = parentWidth - getPaddingLeft() - getPaddingRight();
        plotWidth = 0.9f * paddedWidth;
        plotHeight = Math.round(plotWidth * 0.4f);

        plotLeft = 0.08f * paddedWidth;
        plotRight = plotLeft + plotWidth;
        plotTop = dpToPx(8);
        plotBottom = plotTop + plotHeight;
        measuredHeight = Math.round(plotBottom + dpToPx(22));

        if (hasSymptomLabel) {
            measuredHeight = Math.round(plotBottom + dpToPx(46));
        }

        String label;
        // The minimum distance that the label for a given point x-axis should be from the left of the graph
        float minDistanceForLeft = plotLeft + 10;

        if (points == null) {
            points = new ArrayList<>();
        }

        if (points.size() > 0) {
            for (TimelinePoint point : points) {
                // Text labels are made only for symptoms that occur exactly once; repeated
                // symptoms are named in the legend instead.
                if (Collections.frequency(labelNames, point.symptom.label) == 1) {
                    values.add(point.symptom.value);
                    // Calculate where to put the label for this symptom, with yShift and staggering
                    float yShift = 0;
                    if (values.size() > 1) {
                        int neighbors = 0;
                        for (float value : values.subList(0, values.size() - 1)) {
                            // A neighbour is an earlier once-only value within 0.25 of the newest
                            // one.
                            if (Math.abs(values.get(values.size() - 1) - value) < .25) {
                                neighbors += 1;
                            }
                        }
                        yShift = neighbors * getStaggerOffset(point, neighbors);
                    }

                    // The shift is subtracted from the value, so a negative shift moves the label
                    // up and a positive one moves it down.
                    float yVal = (point.symptom.value - yShift);
                    float multiplier = (maxValue - yVal) / maxValue;
                    float staticOffset = 130;
                    float y = plotTop + plotHeight * multiplier;
                    float x = timeToX(point.time);

                    label = point.symptom.label;
                    // Labels over 15 characters are cut at 12 if character 12 is a space,
                    // otherwise at 13, then given an ellipsis.
                    if (label.length() > 15) {
                        if (label.charAt(12) == ' ') {
                            label = label.substring(0, 12) + "\u2026";
                        } else {
                            label = label.substring(0, 13) + "\u2026";
                        }
                    }

                    Paint paintToUse = labelCenterPaint;

                    paintToUse.getTextBounds(label, 0, label.length(), textBounds);
                    float labelStartsBefore = x - textBounds.width() * 1.0f - dpToPx(10);
                    float labelStartsAt = x - textBounds.width() * 0.5f - dpToPx(10);
                    // If the label would start too close to the plot's left edge, it switches to
                    // left alignment and starts 7dp right of the point.
                    if (labelStartsBefore < minDistanceForLeft) {
                        paintToUse = labelLeftPaint;
                        labelStartsAt = x + dpToPx(7);
                    }
                    labels.add(new TimelineLabel(label, labelStartsAt, (y - staticOffset) + dpToPx(4), paintToUse));
                }
            }
        }
        // Clears values, so the next measure counts neighbours from an empty list.
        clearState();
        // The measured height ignores the height spec from the parent.
        setMeasuredDimension(parentWidth, measuredHeight);
    }
}
