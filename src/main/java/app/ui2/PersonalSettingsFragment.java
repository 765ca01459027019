/*
 * Builds the personal settings screen from the user's stored answers, preferences and latest
 * period, and writes the user's changes back. onCreateView reads an answer map and a preference
 * map once, fills each row, and wires the click, toggle and chip-close listeners. The time pickers
 * and chip removals save through saveAnswer or saveAnswerNow; both write via AnswerRepository and
 * then start an upload. The about-me rows instead hand their Answer to AboutMeUpdateFragment for
 * editing. Both time pickers share the cal field, and a partner check hides most profile and cycle
 * rows after they have been filled.
 */
package app.ui2;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.chart.AnalyticsLogger;
import app.data.AnswerRepository;
import app.data.PeriodLogAdapter;
import app.data.SymptomAdapter;
import app.data.UserPrefAdapter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.DataTypes.UserPref;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PersonalSettingsFragment extends Fragment {
    private MainActivity activity;
    /**
     * Holds one chip per stored food entry; removeFood takes chips out of this group as well as
     * out of the saved list.
     */
    private ChipGroup foodChipGroup;
    private ChipGroup symptomChipGroup;

    /**
     * Shared by both time pickers: each dialog opens at this calendar's hour and minute, and each
     * callback replaces it with the picked time, so the next picker opens at the last time chosen
     * in either one.
     */
    private Calendar cal;
    /**
     * Set in onCreateView by comparing the partner name to one fixed value; when true, the profile
     * and cycle sections are hidden at the end of view creation.
     */
    boolean isPartnerAccount = false;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them; all setup
     * happens in onCreateView.
     */
    public PersonalSettingsFragment() {
    }

    /**
     * Reads every stored value once, fills the views, and attaches listeners that capture the
     * Answer objects read here. Visibility is set in layers: cycle rows first, then the language
     * row, and last the partner block, which can hide rows shown earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsLogger.logEvent("viewed_personal_settings");
        activity = (MainActivity) getActivity();
        isPartnerAccount = AppUtils.getPartnerName().equals("Johns Hopkins Medicine");
        cal = GregorianCalendar.getInstance();

        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());

        View v = inflater.inflate(R.layout.fragment_my_account, container, false);

        foodChipGroup = (ChipGroup) v.findViewById(R.id.food_chip_group);
        TextView tvAddFoods = (TextView) v.findViewById(R.id.tvAddFoods);
        symptomChipGroup = (ChipGroup) v.findViewById(R.id.symptom_chip_group);
        TextView tvAddSymptoms = (TextView) v.findViewById(R.id.tvAddSymptoms);
        Switch symptomAfterBreath = (Switch) v.findViewById(R.id.switchSymptomAfterBreath);
        EditText bedTime = (EditText) v.findViewById(R.id.et_bed_time);
        EditText wakeupTime = (EditText) v.findViewById(R.id.et_wakeup_time);
        Switch cycleTracking = (Switch) v.findViewById(R.id.switchCycleTracking);
        RelativeLayout rlCycleDuration = (RelativeLayout) v.findViewById(R.id.rlCycleDuration);
        RelativeLayout rlLastCycle = (RelativeLayout) v.findViewById(R.id.rlLastCycle);
        TextView tvUserCycleDuration = (TextView) v.findViewById(R.id.userCycleDuration);
        TextView tvUserLastCycle = (TextView) v.findViewById(R.id.userLastCycle);
        TextView tvUserCountry = (TextView) v.findViewById(R.id.userCountry);
        TextView tvUserYearOfBirth = (TextView) v.findViewById(R.id.userYearOfBirth);
        TextView tvUserSex = (TextView) v.findViewById(R.id.userSex);
        TextView tvUserHeight = (TextView) v.findViewById(R.id.userHeight);
        TextView tvUserWeight = (TextView) v.findViewById(R.id.userWeight);
        RelativeLayout rlDailyGoals = (RelativeLayout) v.findViewById(R.id.rlDailyGoals);

        RelativeLayout rlCountry = (RelativeLayout) v.findViewById(R.id.rlCountry);
        RelativeLayout rlSex = (RelativeLayout) v.findViewById(R.id.rlSex);
        RelativeLayout rlYearOfBirth = (RelativeLayout) v.findViewById(R.id.rlYearOfBirth);
        RelativeLayout rlWeight = (RelativeLayout) v.findViewById(R.id.rlWeight);
        RelativeLayout rlHeight = (RelativeLayout) v.findViewById(R.id.rlHeight);

        // Study users of the same partner do not get the daily goals row at all.
        if(AppUtils.isStudyUser() && AppUtils.getPartnerName().equals("Johns Hopkins Medicine"))
            rlDailyGoals.setVisibility(View.GONE);

        AnswerRepository answerRepository = new AnswerRepository(activity);
        UserPrefAdapter userPrefAdapter = new UserPrefAdapter(activity);
        // Answers are keyed by question id, and this map is read only once here. Later edits from
        // the pickers and chips go straight to the repository and do not change this map.
        LinkedHashMap<Integer, Answer> answerMap = answerRepository.getAnswersForUser(activity.getUserId());
        LinkedHashMap<Integer, UserPref> userPrefMap = userPrefAdapter.getPrefsMap(activity.getUserId());
        Period latestPeriod = new PeriodLogAdapter(activity).getLatestPeriod(activity.getUserId());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        //get values from local database
        Boolean userPrefSymptomAfterBreath = true;
        //if the symptom-after-breath pref is present, use it, else store the default prefs and use true
        if (userPrefMap.containsKey(1)) {
            // Preference 1 is true only when its stored value is exactly "t"; any other string
            // reads as false.
            userPrefSymptomAfterBreath = userPrefMap.get(1).val.equals("t");
        } else {
            // With no stored value the switch starts on, and the default preferences are written
            // so the key exists the next time the screen opens.
            userPrefAdapter.addDefaultPrefs();
        }

        // The stored flag wins; the helper's default is used only when "track period" has never
        // been saved.
        Boolean userCycleTracking = sharedPref.getBoolean("track period", AppUtils.defaultTrackPeriod(activity));

        // Bed Time and Wake-up Times
        String userWakeupTime = "450";
        // These defaults are used when answers 21 or 22 are absent. Stored answers go through
        // Integer.parseInt too, so a non-integer string for either id throws while the view is
        // being built.
        String userSleepTime = "1350";
        Answer userWakeupAnswer = null;
        Answer userSleepTimeAnswer = null;

        // These flags decide later whether a picked time updates the existing answer, keeping its
        // answered_on, or creates a new answer stamped with the current time.
        boolean giveWakeTime = false;
        boolean giveSleepTime = false;

        if (answerMap.containsKey(21)) {
            userWakeupTime = answerMap.get(21).answer;
            userWakeupAnswer = answerMap.get(21);
            giveWakeTime = true;
        }

        if (answerMap.containsKey(22)) {
            userSleepTime = answerMap.get(22).answer;
            userSleepTimeAnswer = answerMap.get(22);
            giveSleepTime = true;
        }

        wakeupTime.setText(AppUtils.formatMinutesOfDay(Integer.parseInt(userWakeupTime)));
        wakeupTime.setOnClickListener(new WakeTimeClickListener(this, giveWakeTime, userWakeupAnswer, wakeupTime, is24HourFormat));
        bedTime.setText(AppUtils.formatMinutesOfDay(Integer.parseInt(userSleepTime)));
        // giveSleepTime is assigned twice, so it is not effectively final and the lambda cannot
        // capture it directly; these copies fix the values for the listener.
        final boolean sleepTimeGiven = giveSleepTime;
        final Answer sleepTimeAnswer = userSleepTimeAnswer;
        bedTime.setOnClickListener((view) -> showSleepTimePicker(sleepTimeGiven, sleepTimeAnswer, bedTime, is24HourFormat, view));

        //set switch state
        symptomAfterBreath.setChecked(userPrefSymptomAfterBreath);

        //set switch listener
        symptomAfterBreath.setOnCheckedChangeListener((button, isChecked) -> onSymptomAfterBreathToggled(button, isChecked));

        tvAddFoods.setOnClickListener((view) -> onAddFoodClick(answerRepository, view));
        tvAddSymptoms.setOnClickListener((view) -> onAddSymptomClick(answerRepository, view));

        // A blank Answer for the question is the fallback, so the edit screen always receives an
        // answer object even when none has been stored.
        Answer countryAnswer = new Answer(3, activity.getUserId());
        String userCountry = getResources().getString(R.string.user_settings_not_set);

        if (answerMap.containsKey(3)) {
            String code = answerMap.get(3).answer;
            countryAnswer = answerMap.get(3);
            // The stored value is treated as a region code. For example, "IT" gives "Italy" in an
            // English locale. An empty code would give an empty name, so it is replaced by the
            // not-set text.
            Locale locale = new Locale("", code);
            userCountry = locale.getDisplayCountry();

            if (code.equals("")) {
                userCountry = getResources().getString(R.string.user_settings_not_set);
            }
        }
        tvUserCountry.setText(userCountry);
        final Answer finalCountryAnswer = countryAnswer;
        tvUserCountry.setOnClickListener((view) -> onCountryClick(finalCountryAnswer, view));

        Answer yearOfBirthAnswer = new Answer(2, activity.getUserId());
        String userYearOfBirth = getResources().getString(R.string.user_settings_not_set);

        if (answerMap.containsKey(2)) {
            userYearOfBirth = answerMap.get(2).answer;
            yearOfBirthAnswer = answerMap.get(2);
        }

        // "-1" marks a year that was explicitly declined, which is shown differently from a year
        // that was never set.
        if (userYearOfBirth.equals("-1")) {
            tvUserYearOfBirth.setText(R.string.question_prefer_not_to_say);
        } else {
            tvUserYearOfBirth.setText(userYearOfBirth);
        }
        final Answer finalYearOfBirthAnswer = yearOfBirthAnswer;
        tvUserYearOfBirth.setOnClickListener((view) -> onYearOfBirthClick(finalYearOfBirthAnswer, view));

        Answer sexAnswer = new Answer(1, activity.getUserId());
        String userSex = getResources().getString(R.string.user_settings_not_set);

        if (answerMap.containsKey(1)) {
            userSex = answerMap.get(1).answer;
            sexAnswer = answerMap.get(1);
        }
        tvUserSex.setText(userSex);
        final Answer finalSexAnswer = sexAnswer;
        tvUserSex.setOnClickListener((view) -> onSexClick(finalSexAnswer, view));

        Answer heightAnswer = new Answer(5, activity.getUserId());
        String userHeight = getResources().getString(R.string.user_settings_not_set);

        if (answerMap.containsKey(5)) {
            // Float.parseFloat throws if the stored text is not numeric. Values of -1 or below
            // count as unset, so the row then shows the not-set text and keeps the blank Answer.
            float userHeightVal = Float.parseFloat(answerMap.get(5).answer);
            if (userHeightVal > -1) {

                if (AppUtils.usesImperialUnits(activity)) {
                    // The imperial path passes the raw stored string, which formatHeightFeetInches
                    // divides by 2.54, so stored heights are treated as centimetres.
                    userHeight = formatHeightFeetInches(answerMap.get(5).answer);
                } else {
                    // "%.0f" rounds rather than truncates, so 172.6 shows as "173 cm".
                    userHeight = String.format("%.0f", userHeightVal) + " cm";
                }
                heightAnswer = answerMap.get(5);
            }
        }

        tvUserHeight.setText(userHeight);
        final Answer finalHeightAnswer = heightAnswer;
        tvUserHeight.setOnClickListener((view) -> onHeightClick(finalHeightAnswer, view));

        Answer weightAnswer = new Answer(4, activity.getUserId());
        String userWeight = getResources().getString(R.string.user_settings_not_set);

        if (answerMap.containsKey(4)) {
            float userWeightVal = Float.parseFloat(answerMap.get(4).answer);
            if (userWeightVal > -1) {
                if (AppUtils.usesImperialUnits(activity)) {
                    // Stored weight is treated as kilograms and converted for display only; for
                    // example, 70 kg times 2.20462 is 154.32, shown as "154 lbs".
                    userWeight = String.format("%.0f", (userWeightVal * 2.20462f)) + " lbs";
                } else {
                    userWeight = String.format("%.0f", userWeightVal) + " kg";
                }
                weightAnswer = answerMap.get(4);
            }
        }

        tvUserWeight.setText(userWeight);
        final Answer finalWeightAnswer = weightAnswer;
        tvUserWeight.setOnClickListener((view) -> onWeightClick(finalWeightAnswer, view));

        rlDailyGoals.setOnClickListener((view) -> onGoalsClick(view));

        //set switch state
        cycleTracking.setChecked(userCycleTracking);
        // The rows are passed in so the static handler can show or hide them without holding the
        // fragment.
        cycleTracking.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCyclePeriodToggled(sharedPref, rlLastCycle, rlCycleDuration, buttonView, isChecked));

        if (userCycleTracking) {
            // A uid of 0 is taken to mean no period has been logged, so there is nothing to show
            // in the last-cycle and duration rows.
            if (latestPeriod.uid == 0) {
                rlLastCycle.setVisibility(View.GONE);
                rlCycleDuration.setVisibility(View.GONE);
            } else {
                tvUserLastCycle.setText(AppUtils.formatDate(latestPeriod.pertains_to));
                tvUserCycleDuration.setText(latestPeriod.duration + " Days");
                rlLastCycle.setVisibility(View.VISIBLE);
                rlCycleDuration.setVisibility(View.VISIBLE);
            }
        } else {
            rlLastCycle.setVisibility(View.GONE);
            rlCycleDuration.setVisibility(View.GONE);
        }

        // getAnswer queries the repository again rather than reading answerMap, and falls back to
        // a blank Answer. A blank answer must carry non-null text, because isEmpty is called on it
        // below.
        Answer foods = getAnswer(12, answerRepository);
        // retrieve the foodsVal
        String foodsVal = foods.answer;
        long foodsOn = foods.answered_on;

        Answer symptoms = getAnswer(10, answerRepository);
        // retrieve the symptomsVal
        String symptomsVal = symptoms.answer;
        long symptomsOn = symptoms.answered_on;

        //trim and parse food and symptom strings
        List<String> foodList;
        // The regex also strips whitespace around commas, so "eggs , milk,nuts" becomes [eggs,
        // milk, nuts]. Arrays.asList returns a fixed-size list, which is why the chip builders
        // copy it before anything is removed.
        if (foodsVal.isEmpty()) foodList = new ArrayList<>();
        else foodList = Arrays.asList(foodsVal.split("\\s*,\\s*"));

        List<String> symptomList;
        if (symptomsVal.isEmpty()) symptomList = new ArrayList<>();
        else symptomList = Arrays.asList(symptomsVal.split("\\s*,\\s*"));

        if (foodList.size() != 0) {
            addFoodChips(foodList, foodsOn);
        }
        if (symptomList.size() != 0) {
            addSymptomChips(symptomList, symptomsOn);
        }

        RelativeLayout rlLanguage = (RelativeLayout) v.findViewById(R.id.rlLanguage);
        // The language row stays visible only when the device's default language is Italian.
        if (!Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage())) {
            rlLanguage.setVisibility(View.GONE);
        }

        // This block runs last, so it overrides the cycle-row visibility set above, even when
        // tracking is on and a period exists.
        if (isPartnerAccount) {
            LinearLayout llSpace3 = (LinearLayout) v.findViewById(R.id.llSpace3);
            LinearLayout llSpace4 = (LinearLayout) v.findViewById(R.id.llSpace4);
            LinearLayout llSpace5 = (LinearLayout) v.findViewById(R.id.llSpace5);
            TextView tvOtherPreferences = (TextView) v.findViewById(R.id.tvOtherPreferences);
            TextView tvAboutMe = (TextView) v.findViewById(R.id.tvAboutMe);
            TextView tvCycleTracking = (TextView) v.findViewById(R.id.tvCycleTracking);
            llSpace3.setVisibility(View.GONE);
            llSpace4.setVisibility(View.GONE);
            llSpace5.setVisibility(View.GONE);
            tvOtherPreferences.setVisibility(View.GONE);
            tvAboutMe.setVisibility(View.GONE);
            rlYearOfBirth.setVisibility(View.GONE);
            rlCountry.setVisibility(View.GONE);
            rlSex.setVisibility(View.GONE);
            rlWeight.setVisibility(View.GONE);
            rlHeight.setVisibility(View.GONE);
            tvCycleTracking.setVisibility(View.GONE);
            cycleTracking.setVisibility(View.GONE);
            rlLastCycle.setVisibility(View.GONE);
            rlCycleDuration.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * The callback saves the picked time under answer 21 and rewrites the field. The dialog starts
     * at the shared cal, not at the stored wake time.
     */
    private void showWakeTimePicker(boolean giveWakeTime, Answer userWakeupAnswer, EditText wakeupTime, boolean is24HourFormat, View view) {
        TimePickerDialog.OnTimeSetListener callback = (view1, hourOfDay, minute) -> {
            // The date part of cal is kept and only the hour and minute change, so toMinutesOfDay
            // receives a timestamp on the same day as before.
            cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
            long wakeTime = AppUtils.toMinutesOfDay(cal.getTimeInMillis());
            int wake_time = (int) wakeTime;
            // Updating keeps the original answered_on, so the repository replaces that answer
            // instead of adding a second one for the same question.
            if (giveWakeTime) {
                saveAnswer(21, String.valueOf(wake_time), userWakeupAnswer.answered_on);
            } else {
                saveAnswerNow(21, String.valueOf(wake_time));
            }
            wakeupTime.setText(AppUtils.formatTime(cal));
        };

        TimePickerDialog wakeupDialog = new TimePickerDialog(activity, callback, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourFormat);
        wakeupDialog.setTitle("Select Time");
        wakeupDialog.show();

        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_wake_time");
    }

    /**
     * This mirrors the wake-time callback for answer 22, using the same shared cal and the same
     * update-versus-create choice.
     */
    private void onSleepTimeSet(boolean giveSleepTime, Answer userSleepTimeAnswer, EditText bedTime, TimePicker view, int hourOfDay, int minute) {
        cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        int sleep_time = (int) AppUtils.toMinutesOfDay(cal.getTimeInMillis());
        if (giveSleepTime) {
            saveAnswer(22, String.valueOf(sleep_time), userSleepTimeAnswer.answered_on);
        } else {
            saveAnswerNow(22, String.valueOf(sleep_time));
        }
        bedTime.setText(AppUtils.formatTime(cal));
    }

    /**
     * The dialog opens at the shared cal's time, which is the moment the view was created or the
     * last time picked in either dialog.
     */
    private void showSleepTimePicker(boolean giveSleepTime, Answer userSleepTimeAnswer, EditText bedTime, boolean is24HourFormat, View view) {
        TimePickerDialog.OnTimeSetListener sleepCallback = (view1, hourOfDay, minute) -> onSleepTimeSet(giveSleepTime, userSleepTimeAnswer, bedTime, view1, hourOfDay, minute);

        TimePickerDialog sleepDialog = new TimePickerDialog(activity, sleepCallback, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourFormat);
        sleepDialog.setTitle("Select Time");
        sleepDialog.show();

        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_sleep_time");
    }

    /**
     * Writes preference 1 as "t" or "f", the same encoding onCreateView reads back.
     */
    private void onSymptomAfterBreathToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            AppUtils.saveUserPref(activity, 1, "t");
        } else {
            AppUtils.saveUserPref(activity, 1, "f");
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_toggle_symptom_after_breath");
    }

    /**
     * Fetches the current food answer at click time, so the edit screen gets any change made since
     * the view was built, such as chip removals.
     */
    private void onAddFoodClick(AnswerRepository answerRepository, View v) {
        Answer answer = getAnswer(12, answerRepository);
        activity.displayFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true);
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_add_food");
    }

    /**
     * This is the symptom-list counterpart of onAddFoodClick, reading answer 10 at click time.
     */
    private void onAddSymptomClick(AnswerRepository answerRepository, View v) {
        Answer answer = getAnswer(10, answerRepository);
        activity.displayFragment(AboutMeUpdateFragment.newInstance(answer), "AboutMeUpdateFragment", true);
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_add_symptom");
    }

    /**
     * Each about-me handler passes the Answer captured in onCreateView, which is either the stored
     * answer or a blank one for that question id.
     */
    private void onCountryClick(Answer countryAnswer, View view) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_country");
        activity.displayFragment(AboutMeUpdateFragment.newInstance(countryAnswer), "AboutMeUpdateFragment", true);
    }

    private void onYearOfBirthClick(Answer yearOfBirthAnswer, View view) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_yob");
        activity.displayFragment(AboutMeUpdateFragment.newInstance(yearOfBirthAnswer), "AboutMeUpdateFragment", true);
    }

    private void onSexClick(Answer sexAnswer, View view) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_sex");
        activity.displayFragment(AboutMeUpdateFragment.newInstance(sexAnswer), "AboutMeUpdateFragment", true);
    }

    private void onHeightClick(Answer heightAnswer, View view) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_height");
        activity.displayFragment(AboutMeUpdateFragment.newInstance(heightAnswer), "AboutMeUpdateFragment", true);
    }

    private void onWeightClick(Answer weightAnswer, View view) {
        activity.displayFragment(AboutMeUpdateFragment.newInstance(weightAnswer), "AboutMeUpdateFragment", true);
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_weight");
    }

    /**
     * Goals open in their own fragment with no answer attached.
     */
    private void onGoalsClick(View view) {
        AnalyticsLogger.logEvent("pressed_personal_settings_pressed_goal");
        activity.displayFragment(new GoalsFragment(), "GoalsFragment", true);
    }

    /**
     * Turning tracking on shows both cycle rows without checking whether a period exists, unlike
     * onCreateView, which hides them when uid is 0. The choice is saved with apply(), so the write
     * finishes asynchronously.
     */
    private static void onCyclePeriodToggled(SharedPreferences sharedPref, RelativeLayout rlLastCycle, RelativeLayout rlCycleDuration, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            sharedPref.edit().putBoolean("track period", true).apply();
            rlLastCycle.setVisibility(View.VISIBLE);
            rlCycleDuration.setVisibility(View.VISIBLE);
        } else {
            sharedPref.edit().putBoolean("track period", false).apply();
            rlLastCycle.setVisibility(View.GONE);
            rlCycleDuration.setVisibility(View.GONE);
        }
        AnalyticsLogger.logEvent("pressed_personal_settings_toggle_period");
    }

    /**
     * Converts centimetres to inches, then splits them into feet and rounded-up inches. For
     * example, 170 gives 66.93 in, which is 5 ft with 6.93 rounding up to 7, so the result is "5'
     * 7''". Empty input gives "0' 0''", and non-numeric input throws NumberFormatException.
     */
    public static String formatHeightFeetInches(String heightUnformatted) {
        int inches = 0;
        int feet = 0;

        if (!TextUtils.isEmpty(heightUnformatted)) {
            double heightInInches = Double.valueOf(heightUnformatted) / 2.54;
            feet = (int) Math.floor(heightInInches / 12);
            System.out.println(heightInInches - feet * 12);
            // Math.ceil can push the remainder up to a full foot. For example, 181 cm is 71.26 in,
            // which is 5 ft plus 11.26, and that rounds up to 12.
            inches = (int) Math.ceil(heightInInches - feet * 12);
            // This carries a 12-inch remainder into feet, so 181 cm shows as "6' 0''" rather than
            // "5' 12''".
            if (inches >= 12) {
                feet += 1;
                inches -= 12;
            }
        }

        return String.format("%d' %d''", feet, inches);
    }

    private void addSymptomChips(List<String> params, long on) {
        // Converts 35 dp to pixels for the current screen density, so chips keep the same physical
        // height on every device.
        float chip_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
        // All chips share this one mutable copy, so each removal saves the list minus every chip
        // removed so far, not just minus the current one.
        List<String> symptomsCopy = new ArrayList<>(params);

        for (String symptom : params) {
            // An empty entry stops the loop, so no chip is made for it or for any entry after it.
            if (symptom.length()==0) break;

            final Chip chip = new Chip(getContext());
            chip.setText(symptom);
            chip.setTextAppearanceResource(R.style.ChipTextStyle);
            chip.setCloseIconResource(R.drawable.ic_close_chip);
            chip.setCloseIconVisible(true);
            chip.setCloseIconTint(null);
            chip.setChipMinHeight(chip_height);
            chip.setOnCloseIconClickListener((view) -> removeSymptom(symptomsCopy, symptom, chip, on, view));

            symptomChipGroup.addView(chip);
        }
    }

    /**
     * The saved string is rebuilt from the shared list and written over the answer stamped "on",
     * keeping the symptom labels in step with the list.
     */
    private void removeSymptom(List<String> symptoms, String symptom, Chip chip, long on, View view) {
        // List.remove removes only the first equal entry, so with duplicate symptoms one close
        // click drops a single copy.
        symptoms.remove(symptom);
        symptomChipGroup.removeView(chip);
        saveAnswer(10, AppUtils.joinWithCommas(symptoms), on);
        new SymptomAdapter((HostActivity) getActivity(), -1).syncSymptomLabels(symptoms);
    }

    /**
     * Same chip building as addSymptomChips, but for foods, with one shared copy that removeFood
     * edits.
     */
    private void addFoodChips(List<String> params, long on) {
        float chip_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        List<String> foodCopy = new ArrayList<>(params);

        for (String food : params) {
            if (food.length()==0) break;

            final Chip chip = new Chip(getContext());
            chip.setText(food);

            chip.setTextAppearanceResource(R.style.ChipTextStyle);
            chip.setCloseIconResource(R.drawable.ic_close_chip);
            chip.setCloseIconVisible(true);
            chip.setCloseIconTint(null);
            chip.setChipMinHeight(chip_height);
            chip.setOnCloseIconClickListener((view) -> removeFood(foodCopy, food, chip, on, view));
            foodChipGroup.addView(chip);
        }
    }

    /**
     * Saves the reduced food list under answer 12 with its original timestamp. Unlike
     * removeSymptom, nothing else is synced.
     */
    private void removeFood(List<String> foods, String food, Chip chip, long on, View view) {
        foods.remove(food);
        foodChipGroup.removeView(chip);
        saveAnswer(12, AppUtils.joinWithCommas(foods), on);
    }

    /**
     * Reloads the whole answer map on every call. If the question is missing, it returns a new
     * blank Answer for the current user, and requireNonNull throws if the fragment is no longer
     * attached.
     */
    private Answer getAnswer(int questionId, AnswerRepository answerRepository) {
        LinkedHashMap<Integer, Answer> answers = answerRepository.getAnswersForUser(activity.getUserId());
        if (answers.containsKey(questionId)) {
            return answers.get(questionId);
        } else {
            int userId = ((MainActivity) Objects.requireNonNull(getActivity())).getUserId();
            return new Answer(questionId, userId);
        }
    }

    /**
     * Replaces the answer identified by the user and the given answeredOn timestamp, then triggers
     * the upload of updated answers. Callers must pass the timestamp of the answer being replaced.
     */
    private void saveAnswer(int questionId, String value, long answeredOn) {
        AnswerRepository answerRepository = new AnswerRepository((HostActivity) getActivity());
        Answer newAnswer = new Answer(questionId,
                ((HostActivity) getActivity()).getUserId(),
                answeredOn,
                value);
        answerRepository.updateAnswer(((HostActivity) getActivity()).getUserId(),
                answeredOn,
                newAnswer
        );
        answerRepository.uploadUpdatedAnswers();
    }

    /**
     * Creates a new answer stamped with the current time, stores it and triggers the pending
     * upload. It is used when no earlier answer exists to update.
     */
    private void saveAnswerNow(int questionId, String value) {
        long tsLong = System.currentTimeMillis();
        AnswerRepository answerRepository = new AnswerRepository((HostActivity) getActivity());
        Answer newAnswer = new Answer(questionId,
                ((HostActivity) getActivity()).getUserId(),
                tsLong,
                value);
        answerRepository.saveAnswer(newAnswer, false);
        answerRepository.uploadPendingAnswers();
    }

    // Opens the wake time picker of the given fragment
    public static void openWakeTimePicker(PersonalSettingsFragment fragment, boolean giveWakeTime, Answer userWakeupAnswer, EditText wakeupTime, boolean is24HourFormat, View view) {
        // Needed because showWakeTimePicker is private; the picker reads and replaces the target
        // fragment's shared cal.
        fragment.showWakeTimePicker(giveWakeTime, userWakeupAnswer, wakeupTime, is24HourFormat, view);
    }
}
