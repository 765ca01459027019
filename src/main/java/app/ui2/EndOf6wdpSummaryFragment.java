/*
 * Builds one page of a multi-page end-of-plan summary, chosen by the "page_number" argument.
 * onCreateView reads that number and the "key_answer" Bundle, and createPage hands both to one of
 * nine builders. The data pages query the plan, breath, meal, symptom, challenge, sleep and stress
 * stores over time windows taken from plan progress entries, and return null when the host is not
 * a HostActivity or that progress is missing. All question pages write into one shared answers
 * Bundle; the last page's done button saves four answers, uploads them and finishes the activity.
 * The foods-library page starts an auto-scroll Handler, which onDestroyView cancels.
 */
package app.ui2;

import androidx.core.content.ContextCompat;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.AnalyticsLogger;
import app.chart.NutritionCalculator;


import app.data.AnswerRepository;
import app.data.ChallengeResultStore;
import app.data.MealDatabase;
import app.data.PlanDataStore;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.SymptomDao;
import app.data.BreathTestRepository;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.lang.Math.abs;
import static java.lang.System.currentTimeMillis;

/**
 * The pages of the end-of-6WDP summary: survey questions, results and findings.
 */
public class EndOf6wdpSummaryFragment extends Fragment {
    /**
     * Set only by createFoodsLibraryView, and only when the embedded search fragment is found.
     * onDestroyView uses it to drop the self-reposting scroll runnable, which would otherwise keep
     * scrolling a RecyclerView whose page is gone. It stays null on every other page, so the
     * cleanup there is skipped.
     */
    private Handler scrollHandler;

    /**
     * Click listener for the search icon of the foods-library snapshot. setOnClickListener
     * replaces any listener the embedded search fragment had set on that view, so a tap runs this
     * method and nothing else.
     */
    private static void onSearchIconClick(View v) {
    }

    /**
     * Installed on the filter view of the foods-library snapshot in place of the search fragment's
     * own listener, so tapping it runs only this method.
     */
    private static void onFilterClick(View v) {
    }

    /**
     * Installed on the sort-by view of the foods-library snapshot in place of the search
     * fragment's own listener, so tapping it runs only this method.
     */
    private static void onSortClick(View v) {
    }

    /**
     * Used by the contact link on the last page. It records the analytics event first and then
     * opens the Intercom messenger, so the event is logged even if the messenger does not appear.
     */
    private static void onContactClick(View v) {
        AnalyticsLogger.logEvent("pressed_contact_button");
        Intercom.client().displayMessenger();
    }

    /**
     * The upload callback's success flag is not checked, so the activity finishes whether the
     * upload worked or not.
     */
    private void onSubmitDone(boolean success) {
        requireActivity().finish();
    }

    /**
     * Runs when the last page's done button is tapped. It saves the four survey answers,
     * question_1 to question_4, under ids 30 to 33 in that order. The activity finishes only from
     * the upload callback, so it stays open until the upload reports back. If the host is not a
     * HostActivity, nothing is saved and the activity finishes at once.
     */
    private void saveAnswersAndFinish(Bundle answers, View view) {
        if (getDataActivity() == null) {
            requireActivity().finish();
        } else {
            HostActivity activity = getDataActivity();
            AnswerRepository answerRepository = new AnswerRepository(activity);
            // Each answer is stored as a string built from the Bundle value. A slider left at 7 is
            // stored as "7", and a key that was never written falls back to -1, which is stored as
            // "-1". Each answer takes its own currentTimeMillis reading, so the four timestamps
            // may differ by a few milliseconds.
            Answer q1Answer = new Answer(30, activity.getUserId(), currentTimeMillis(), "" + answers.getInt("question_1", -1));
            Answer q2Answer = new Answer(31, activity.getUserId(), currentTimeMillis(), "" + answers.getInt("question_2", -1));
            Answer q3Answer = new Answer(32, activity.getUserId(), currentTimeMillis(), "" + answers.getInt("question_3", -1));
            Answer q4Answer = new Answer(33, activity.getUserId(), currentTimeMillis(), "" + answers.getInt("question_4", -1));
            // All four answers are saved before any upload starts, so the single upload call below
            // can send them together as pending answers.
            answerRepository.saveAnswer(q1Answer, false);
            answerRepository.saveAnswer(q2Answer, false);
            answerRepository.saveAnswer(q3Answer, false);
            answerRepository.saveAnswer(q4Answer, false);
            // onSubmitDone is reached only through this callback, so finishing the activity waits
            // for the upload to report back.
            answerRepository.uploadPendingAnswersWithCallback(success -> {
                        onSubmitDone(success);
                    }
            );
        }


    }

    /**
     * Inner (non-static) class because it calls the fragment's getResources(). While the user
     * drags, it shows the value in the label, recolours the label and moves it over the thumb. It
     * records the value in the Bundle only when the drag ends. If a button was attached with
     * withButton, that button appears after the first drag ends.
     */
    private class AnswerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * This is the shared answers Bundle. It may be null when the fragment got no "key_answer"
         * argument, so onStopTrackingTouch checks it before writing.
         */
        private final Bundle answers;
        /**
         * This is the Bundle key this slider writes to. It also selects the colour rule:
         * "question_4" keeps its text colour while the other keys change colour.
         */
        private final String questionKey;
        /**
         * Stays null unless withButton is called. Only the last page calls it, to show the done
         * button.
         */
        private Button button = null;

        AnswerSeekBarListener(Bundle answers,
                              String questionKey,
                              TextView label) {
            this.answers = answers;
            this.questionKey = questionKey;
            this.label = label;
        }

        /**
         * This TextView both shows the number and is moved so it stays centred above the thumb.
         */
        private final TextView label;

