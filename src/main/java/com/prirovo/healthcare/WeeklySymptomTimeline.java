package com.prirovo.healthcare;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;


import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represent a series of symptoms, eg Diarrhoea, Bloating etc as lines progressing through days 1-7 for a week
 * Default enum values is 'Symptom'. Set data values as LinkedHashMap<String, LinkedHashMap<Integer, Integer>>
 * where the String = symptom type at key I.E Bloating, inner key = timestep/day, inner value = symptom score
 */
public class WeeklySymptomTimeline extends View {

	/**
	 * Line styles picked by series position in drawSeries: 1 solid, 2 dotted, 3 dashed. Other
	 * values get no dash effect.
	 */
	private static final int LINETYPE_NORMAL = 0, LINETYPE_SOLID = 1, LINETYPE_DOTTED = 2, LINETYPE_DASHED = 3;

	/**
	 * Only used as the key for the marker colour.
	 */
	public enum SymptomType
	{
		Symptom
	}

	/**
	 * day is the x position; score is boxed, and a null score fails when a segment is drawn.
	 */
	public class SymptomPoint
	{
		int day;
		Integer score;

		SymptomPoint(int day, Integer score)
		{
			this.day = day;
			this.score = score;
		}
	}

	private int measuredHeight;
	private float totalHeight;
	private float topMargin;

	private List<String> symptoms = new ArrayList<String>();

	/**
	 * Scores are plotted on a 0..100 scale: 100 at topMargin, 0 at the bottom of the content area.
	 */
	private float maxValue = 100.0f;
	private float contentHeight;
	private float contentWidth;
	private float spacing;

	private MainActivity activity;

	private Paint gridPaint;

	HashMap<String, List<SymptomPoint>> symptomSeries = new HashMap<>();
	private EnumMap<SymptomType, Integer> colors = new EnumMap<SymptomType, Integer>(SymptomType.class);

	public WeeklySymptomTimeline(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Throws ClassCastException unless the view is inflated with a MainActivity context.
		activity = (MainActivity) context;

		// set color for each symptom type
		colors.put(SymptomType.Symptom, ContextCompat.getColor(activity, R.color.daily_cards_symptom_marker));

		Paint banda = new Paint(Paint.ANTI_ALIAS_FLAG);
		banda.setStyle(Paint.Style.STROKE);
		banda.setStrokeWidth(1);
		banda.setColor(ContextCompat.getColor(activity, R.color.FM_new_accent1));

		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeCap(Paint.Cap.ROUND);
		gridPaint.setColor(ContextCompat.getColor(activity, R.color.daily_cards_columns));
	}

