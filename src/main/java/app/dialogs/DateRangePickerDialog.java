/*
 * Shows a date-range calendar and reports the chosen start and end times to a listener when Save
 * is tapped. The calendar listener keeps rangeSelected and the two millisecond fields in step.
 * Picking a first date clears the flag and greys the Save text; completing a range sets the flag,
 * colours Save and stores both times. Save does nothing until a full range exists, and setListener
 * must be called before then because onSaveClicked calls the listener directly.
 */
package app.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.prirovo.healthcare.R;

import java.util.Calendar;

public class DateRangePickerDialog extends DialogFragment {
    /**
     * True only while a complete range is picked. A new first-date tap resets it, so a half-chosen
     * range is never reported.
     */
    private boolean rangeSelected = false;
    /**
     * Start and end are epoch milliseconds taken from the calendar's Calendar values. Both stay 0
     * until a range is completed.
     */
    private long startMillis = 0;
    private long endMillis = 0;

    public interface OnRangeSelectedListener{
        /**
         * @param stTime Milliseconds when the start date is selected
         * @param enTime Milliseconds when the end date is selected
         */
        public void onRangeSelected(long stTime, long enTime);
    }

    private OnRangeSelectedListener listener;

    private void onSaveClicked(View v) {
        // Taps made before a full range exists are ignored, and the dialog stays open.
        if(rangeSelected) {
            listener.onRangeSelected(startMillis, endMillis);
            dismiss();
        }
    }

    private void onCancelClicked(View v){
        dismiss();
    }

    public void setListener(OnRangeSelectedListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_date_range_picker, container);

        TextView saveText = rootView.findViewById(R.id.tv_save);
        saveText.setOnClickListener(this::onSaveClicked);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);

        DateRangeCalendarView calendar = rootView.findViewById(R.id.date_range_calendar);
        calendar.setFonts(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        calendar.setCalendarListener( new DateRangeCalendarView.CalendarListener(){
            @Override
            public void onFirstDateSelected(Calendar date) {
                rangeSelected = false;
                // Greying the Save text signals that Save is inactive until a second date is
                // picked; the colour change in onDateRangeSelected reverses it.
                saveText.setTextColor(getResources().getColor(R.color.pinkish_grey));
            }

            @Override
            public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                rangeSelected = true;
                saveText.setTextColor(getResources().getColor(R.color.healthcare_primary));
                startMillis = startDate.getTimeInMillis();
                endMillis = endDate.getTimeInMillis();
            }
        });
        return rootView;
    }
}
