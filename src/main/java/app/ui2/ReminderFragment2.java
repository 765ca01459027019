/*
 * Shows one of three reminder screens, chosen by a one-based section number argument. Only the
 * second screen has logic: it reads the user's stored answer to question 23 as a comma-separated
 * list of meal types. For each of Breakfast, Lunch, Dinner and Snack that it finds, it shows a row
 * whose time field opens a TimePickerDialog. Showing a row sets that meal's "not set" flag in
 * default preferences; picking a time clears the flag, stores the formatted time and hides the
 * balloon tip. All four pickers share one Calendar field, so each dialog opens at the last time
 * picked for any meal, or at the time the view was built.
 */
package app.ui2;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.R;

import java.util.Calendar;

import app.data.AnswerRepository;
import app.util.ArrayHelper;

public class ReminderFragment2  extends Fragment {

    /**
     * Shared by all four pickers and created in onCreateView only on the second screen when at
     * least one row is shown. For example, picking 7:30 for breakfast makes the lunch picker open
     * at 7:30 too.
     */
    private Calendar calendar;

    public ReminderFragment2() {
    }

    /**
     * Expects 1, 2 or 3; onCreateView subtracts one to choose the screen.
     */
    public static ReminderFragment2 newInstance(int sectionNumber) {
        ReminderFragment2 fragment = new ReminderFragment2();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reminders_6wp, container, false);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once when the view is built and passed to every picker.
        boolean is24HoursFormat = DateFormat.is24HourFormat(getContext());
        sharedPreferences.getInt("uid", -1);