	/**
	 * Calculate graph spacing for single point per day eg 3 would represent a single point at x position 3
	 * Arguments:
	 *         float d - the day to find the x coordinate of eg if graph is mapped into 7 parts, 3 would give you the correct x coordinate for that day
	 * Add to this the spacing float, to move the point along one space and multiplied by d as if one space corresponded to 1
	 */
	private float xForDay(float d)
	{
		// For example, with contentWidth 700, spacing is 14, and day 3 gives 14 + 300 + 24 = 338.
		// The 8 px per day is not scaled by density.
		return spacing + (contentWidth * (d) / 7) + (8*d);
	}

	
	private float dpToPx(float dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * return line style, DashPathEffect decides number of dashes for the line (eg cycles for the style) Dashpatheffect(float[] intervals, float phase)
	 */
	private Paint createLinePaint(int lineStyle) {
		// A new Paint is made for every segment. The stroke width of 8 is in pixels.
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(8);

		switch (lineStyle) {
		case LINETYPE_DASHED:
			linePaint.setPathEffect(new DashPathEffect(new float[] { 10, 8 }, 5));
			break;
		case LINETYPE_DOTTED:
			linePaint.setPathEffect(new DashPathEffect(new float[] { 0, 2, 4, 6 }, 0));
			break;
		case LINETYPE_SOLID:
			break;
		case LINETYPE_NORMAL:
			break;
		}
		linePaint.setColor(getResources().getColor(R.color.daily_cards_symptom_marker));
		return linePaint;
	}

	/**
	 * Draw the segment between two adjacent points of a series
	 * @param points - the points of one symptom series
	 * @param pointNum - index of the segment's end point, the start point is the one before it
	 * @param canvas - the canvas to draw on
	 * @param index - the line style passed to createLinePaint
	 */
	protected void drawSegment(List<SymptomPoint> points, int pointNum, Canvas canvas, int index) {

		int prev = pointNum - 1;

		float x1, y1, x2, y2;

		x1 = xForDay(points.get(prev).day);
		// y1 is divided by maxValue at the drawLine call and y2 here, so both give the same
		// mapping. For example, score 40 with contentHeight 200 and topMargin 16 gives y = 16 +
		// 0.6 × 200 = 136.
		y1 = (maxValue - points.get(prev).score.intValue());
		x2 = xForDay(points.get(pointNum).day);
		y2 = (maxValue - points.get(pointNum).score.intValue()) / maxValue;
		canvas.drawLine(x1, topMargin + y1 / maxValue * contentHeight, x2, topMargin + (contentHeight * y2), createLinePaint(index));

	}

	/**
	 * Draw each symptom timeline
	 * Iterate over each symptom:
	 * 	 
	 * Take value for symptom type (eg Bloating) ->
	 * 
	 * for each iteration return list of coordinates representing daily symptom
	 * each coordinate has 2 values itentity & numeric . identity = symptom:day number : numeric = symptom: symptom score
	 * 
	 * for(string identityOfPoint, list<int,int> dataForPoint in seriesMap) 
	 * 		-> identity of point for example Bloating and the list of data for that point like bloating score for a day
	 * 
	 * Start from second item in data set (as from < to) we want to draw the segment between two points (hence take 2 points from set)
	 * So for each point in the data series get values for that point and the last point 
	 */
	protected void drawSeries(HashMap<String, List<SymptomPoint>> seriesMap, Canvas canvas) {
		// Only series with two or more points use up a style index. HashMap order is unspecified,
		// so which symptom gets which style can vary.
		int index = 0;
		for (Map.Entry<String, List<SymptomPoint>> data : seriesMap.entrySet()) {

			if (data.getValue().size() > 1) {
				index++;

				for (int j = 1; j < data.getValue().size(); j++) {
					drawSegment(data.getValue(), j, canvas, index);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		//draw lines in for days of week view
		drawSeries(symptomSeries, canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the measure mode. Height is topMargin plus the content
		// height, e.g. 200 px with no padding and a 16 px margin measures 216.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();

		contentWidth = widthSize - paddingLeft - paddingRight;
		spacing = 0.02f * contentWidth;
		contentHeight = heightSize - paddingTop - paddingBottom;
		topMargin = dpToPx(8.0f);
		totalHeight = topMargin + contentHeight;

		measuredHeight = Math.round(totalHeight);

		setMeasuredDimension(widthSize, measuredHeight);
	}

	/**
	 * Replaces all series. Days keep the LinkedHashMap insertion order, and segments join points
	 * in that order. An empty map clears the chart; a null day key fails when unboxed.
	 */
	public void setData(LinkedHashMap<String, LinkedHashMap<Integer, Integer>> seriesData) {
		symptomSeries = new HashMap<>();

		Iterator<Map.Entry<String, LinkedHashMap<Integer, Integer>>> i = seriesData.entrySet().iterator();

		while (symptomSeries.size() < seriesData.size()) {
			Map.Entry<String, LinkedHashMap<Integer, Integer>> entry = i.hasNext() ? i.next() : null;
			LinkedHashMap<Integer, Integer> points = entry.getValue();
			List<SymptomPoint> valueList = new ArrayList<SymptomPoint>();

			Iterator<Map.Entry<Integer, Integer>> data = points.entrySet().iterator();
			while (valueList.size() < points.size()) {
				Map.Entry<Integer, Integer> subEntry = data.hasNext() ? data.next() : null;
				Integer y = subEntry.getValue();
				int x = subEntry.getKey();
				valueList.add(new SymptomPoint(x, y));
			}
			symptomSeries.put(entry.getKey(), valueList); // store the series under its symptom name
		}
		requestLayout();
		invalidate();
	}
}