        /**
         * Returns this, so the button can be attached in the same expression that builds the
         * listener, as in createLastQuestionView.
         */
        protected AnswerSeekBarListener withButton(Button b) {
            button = b;
            return this;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label shows the raw progress value, with no scaling or units.
            label.setText("" + progress);
            // question_4 keeps its default text colour
            if (!"question_4".equals(questionKey)) {
                // Values from 7 up to the slider maximum use meal_low; 0 to 6 use mustard_yellow.
                // For example, 7 gets meal_low and 6 gets mustard_yellow.
                if (progress >= 7) {
                    label.setTextColor(getResources().getColor(R.color.meal_low));
                } else {
                    label.setTextColor(getResources().getColor(R.color.mustard_yellow));
                }
            }
            // Adjust the position of the label next to the thumb
            int thumbStart = seekBar.getLeft() + seekBar.getPaddingLeft();
            // The thumb's x position is the track start plus the same fraction of the track width
            // as progress is of max. Multiplying before dividing keeps the integer maths exact.
            // Example: left 0, left padding 20, right 520, right padding 20, max 10, progress 5.
            // Then thumbStart = 20, the track is 480 wide, and thumbX = 20 + 5*480/10 = 260.
            int thumbX = thumbStart +
                    (seekBar.getProgress() * (seekBar.getRight() - seekBar.getPaddingRight() - thumbStart) / seekBar.getMax());
            // Subtracting half the label width centres it on the thumb. For a 40 px wide label at
            // thumbX 260, x becomes 240.
            label.setX(thumbX - label.getWidth() / 2f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The value is written only when a touch ends, and onProgressChanged never writes it.
            // A progress change made in code is therefore not recorded; only a user's drag that
            // ends is.
            if (answers != null) {
                answers.putInt(questionKey, seekBar.getProgress());
            }
            // Showing the button only after a drag ends means question_4 is already in the Bundle
            // (when the Bundle exists) by the time done can be tapped.
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each page is a separate instance. The caller passes the same answers Bundle to the question
     * pages, and onCreateView reads it back with getParcelable under "key_answer".
     */
    public static Fragment newInstance(int pageNumber, Bundle answers) {
        Fragment fragment = new EndOf6wdpSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page_number", pageNumber);
        bundle.putBundle("key_answer", answers);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Used by the reset page. Symptoms are picked as frequent using only the first window, start
     * to mid. Each one's average score is then compared between the two windows as 100 × (later −
     * earlier) / earlier. For example, averages of 5.0 then 4.0 give −20. The result is a HashMap,
     * so its iteration order is unspecified, and createResetView's "first three" depends on that
     * order.
     */
    private Map<String, Float> getSymptomPercentChanges(HostActivity activity, long start, long mid, long end) {
        Map<String, Float> percentChanges = new HashMap<>();
        SymptomDao symptomLogRepository = new SymptomDao(activity);
        List<String> frequentSymptoms = getFrequentSymptoms(activity, start, mid);
        for (String frequentSymptom : frequentSymptoms) {
            float startAver = symptomLogRepository.averageScore(activity.getUserId(), frequentSymptom, start, mid);
            float lastAver = symptomLogRepository.averageScore(activity.getUserId(), frequentSymptom, mid, end);
            percentChanges.put(frequentSymptom, (100 * (lastAver - startAver) / startAver));
        }
        return percentChanges;
    }

    /**
     * Returns -1 when the range has no breath tests; callers compare against -1 to spot this.
     * Otherwise it returns the sum of the scores divided by ten times the count, which is the mean
     * divided by ten. For example, scores 40 and 60 give 100 / (2 × 10) = 5.0.
     */
    private float averageBreathScore(HostActivity activity, long start, long end) {
        BreathTestRepository testStore = new BreathTestRepository(activity);
        LinkedHashMap<Long, Float> results = testStore.getScoreSeries(activity.getUserId(), start, end);
        if (results.size() == 0) {
            return -1f;
        }
        float total = 0;
        for (Float r : results.values()) {
            total += r;
        }
        return total / (results.size() * 10);
    }

    /**
     * Baseline page. It covers the window from the first progress entry's started_on to the
     * active_on of the entry returned for count 7, and shows breath, meal and symptom summaries
     * for that window. It returns null if the host is not a HostActivity, there is no progress, or
     * there is no count-7 entry. The views are looked up before these checks, but they are used
     * only after the checks pass.
     */
    private View createBaselineView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_baseline, container, false);

        TextView breathResults = view.findViewById(R.id.end_of_plan_baseline_results);
        TextView mealResults = view.findViewById(R.id.end_of_plan_baseline_meals_text);
        TextView symptomResults = view.findViewById(R.id.end_of_plan_baseline_symptoms_text);

        HostActivity activity = getDataActivity();
        if (activity == null) {
            return null;
        }

        PlanDataStore planDataStore = new PlanDataStore(getDataActivity());
        List<PlanProgress> progresses = planDataStore.getAllProgress();

        // A null return here reaches onCreateView unchanged, so this page has no view.
        if (progresses.size() <= 0) return null;
        long start = progresses.get(0).started_on;
        PlanProgress lastProgress = planDataStore.getLatestProgressByCount(7);
        if (lastProgress == null) return null;
        // active_on goes through AppUtils.toEpochMillis to get the same millisecond scale as
        // started_on, which is used as-is.
        long last = AppUtils.toEpochMillis(lastProgress.active_on);

        // set breath results
        float breathAver = averageBreathScore(activity, start, last);
        if (breathAver == -1) {
            breathResults.setText(R.string.end_of_plan_breath_text_no_tests);
        } else {
            // The average is joined into the string directly, so it shows every float digit, for
            // example "5.0" or "4.3333335", rather than a rounded value.
            breathResults.setText(getString(R.string.end_of_plan_breath_text, "" + breathAver));
            // There are three bands: above 6.6 is a lot, above 3.3 up to 6.6 is moderate, and 3.3
            // or less is little. An average of 5.0 gets the moderate text added after the main
            // sentence.
            if (breathAver > 6.6f) {
                breathResults.append(getResources().getString(R.string.end_of_plan_breath_text_extra_alot));
            } else if (breathAver > 3.3) {
                breathResults.append(getResources().getString(R.string.end_of_plan_breath_text_extra_moderate));
            } else {
                breathResults.append(getResources().getString(R.string.end_of_plan_breath_text_extra_little));
            }
        }

        // set meal results
        MealDatabase mealDatabase = new MealDatabase(activity);
        // Meal logs come back grouped by day, and each day holds a map of NutritionTotals. The
        // average is taken over every entry of every day, not per day. For example, entries
        // scoring 0.8, 0.5 and 0.2 average 0.5.
        LinkedHashMap<Date, LinkedHashMap<Float, NutritionCalculator.NutritionTotals>> results = mealDatabase.groupLogsByDay(activity.getUserId(), start, last);
        if (results.size() == 0) {
            mealResults.setText(R.string.end_of_plan_meal_text_no_meal);
        } else {
            float total = 0;
            int count = 0;
            for (LinkedHashMap<Float, NutritionCalculator.NutritionTotals> entry : results.values()) {
                for (NutritionCalculator.NutritionTotals totals : entry.values()) {
                    total += totals.overall_score;
                    count += 1;
                }
            }
            // If the days exist but all hold empty maps, count is 0 and the average is NaN. Both
            // comparisons below are then false, so the low text is shown.
            double average = total / count;
            // The thresholds .66 and .33 split the average into three bands, and the
            // breath_feedback strings are reused as the band wording. The 0.5 from the example
            // above falls in the medium band.
            if (average > .66) {
                mealResults.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_high)));
            } else if (average > .33) {
                mealResults.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_med)));
            } else {
                mealResults.setText(getString(R.string.end_of_plan_meal_text, getString(R.string.breath_feedback_low)));
            }
        }

        // set symptoms
        SymptomDao symptomRepo = new SymptomDao(activity);
        // Symptoms count as frequent over the whole baseline window. They are then ranked by the
        // total of their scores of 4 or more in that window.
        List<String> symptomLabels = getFrequentSymptoms(activity, start, last);
        LinkedHashMap<Long, Symptom> symptomList = symptomRepo.getSymptomsMap(activity.getUserId(), start, last, false);
        // The sums array runs parallel to symptomLabels: sums[i] belongs to the label at index i,
        // which is why entries are placed with indexOf.
        float[] sums = new float[symptomLabels.size()];
        for (Symptom s : symptomList.values()) {
            // Entries scoring below 4, and labels not in the frequent list, are skipped. This
            // matches the filter getFrequentSymptoms used to choose the labels.
            if (s.value >= 4 && symptomLabels.contains(s.label)) {
                sums[symptomLabels.indexOf(s.label)] += s.value;
            }
        }
        // The labels are copied into an Object array so they can be sorted without reordering
        // symptomLabels. compareDescending still needs the original order to find each label's
        // sum.
        Object[] labels = symptomLabels.toArray();
        Arrays.sort(labels, (a, b) -> compareDescending(sums, symptomLabels, a, b));
        // With no frequent symptoms the "none" text is shown, with one the single-symptom text,
        // and with two or more only the top two by sum are named.
        if (labels.length == 0) {
            symptomResults.setText(R.string.end_of_plan_symptom_text_none);
        } else if (labels.length == 1) {
            symptomResults.setText(getString(R.string.end_of_plan_symptom_text_one, labels[0]));
        } else {
            symptomResults.setText(getString(R.string.end_of_plan_symptom_text,
                    labels[0], labels[1]));
        }
        return view;
    }

    private View createCongratulationsView(LayoutInflater inflater, ViewGroup container) {
        // Reads "alias" from default shared preferences. When it is unset, the heading is
        // formatted with an empty name.
        String displayName = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("alias", "");
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_congratualtions, container, false);
        TextView tvHeading = view.findViewById(R.id.end_of_plan_congrats_heading);
        tvHeading.setText(getString(R.string.end_of_plan_congrats, displayName));
        return view;
    }

    /**
     * Locale.ENGLISH makes the decimal separator always a point, whatever the device locale. For
     * example, 4.56 becomes "4.6".
     */
    private String formatOne(float v) {
        return String.format(Locale.ENGLISH, "%.1f", v);
    }

    /**
     * Discovery page. It takes challenge results from the active_on of the count-15 progress entry
     * up to now. Results are looked up by the localized lactose, fructose, sorbitol and inulin
     * strings, so a result is found only when the store's key equals that string. It returns null
     * if the host is not a HostActivity or there is no count-15 entry. Each food's card is hidden
     * when it has no result.
     */
    private View createDiscoveryView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_discovery, container, false);
        TextView lactoseResults = view.findViewById(R.id.end_of_plan_lactose_results);
        TextView lactoseNumerator = view.findViewById(R.id.lactose_test_results_numerator);
        TextView fructoseResults = view.findViewById(R.id.end_of_plan_fructose_results);
        TextView fructoseNumerator = view.findViewById(R.id.fructose_test_results_numerator);
        TextView sorbitolResults = view.findViewById(R.id.end_of_plan_sorbitol_results);
        TextView sorbitolNumerator = view.findViewById(R.id.sorbitol_test_results_numerator);
        TextView inulinResults = view.findViewById(R.id.end_of_plan_inulin_results);
        TextView inulinNumerator = view.findViewById(R.id.inulin_test_results_numerator);

        HostActivity activity = getDataActivity();
        if (activity == null) return null;

        PlanDataStore planDataStore = new PlanDataStore(getDataActivity());
        PlanProgress lastProgress = planDataStore.getLatestProgressByCount(15);
        if (lastProgress == null) {
            return null;
        }
        long last = AppUtils.toEpochMillis(lastProgress.active_on);
        // The window ends at the current time, so results logged after the count-15 entry up to
        // this moment are all included.
        long end = currentTimeMillis();
        ChallengeResultStore challengeResultStore = new ChallengeResultStore(activity);
        Map<String, ChallengeResult> results = challengeResultStore.getResultsInRange(last, end);
        {
            // show lactose results
            ChallengeResult r = results.get(getString(R.string.lactose));
            if (r == null) {
                view.findViewById(R.id.end_of_plan_lactose_card).setVisibility(View.GONE);
            } else {
                // A result of exactly 40 counts as low; only values above 40 get the high colour
                // and the high wording.
                if (r.result > 40) {
                    // The colour is applied to the existing background drawable with SRC_IN, so
                    // the drawable's shape stays and its colour is replaced.
                    view.findViewById(R.id.ll_result_lactose).getBackground().setColorFilter(getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
                    lactoseResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.lactose)));
                } else {
                    view.findViewById(R.id.ll_result_lactose).getBackground().setColorFilter(getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
                    lactoseResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.lactose)));
                }
                // The big number is the result divided by ten, shown with one decimal by
                // formatOne.
                lactoseNumerator.setText(formatOne(r.result / 10));
            }
        }

        {
            // show fructose results
            ChallengeResult fructoseTest = results.get(getString(R.string.fructose));
            // This block follows the same rules as lactose: no result hides the card, above 40 is
            // high, and the number is the result over ten.
            if (fructoseTest == null) {
                view.findViewById(R.id.end_of_plan_fructose_card).setVisibility(View.GONE);
            } else {
                if (fructoseTest.result > 40) {
                    view.findViewById(R.id.ll_result_fructose).getBackground().setColorFilter(getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
                    fructoseResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.fructose)));
                } else {
                    view.findViewById(R.id.ll_result_fructose).getBackground().setColorFilter(getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
                    fructoseResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.fructose)));
                }
                fructoseNumerator.setText(formatOne(fructoseTest.result / 10));
            }
        }
        {
            // show sorbitol results
            ChallengeResult sorbitolTest = results.get(getString(R.string.sorbitol));
            // This block follows the same rules as lactose for the sorbitol card.
            if (sorbitolTest == null) {
                view.findViewById(R.id.end_of_plan_sorbitol_card).setVisibility(View.GONE);
            } else {
                if (sorbitolTest.result > 40) {
                    view.findViewById(R.id.ll_result_sorbitol).getBackground().setColorFilter(getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
                    sorbitolResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.sorbitol)));
                } else {
                    view.findViewById(R.id.ll_result_sorbitol).getBackground().setColorFilter(getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
                    sorbitolResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.sorbitol)));
                }
                sorbitolNumerator.setText(formatOne(sorbitolTest.result / 10));
            }
        }
        {
            // show inulin results
            ChallengeResult inulinTest = results.get(getString(R.string.inulin));
            // This block follows the same rules as lactose for the inulin card.
            if (inulinTest == null) {
                view.findViewById(R.id.end_of_plan_inulin_card).setVisibility(View.GONE);
            } else {
                if (inulinTest.result > 40) {
                    view.findViewById(R.id.ll_result_inulin).getBackground().setColorFilter(getResources().getColor(R.color.high_result), PorterDuff.Mode.SRC_IN);
                    inulinResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_high).toLowerCase(), getString(R.string.inulin)));
                } else {
                    view.findViewById(R.id.ll_result_inulin).getBackground().setColorFilter(getResources().getColor(R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
                    inulinResults.setText(getString(R.string.end_of_plan_discovery_text,
                            getString(R.string.fodmap_content_low).toLowerCase(), getString(R.string.inulin)));
                }
                inulinNumerator.setText(formatOne(inulinTest.result / 10));
            }
        }
        return view;
    }

    /**
     * Findings page. It crosses the foods the user said they suspect, from the answer to question
     * 12, with challenge results read into lactose, fructose, highFructan and lowFructan. For each
     * food, the suspected-versus-sensitive combination picks one of three texts, or hides the card
     * when the food is neither suspected nor a problem. It then shows the sleep and stress links
     * with symptoms from AppUtils.correlate. It returns null if the host is not a HostActivity or
     * there is no progress.
     */
    private View createFindingsView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_findings, container, false);
        CardView lactoseCard = view.findViewById(R.id.end_of_plan_lactose_card);
        CardView inulinCard = view.findViewById(R.id.end_of_plan_inulin_card);
        CardView fructoseCard = view.findViewById(R.id.end_of_plan_fructose_card);
        CardView sleepCard = view.findViewById(R.id.end_of_plan_sleep_card);
        CardView stressCard = view.findViewById(R.id.end_of_plan_stress_card);
        TextView lactoseResults = view.findViewById(R.id.end_of_plan_reset_results);
        TextView inulinResults = view.findViewById(R.id.end_of_plan_inulin_results);
        TextView fructoseResults = view.findViewById(R.id.end_of_plan_fructose_results);
        TextView sleepResults = view.findViewById(R.id.end_of_plan_sleep_results);
        TextView stressResults = view.findViewById(R.id.end_of_plan_stress_results);

        HostActivity activity = getDataActivity();
        if (activity == null) return null;

        PlanDataStore planDataStore = new PlanDataStore(getDataActivity());
        List<PlanProgress> progresses = planDataStore.getAllProgress();

        // Unlike the baseline and reset pages, this check also covers a null progress list.
        if (progresses == null || progresses.size() == 0) return null;
        long start = progresses.get(0).started_on;
        // The sleep and stress correlations run from the plan's start to now.
        long end = currentTimeMillis();

        AnswerRepository answerRepository = new AnswerRepository(activity);
        Answer foodIntoleranceAnswers = answerRepository.getAnswerByQuestion(activity.getUserId(), 12);
        boolean doesntLikeDairy = false;
        boolean doesntLikeBreadGluten = false;
        boolean doesntLikeFruit = false;
        // With no answer to question 12, all three flags stay false, so a food card shows only
        // when its result is above 40.
        if (foodIntoleranceAnswers != null) {
            // figure out if they checked dairy, bread+gluten or fruit
            List<String> answers = Arrays.asList(foodIntoleranceAnswers.answer.toLowerCase(Locale.ROOT).split(","));
            doesntLikeDairy = answers.contains(getString(R.string.question_food_intolerance_dairy).toLowerCase(Locale.ROOT));
            // Any one of the bread, pasta or garlic-and-onions answers sets the bread flag.
            doesntLikeBreadGluten = (answers.contains(getString(R.string.question_food_intolerance_bread).toLowerCase(Locale.ROOT))
                    || answers.contains(getString(R.string.question_food_intolerance_pasta).toLowerCase(Locale.ROOT))
                    || answers.contains(getString(R.string.question_food_intolerance_garlic_onions).toLowerCase(Locale.ROOT)));
            doesntLikeFruit = answers.contains(getString(R.string.question_food_intolerance_fruit).toLowerCase(Locale.ROOT));
        }

        ChallengeResultStore challengeResults = new ChallengeResultStore(activity);
        LinkedHashMap<Integer, Float> results = challengeResults.getFoodResults();
        // A missing key gives null, which hides the matching card below.
        Float lactose = results.getOrDefault(-12, null);
        Float fructose = results.getOrDefault(-10, null);
        Float highFructan = results.getOrDefault(-8, null);
        Float lowFructan = results.getOrDefault(-7, null);

        if (lactose == null) {
            lactoseCard.setVisibility(View.GONE);
        } else {
            // Above 40 counts as sensitive, the same threshold as on the discovery page. Exactly
            // 40 counts as not sensitive.
            boolean sensitiveToLactose = lactose > 40;
            if (doesntLikeDairy && !sensitiveToLactose) {
                // they suspected an issue with dairy but they only experienced
                // symptoms after heavy days. It's possible their symptoms
                // just didn't line up with when they questions were.
                lactoseResults.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms,
                        getString(R.string.food_search_category_dairy), getString(R.string.lactose), ""));

            } else if (!doesntLikeDairy && sensitiveToLactose) {
                // they were sensitive to lactose but they didn't suspect it
                lactoseResults.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms,
                        getString(R.string.food_search_category_dairy), getString(R.string.lactose),
                        getString(R.string.end_of_plan_findings_no_suspect_extra_dairy)));
            } else if (doesntLikeDairy && sensitiveToLactose) {
                // they suspected dairy and it really did cause symptoms
                lactoseResults.setText(getString(R.string.end_of_plan_findings_suspect_and_problem,
                        getString(R.string.food_search_category_dairy), getString(R.string.lactose), ""));
            } else {
                // User didn't suspect dairy and dairy doesn't bother them. Don't mention it.
                lactoseCard.setVisibility(View.GONE);
            }
        }
        if (lowFructan == null) {
            inulinCard.setVisibility(View.GONE);
        } else {
            // The inulin card is decided by lowFructan alone, against the bread flag.
            boolean sensitiveToInulin = lowFructan > 40;
            if (doesntLikeBreadGluten && !sensitiveToInulin) {
                // they suspected an issue with breads but they only experienced
                // symptoms after heavy days. It's possible their symptoms
                // just didn't line up with when they questions were.
                inulinResults.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms,
                        getString(R.string.question_food_intolerance_bread), getString(R.string.inulin),
                        // inulin isn't only found in bread and gluten so we need to be more specific
                        getString(R.string.end_of_plan_findings_inulin_extra_foods)));

            } else if (!doesntLikeBreadGluten && sensitiveToInulin) {
                // they were sensitive to inulin but they didn't suspect it
                inulinResults.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms,
                        getString(R.string.question_food_intolerance_bread), getString(R.string.inulin),
                        // inulin isn't only found in bread and gluten so we need to be more specific
                        getString(R.string.end_of_plan_findings_no_suspect_extra_inulin)));
            } else if (doesntLikeBreadGluten && sensitiveToInulin) {
                // they suspected breads and pasta and it really did cause symptoms
                inulinResults.setText(getString(R.string.end_of_plan_findings_suspect_and_problem,
                        getString(R.string.question_food_intolerance_bread), getString(R.string.inulin),
                        // inulin isn't only found in bread and gluten so we need to be more specific
                        getString(R.string.end_of_plan_findings_inulin_extra_foods)));
            } else {
                // User didn't suspect bread or gluten and they aren't sensitive. Don't mention it.
                inulinCard.setVisibility(View.GONE);
            }
        }
        // The fructose card needs both fructose and highFructan results; if either is missing, the
        // card is hidden.
        if (fructose == null || highFructan == null) {
            fructoseCard.setVisibility(View.GONE);
        } else {
            // Either value above 40 counts as sensitive. For example, fructose 30 and highFructan
            // 55 with fruit not suspected selects the no-suspect text.
            boolean sensitiveToFructoseHigh = fructose > 40;
            boolean sensitiveToFructoseLow = highFructan > 40;
            if (doesntLikeFruit && (!sensitiveToFructoseHigh && !sensitiveToFructoseLow)) {
                // they suspected an issue with fructose but they only experienced
                // symptoms after heavy days. It's possible their symptoms
                // just didn't line up with when they questions were.
                fructoseResults.setText(getString(R.string.end_of_plan_findings_suspected_no_symptoms,
                        getString(R.string.question_food_intolerance_fruit), getString(R.string.fructose), ""));

            } else if (!doesntLikeFruit && (sensitiveToFructoseHigh || sensitiveToFructoseLow)) {
                // they were sensitive to fructose but they didn't suspect it
                fructoseResults.setText(getString(R.string.end_of_plan_findings_no_suspect_symptoms,
                        getString(R.string.question_food_intolerance_fruit), getString(R.string.fructose),
                        // fructose isn't only found in fruits so we need to be more specific
                        getString(R.string.end_of_plan_findings_fructose_extra_foods)));
            } else if (doesntLikeFruit && (sensitiveToFructoseHigh || sensitiveToFructoseLow)) {
                // they suspected fruits and it really did cause symptoms
                fructoseResults.setText(getString(R.string.end_of_plan_findings_suspect_and_problem,
                        getString(R.string.question_food_intolerance_fruit), getString(R.string.fructose),
                        // fructose isn't only found in fruits so we need to be more specific
                        getString(R.string.end_of_plan_findings_fructose_extra_foods)));
            } else {
                // User didn't suspect fruits and they aren't sensitive. Don't mention it.
                fructoseCard.setVisibility(View.GONE);
            }
        }

        // check the correlation between sleep and symptoms
        SymptomDao symptomLogRepository = new SymptomDao(activity);
        // The repository returns two lists, and the first two are passed to AppUtils.correlate.
        List<List<Float>> sleepCorrelate = symptomLogRepository.getSymptomAndSleepScores(activity.getUserId(), start, end);
        try {
            // AppUtils.correlate returns two values, and both must pass for a result to show: the
            // first above 0.5 in size and the second above 0.3 in size. The sign of the first
            // picks the word. These words are English literals placed into a localized template.
            float[] sleepCorr = AppUtils.correlate(sleepCorrelate.get(0), sleepCorrelate.get(1));
            // if it's significant, then display the result, else say it had no effect.
            if (abs(sleepCorr[0]) > .5f && abs(sleepCorr[1]) > .3) {
                sleepResults.setText(
                        getString(R.string.end_of_plan_sleep_and_symptoms_text,
                                sleepCorr[0] > 0 ? "lower" : "higher"));
            } else {
                sleepResults.setText(R.string.end_of_plan_findings_sleep_no_effect);
            }
        } catch (AssertionError e) {
            sleepCard.setVisibility(View.GONE);
        }


        // Stress uses the same two-list input and the same thresholds as sleep.
        List<List<Float>> stressCorrelate = symptomLogRepository.getSymptomAndStressScores(activity.getUserId(), start, end);
        try {
            float[] stressCorr = AppUtils.correlate(stressCorrelate.get(0), stressCorrelate.get(1));
            // if it's significant, then display the result, else say it had no effect.
            if (abs(stressCorr[0]) > .5f && abs(stressCorr[1]) > .3) {
                stressResults.setText(
                        getString(R.string.end_of_plan_stress_and_symptoms_text,
                                stressCorr[0] > 0 ? "higher" : "lower"));
            } else {
                stressResults.setText(R.string.end_of_plan_findings_stress_no_effect);
            }
        } catch (AssertionError e) {
            stressCard.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Foods-library page. It marks the food search as seen, then turns the embedded search
     * fragment into a preview. Typing, the icon, filter and sort taps, and list touches are all
     * blocked, and the list scrolls itself one item every 300 ms.
     */
    private View createFoodsLibraryView(LayoutInflater inflater, ViewGroup container) {
        // Mark the food search as already seen
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writing false under "food search 1st time" with apply() saves the flag in the
        // background.
        editor.putBoolean("food search 1st time", false).apply();

        // Display a snapshot of the foods library
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_foods_library, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // If the layout has no child fragment with this id, none of the setup runs and the page is
        // shown as inflated.
        Fragment f = fragmentManager.findFragmentById(R.id.end_of_plan_food_search_framgment);
        if (f != null) {
            fragmentTransaction.attach(f);
            // requireView needs the child fragment's view to exist already; it throws if the view
            // is null.
            View foodSearch = f.requireView();

            // disable search box
            EditText searchBox = foodSearch.findViewById(R.id.et_food_search);
            ImageView searchIcon = foodSearch.findViewById(R.id.fd_search_icon);
            TextView filterButton = foodSearch.findViewById(R.id.tv_filter);
            TextView hideFilters = foodSearch.findViewById(R.id.tv_sort_by_selected);
            // Disabling and unfocusing the box stops the keyboard and any typing.
            searchBox.setEnabled(false);
            searchBox.setFocusable(false);

            searchIcon.setOnClickListener(v -> {
                onSearchIconClick(v);
            });
            filterButton.setOnClickListener(v -> {
                onFilterClick(v);
            });
            hideFilters.setOnClickListener(v -> {
                onSortClick(v);
            });

            // disable touch on the list
            RecyclerView foodItemsRecyclerView = foodSearch.findViewById(R.id.food_search_recycler_view);
            // Returning true from onInterceptTouchEvent makes the RecyclerView take every touch,
            // so taps and drags never reach its items.
            foodItemsRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    return true; // Intercept all touch events
                }
            });

            // Using a Handler to scroll through the RecyclerView
            final Handler handler = new Handler();
            scrollHandler = handler;

            // Scroll to the next position after a delay
            Runnable runnable = new Runnable() {
                // position starts at 0 and is increased before each scroll, so the first scroll
                // goes to item 1.
                int position = 0;

                @Override
                public void run() {
                    // The runnable stops reposting once position reaches the item count. With 3
                    // items it scrolls to 1, then 2, then 3, then sees 3 < 3 as false and stops.
                    if (position < foodItemsRecyclerView.getAdapter().getItemCount()) {
                        foodItemsRecyclerView.smoothScrollToPosition(++position);
                        handler.postDelayed(this, 300);
                    }
                }
            };

            // Start scrolling
            handler.postDelayed(runnable, 300);
        }

        // The transaction is committed even when the child fragment was not found; it is then
        // empty.
        fragmentTransaction.commit();


        return view;
    }

    /**
     * Returns the host as a HostActivity, or null after sending a ClassCastException to
     * Crashlytics. Every data page and saveAnswersAndFinish treat null as having no data.
     * requireActivity throws if the fragment is not attached, so this must run only while
     * attached.
     */
    private HostActivity getDataActivity() {
        if (!(requireActivity() instanceof HostActivity)) {
            FirebaseCrashlytics.getInstance().recordException(new ClassCastException("Could not find an IDataActivity in EndOf6WDPSummaryFragment"));
            return null;
        }
        return (HostActivity) requireActivity();
    }

    /**
     * Last page. The done button starts hidden and appears only after a drag on the question_4
     * slider ends, and that same event writes question_4 into the answers. Done then saves all
     * four answers from the shared Bundle.
     */
    private View createLastQuestionView(LayoutInflater inflater, ViewGroup container, Bundle answer) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_last, container, false);
        SeekBar q4SeekBar = view.findViewById(R.id.end_of_plan_seekbar_4);
        TextView q4TextView = view.findViewById(R.id.end_of_plan_q4_text);
        TextView contactUs = view.findViewById(R.id.end_of_plan_contact_us);
        Button done = view.findViewById(R.id.end_of_plan_all_done_btn);
        done.setVisibility(View.GONE);

        q4SeekBar.setOnSeekBarChangeListener(new AnswerSeekBarListener(answer, "question_4", q4TextView).withButton(done));
        contactUs.setOnClickListener(v -> onContactClick(v));
        done.setOnClickListener(v -> saveAnswersAndFinish(answer, v));
        return view;
    }

    /**
     * Survey page with three sliders that write question_1 to question_3 into the shared answers
     * Bundle when a drag ends.
     */
    private View createQuestionsView(LayoutInflater inflater, ViewGroup container, Bundle answers) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_questions, container, false);

        SeekBar q1SeekBar = view.findViewById(R.id.end_of_plan_seekbar_1);
        TextView q1TextView = view.findViewById(R.id.end_of_plan_q1_text);
        SeekBar q2SeekBar = view.findViewById(R.id.end_of_plan_seekbar_2);
        TextView q2TextView = view.findViewById(R.id.end_of_plan_q2_text);
        SeekBar q3SeekBar = view.findViewById(R.id.end_of_plan_seekbar_3);
        TextView q3TextView = view.findViewById(R.id.end_of_plan_q3_text);

        q1SeekBar.setOnSeekBarChangeListener(new AnswerSeekBarListener(answers, "question_1", q1TextView));
        q2SeekBar.setOnSeekBarChangeListener(new AnswerSeekBarListener(answers, "question_2", q2TextView));
        q3SeekBar.setOnSeekBarChangeListener(new AnswerSeekBarListener(answers, "question_3", q3TextView));

        // The starting slider positions are seeded into the Bundle. A question the user never
        // touches is then saved at that starting value, not as the -1 fallback in
        // saveAnswersAndFinish.
        if (answers != null) {
            answers.putInt("question_1", q1SeekBar.getProgress());
            answers.putInt("question_2", q2SeekBar.getProgress());
            answers.putInt("question_3", q3SeekBar.getProgress());
        }
        return view;
    }

    /**
     * Negating Float.compare sorts larger sums first. Sums of 12 for bloating and 8 for pain put
     * bloating first. Equal sums compare as 0, and Arrays.sort on objects is stable, so ties keep
     * getFrequentSymptoms' HashMap order.
     */
    private static int compareDescending(float[] sums, List<String> symptomLabels, Object a, Object b) {
        return Float.compare(sums[symptomLabels.indexOf(a)], sums[symptomLabels.indexOf(b)]) * -1;
    }

    /**
     * Counts entries scoring 4 or more for each label. A label qualifies with at least two such
     * entries. For example, scores 5, 4 and 2 for bloating give a count of 2, so it is included; a
     * single 6 for pain is not. The list's order comes from the HashMap and is unspecified.
     */
    private List<String> getFrequentSymptoms(HostActivity activity, long start, long end) {
        SymptomDao symptomLogRepository = new SymptomDao(activity);
        LinkedHashMap<Long, Symptom> symptoms = symptomLogRepository.getSymptomsMap(activity.getUserId(), start, end, false);
        Map<String, Integer> symptomCounts = new HashMap<>();
        for (Symptom s : symptoms.values()) {
            if (s.value >= 4) {
                Integer count = symptomCounts.getOrDefault(s.label, 0);
                symptomCounts.put(s.label, count + 1);
            }
        }
        List<String> frequentSymptoms = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : symptomCounts.entrySet()) {
            if (entry.getValue() >= 2) frequentSymptoms.add(entry.getKey());
        }
        return frequentSymptoms;
    }

    /**
     * Reset page. It compares a first window (start to mid) with a second (mid to end) for breath,
     * symptoms, sleep and stress. start is the first entry's started_on, mid is the active_on of
     * the count-7 entry, and end is the active_on of the count-14 entry. It returns null if the
     * host is not a HostActivity or any of these entries is missing.
     */
    private View createResetView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_reset, container, false);
        TextView breathResults = view.findViewById(R.id.end_of_plan_reset_results);
        ImageView breathArrow = view.findViewById(R.id.end_of_plan_arrow);
        TextView breathNumber = view.findViewById(R.id.end_of_plan_reset_result_number);

        TextView symptomResults = view.findViewById(R.id.end_of_plan_reset_symptoms_text);
        ImageView symptomArrow = view.findViewById(R.id.end_of_plan_symptom_arrow);
        TextView symptomNumber = view.findViewById(R.id.end_of_plan_reset_symptom_number);

        TextView sleepResults = view.findViewById(R.id.end_of_plan_reset_sleep_text);
        ImageView sleepArrow = view.findViewById(R.id.end_of_plan_sleep_arrow);
        TextView sleepNumber = view.findViewById(R.id.end_of_plan_reset_sleep_number);

        HostActivity activity = getDataActivity();
        if (activity == null) return null;

        PlanDataStore planDataStore = new PlanDataStore(getDataActivity());
        List<PlanProgress> progresses = planDataStore.getAllProgress();

        if (progresses.size() <= 0) return null;

        // start of the plan
        long start = progresses.get(0).started_on;

        // end of the first week
        PlanProgress lastProgress = planDataStore.getLatestProgressByCount(7);
        if (lastProgress == null) return null;
        long mid = AppUtils.toEpochMillis(lastProgress.active_on);

        // end of the second week
        PlanProgress twoWeeksProgress = planDataStore.getLatestProgressByCount(14);
        if (twoWeeksProgress == null) return null;
        long end = AppUtils.toEpochMillis(twoWeeksProgress.active_on);

        // calc breath score
        float breath_start = averageBreathScore(activity, start, mid);
        float breath_end = averageBreathScore(activity, mid, end);
        CardView breathCard = view.findViewById(R.id.end_of_plan_breath_card);
        // if either average is missing, hide the breath card.
        if (breath_end == -1 || breath_start == -1) {
            breathCard.setVisibility(View.GONE);
        }


        float diff = breath_end - breath_start;
        // The change is a percentage of the first window's average. For example, 5.0 then 4.0
        // gives −20.
        float percentChange = (100 * diff / breath_start);
        // A change of exactly zero shows the no-tests string and hides both the arrow and the
        // number.
        if (percentChange == 0) {
            breathResults.setText(R.string.end_of_plan_breath_text_no_tests);
            breathArrow.setVisibility(View.GONE);
            breathNumber.setVisibility(View.GONE);
        } else if (percentChange < 0) {
            // The int cast truncates toward zero, so −20.7 shows as "-20%", keeping the minus
            // sign. The down case keeps the arrow's layout rotation and tint.
            breathResults.setText(getString(R.string.end_of_plan_reset_breath, getString(R.string.end_of_plan_reset_down), (int) percentChange + "") + "%!");
            breathNumber.setText((int) percentChange + "%");
        } else {
            // A rise is shown in red, with the arrow reset to rotation 0 and tinted red.
            breathResults.setText(getString(R.string.end_of_plan_reset_breath, getString(R.string.end_of_plan_reset_up), (int) percentChange + "") + "%!");
            breathNumber.setText((int) percentChange + "%");
            breathNumber.setTextColor(getResources().getColor(R.color.redEditing));
            breathArrow.setRotation(0);
            ImageViewCompat.setImageTintList(breathArrow, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.redEditing)));
        }

        // set symptom results. find the most frequently reported symptoms and how they've changed
        Map<String, Float> percentChanges = getSymptomPercentChanges(activity, start, mid, end);
        // The text is cleared first because the loop below appends a sentence for each symptom.
        symptomResults.setText("");
        if (percentChanges.size() == 0) {
            symptomArrow.setVisibility(View.GONE);
            symptomResults.setText(R.string.end_of_plan_reset_symptom_no_change);
        } else {
            int counter = 0;
            boolean didUpdateNumber = false;
            // At most three entries are visited, in HashMap order. Entries with zero change still
            // use up one of the three slots without adding text.
            for (Map.Entry<String, Float> entry : percentChanges.entrySet()) {
                if (counter >= 3) break;
                if (entry.getValue() != 0) {
                    // A rise is worded as worse, and a drop as an improvement with the sign
                    // flipped. For example, −12.34 becomes "12.3%". Only the first non-zero entry
                    // sets the large number, and only a rise turns the arrow red.
                    if (entry.getValue() > 0) {
                        symptomResults.append(getString(R.string.end_of_plan_reset_symptom_worse,
                                entry.getKey(), String.format(Locale.ENGLISH, "%.1f", entry.getValue()) + "%. "));
                        if (!didUpdateNumber) {
                            symptomArrow.setRotation(0);
                            ImageViewCompat.setImageTintList(symptomArrow, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.redEditing)));
                            symptomNumber.setText(String.format(Locale.ENGLISH, "%.1f", entry.getValue()) + "%");
                            didUpdateNumber = true;
                        }
                    } else {
                        symptomResults.append(getString(R.string.end_of_plan_reset_symptom_improve,
                                entry.getKey(), String.format(Locale.ENGLISH, "%.1f", entry.getValue() * -1) + "%. "));
                        if (!didUpdateNumber) {
                            symptomNumber.setText(String.format(Locale.ENGLISH, "%.1f", entry.getValue() * -1) + "%");
                            didUpdateNumber = true;
                        }
                    }
                }
                counter++;
            }
        }

        // set sleep results
        SleepScoreAdapter sleep_adapter = new SleepScoreAdapter(activity);
        Collection<Float> sleep_first_week = sleep_adapter.getScoreHistory(activity.getUserId(), start, mid).values();
        Collection<Float> sleep_second_week = sleep_adapter.getScoreHistory(activity.getUserId(), mid, end).values();
        // calculate average sleep score
        float f_avg = 0f;
        // An empty window leaves its average at 0, because the division runs only when there are
        // values.
        for (float f : sleep_first_week) {
            f_avg += f;
        }
        if (sleep_first_week.size() > 0) f_avg /= sleep_first_week.size();
        float s_avg = 0f;
        for (float f : sleep_second_week) {
            s_avg += f;
        }
        if (sleep_second_week.size() > 0) s_avg /= sleep_second_week.size();
        // change is computed before the zero check. When f_avg is 0 the result is not finite, but
        // the first branch below is chosen by f_avg, so change is not shown.
        float change = (100 * (s_avg - f_avg) / f_avg);
        sleepResults.setText("");
        if (f_avg == 0f) {
            sleepResults.setText(R.string.end_of_plan_reset_no_data);
            sleepArrow.setVisibility(View.GONE);
            sleepNumber.setVisibility(View.GONE);
        } else if (change == 0f) {
            sleepResults.setText(getString(R.string.end_of_plan_reset_sleep_unchanged, String.format(Locale.ENGLISH, "%.1f", f_avg)));
            sleepArrow.setVisibility(View.GONE);
            sleepNumber.setVisibility(View.GONE);
        } else if (change > 0f) {
            sleepResults.setText(getString(R.string.end_of_plan_reset_sleep_improved,
                    String.format(Locale.ENGLISH, "%.1f", s_avg), String.format(Locale.ENGLISH, "%.1f", f_avg)));
            sleepNumber.setText(String.format(Locale.ENGLISH, "%.1f", change) + "%");
            sleepArrow.setRotation(0);
        } else {
            sleepResults.setText(getString(R.string.end_of_plan_reset_sleep_worse,
                    String.format(Locale.ENGLISH, "%.1f", s_avg), String.format(Locale.ENGLISH, "%.1f", f_avg)));
            sleepNumber.setText(String.format(Locale.ENGLISH, "%.1f", change) + "%");
            sleepArrow.setRotation(180);
            ImageViewCompat.setImageTintList(sleepArrow, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.redEditing)));
        }

        // set stress results
        StressScoreAdapter stress_adapter = new StressScoreAdapter(activity);
        // Stress averages are built the same way as the sleep ones, and an empty window leaves
        // that average at 0.
        Collection<Float> stress_first_week = stress_adapter.getScoresByRange(activity.getUserId(), start, mid).values();
        Collection<Float> stress_second_week = stress_adapter.getScoresByRange(activity.getUserId(), mid, end).values();
        // calculate average stress score
        float stress_f_avg = 0f;
        for (float f : stress_first_week) {
            stress_f_avg += f;
        }
        if (stress_first_week.size() > 0) stress_f_avg /= stress_first_week.size();
        float stress_s_avg = 0f;
        for (float f : stress_second_week) {
            stress_s_avg += f;
        }
        if (stress_second_week.size() > 0) stress_s_avg /= stress_second_week.size();
        // If either stress window is empty, the sleep text view is replaced with the no-data
        // string and the sleep arrow and number are hidden. Otherwise a stress sentence is
        // appended after the sleep sentence in the same view.
        if (stress_second_week.size() == 0 || stress_first_week.size() == 0) {
            sleepResults.setText(R.string.end_of_plan_reset_no_data);
            sleepArrow.setVisibility(View.GONE);
            sleepNumber.setVisibility(View.GONE);
        } else {
            // For stress, a fall counts as improved. For example, 6.0 then 4.5 gives −25, which
            // selects the improved text.
            float stress_change = (100 * (stress_s_avg - stress_f_avg) / stress_f_avg);
            if (stress_change == 0f) {
                sleepResults.append(getString(R.string.end_of_plan_reset_stress_unchanged, String.format(Locale.ENGLISH, "%.1f", stress_f_avg)));
            } else if (stress_change < 0f) {
                sleepResults.append(getString(R.string.end_of_plan_reset_stress_improved,
                        String.format(Locale.ENGLISH, "%.1f", stress_s_avg), String.format(Locale.ENGLISH, "%.1f", stress_f_avg)));
            } else {
                sleepResults.append(getString(R.string.end_of_plan_reset_stress_worse,
                        String.format(Locale.ENGLISH, "%.1f", stress_s_avg), String.format(Locale.ENGLISH, "%.1f", stress_f_avg)));
            }
        }


        return view;
    }

    private View createSecondLastView(LayoutInflater inflater, ViewGroup container) {
        // Same alias lookup as the congratulations page, with an empty name when "alias" is unset,
        // but using the second-last layout and heading string.
        String displayName = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("alias", "");
        View view = inflater.inflate(R.layout.fragment_6wdp_plan_end_second_last, container, false);
        TextView tvHeading = view.findViewById(R.id.end_of_plan_congrats_heading);
        tvHeading.setText(getString(R.string.end_of_plan_second_last_heading, displayName));
        return view;
    }

    private View createPage(LayoutInflater inflater, ViewGroup container, int pageNumber, Bundle answer) {
        /*
        Page 0: congratulations.
        Page 1: survey questions.
        Page 2: baseline results (breath, meals, symptoms).
        Page 3: reset results (breath, symptoms, sleep, stress).
        Page 4: food discovery results (lactose, fructose, sorbitol, inulin).
        Page 5: key findings (foods, sleep, stress).
        Page 6: foods library.
        Page 7: second-last heading.
        Page 8: last question and done button.
         */
        View view = null;
        // A page number outside 0 to 8 matches no case and leaves the view null.
        switch (pageNumber) {
            case 0:
                view = createCongratulationsView(inflater, container);
                break;
            case 1:
                view = createQuestionsView(inflater, container, answer);
                break;
            case 2:
                view = createBaselineView(inflater, container);
                break;
            case 3:
                view = createResetView(inflater, container);
                break;
            case 4:
                view = createDiscoveryView(inflater, container);
                break;
            case 5:
                view = createFindingsView(inflater, container);
                break;
            case 6:
                view = createFoodsLibraryView(inflater, container);
                break;
            case 7:
                view = createSecondLastView(inflater, container);
                break;
            case 8:
                view = createLastQuestionView(inflater, container, answer);
                break;
        }


        return view;
    }

    @Override
    public void onDestroyView() {
        // removeCallbacksAndMessages(null) drops every pending post on this handler, which stops
        // the self-reposting scroll runnable before its RecyclerView is destroyed.
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getInt returns 0 when "page_number" is absent, so the congratulations page is shown. A
        // builder's null is returned as-is, leaving the fragment without a view.
        return createPage(inflater, container, getArguments().getInt("page_number"), getArguments().getParcelable("key_answer"));

    }
}
