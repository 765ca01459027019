// Stand-in for archit's DateRangeCalendarView (CalendarDateRangePicker, not served here): a month calendar with
// previous/next buttons. The first tap on a day starts a range, the second tap ends it; the listener hears both.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DateRangeCalendarView extends LinearLayout {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private final Calendar month = Calendar.getInstance();
    private final List<TextView> textViews = new ArrayList<>();
    private CalendarListener listener;
    private Typeface typeface;
    private Calendar startDate;
    private Calendar endDate;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    /**
     * This stub reads none of the library's own layout attributes for colours and text styles; the
     * AttributeSet only goes to the super constructor.
     */
    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(month);
        build();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setFonts(Typeface typeface) {
        this.typeface = typeface;
        for (TextView view : textViews) {
            view.setTypeface(typeface);
        }
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private TextView text(String s) {
        TextView view = new TextView(getContext());
        view.setText(s);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        textViews.add(view);
        return view;
    }

    /**
     * This stub draws no row of weekday names, unlike the library's calendar, which shows one
     * above the days.
     */
    private void build() {
        removeAllViews();
        textViews.clear();
        LinearLayout header = new LinearLayout(getContext());
        TextView previous = text("<");
        previous.setOnClickListener(v -> {
            month.add(Calendar.MONTH, -1);
            build();
        });
        TextView title = text(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        TextView next = text(">");
        next.setOnClickListener(v -> {
            month.add(Calendar.MONTH, 1);
            build();
        });
        header.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f));
        header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(header);

        Calendar day = (Calendar) month.clone();
        int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -lead);
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(getContext());
            for (int col = 0; col < 7; col++) {
                final Calendar date = (Calendar) day.clone();
                boolean inMonth = date.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                TextView cell = text(inMonth ? String.valueOf(date.get(Calendar.DAY_OF_MONTH)) : "");
                if (inMonth) {
                    cell.setOnClickListener(v -> onDayClicked(date));
                    if (isSelected(date)) {
                        cell.setBackgroundColor(0xFF9AD0F5);
                    }
                }
                week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            addView(week);
        }
    }

    private boolean isSelected(Calendar date) {
        if (startDate == null) {
            return false;
        }
        if (endDate == null) {
            return date.equals(startDate);
        }
        return !date.before(startDate) && !date.after(endDate);
    }

    private void onDayClicked(Calendar date) {
        if (startDate == null || endDate != null || date.before(startDate)) {
            startDate = date;
            endDate = null;
            build();
            if (listener != null) {
                listener.onFirstDateSelected(startDate);
            }
        } else {
            endDate = date;
            build();
            if (listener != null) {
                listener.onDateRangeSelected(startDate, endDate);
            }
        }
    }
}
