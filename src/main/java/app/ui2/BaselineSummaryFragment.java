/*
 * Builds a summary of logging progress over windows that start at AppUtils.startOfDay of the
 * moment 24 hours ago (48 hours for sleep) and end now. onCreateView reads the scheduled meal
 * count from a stored answer. It then calls the private helpers, each of which casts the activity
 * to HostActivity and queries its own repository. Breath tests and symptom entries are measured
 * against three times the meal count, and meals against the meal count itself. Each section shows
 * either a complete icon or a remaining count with an animated arc, and missing meal, sleep or
 * stress logs reveal links to the matching log screen.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.data.AnswerRepository;
import app.data.BreathTestRepository;
import app.data.MealDatabase;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.SymptomDao;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CircleView;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class BaselineSummaryFragment extends Fragment {
    /**
     * Passed negated to every log screen opened from here, so with the default of 1 those screens
     * receive -1.
     */
    public int dayOffset = 1;

    /**
     * Counts breath tests from the value AppUtils.startOfDay gives for the moment 24 hours ago, up
     * to now, for the host's user id.
     */
    private int getBreathCount(Activity activity) {
        HostActivity hostActivity = (HostActivity) activity;
        BreathTestRepository repo = new BreathTestRepository(hostActivity);
        long endTime = AppUtils.calendarToMillis(Calendar.getInstance());
        // 24 * 60 * 60000L is 86,400,000 ms, one day; the L suffix turns the multiplication into
        // long arithmetic before it can overflow.
        long startTime =
                AppUtils.startOfDay(System.currentTimeMillis() - 24 * 60 * 60000L);

        return repo.countTestsInRange(hostActivity.getUserId(), startTime, endTime, false);
    }

    /**
     * Uses the same window as getBreathCount but counts meal logs instead.
     */
    private int getMealCount(Activity activity) {
        HostActivity hostActivity = (HostActivity) activity;
        MealDatabase repo = new MealDatabase(hostActivity);
        long endTime = AppUtils.calendarToMillis(Calendar.getInstance());
        long startTime = AppUtils.startOfDay(System.currentTimeMillis() - 24 * 60 * 60000L);
        return repo.countMealLogs(hostActivity.getUserId(), startTime, endTime);
    }

    private boolean hasSleepLog(Activity activity) {
        HostActivity hostActivity = (HostActivity) activity;
        SleepScoreAdapter adapter = new SleepScoreAdapter(hostActivity);
        long endTime = AppUtils.calendarToMillis(Calendar.getInstance());
        // Sleep looks back twice as far: 2 * 86,400,000 ms, so the window starts at startOfDay of
        // the moment 48 hours ago.
        long startTime =
                AppUtils.startOfDay(System.currentTimeMillis() - 24 * 2 * 60 * 60000L);

        // A single score anywhere in the window counts as logged.
        return adapter.getScoreHistory(hostActivity.getUserId(), startTime, endTime).size() >= 1;
    }

    private boolean hasStressLog(Activity activity) {
        HostActivity hostActivity = (HostActivity) activity;
        StressScoreAdapter adapter = new StressScoreAdapter(hostActivity);
        long endTime = AppUtils.calendarToMillis(Calendar.getInstance());
        long startTime =
                AppUtils.startOfDay(System.currentTimeMillis() - 24 * 60 * 60000L);

        return adapter.getScoresByRange(hostActivity.getUserId(), startTime, endTime).size() >= 1;
    }

    /**
     * Counts symptom entries by their timestamps, using the same one-day window as breath and
     * meals.
     */
    private int getSymptomCount(Activity activity) {
        HostActivity hostActivity = (HostActivity) activity;
        SymptomDao dao = new SymptomDao(hostActivity);

        long endTime = AppUtils.calendarToMillis(Calendar.getInstance());
        long startTime =
                AppUtils.startOfDay(System.currentTimeMillis() - 24 * 60 * 60000L);

        LinkedHashMap<Long, Symptom> symptoms = dao.getSymptomsMap(hostActivity.getUserId(), startTime, endTime, false);

        List<Object> symptomGroupList = new ArrayList<>();

        for (long timestamp : symptoms.keySet()) {
            symptomGroupList.add(timestamp);
        }

        // Map keys are already distinct, so this equals the number of timestamps the map returned.
        return new HashSet<>(symptomGroupList).size();
    }

    /**
     * Launches MealLogActivity under request code 1 with no transition animation, then finishes
     * the host activity so the meal log takes its place.
     */
    private void onLogMealClicked(View view) {
        Intent intent = new Intent(getActivity(), MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("days_offset", dayOffset * -1);
        startActivityForResult(intent, 1);
        getActivity().finish();
    }

    private void onSleepClicked(View view) {
        int daysOffset = dayOffset * -1;
        // Passes 3 to AppUtils.openLogScreen with the negated offset; onStressClicked differs only
        // in passing 4.
        AppUtils.openLogScreen((AppCompatActivity) getActivity(), 3, daysOffset);

    }

    private void onStressClicked(View view) {
        int daysOffset = dayOffset * -1;
        AppUtils.openLogScreen((AppCompatActivity) getActivity(), 4, daysOffset);
    }

    /**
     * The section number goes into the arguments Bundle, which the framework restores when it
     * recreates the fragment, instead of into a constructor.
     */
    public static BaselineSummaryFragment newInstance(int sectionNumber) {
        BaselineSummaryFragment fragment = new BaselineSummaryFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_baseline_summary_6wp, container, false);

        // The three log_missing links are only made visible below and never hidden, so when data
        // is present they keep the visibility the layout gives them.
        TextView logMissingMeal = (TextView) rootView.findViewById(R.id.log_missing_meal);
        TextView logMissingSleep = (TextView) rootView.findViewById(R.id.log_missing_sleep);
        TextView logMissingStress = (TextView) rootView.findViewById(R.id.log_missing_stress);

        RelativeLayout mealInfoMealArcContainer = (RelativeLayout) rootView.findViewById(R.id.meal_daily_arc_container);
        ImageView mealInfoMealIconComplete = (ImageView) rootView.findViewById(R.id.meal_icon_complete);

        RelativeLayout mealInfoSymptomArcContainer = (RelativeLayout) rootView.findViewById(R.id.symptom_daily_arc_container);
        RelativeLayout mealInfoSymptomIconComplete = (RelativeLayout) rootView.findViewById(R.id.symptom_icon_complete);

        RelativeLayout mealInfoBreathArcContainer = (RelativeLayout) rootView.findViewById(R.id.breath_daily_arc_container);
        ImageView mealInfoBreathIconComplete = (ImageView) rootView.findViewById(R.id.breath_icon_complete);

        logMissingMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogMealClicked(v);
            }
        });
        logMissingSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSleepClicked(v);
            }
        });
        logMissingStress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStressClicked(v);
            }
        });

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the literal "not set" when no alias is stored; the alias fills the
        // greeting title.
        String alias = defaultSharedPreferences.getString("alias", "not set");

        TextView baselineSummaryDayTitle = (TextView) rootView.findViewById(R.id.baseline_summary_title);

    // Picks a greeting by time of day, reading the clock afresh in each test; at 14:30 the value
    // 52,200,000 ms lies between 43,200,000 and 64,800,000, so title_2 is used.
    if (AppUtils.getMillisSinceMidnight() < 12 * 60 * 60000L) {
        baselineSummaryDayTitle.setText(this.getResources()
                .getString(R.string.baseline_summary_day_title_1, alias));
    } else if (AppUtils.getMillisSinceMidnight() >= 12 * 60 * 60000L && AppUtils.getMillisSinceMidnight() < 18 * 60 * 60000L) {
        baselineSummaryDayTitle.setText(this.getResources()
                .getString(R.string.baseline_summary_day_title_2, alias));
    } else if (AppUtils.getMillisSinceMidnight() > 18 * 60 * 60000L) {
        baselineSummaryDayTitle.setText(this.getResources()
                .getString(R.string.baseline_summary_day_title_3, alias));
    }

    //fetch the specified number of meals
        AnswerRepository answerRepo = new AnswerRepository((HostActivity) requireActivity());
    // Question id 15 holds the meal schedule as text.
    Answer mealSchedule = answerRepo.getAnswerByQuestion(((HostActivity)  requireActivity()).getUserId(), 15);
    // Stays 3 when the answer is missing (the NullPointerException is caught) or is not an
    // integer. A parsed value of 0 or less makes every target 0 or less, so each count section
    // takes its complete branch and no arc division runs.
    int numberOfScheduledMeals = 3;
    try {
        numberOfScheduledMeals = Integer.parseInt(mealSchedule.answer);
    } catch (Exception e) {
    }

    CircleView breathArc = (CircleView) rootView.findViewById(R.id.breath_arc);
    TextView breathYesterday = (TextView) rootView.findViewById(R.id.breath_yesterday);
    int avgBreathCount = getBreathCount(getActivity());

    // The target is three breath tests per scheduled meal; with 3 meals that is 9.
    if (avgBreathCount >= 3 * numberOfScheduledMeals) {
        breathYesterday.setText(getResources().getString(R.string.baseline_summary_day_txt1, String.valueOf(avgBreathCount)));
        mealInfoBreathArcContainer.setVisibility(View.GONE);
        mealInfoBreathIconComplete.setVisibility(View.VISIBLE);
    } else {
        // With a target of 9 and 4 tests, remaining is 5 and txt5 is shown; at 8 tests remaining
        // is 1 and txt9 is shown instead.
        int remainingValue = (3 * numberOfScheduledMeals - avgBreathCount);
        if (remainingValue == 1) {
            breathYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt9, String.valueOf(remainingValue)));
        } else {
            breathYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt5, String.valueOf(remainingValue)));
        }

        // The sweep is the completed share of 360 in integer math, for example 4 * 360 / 9 = 160.
        // This branch never sets the arc container visible, so it relies on the layout's own
        // state.
        CircleArcAnimation breathAnimation = new CircleArcAnimation(breathArc, avgBreathCount * 360 / (3 * numberOfScheduledMeals));
        breathAnimation.setDuration(1000);
        breathArc.startAnimation(breathAnimation);
    }

    CircleView yesterdayArc = (CircleView) rootView.findViewById(R.id.meal_arc);
    TextView mealsYesterday = (TextView) rootView.findViewById(R.id.meals_yesterday);

    int mealCount = getMealCount(getActivity());
    // Meals are compared with the schedule directly, and both branches set the arc container and
    // the icon explicitly.
    if (mealCount >= numberOfScheduledMeals) {
        mealsYesterday.setText(getResources().getString(R.string.baseline_summary_day_txt4, String.valueOf(mealCount)));
        mealInfoMealArcContainer.setVisibility(View.GONE);
        mealInfoMealIconComplete.setVisibility(View.VISIBLE);
    } else {
        logMissingMeal.setVisibility(View.VISIBLE);
        mealInfoMealArcContainer.setVisibility(View.VISIBLE);
        mealInfoMealIconComplete.setVisibility(View.GONE);

        // With 3 scheduled and 2 logged, remaining is 1, so txt8 is shown and the arc below sweeps
        // 2 * 360 / 3 = 240.
        int remainingValue = (numberOfScheduledMeals - mealCount);
        if (remainingValue == 1) {
            mealsYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt8, String.valueOf(remainingValue)));
        } else {
            mealsYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt2, String.valueOf(remainingValue)));
        }

        CircleArcAnimation yesterdayAnimation = new CircleArcAnimation(yesterdayArc, mealCount * 360 / numberOfScheduledMeals);
        yesterdayAnimation.setDuration(1000);
        yesterdayArc.startAnimation(yesterdayAnimation);
    }

    TextView symptomYesterday = (TextView) rootView.findViewById(R.id.symptom_yesterday);
    CircleView symptomArc = (CircleView) rootView.findViewById(R.id.symptom_arc);

    int symptomCount = this.getSymptomCount(getActivity());
    // Symptom entries share the breath target of three per meal, and the count is the number of
    // distinct timestamps from getSymptomCount.
    if (symptomCount >= 3 * numberOfScheduledMeals) {
        mealInfoSymptomArcContainer.setVisibility(View.GONE);
        mealInfoSymptomIconComplete.setVisibility(View.VISIBLE);

        symptomYesterday.setText(getResources().getString(R.string.baseline_summary_day_txt3, String.valueOf(symptomCount)));
    } else {
        mealInfoSymptomArcContainer.setVisibility(View.VISIBLE);
        mealInfoSymptomIconComplete.setVisibility(View.GONE);

        int remainingValue = (3 * numberOfScheduledMeals - symptomCount);
        if (remainingValue == 1) {
            symptomYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt7, String.valueOf(remainingValue)));
        } else {
            symptomYesterday.setText(getResources().
                    getString(R.string.baseline_summary_day_txt6, String.valueOf(remainingValue)));
        }

        // Same integer share of 360 as the breath arc: 6 entries against a target of 9 give 240.
        CircleArcAnimation symptomAnimation = new CircleArcAnimation(symptomArc, symptomCount * 360 / (3 * numberOfScheduledMeals));
        symptomAnimation.setDuration(1000);
        symptomArc.startAnimation(symptomAnimation);
    }

    ImageView sleepTick = (ImageView) rootView.findViewById(R.id.sleep_tick);
    // Uses the 48-hour window; with no log, the grey icon and the log link are shown.
    if (hasSleepLog(getActivity())) {
        sleepTick.setImageResource(R.drawable.ic_sleep_complete);
    } else {
        logMissingSleep.setVisibility(View.VISIBLE);
        sleepTick.setImageResource(R.drawable.ic_sleep_grey);
    }

    ImageView stressTick = (ImageView) rootView.findViewById(R.id.stress_tick);
    // Uses the one-day window, unlike sleep.
    if (hasStressLog(getActivity())) {
        stressTick.setImageResource(R.drawable.ic_stress_complete);
    } else {
        logMissingStress.setVisibility(View.VISIBLE);
        stressTick.setImageResource(R.drawable.ic_stress_grey);
    }

    return rootView;
}
}
