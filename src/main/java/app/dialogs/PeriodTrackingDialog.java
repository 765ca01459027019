/*
 * Logs a new period, or edits an existing one, as a start date plus a duration in days; it can
 * also switch period tracking off. The factory methods pack the day offset, the edit flag and, for
 * edits, the original created_on and duration into arguments, and onCreate unpacks them.
 * onCreateView seeds the shared calendar field from today plus the offset, and the date picker
 * replaces that calendar. On save the calendar is cut to the start of the day and checked by
 * isOverlapping against stored periods. The period is then either rewritten through
 * PeriodLogUpdater or logged through logPeriod.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;
import app.chart.ToastPresenter;

import app.data.PeriodLogAdapter;
import app.data.PeriodLogUpdater;

import app.ui2.FragmentHost;
import app.ui2.ReviewPrompter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class PeriodTrackingDialog extends DialogFragment {

    private boolean editMode ;

    private int daysOffset;
    private Calendar calendar;
    /**
     * In edit mode, this is the created_on of the record being edited. It excludes that record
     * from the overlap check and identifies it in savePeriod.
     */
    private long loggedOn;
    private int duration;

    /**
     * Expects calendar to hold periodDate on entry, and moves only a copy of it. Example: for day
     * D and duration 5, TO is D+5 and FROM is D-10. Shows a toast and returns true when the new
     * period collides with a stored one.
     */
    private boolean isOverlapping(FragmentHost activity, long periodDate, int duration){
        Calendar calendar = (Calendar) this.calendar.clone();
        calendar.add(Calendar.DAY_OF_MONTH,  duration);
        long SELECTED_DATE_TO = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -10 - duration);
        long SELECTED_DATE_FROM = calendar.getTimeInMillis();
        PeriodLogAdapter p = new PeriodLogAdapter(activity);
        // The first query finds stored periods that start inside the new period's span; any hit
        // counts as an overlap. The second looks back 10 days for earlier periods that might still
        // be running on periodDate.
        List<Period> periodList = p.getPeriodsInRange(getUserId(),periodDate,SELECTED_DATE_TO);
        List<Period> periodList2 = p.getPeriodsInRange(getUserId(),SELECTED_DATE_FROM,periodDate);
        // Only the first record matching loggedOn is removed from each list, so an edited period
        // is not compared against itself.
        if(editMode){
            for(int i = 0 ; i<periodList.size();++i){
                if(loggedOn == periodList.get(i).created_on){
                    periodList.remove(i);
                    break;
                }
            }

            for(int i = 0 ; i< periodList2.size();++i){
                if(loggedOn == periodList2.get(i).created_on){
                    periodList2.remove(i);
                    break;
                }
            }
        }
        boolean areOverlapping = false;
        for(int i = 0; i< periodList2.size();++i){
            long getPertainsTo = periodList2.get(i).pertains_to;
            // Whole days between an earlier start and the new start, truncated. An earlier period
            // starting 3 days before with duration 5 gives 3 < 5, which is an overlap.
            long lastPeriod = (periodDate-getPertainsTo);
            long lastPeriodDays = lastPeriod/86400000L;
            int periodDuration = periodList2.get(i).duration;
            if(lastPeriodDays<periodDuration)
                areOverlapping = true;
        }
        if(periodList.size()>0 || areOverlapping){
            Toast.makeText(getActivity(),getResources().getString(R.string.toast_period_overlapping),Toast.LENGTH_LONG).show();
            return true;
        }
        return  false;
    }
    /**
     * Keeps the previous hour and minute. onSave later cuts the time to the start of the day
     * anyway.
     */
    private void onDateSet(EditText td, DatePicker datePicker, int year, int month, int day) {
        // save calendar info back into the calendar object
        calendar = new GregorianCalendar(year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) );
        // update text edit text
        td.setText(AppUtils.formatDate(calendar));
    }

    private void showDatePicker(EditText td, View btn) {
        DatePickerDialog datePicker = new DatePickerDialog(getContext(),
                (datePicker1, year, month, day) -> onDateSet(td, datePicker1, year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setTitle("Select Date");
        // Capping at the current time keeps future dates out of the picker.
        datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePicker.show();
    }

    /**
     * An empty duration makes the button do nothing; no toast is shown.
     */
    private void onSave(EditText duration, MainActivity ma, FragmentHost activity, View view) {
        if (!duration.getText().toString().isEmpty()) {
            // Cutting to the start of the day lets overlap arithmetic and stored dates compare
            // whole days.
            calendar = AppUtils.startOfDay(calendar);
            long DateCalender = calendar.getTimeInMillis();
            int durationValue =  Integer.parseInt(duration.getText().toString());
            if(editMode){
                PeriodLogUpdater p = new PeriodLogUpdater(ma);
                // The updated record gets a fresh created_on, while the old loggedOn is passed
                // alongside it to savePeriod.
                long createdOn = System.currentTimeMillis();
                Period period = new Period(this.getUserId(), createdOn, DateCalender, durationValue);
                // The dialog stays open when an overlap is found, so the user can change the date
                // or duration.
                if(!isOverlapping(activity,DateCalender,durationValue)){
                    p.savePeriod(this.getUserId(), loggedOn, period);
                    p.uploadUpdatedPeriods();
                    new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_period_updated),Toast.LENGTH_LONG)
                            .show(ma);
                    if (activity instanceof MainActivity)
                        ((MainActivity) activity).refreshCurrentFragment();
                    dismiss();
                }
            }else {
                if(!isOverlapping(activity,DateCalender,durationValue)){
                    logPeriod(activity,DateCalender,durationValue);
                    dismiss();
                }
            }
        }
    }

    /**
     * Only clears the preference and refreshes the screen; stored periods are left as they are.
     */
    private void onTrackingOff(FragmentHost activity, View view) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("track period", false)
                .apply();
        if (activity instanceof MainActivity)
            ((MainActivity) activity).refreshCurrentFragment();
        dismiss();
    }

    /**
     * Builds the adapter from the new period's values and uploads, then notifies the review
     * prompter and refreshes the host screen.
     */
    private void logPeriod(FragmentHost activity, long periodDate, int duration) {
        AnalyticsLogger.logEvent("logged_period");
        long createdOn = System.currentTimeMillis();
        PeriodLogAdapter p =
                new PeriodLogAdapter(activity, getUserId(), createdOn, periodDate, duration);
        p.uploadPeriods();
        ReviewPrompter.getInstance(getActivity()).onAppOpened();
        if (activity instanceof MainActivity)
            ((MainActivity) activity).refreshCurrentFragment();
    }


    public static PeriodTrackingDialog newEditInstance(int offset, long created_on, int duration){
        PeriodTrackingDialog p = new PeriodTrackingDialog();
        Bundle args = new Bundle();
        args.putInt("days offset",offset);
        args.putLong("logged on", created_on);
        args.putInt("duration", duration);
        args.putBoolean("edit mode", true);
        p.setArguments(args);
        return p;
    }

    /**
     * No duration or logged on is stored, so onCreate reads 0 for both.
     */
    public static PeriodTrackingDialog newInstance(int offset){
        PeriodTrackingDialog p = new PeriodTrackingDialog();
        Bundle args = new Bundle();
        args.putInt("days offset",offset);
        args.putBoolean("edit mode",false);
        p.setArguments(args);
        return p;
    }
    /**
     * Returns -1 when no uid has been stored.
     */
    public int getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
                .getInt("uid", -1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {
            editMode = getArguments().getBoolean("edit mode");
            daysOffset = getArguments().getInt("days offset");
            duration = getArguments().getInt("duration");
            loggedOn = getArguments().getLong("logged on");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_period_dialog");
        View view = inflater.inflate(R.layout.dialog_period_tracking, container, false);
        FragmentHost activity = ((FragmentHost) getActivity());
        // The host activity is cast to both FragmentHost and MainActivity, so it must be both.
        MainActivity ma = (MainActivity) getActivity();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        EditText lastPeriodDate = view.findViewById(R.id.last_period_et);
        EditText periodDuration = view.findViewById(R.id.period_duration_et);
        Button periodDialogButton = view.findViewById(R.id.period_dialog_button);
        TextView periodDialogButton2 = view.findViewById(R.id.period_dialog_button_2);
        // The calendar keeps the current time of day. An offset of -3 shows the date three days
        // ago.
        calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysOffset);
        lastPeriodDate.setText(AppUtils.formatDate(calendar));
        // In edit mode the stored duration is prefilled, but the date still comes from the offset.
        if(editMode){
            periodDuration.setText(Integer.toString(duration));
            periodDialogButton.setText(R.string.period_tracker_button_text_update);
        }else {
            periodDialogButton.setText(R.string.period_tracker_button_text);
        }
        lastPeriodDate.setOnClickListener(v -> showDatePicker(lastPeriodDate, v));

        periodDialogButton.setOnClickListener(view1 -> onSave(periodDuration, ma, activity, view1));
        periodDialogButton2.setOnClickListener(view1 -> onTrackingOff(activity, view1));
        return view;
    }
}