        final LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.reminders_screen1);
        final LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.reminders_screen2);
        final LinearLayout screen3 = (LinearLayout) rootView.findViewById(R.id.reminders_screen3);

        final RelativeLayout breakfastReminderLayout = (RelativeLayout) rootView.findViewById(R.id.breakfast_reminder);
        final RelativeLayout lunchReminderLayout = (RelativeLayout) rootView.findViewById(R.id.lunch_reminder);
        final RelativeLayout dinnerReminderLayout = (RelativeLayout) rootView.findViewById(R.id.dinner_reminder);
        final RelativeLayout snackReminderLayout = (RelativeLayout) rootView.findViewById(R.id.snack_reminder);

        final EditText breakfastReminderTimeET = (EditText) rootView.findViewById(R.id.breakfast_reminder_time);
        final EditText lunchReminderTimeET = (EditText) rootView.findViewById(R.id.lunch_reminder_time);
        final EditText dinnerReminderTimeET = (EditText) rootView.findViewById(R.id.dinner_reminder_time);
        final EditText snackReminderTimeET = (EditText) rootView.findViewById(R.id.snack_reminder_time);

        // Hidden by whichever save method runs first, and not shown again here.
        final RelativeLayout balloonTip = (RelativeLayout) rootView.findViewById(R.id.balloon_tip);

        // Section numbers start at 1; the zero-based value selects the screen
        int screenNum = getArguments().getInt("section_number");
        // Logs the zero-based index; for example, section 2 logs 1.
        Log.d("FM", "\u2660 Section " + (screenNum-1));
         // Section 1 shows only the first screen; a value outside 1 to 3 leaves every screen's
         // visibility as the layout sets it.
         if (screenNum-1 == 0) {
             screen1.setVisibility(View.VISIBLE);
             screen2.setVisibility(View.GONE);
             screen3.setVisibility(View.GONE);
        }
        else if (screenNum-1 == 1) {
             // Section 2 shows only the meal-time screen.
             screen1.setVisibility(View.GONE);
             screen2.setVisibility(View.VISIBLE);
             screen3.setVisibility(View.GONE);

            // requireActivity throws IllegalStateException if the fragment is not attached, and
            // the cast requires a HostActivity host.
            AnswerRepository a_r = new AnswerRepository((HostActivity) requireActivity());
            Answer answer = a_r.getAnswerByQuestion(((HostActivity) requireActivity()).getUserId(), 23);

            String mealType[];
            try {
                // Meal types chosen by the user; falls back to Breakfast, Lunch and Dinner
                mealType = answer.answer.split("\\s*,\\s*");
            } catch (Exception e) {
                // Any exception, such as a null answer or null answer text, falls back to the
                // three main meals. An empty answer does not throw: it splits into one empty
                // string, so no row is shown. "Breakfast , Snack" splits into Breakfast and Snack.
                mealType = new String[]{"Breakfast", "Lunch", "Dinner"};
            }

            // Each flag decides both whether a row is visible and whether its listener is
            // attached.
            boolean wproundBreakfast = ArrayHelper.contains(mealType, "Breakfast");
            boolean wproundLunch = ArrayHelper.contains(mealType, "Lunch");
            boolean wproundDinner = ArrayHelper.contains(mealType, "Dinner");
            boolean wproundSnack = ArrayHelper.contains(mealType, "Snack");

            breakfastReminderLayout.setVisibility(wproundBreakfast ? View.VISIBLE : View.GONE);
            if (wproundBreakfast) {
                // Set to true every time the row is shown, even if a time was stored earlier.
                sharedPreferences.edit().putBoolean("breakfast reminder for 6wp not set", true).apply();

                // Replaced for each shown meal, so only the instance from the last shown meal
                // remains, set to the current time.
                calendar = Calendar.getInstance();

                // setTextIsSelectable turns focus in touch mode on, so the next call must follow
                // it to turn that off; the first tap then goes to the click listener instead of
                // being spent on taking focus.
                breakfastReminderTimeET.setTextIsSelectable(true);
                breakfastReminderTimeET.setFocusableInTouchMode(false);
                breakfastReminderTimeET.setOnClickListener(view -> {
                    showBreakfastPicker(breakfastReminderTimeET, sharedPreferences, balloonTip, is24HoursFormat, view);
                });
            }

            lunchReminderLayout.setVisibility(wproundLunch ? View.VISIBLE : View.GONE);
            if (wproundLunch) {
                // Same setup as breakfast, using the lunch keys and picker.
                sharedPreferences.edit().putBoolean("lunch reminder for 6wp not set", true).apply();

                calendar = Calendar.getInstance();

                lunchReminderTimeET.setTextIsSelectable(true);
                lunchReminderTimeET.setFocusableInTouchMode(false);
                lunchReminderTimeET.setOnClickListener(view -> {
                    showLunchPicker(lunchReminderTimeET, sharedPreferences, balloonTip, is24HoursFormat, view);
                });
            }

            dinnerReminderLayout.setVisibility(wproundDinner ? View.VISIBLE : View.GONE);
            if (wproundDinner) {
                // Same setup as breakfast, using the dinner keys and picker.
                sharedPreferences.edit().putBoolean("dinner reminder for 6wp not set", true).apply();

                calendar = Calendar.getInstance();

                dinnerReminderTimeET.setTextIsSelectable(true);
                dinnerReminderTimeET.setFocusableInTouchMode(false);
                dinnerReminderTimeET.setOnClickListener(view -> {
                    showDinnerPicker(dinnerReminderTimeET, sharedPreferences, balloonTip, is24HoursFormat, view);
                });
            }

            snackReminderLayout.setVisibility(wproundSnack ? View.VISIBLE : View.GONE);
            if (wproundSnack) {
                // Same setup as breakfast, using the snack keys and picker.
                sharedPreferences.edit().putBoolean("snack reminder for 6wp not set", true).apply();

                calendar = Calendar.getInstance();

                snackReminderTimeET.setTextIsSelectable(true);
                snackReminderTimeET.setFocusableInTouchMode(false);
                snackReminderTimeET.setOnClickListener(view -> {
                    showSnackPicker(snackReminderTimeET, sharedPreferences, balloonTip, is24HoursFormat, view);
                });
            }
        }
        else if (screenNum-1 == 2) {
             // Section 3 shows only the last screen, and nothing here attaches listeners to it.
             screen1.setVisibility(View.GONE);
             screen2.setVisibility(View.GONE);
             screen3.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Opens the dialog only while the field reports itself pressed. The dialog starts from the
     * shared calendar's hour and minute, in the device's 12- or 24-hour style.
     */
    private void showBreakfastPicker(EditText breakfastReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip, boolean is24HoursFormat, View view){
        TimePickerDialog timePickerDialog;
        if (breakfastReminderTimeET.isPressed()) {
            timePickerDialog = new TimePickerDialog(getContext(), (timePicker, h, m) -> {
                saveBreakfastTime(breakfastReminderTimeET, sharedPreferences, balloonTip, timePicker, h, m);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HoursFormat); // true = 24 hours
            timePickerDialog.setTitle(R.string.dialog_select_time);
            timePickerDialog.show();
        }
    }

    /**
     * Writes the picked hour and minute into the shared calendar, so the next picker for any meal
     * starts there. It then shows and stores the time as formatted by AppUtils.formatTime.
     */
    private void saveBreakfastTime(EditText breakfastReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip, TimePicker timePicker, int h, int m){
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        String formattedTime = AppUtils.formatTime(calendar);
        breakfastReminderTimeET.setText(formattedTime);

        // The flag is cleared and the time is stored in two separate edits, each applied on its
        // own.
        sharedPreferences.edit().putBoolean("breakfast reminder for 6wp not set", false).apply();
        sharedPreferences.edit().putString("breakfast reminder time for 6wp", formattedTime).apply();

        // Saving any meal's time hides the tip.
        balloonTip.setVisibility(View.GONE);
    }

    /**
     * Same pressed-state gate and starting time as the breakfast picker.
     */
    private void showLunchPicker(EditText lunchReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip,  boolean is24HoursFormat,  View view){
        TimePickerDialog timePickerDialog;
        if (lunchReminderTimeET.isPressed()) {
            timePickerDialog = new TimePickerDialog(getContext(), (timePicker, h, m) -> {
                saveLunchTime(lunchReminderTimeET, sharedPreferences, balloonTip, timePicker, h, m);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HoursFormat); // true = 24 hours
            timePickerDialog.setTitle(R.string.dialog_select_time);
            timePickerDialog.show();
        }
    }

    /**
     * Same steps as saveBreakfastTime with the lunch keys; this also moves the shared calendar.
     */
    private void saveLunchTime(EditText lunchReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip, TimePicker timePicker, int h, int m){
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        String formattedTime = AppUtils.formatTime(calendar);
        lunchReminderTimeET.setText(formattedTime);
        sharedPreferences.edit().putBoolean("lunch reminder for 6wp not set", false).apply();
        sharedPreferences.edit().putString("lunch reminder time for 6wp", formattedTime).apply();

        balloonTip.setVisibility(View.GONE);
    }

    /**
     * Same pressed-state gate and starting time as the breakfast picker.
     */
    private void showDinnerPicker(EditText dinnerReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip,  boolean is24HoursFormat,  View view){
        TimePickerDialog timePickerDialog;
        if (dinnerReminderTimeET.isPressed()) {
            timePickerDialog = new TimePickerDialog(getContext(), (timePicker, h, m) -> {
                saveDinnerTime(dinnerReminderTimeET, sharedPreferences, balloonTip, timePicker, h, m);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HoursFormat); // true = 24 hours
            timePickerDialog.setTitle(R.string.dialog_select_time);
            timePickerDialog.show();
        }
    }

    /**
     * Same steps as saveBreakfastTime with the dinner keys; this also moves the shared calendar.
     */
    private void saveDinnerTime(EditText dinnerReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip, TimePicker timePicker, int h, int m){
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        String formattedTime = AppUtils.formatTime(calendar);
        dinnerReminderTimeET.setText(formattedTime);
        sharedPreferences.edit().putBoolean("dinner reminder for 6wp not set", false).apply();
        sharedPreferences.edit().putString("dinner reminder time for 6wp", formattedTime).apply();

        balloonTip.setVisibility(View.GONE);
    }

    /**
     * Same pressed-state gate and starting time as the breakfast picker.
     */
    private void showSnackPicker(EditText snackReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip,  boolean is24HoursFormat,  View view){
        TimePickerDialog timePickerDialog;
        if (snackReminderTimeET.isPressed()) {
            timePickerDialog = new TimePickerDialog(getContext(), (timePicker, h, m) -> {
                saveSnackTime(snackReminderTimeET, sharedPreferences, balloonTip, timePicker, h, m);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HoursFormat); // true = 24 hours
            timePickerDialog.setTitle(R.string.dialog_select_time);
            timePickerDialog.show();
        }
    }

    /**
     * Same steps as saveBreakfastTime with the snack keys; this also moves the shared calendar.
     */
    private void saveSnackTime(EditText snackReminderTimeET, SharedPreferences sharedPreferences, RelativeLayout balloonTip, TimePicker timePicker, int h, int m){
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        String formattedTime = AppUtils.formatTime(calendar);
        snackReminderTimeET.setText(formattedTime);
        sharedPreferences.edit().putBoolean("snack reminder for 6wp not set", false).apply();
        sharedPreferences.edit().putString("snack reminder time for 6wp", formattedTime).apply();

        balloonTip.setVisibility(View.GONE);
    }

}
