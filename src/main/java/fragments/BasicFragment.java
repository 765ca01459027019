/*
 * Shows one step of the clinical flow activity below its title and, on the scheduling step,
 * collects a date and time. onCreateView wires the pickers and renders the activity's current
 * step. The activity can call showStep later as the step changes, and reads the user's choice
 * through getSelectedDate. The dateChosen flag, set by either picker's listener, is what lets
 * getSelectedDate return a value.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.ClinicalFlowActivity;
import com.prirovo.healthcare.R;

import java.util.Calendar;

/**
 * The content of a clinical flow step under its title: the date and time pickers when the test
 * is scheduled, the scheduled time around test day, the preparation checklist.
 */
public class BasicFragment extends Fragment {
    private TextView stepText;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Stays false until either picker changes, so the untouched default of now is not taken as a
     * choice.
     */
    private boolean dateChosen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinical_basic, container, false);
        stepText = view.findViewById(R.id.clinical_step_text);
        datePicker = view.findViewById(R.id.clinical_date_picker);
        timePicker = view.findViewById(R.id.clinical_time_picker);
        Calendar now = Calendar.getInstance();
        // One second before now keeps today selectable while earlier days are blocked.
        datePicker.setMinDate(now.getTimeInMillis() - 1000);
        // Starts on today; the change listener sets dateChosen when the user moves the date.
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                (picker, year, month, day) -> dateChosen = true);
        timePicker.setOnTimeChangedListener((picker, hour, minute) -> dateChosen = true);
        // The flow may have moved on before this view existed.
        ClinicalFlowActivity flow = (ClinicalFlowActivity) getActivity();
        if (flow != null) {
            showStep(flow.getStep());
        }
        return view;
    }

    /**
     * Returns early before onCreateView has found the views; onCreateView then renders the current
     * step itself.
     */
    public void showStep(ClinicalFlowActivity.FlowStep step) {
        if (stepText == null) {
            return;
        }
        boolean scheduling = step == ClinicalFlowActivity.FlowStep.scheduleTest;
        datePicker.setVisibility(scheduling ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(scheduling ? View.VISIBLE : View.GONE);
        ClinicalFlowActivity flow = (ClinicalFlowActivity) getActivity();
        // -1 stands for no scheduled time, also used when the fragment has no activity, and gives
        // empty text below.
        long scheduledOn = flow == null ? -1L : flow.getChallengeScheduledTime();
        switch (step) {
            case scheduleTest:
                stepText.setText(R.string.clinical_step_schedule_text);
                break;
            case scheduleDone:
            case testDay:
            case missedTest:
                stepText.setText(scheduledOn == -1L ? "" : getString(R.string.clinical_step_scheduled_text,
                        AppUtils.formatChallengeDate(scheduledOn) + " " + AppUtils.formatTime(scheduledOn)));
                break;
            case prepChecklist:
                stepText.setText(getString(R.string.PG_prep_checklist_reduced_1) + "\n\n"
                        + getString(R.string.PG_prep_checklist_reduced_2) + "\n\n"
                        + getString(R.string.PG_prep_checklist_reduced_3) + "\n\n"
                        + getString(R.string.PG_prep_checklist_reduced_4));
                break;
            default:
                stepText.setText("");
                break;
        }
    }

    /**
     * The day and time picked on the schedule step, or null while the user has picked none.
     */
    public Calendar getSelectedDate() {
        // Null before the view exists or while neither picker was touched. Seconds and
        // milliseconds are zeroed, so the value is exactly the picked minute.
        if (datePicker == null || !dateChosen) {
            return null;
        }
        Calendar chosen = Calendar.getInstance();
        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        chosen.set(Calendar.MILLISECOND, 0);
        return chosen;
    }
}
