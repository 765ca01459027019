/*
 * Draws a horizontal timeline of medication markers in one of two modes. setMarkers places points
 * by minutes since midnight, from a start hour to midnight. setMedications places them by day
 * index across a week or month that ends at the view's creation time. Either setter replaces
 * points and requests a layout, and onMeasure then computes the axis geometry the other methods
 * share, stacks point labels into rows to pick the height, and fills label_draw_queue. onLayout
 * invalidates once labels exist, and onDraw draws the axis, time or date labels, and markers from
 * that state.
 */
package com.prirovo.healthcare.CustomView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.prirovo.healthcare.DataTypes.Medication
import com.prirovo.healthcare.MainActivity
import com.prirovo.healthcare.R

import org.joda.time.DateTime

import java.util.EnumMap

class MedicationTimeline(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Pixel height chosen in onMeasure; onDraw places the axis line at 20% of it.
     */
    private var measuredHeight = 0f
    private var timelineWidth = 0f
    private var leftMargin = 0f
    private var startHour = 0
    /**
     * Null until a setter or the first onMeasure runs; onMeasure replaces null with an empty list
     * so later passes can dereference it.
     */
    private var points: MutableList<TimelinePoint>? = null
    private var weekView = false
    /**
     * True after setMedications (day positions), false after setMarkers (minute positions);
     * selects the branch taken in onDraw.
     */
    private var dailyMode = true
    private val textBounds = Rect()
    /**
     * Colour per point type, filled in init; createFillPaint and the hourly label loop read it
     * with !!, so each type drawn needs an entry.
     */
    private val colors = EnumMap<PointType, Int>(PointType::class.java)
    /**
     * The constructor context is cast to MainActivity, so inflating in any other context throws.
     */
    private val activity = context as MainActivity
    private val dayMinutes = 24 * 60
    /**
     * Vertical spacing between label rows and the extra view height added per row.
     */
    private val rowHeight = dpToPx(13F)
    private val markerInset = dpToPx(5f)
    private val labelGap = dpToPx(6f)
    private val tickRadius = dpToPx(9f)
    private val linePaint: Paint
    private val dayLabelPaint: Paint
    private val markerPaint: Paint
    private val dateLabelPaint: Paint
    private val leftLabelPaint: Paint
    private val rightLabelPaint: Paint
    private var rightEdge = 0f
    /**
     * Rebuilt on every onMeasure; onLayout and onDraw dereference it, so they rely on a measure
     * pass having run first.
     */
    var label_draw_queue: List<Label>? = null
    /**
     * Only the first four entries, the axis end points, are written.
     */
    private val linePoints = FloatArray(12)
    private val tickDrawable: Drawable
    /**
     * Set in init; weekday and date labels count back from it.
     */
    private var startTime: Long

    enum class PointType {
        Medication
    }

    inner class TimelinePoint(val value: Float?, val label: String?, private val type: PointType)

    inner class Label(val text: String, val x: Float, val y: Float, val paint: Paint, val type: PointType)

    /**
     * Creates a standard timeline marker Paint object
     */
    private fun createPaint(size: Float, color: Int, align: Paint.Align, family: String, style: Int): Paint {
        /**
         * Size is given in dp and converted to pixels; color is a colour resource id resolved
         * here.
         */
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Font size
        paint.textSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.displayMetrics)

        // Font properties
        paint.color = resources.getColor(color)
        paint.typeface = Typeface.create(family, style)

        // Text alignment
        paint.textAlign = align
        return paint
    }

    private fun createFillPaint(type: PointType): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        // Throws if colors has no entry for the type.
        paint.color = colors[type]!!
        return paint
    }

    /**
     * Converts a time value to an x-position on the View
     *
     * @param timeValue minutes since midnight
     *
     * @return x-position
     */
    private fun positionForTime(timeValue: Float?): Float {
        // A null time maps to x = 0, not to the left margin.
        timeValue ?: return 0F
        val startMinutes = (startHour * 60).toFloat()
        // Maps start hour to midnight onto the axis; e.g. startHour 6 and 900 minutes give
        // (900-360)/(1440-360) = 0.5, half way along.
        val ratio = (timeValue - startMinutes) / (dayMinutes - startMinutes)
        return leftMargin + ratio * timelineWidth
    }

    /**
     * Set events onto the timeline
     *
     * @param startHour first hour shown on the timeline
     * @param times  Map of times and their labels
     */
    fun setMarkers(startHour: Int, times: LinkedHashMap<Float, String>) {
        // Hourly mode: keys are minutes since midnight and values are label text, copied in the
        // map's insertion order.
        this.startHour = startHour
        this.dailyMode = false
        this.weekView = false
        this.points = ArrayList()
        var index = 0

        val size = times.size
        val iterator = times.entries.iterator()
        var entry: MutableMap.MutableEntry<Float, String>? = if (iterator.hasNext()) iterator.next() else null
        // Runs exactly times.size steps, consuming one entry per step.
        while (index < size) {
            this.points!!.add(TimelinePoint(entry!!.key, entry.value, PointType.Medication))
            entry = if (iterator.hasNext()) iterator.next() else null
            index++
        }

        // Re-measure so onMeasure rebuilds label rows and height for the new points.
        requestLayout()
    }

    /**
     * Set medication doses onto the timeline
     *
     * @param markers Map of day positions and doses to mark
     */
    fun setMedications(markers: LinkedHashMap<Int, Medication>, weekView: Boolean) {
        // Day mode: each key is a day index along the axis and the label is the medication's
        // trimmed trade_name.
        this.dailyMode = true
        this.weekView = weekView
        this.points = ArrayList()
        var index = 0

        val size = markers.size
        val iterator = markers.entries.iterator()
        var entry = if (iterator.hasNext()) iterator.next() else null
        while (index < size) {
            this.points!!.add(
                    TimelinePoint(
                            entry!!.key.toFloat(),
                            entry.value.trade_name.trim().toString(),
                            PointType.Medication
                    )
            )
            entry = if (iterator.hasNext()) iterator.next() else null
            index++
        }

        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        // Draw timeline
        val axis = measuredHeight * 0.2f
        linePoints[0] = leftMargin
        linePoints[1] = axis
        linePoints[2] = rightEdge
        linePoints[3] = axis
        canvas.drawLines(linePoints, linePaint)

        val textY = axis + dpToPx(28F)

        if (!dailyMode) {
            var actualPosition = startHour * 60f
            // Integer step of 6 hours between hour labels.
            val drawInterval = (360f / 60).toInt()

            // Approximate the labels to track with the number of columns used
            var columnIterator = leftMargin
            var timeIterator: Int
            // Hours from the start hour to midnight, e.g. 18 for startHour 6.
            val startHour = Math.round((dayMinutes - actualPosition) / 60.0).toInt()
            // Pixel gap between hour labels: 18 / 6 = 3 gaps of a third of timelineWidth each, so
            // 06, 12, 18 and 24 land where positionForTime puts those hours.
            val startColumn = Math.round(timelineWidth / (startHour / drawInterval.toFloat()))

            // Label the timeline
            timeIterator = actualPosition.toInt() / 60
            // Labels run up to and including hour 24.
            while (timeIterator <= 24) {
                // Make a label for the column
                canvas.drawText(String.format("%02d", timeIterator), columnIterator, textY, dayLabelPaint)
                timeIterator += drawInterval
                columnIterator += startColumn.toFloat()
            }

            // More points than queued labels means the queue predates the last setter, so another
            // measure pass is requested.
            if (points!!.size > label_draw_queue!!.size) {
                requestLayout()
            }

            for (label in label_draw_queue!!) {
                // Colouring by type writes to the shared paint carried by the label before it is
                // drawn.
                label.paint.color = colors[label.type]!!
                // Label y is relative to the axis, so rows stack below the line.
                canvas.drawText(label.text, label.x, label.y + axis, label.paint)
            }

            // Draw markers
            for (point in points!!) {
                val x = positionForTime(point.value)
                // The tick is a square of side 2 × tickRadius centred on the axis at the point's
                // time.
                tickDrawable.setBounds(
                        (x - tickRadius).toInt(),
                        (axis - tickRadius).toInt(),
                        (x + tickRadius).toInt(),
                        (axis + tickRadius).toInt()
                )
                tickDrawable.draw(canvas)
            }
        } else {
            val dateY = axis + dpToPx(28F)
            var dateX = leftMargin
            // Gaps between labels: a week has 7 labels and 6 gaps, a month 30 day slots and 29
            // gaps.
            val dayCount = if (weekView) 6 else 29
            // Rounded to whole pixels, so the last label may sit slightly off rightEdge.
            val dayWidth = Math.round(timelineWidth / dayCount).toFloat()

            // Label the timeline
            if (weekView) {
                // i runs 1 to 7 and goes back 7 - i days, so the first label is 6 days before
                // startTime and the last is startTime's own day.
                for (i in 1 until dayCount + 2) {
                    val label = formatWeekdayLabel(startTime, i)
                    canvas.drawText(label, dateX, dateY, dayLabelPaint)
                    dateX += dayWidth
                }
            } else {
                for (i in 1 until dayCount + 2) {
                    // Label every 7 Days
                    if (i % 7 == 0) {
                        val label = formatDayLabel(startTime, i)
                        canvas.drawText(label, dateX, dateY, dayLabelPaint)
                    }
                    dateX += dayWidth
                }
            }

            // Draw markers
            for (point in points!!) {
                // Day index d is drawn d day widths from the left margin; value must be non-null
                // here.
                val centerX = leftMargin + dayWidth * point.value!!.toFloat()
                canvas.drawCircle(centerX, axis, tickRadius, createFillPaint(PointType.Medication))
                // The centred text is shifted down half a radius so it sits near the circle's
                // middle.
                canvas.drawText(point.label!!, centerX, axis + tickRadius / 2, markerPaint)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Redraws after layout whenever onMeasure queued labels.
        if (label_draw_queue!!.size > 0) {
            invalidate()
        }
    }

    /**
     * Converts an epoch milliseconds timestamp to a date label "dd-MMM"
     *
     * @param time the timestamp to convert
     * @param nSteps the label position; the date shown is 30 - nSteps days before the timestamp
     *
     * @return date label
     */
    fun formatDayLabel(time: Long, nSteps: Int): String {
        val targetDate = DateTime(time)

        // e.g. nSteps 30 gives the timestamp's own day, nSteps 7 the day 23 days earlier.
        val displayDate = targetDate.minusDays(30 - nSteps)

        // Return date label with specified format
        return displayDate.toString("dd-MMM")
    }

    /**
     * Converts an epoch milliseconds timestamp to the first letter of its weekday
     *
     * @param time the timestamp to convert
     * @param nSteps the label position; the date shown is 7 - nSteps days before the timestamp
     *
     * @return weekday label
     */
    fun formatWeekdayLabel(time: Long, nSteps: Int): String {
        val targetDate = DateTime(time)

        // nSteps 7 gives the timestamp's own day; only the first character of Joda's short weekday
        // name ("E") is returned.
        val displayDate = targetDate.minusDays(7 - nSteps)

        // Return date label with specified format
        return displayDate.toString("E")[0].toString()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val queue = ArrayList<Label>()
        label_draw_queue = queue
        // e.g. width 1000 px with no padding gives timelineWidth 900, leftMargin 80 and rightEdge
        // 980.
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        timelineWidth = contentWidth * CUSTOM_TIMELINE_WIDTH // Width percent reduction
        leftMargin = contentWidth * 0.08f
        rightEdge = timelineWidth + leftMargin
        // Right edge of the last label placed in each of three rows, starting near zero so a first
        // label fits any row.
        val rowBottomEdges = floatArrayOf(Float.MIN_VALUE, Float.MIN_VALUE, Float.MIN_VALUE)
        var x: Float?
        var label: String?
        var row = 1
        var rowIterator: Int

        // Allocate points to rows of the timeline and calculate the maximum number of rows
        if (points == null) {
            points = ArrayList()
        }

        if (points!!.size > 0) {
            for (point in points!!) {
                label = point.label
                x = point.value

                // Labels use positionForTime in both modes and are treated as textBounds wide,
                // centred on x.
                x = x?.let { positionForTime(it) }


                val labelLeft = x?.minus(textBounds.width() * 0.5f)
                val labelRight = x?.plus(textBounds.width() * 0.5f)

                // Allocate
                rowIterator = 0
                // First fit: a label goes into the first row whose right edge plus 10 px does not
                // pass its left edge; e.g. labels at x 100 then 105 land in rows 0 and 1.
                while (rowIterator < rowBottomEdges.size) {
                    if (rowBottomEdges[rowIterator] + 10 <= labelLeft!!) {
                        if (labelRight != null) {
                            rowBottomEdges[rowIterator] = labelRight
                        }
                        break
                    }
                    // row tracks rows rejected so far and sets the height; a label that fits no
                    // row gets y = 4 × rowHeight.
                    row = Math.max(row, rowIterator + 1)
                    rowIterator++
                }
                // Rows are rowHeight apart, the first one rowHeight below the axis.
                queue.add(Label(label ?: "", x ?: 0f, (rowIterator + 1) * rowHeight, dateLabelPaint, PointType.Medication))
            }
        }

        // Add space for row labels, row padding
        measuredHeight = dpToPx(30F) + row * rowHeight

        // Set measured dimensions
        setMeasuredDimension(width, Math.round(measuredHeight))
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.displayMetrics
        )
    }

    /**
     * Builds a white fill paint, new on each call.
     */
    private fun getCircleBGPaint(): Paint {

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE

        return paint
    }

    companion object {
        // How much of the available width is taken up by the timeline
        private val CUSTOM_TIMELINE_WIDTH = 0.9f
    }

    init {
        colors[PointType.Medication] = ContextCompat.getColor(activity, R.color.daily_cards_supplement_marker_less_alpha)

        // Default line paint
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1f
        linePaint.color = ContextCompat.getColor(activity, R.color.daily_cards_timeline_background)

        // Default label paints
        dayLabelPaint = createPaint(12f, R.color.grey_default, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        markerPaint = createPaint(12f, R.color.daily_cards_supplement_marker, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        dateLabelPaint = createPaint(10f, R.color.grey_default, Paint.Align.CENTER, "sans-serif", Typeface.NORMAL)
        leftLabelPaint = createPaint(10f, R.color.grey_default, Paint.Align.LEFT, "sans-serif", Typeface.NORMAL)
        rightLabelPaint = createPaint(10f, R.color.grey_default, Paint.Align.RIGHT, "sans-serif", Typeface.NORMAL)

        // Shadow paint
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.strokeWidth = 1f
        shadowPaint.color = ContextCompat.getColor(activity, R.color.FM_new_accent1)

        // Marker image for hourly mode; onDraw sets its bounds per point.
        tickDrawable = resources.getDrawable(R.drawable.med_tick_complete, null)

        // Taken at construction, so date labels stay the same on later redraws.
        startTime = System.currentTimeMillis()
    }
}
