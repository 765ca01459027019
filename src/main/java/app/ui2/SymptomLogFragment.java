/*
 * Lets the user set severity values for a list of symptoms and save them as symptom log entries,
 * either as a new log or as an edit of a group that was logged together. The static factories pack
 * their options into the arguments Bundle. onCreate unpacks them and loads the existing group when
 * editing; onCreateView then fills the date and time fields and the symptom list. The calendar
 * field is shared by the pickers and by saveSymptoms, which runs on the log button, writes the
 * entries, and picks the next screen from the study, prevDestination and stored preferences.
 */
package app.ui2;

import app.ui.list.SymptomAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.DataTypes.SymptomLogFullEntry;
import com.prirovo.healthcare.LinkingScreenActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;
import app.chart.IntercomClient;

import app.data.SymptomLogAdapter;
import app.data.SymptomLogAdapter2;
import app.data.SymptomDao;

import app.dialogs.MixingGuideDialog;
import app.dialogs.SymptomLogDialog;

import app.notification.NotificationScheduler;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SymptomLogFragment extends Fragment {
    /**
     * Time the saved entries pertain to. It is set to now (plus daysOffset) or to the edited
     * group's time in onCreateView, replaced whole by applyDate and applyTime, and read by
     * saveSymptoms.
     */
    private Calendar calendar;
    private RecyclerView recyclerView;
    SymptomAdapter logAdapter;
    /**
     * True only when onCreate found a group for the logged time; it sends saveSymptoms down the
     * update path instead of the insert path.
     */
    private boolean hasExistingEntries = false;
    private int daysOffset = 0;
    /**
     * Screen that opened this one, never null after onCreate. "BreathActivity" unlocks the
     * follow-up screens in saveSymptoms, and any non-empty value makes saving dismiss the parent
     * menu.
     */
    private String prevDestination = "";

    private Boolean returnToDailyCard = false;
    /**
     * The group being edited, in the order onCreateView turns into the adapter's list;
     * saveSymptoms pairs entry i with list item i.
     */
    private List<SymptomLogFullEntry> existingEntries = new ArrayList<>();

    private app.data.SymptomAdapter symptomStore;
    boolean showCustomButton = true;

    /**
     * Kept only in this field, not in the arguments Bundle. saveSymptoms calls it in place of
     * refreshing MainActivity.
     */
    private SymptomLogAdapter2.SymptomDeleteListener completionCallback = null;

    public static SymptomLogFragment newInstance(
            int daysOffset,
            String prevDestination,
            boolean returnToDailyCard){
        SymptomLogFragment symptomLogFragment = new SymptomLogFragment();

        Bundle b = new Bundle();
        b.putInt("days offset", daysOffset);
        b.putString("prev destination", prevDestination);
        b.putBoolean("return to daily card", returnToDailyCard);
        symptomLogFragment.setArguments(b);
        return symptomLogFragment;
    }

    /**
     * Opened from the daily card with no prevDestination, which onCreate turns into "", so the
     * parent menu is dismissed after saving.
     */
    public static SymptomLogFragment newInstanceFromCard(
            int daysOffset,
            SymptomLogAdapter2.SymptomDeleteListener completionCallback) {
        SymptomLogFragment fragment = new SymptomLogFragment();
        Bundle b = new Bundle();
        b.putInt("days offset", daysOffset);
        b.putBoolean("return to daily card", true);
        fragment.setArguments(b);
        fragment.completionCallback = completionCallback;
        return fragment;
    }

    /**
     * Only the logged time is passed, so daysOffset stays 0 and onCreate tries to load the group
     * logged at that moment for editing.
     */
    public static SymptomLogFragment newInstanceForLogged(long logged_on, SymptomLogAdapter2.SymptomDeleteListener completionCallback) {
        SymptomLogFragment fragment = new SymptomLogFragment();
        Bundle b = new Bundle();
        b.putLong("symptom_logged_on", logged_on);
        fragment.setArguments(b);
        fragment.completionCallback = completionCallback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("viewed_log_symptom_screen");

        Bundle b = getArguments();
        if(b != null){
            prevDestination = b.getString("prev destination");
            daysOffset = b.getInt("days offset");
            returnToDailyCard = b.getBoolean("return to daily card");
            // getLong gives 0 when the key is absent, so 0 means a new log rather than an edit.
            long logged_on = b.getLong("symptom_logged_on");
            HostActivity activity = (HostActivity) getActivity();
            if(logged_on != 0) {
                SymptomDao slr = new SymptomDao(activity);
                SymptomLogFullEntry cs = slr.getEntryByLoggedMs(activity.getUserId(), logged_on);
                // saveSymptoms spaces a group's entries 10 ms apart in pertains_to, so a 100 ms
                // window on each side of the found entry gathers its neighbours. For example, a
                // group at P, P + 10 and P + 20 found through P + 10 gives the range P − 90 to P +
                // 110, which holds all three.
                if (cs != null) {
                    // Editing an existing log: load every entry logged together with it
                    existingEntries = slr.getFullEntries(activity.getUserId(),
                            cs.pertains_to - 100, cs.pertains_to + 100);
                    hasExistingEntries = (existingEntries.size() > 0) ? true : false;
                    showCustomButton = !hasExistingEntries;
                }
            }
        }

        // getString returns null when the key is absent, as with the two other factories; "" keeps
        // the equals and isEmpty calls in saveSymptoms from throwing.
        if (prevDestination == null) {
            prevDestination = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_symptom_log,
                container, false);

        HostActivity activity = (HostActivity) getActivity();
        EditText date = (EditText) rootView.findViewById(R.id.symptom_log_date);
        LinearLayout timeDateLayout = (LinearLayout) rootView.findViewById(R.id.time_date_layout);
        TextView tvTime = (TextView) rootView.findViewById(R.id.symptom_time_text);
        TextView tvSymptomLogHeading=(TextView)rootView.findViewById(R.id.symptom_heading);
        EditText time = (EditText) rootView.findViewById(R.id.symptom_log_time);

        Button log = (Button) rootView.findViewById(R.id.symptom_log_button);
        View severityIndicator = rootView.findViewById(R.id.severity_indicator);
        TextView tv = rootView.findViewById(R.id.tv_no_symptom);

        TextView tvLogSymptom6wp = rootView.findViewById(R.id.include_space_log_symptom_6wp);
        // The walkthrough hint starts hidden and is shown below only at walkthrough step 5.
        tvLogSymptom6wp.setVisibility(View.GONE);

        boolean format24Hour = DateFormat.is24HourFormat(getContext());

        Calendar c;

        recyclerView = rootView.findViewById(R.id.rv);

        // Reset to now each time the view is built, so a date or time picked earlier is lost when
        // the view is recreated.
        calendar = GregorianCalendar.getInstance();

        AnalyticsLogger.logEvent("Viewed Log Symptom Screen");

        // consumeFirstTimeFlag runs first, so the first-time flag is used up on the first visit
        // even when prevDestination is empty and no prompt appears.
        if (consumeFirstTimeFlag()
                && !prevDestination.equals("")) {
            showPromptDialog();
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Returned from Symptom Log so do not reload.", 0);
        editor.apply();

        // For example, −1 moves the calendar to this time yesterday and writes that date and time
        // into the fields; with 0 the fields keep their layout text.
        if (daysOffset != 0) {
            calendar.add(Calendar.DATE, daysOffset);
            c = calendar;
            date.setText(AppUtils.formatDate(c));
            time.setText(formatTime(c));
        }

        date.setOnClickListener(v -> showDatePicker(date, v));
        time.setOnClickListener(v -> showTimePicker(time, format24Hour, v));
        symptomStore = new app.data.SymptomAdapter(activity, -1);
        List<Symptom> symptoms;

        // Edit path: the time comes from the group's first entry, and the list is built in
        // existingEntries order so that positions match the index that saveSymptoms uses.
        if (hasExistingEntries) {
            c=Calendar.getInstance();
            c.setTimeInMillis(existingEntries.get(0).pertains_to);
            time.setText(formatTime(c));
            date.setText(AppUtils.formatDate(c));
            calendar.setTimeInMillis(existingEntries.get(0).pertains_to);
            showCustomButton = false;
            symptoms = new ArrayList<>();

            for (SymptomLogFullEntry e : existingEntries) {
                symptoms.add(e.toSymptom());
            }

        } else {
            String study_name = AppUtils.getStudyName();

            // Study mode hides the date and time fields, so the entries pertain to the calendar's
            // current value; the custom-symptom link is hidden as well.
            if (AppUtils.isSymptomTracking() &&
                    (AppUtils.isSetupComplete(getContext()) ||
                        study_name.equals("Johns Hopkins Medicine") ||
                        study_name.equals("GASSI Study"))) {
                date.setVisibility(View.GONE);
                time.setVisibility(View.GONE);
                tvSymptomLogHeading.setText("Set your symptom levels");
                symptoms = symptomStore.getDefaultSymptomsForStudy();
                showCustomButton = false;

            } else {
                symptoms = symptomStore.getDisplaySymptoms();
            }

            // Each value is pre-filled from what is stored between the calendar time and getDayEnd
            // of it. For example, at 14:30 only values from 14:30 to the end of that day count,
            // not those from earlier that day.
            for (Symptom s : symptoms) {
                long startTime = calendar.getTimeInMillis();
                long endTime = AppUtils.getDayEnd(calendar.getTimeInMillis());
                s.value = symptomStore.getSymptomValue(s.symptom_created_on, startTime, endTime);
            }
        }

        TextView tvCustom = (TextView) rootView.findViewById(R.id.tv_custom_symptom);
        tvCustom.setVisibility(showCustomButton ? View.VISIBLE : View.GONE);
        tvCustom.setOnClickListener(v -> openCustomSymptomEditor(v));
        // At walkthrough step 3, a parent LogMenuSheet is asked to show symptom logging; any other
        // parent is ignored.
        if (sharedPreferences.getInt("6wp walkthrough steps", -1) == 3) {
            Fragment parent = getParentFragment();
            if (parent instanceof LogMenuSheet) {
                ((LogMenuSheet) parent).showSymptomLogging();
            }
        }

        if (sharedPreferences.getInt("6wp walkthrough steps", -1) == 5) {
            tvLogSymptom6wp.setVisibility(View.VISIBLE);
        } else {
            tvLogSymptom6wp.setVisibility(View.GONE);
        }

        severityIndicator.setVisibility(symptoms.size() > 0 ? View.VISIBLE : View.GONE);
        tv.setVisibility(symptoms.size() > 0 ? View.GONE : View.VISIBLE);

        logAdapter = new SymptomAdapter(activity, symptoms);
        recyclerView.setAdapter(logAdapter);
        recyclerView.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The list jumps to its last item and, 500 ms later, smooth-scrolls back to the top; the
        // Handler posts on the thread running onCreateView.
        recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            smoothScrollToTop(layoutManager);
        }, 500);

        log.setOnClickListener(v -> {
            saveSymptoms(activity, sharedPreferences, v);
        });
        return rootView;
    }

    /**
     * Dismisses the dialog and starts MainActivity again; the host must be a MainActivity, or the
     * cast throws.
     */
    private void goToMainActivity(
            HostActivity activity,
            DialogInterface dialog,
            int which) {
        dialog.dismiss();
        MainActivity mainActivity = (MainActivity) activity;
        Intent intent = new Intent(mainActivity, MainActivity.class);
        startActivity(intent);
    }

    private void saveSymptoms(
            HostActivity activity,
            SharedPreferences sharedPreferences,
            View v
    ) {
        AnalyticsLogger.logEvent("logged_symptom");

        // Parallel lists in adapter order, so index i of each one describes the same symptom.
        List<Long> symptom_created_on = new ArrayList<>();
        List<Float> symptom_score = new ArrayList<>();

        for (Symptom s: logAdapter.getSymptoms()) {
            symptom_created_on.add(s.symptom_created_on);
            symptom_score.add(s.value);
        }

        long pertains_to = calendar.getTimeInMillis();
        // Entry i gets logged_on + i·10 and pertains_to + i·10, so three symptoms at P get P, P +
        // 10 and P + 20. The edit lookup in onCreate depends on this spacing.
        long logged_on = System.currentTimeMillis();

        // The edit path runs over existingEntries.size() and reads the lists at the same index, so
        // the adapter must still hold at least that many symptoms, in the order they were built.
        if (hasExistingEntries) {
            SymptomLogAdapter slh = new SymptomLogAdapter((MainActivity) activity);
            for (int i = 0; i < existingEntries.size(); i++) {
                SymptomLogEntry sle =
                        new SymptomLogEntry(
                                activity.getUserId(),
                                logged_on + i * 10,
                                pertains_to + i * 10,
                                symptom_created_on.get(i),
                                symptom_score.get(i));
                // Each old row, found by its uid and its original logged_on, is replaced by the
                // new entry; all changes are uploaded once, after the loop.
                slh.updateEntry(existingEntries.get(i).uid,
                        existingEntries.get(i).logged_on, sle);
            }

            slh.uploadUpdatedEntries();

        } else {
            SymptomDao slr = new SymptomDao(activity);
            for (int i = 0; i < symptom_created_on.size(); i++) {
                SymptomLogEntry sle =
                        new SymptomLogEntry(
                                activity.getUserId(),
                                logged_on + i * 10,
                                pertains_to + i * 10,
                                symptom_created_on.get(i),
                                symptom_score.get(i));
                slr.insertEntry(sle, false);
            }

            slr.uploadPending();

            // Notifications are rescheduled and an Intercom event with no attributes is logged
            // only for new logs, not for edits.
            NotificationScheduler.initAll((HostActivity) getActivity());

            HashMap<String, Object> userAttributes = new HashMap<>();
            IntercomClient.getInstance(getActivity().getApplication())
                    .logEventWithData("Logged symptom", userAttributes);
        }

        String study_name = AppUtils.getStudyName();

        // Only the first matching branch runs. This one needs symptom tracking, a stored ctid of
        // exactly 0 (an absent key reads as −1), arrival from BreathActivity and a new log.
        if (AppUtils.isSymptomTracking()
                && (getCustomTypeId() == 0)
                && (prevDestination.equals("BreathActivity"))
                && !hasExistingEntries) {

            // One named study gets a message with the challenge label, whose button reopens
            // MainActivity; other studies get a mixing guide that cannot be cancelled.
            if (study_name.equals("GASSI Study")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Great! Please now consume the " +
                                ((MainActivity) activity).getChallengeLabel())
                        .setPositiveButton(R.string.exhalationEndDone, (dialog, which) ->
                                goToMainActivity(activity, dialog, which));
                builder.show();
            } else {
                DialogFragment mixingGuide = new MixingGuideDialog();
                mixingGuide.setCancelable(false);
                AppUtils.showFragmentDialog((MainActivity) activity, mixingGuide);
            }

        } else if (!sharedPreferences.getBoolean("show user goal fragment", false)
                && prevDestination.equals("BreathActivity")
                && !study_name.equals("Johns Hopkins Medicine") && !study_name.equals("GASSI Study")) {
            // Reached when the goal flag is false or absent, the screen came from BreathActivity
            // and neither named study applies; MainActivity is started with GoalsFragment to load.
            MainActivity mainActivity = (MainActivity) activity;
            Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.putExtra("frag to load", "GoalsFragment");
            mainActivity.startActivity(intent);

        } else if (sharedPreferences.getInt("protection guide display state", -1) == 0
                && prevDestination.equals("BreathActivity")) {
            // State 0 is moved to 1 before the guidelines open, so this branch fires only once.
            sharedPreferences.edit().putInt("protection guide display state", 1).apply();
            MainActivity mainActivity = (MainActivity) activity;
            Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.putExtra("frag to load","ProtectionGuidelinesFragment");
            mainActivity.startActivity(intent);

        } else {
            // A callback from the card or logged-entry factories takes the place of refreshing
            // MainActivity.
            if (completionCallback != null) {
                completionCallback.onDeleted();
            } else {
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).refreshCurrentFragment();
            }
            // The parent must be a LogMenuSheet or null, because the cast throws for any other
            // type. It is reset, and it is dismissed when the screen was opened with a callback, a
            // prevDestination or from the daily card.
            LogMenuSheet menu = (LogMenuSheet) getParentFragment();
            if (menu != null) {
                menu.resetMenu();

                if (completionCallback != null
                        || !prevDestination.isEmpty()
                        || returnToDailyCard) {
                    menu.dismiss();
                }
            }
        }

        // Checked after whichever branch ran above, so at walkthrough step 7 the linking screen is
        // started on top of it.
        if (sharedPreferences.getInt("6wp walkthrough steps", -1) == 7) {
            Intent linkingScreenIntent = new Intent(getContext(), LinkingScreenActivity.class);
            linkingScreenIntent.putExtra("linking screen to load", "Finished log symptom tutorial 6wp");
            startActivity(linkingScreenIntent);
        }
    }

    /**
     * 1000 / densityDpi ms per pixel is forty times slower than LinearSmoothScroller's default of
     * 25 / densityDpi; at 440 dpi this is about 2.3 ms per pixel.
     */
    private void smoothScrollToTop(LinearLayoutManager manager) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 1000f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(0);
        manager.startSmoothScroll(smoothScroller);
    }

    private void openCustomSymptomEditor(View v) {
        Fragment parent = getParentFragment();
        if (parent instanceof LogMenuSheet) {
            ((LogMenuSheet) parent).showSymptomLogging();
        }
    }

    private void showTimePicker(EditText time, boolean format24Hour, View v) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                (timePicker, hour, minute) -> applyTime(time, timePicker, hour, minute),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), format24Hour);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Keeps the date and sets the picked time, with seconds and milliseconds at 0. For example,
     * 14:30:45.123 with 09:05 picked becomes 09:05:00.000 on the same day.
     */
    private void applyTime(EditText time, TimePicker timePicker, int hour, int minute) {
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                hour, minute);
        time.setText(formatTime(calendar));
    }

    private void showDatePicker(EditText date, View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, day) -> applyDate(date, datePicker, year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Keeps the hour and minute and zeroes the seconds; the month is 0-based both from the picker
     * and in GregorianCalendar.
     */
    private void applyDate(EditText date, DatePicker date_picker, int year, int month, int day) {
        calendar = new GregorianCalendar(year, month, day,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        date.setText(AppUtils.formatDate(calendar));
    }

    /**
     * Follows the device's 24-hour setting, so 14:05 prints as "14:05" or as "2:05 PM".
     */
    private String formatTime(Calendar calendar) {
        SimpleDateFormat formatter = DateFormat.is24HourFormat(getContext()) ?
                new SimpleDateFormat("HH:mm", Locale.US) : new SimpleDateFormat("h:mm aa", Locale.US);
        return formatter.format(calendar.getTime());
    }

    private int getCustomTypeId() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("ctid", -1);
    }

    /**
     * True only until the first call, which clears the stored flag, so every later call returns
     * false.
     */
    private boolean consumeFirstTimeFlag() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean first_time = sharedPreferences.getBoolean("symptom log 1st time", true);
        if (first_time) {
            sharedPreferences.edit().putBoolean("symptom log 1st time", false).apply();
        }
        return first_time;
    }

    /**
     * Runs only when the activity's state is not saved, since a transaction after that throws. It
     * pops the back stack down to the "root fragment" entry and keeps that entry, then removes any
     * fragment tagged "dialog" and shows a new SymptomLogDialog in the same transaction.
     */
    private void showPromptDialog() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            fm.popBackStack("root fragment", 0);
            FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            if (!SymptomLogDialog.newInstance().isAdded()) {
                SymptomLogDialog.newInstance().show(ft, "dialog");
            }
        }
    }
}
