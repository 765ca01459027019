/*
 * Shows a four-page weekly report (breath, symptoms, meals, summary) inside a ViewPager that
 * consumes every touch, so pages change only through the bottom left and right options. Those
 * options call previousPage and nextPage, which keep currentPage, the header views and the pager
 * item in step. onCreate reads the week number and plan time that newInstance stored. onCreateView
 * formats the date range, sets a shared-preference flag for weeks 1 to 3, binds the header views
 * and installs the pager. WeeklyPagerAdapter creates one ReportSectionFragment per page, passing
 * the plan time as its end date. Each section inflates its own layout and fills it from
 * ChartBuilder queries, with SymptomDao and MealDatabase supplying symptom labels and meal
 * contents.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;
import app.chart.ChartBuilder;
import app.chart.NutritionCalculator;
import app.data.MealDatabase;
import app.data.SymptomDao;

import org.joda.time.DateTime;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BarView;
import com.prirovo.healthcare.BasicTimeline;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.DayScore;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.Poop;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.WeeklySymptomTimeline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

//Main Fragment for 6 Week DPP Weekly Report
//4 Sections with Different Data
public class WeeklyReportFragment extends Fragment {
    /**
     * Index of the page on screen, from 0 to 3. nextPage and previousPage change it, and
     * onCreateView uses it to pick the pager item and header state. Because it is kept on the
     * fragment instance, a rebuilt view returns to the page the user was on.
     */
    int currentPage = 0;
    /**
     * Header and footer views. They are bound in onCreateView and rewritten by updatePage, so they
     * are null until the view exists.
     */
    private TextView heading, subtitle, rightOption, leftOption, dateRight, dateUnder;
    /**
     * Large section icons. updateIcons shows at most one of them, chosen by the page index.
     */
    private ImageView airIcon, symptomIcon, mealIcon;
    /**
     * Read from the "week_number" argument. It stays 0 when no arguments were set, and only the
     * values 1, 2 and 3 cause a preference write in onCreateView.
     */
    private int weekNumber = 0;
    /**
     * End of the report week in epoch milliseconds, read from "plan_time". It drives the date
     * range and every section's queries, and it stays 0 when no arguments were set.
     */
    private long planTime = 0;

    /**
     * Used by the dismiss button. It hands control to the activity's back handling; the view
     * argument is not read.
     */
    private static void goBack(MainActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * Moves forward on pages 0 to 2. The header is rewritten before the pager scrolls, so the
     * labels match the page that slides in. On page 3 the right option reads DONE and closes the
     * report instead. For example, from page 2 currentPage becomes 3, updatePage sets the right
     * option to "DONE", and a further tap calls onBackPressed.
     */
    private void nextPage(ViewGroup root, ViewPager pager, MainActivity activity, View view) {
            if (currentPage < 3) {
                currentPage += 1;
                updatePage(currentPage, root);
                pager.setCurrentItem(currentPage, true);
            }else if (currentPage == 3){
                activity.onBackPressed();
            }
    }

    //Go to previous page
    private void previousPage(ViewGroup vg, ViewPager vp, View v) {
            // There is no lower bound here. The method relies on updatePage hiding the left option
            // on page 0, so it can only be reached from pages 1 to 3.
            currentPage -= 1;
            updatePage(currentPage, vg);
            vp.setCurrentItem(currentPage, true);
    }

    /**
     * Makes the icon for pages 0, 1 and 2 the only visible one. Page 3, and any other value, hides
     * all three icons.
     */
    private void updateIcons(int currentPage){
        switch (currentPage) {
            case 0:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.VISIBLE);
                symptomIcon.setVisibility(View.GONE);
                break;
            case 1:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.VISIBLE);
                break;
            case 2:
                mealIcon.setVisibility(View.VISIBLE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.GONE);
                break;
            default:
                mealIcon.setVisibility(View.GONE);
                airIcon.setVisibility(View.GONE);
                symptomIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The keys "week_number" and "plan_time" must match the ones onCreate reads back.
     */
    public static WeeklyReportFragment newInstance(int weekNumber, long planTime) {
        WeeklyReportFragment fragment = new WeeklyReportFragment();
        Bundle args = new Bundle();
        args.putInt("week_number", weekNumber);
        args.putLong("plan_time", planTime);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the heading, background colour, bottom option labels and subtitle for a page. It also
     * sets where the date sits: under the heading on page 0, and at the right on pages 1 to 3. A
     * page outside 0 to 3 leaves every view unchanged.
     */
    private void updatePage(int page, ViewGroup root) {
        switch (page) {
            case 0:
                // The host activity must be a MainActivity, because the cast throws otherwise.
                heading.setText(getString(R.string.weekly_report_main_title,
                        ((MainActivity) getActivity()).getUserAlias()));
                leftOption.setVisibility(View.GONE);
                root.setBackgroundColor(getResources().getColor(R.color.weekly_report_breath));
                dateRight.setVisibility(View.GONE);
                dateUnder.setVisibility(View.VISIBLE);
                // updateIcons runs later in this case and hides mealIcon again on page 0, so this
                // line does not decide the final visibility. Keep updateIcons as the last step of
                // each case.
                mealIcon.setVisibility(View.VISIBLE);
                rightOption.setText("SYMPTOMS");
                subtitle.setText("Weekly Report: 1 of 4");
                updateIcons(page);
                break;
            case 1:
                heading.setText(getString(R.string.weekly_report_symptom_title));
                leftOption.setVisibility(View.VISIBLE);
                root.setBackgroundColor(getResources().getColor(R.color.weekly_report_symptoms));
                dateRight.setVisibility(View.VISIBLE);
                dateUnder.setVisibility(View.GONE);
                leftOption.setText("BREATH");
                rightOption.setText("MEALS");
                subtitle.setText("Weekly Report: 2 of 4");
                updateIcons(page);
                break;
            case 2:
                heading.setText(getString(R.string.weekly_report_meal_title));
                leftOption.setVisibility(View.VISIBLE);
                root.setBackgroundColor(getResources().getColor(R.color.weekly_report_meal));
                dateRight.setVisibility(View.VISIBLE);
                dateUnder.setVisibility(View.GONE);
                leftOption.setText("SYMPTOMS");
                rightOption.setText("SUMMARY");
                subtitle.setText("Weekly Report: 3 of 4");
                updateIcons(page);
                break;
            case 3:
                heading.setText(getString(R.string.weekly_report_summary_title));
                leftOption.setVisibility(View.VISIBLE);
                root.setBackgroundColor(getResources().getColor(R.color.weekly_report_summary));
                dateRight.setVisibility(View.VISIBLE);
                dateUnder.setVisibility(View.GONE);
                leftOption.setText("MEALS");
                rightOption.setText("DONE");
                subtitle.setText("Weekly Report: 4 of 4");
                updateIcons(page);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs an analytics event each time the fragment is created, before the arguments are
        // read.
        AnalyticsLogger.logEvent("viewed_log_symptom_screen");
        Bundle args = getArguments();
        // Without arguments, weekNumber and planTime keep their defaults of 0.
        if (args != null) {
            weekNumber = args.getInt("week_number");
            planTime = args.getLong("plan_time");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot set to false. The pager that owns this fragment
        // attaches the returned root.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_6wdp_weekly_overview, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        new ChartBuilder(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // The report covers the 7 days ending at the plan time
        long weekStart = planTime - 518400000L;
        // weekStart lies 518400000 ms (6 × 86400000 ms) before planTime, so the range names seven
        // calendar days, both ends included. For example, a planTime on Sunday the 14th gives "8
        // Mon - 14 Sun". Locale.US keeps the day names in English whatever the device language is.
        String endLabel = new SimpleDateFormat("d EEE", Locale.US).format(planTime);
        String dateRange = String.format("%s - %s",
                new SimpleDateFormat("d EEE", Locale.US).format(weekStart), endLabel);

        // Showing a week's report marks that week's report as shown
        switch (weekNumber) {
            // Only weeks 1, 2 and 3 write a flag. Any other week number writes nothing. apply()
            // stores the value asynchronously, and any code that reads it must use exactly the
            // same key text.
            case 1:
                prefs.edit().putBoolean("Weekly report for week 1 has been shown", true).apply();
                break;
            case 2:
                prefs.edit().putBoolean("Weekly report for week 2 has been shown", true).apply();
                break;
            case 3:
                prefs.edit().putBoolean("Weekly report for week 3 has been shown", true).apply();
                break;
        }

        // These bindings must come before updatePage, which dereferences every one of these
        // fields.
        heading = root.findViewById(R.id.weekly_report_heading);
        subtitle = root.findViewById(R.id.weekly_report_part);
        rightOption = root.findViewById(R.id.weekly_report_bottom_right_option);
        leftOption = root.findViewById(R.id.weekly_report_bottom_left_option);
        dateRight = root.findViewById(R.id.weekly_report_date_right);
        dateUnder = root.findViewById(R.id.weekly_report_date_under);
        ImageView dismiss = root.findViewById(R.id.dismiss);
        airIcon = root.findViewById(R.id.big_aire_icon);
        symptomIcon = root.findViewById(R.id.big_symptom_icon);
        mealIcon = root.findViewById(R.id.big_meal_icon);

        // Sets the page 0 heading straight away. updatePage below writes the heading again for
        // whatever currentPage is.
        heading.setText(getString(R.string.weekly_report_main_title,
                ((MainActivity) getActivity()).getUserAlias()));
        // Both date views get the same text. updatePage then decides which of the two is visible.
        dateRight.setText(dateRange);
        dateUnder.setText(dateRange);
        dismiss.setOnClickListener(v -> goBack(activity, v));

        // The child fragment manager makes the section fragments children of this fragment, so
        // they are tied to its lifecycle rather than to the activity.
        WeeklyPagerAdapter adapter = new WeeklyPagerAdapter(getChildFragmentManager(), planTime);
        final ViewPager pager = root.findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);
        // With a limit of 3, all four pages (the current one plus three others) stay alive at
        // once. Every section therefore runs its queries up front and keeps its state, such as a
        // chosen symptom filter, while the user pages back and forth.
        pager.setOffscreenPageLimit(3);
        // consumeTouch claims every touch, which turns off swiping. Navigation goes only through
        // nextPage and previousPage.
        pager.setOnTouchListener((v, event) -> consumeTouch(v, event));
        // Runs after the views are bound, so the header matches the restored currentPage.
        updatePage(currentPage, root);
        // Both listeners capture the same root and pager, so the header and the pager item change
        // together.
        rightOption.setOnClickListener(v -> nextPage(root, pager, activity, v));
        leftOption.setOnClickListener(v -> previousPage(root, pager, v));
        return root;
    }

    // Swiping is disabled; pages change only through the bottom options.
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Supplies the four report sections in order. All four receive the same end date.
     */
    public static class WeeklyPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * End of the report week in milliseconds. It is passed unchanged to each section.
         */
        long endDate;

        public WeeklyPagerAdapter(FragmentManager fm, long argument) {
            super(fm);
            endDate = argument;
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four cases in updatePage and in
            // ReportSectionFragment.onCreateView.
            return 4;
        }

        @Override
        public Fragment getItem(int i) {
            // Section numbers start at 1, so page i is passed as i+1.
            // ReportSectionFragment.onCreateView subtracts 1 again to choose its layout.
            return ReportSectionFragment.newInstance(i+1, endDate);
        }
    }

    /**
     * One page of the report. The section number in its arguments selects the layout and the bind
     * method that fills it.
     */
    public static class ReportSectionFragment extends Fragment {
        /**
         * The framework needs a public constructor with no arguments to recreate the fragment.
         * Data arrives only through the arguments set by newInstance.
         */
        public ReportSectionFragment() {
        }

        /**
         * Adds the seven per-category percentage fields into one number. For example, lactose 10,
         * fructose 8 and all others 0 give 18, which bindMealsReport puts in the Med band.
         */
        public float totalFodmapPercentage(NutritionCalculator.NutritionTotals data) {
            return data.lactose_percentage +
                    data.fructose_percentage +
                    data.inulin_percentage +
                    data.sorbitol_percentage +
                    data.gos_percentage +
                    data.fos_percentage +
                    data.mannitol_percentage;
        }

        /**
         * Maps a category code to a display name. Codes 1 to 4 and 6 to 8 have names, and any
         * other code, including 5, yields an empty string. A null Integer throws when the switch
         * unboxes it.
         */
        private String fodmapName(Integer wholeNumber) {
            switch (wholeNumber) {
                case 1:
                    return "Fructose";
                case 2:
                    return "Lactose";
                case 3:
                    return "Sorbitol";
                case 4:
                    return "Inulin";
                case 6:
                    return "Mannitol";
                case 7:
                    return "FOS";
                case 8:
                    return "GOS";

            }
            return "";
        }

        /**
         * Uses the same codes as fodmapName, so the two switches must stay in step. Unmapped codes
         * yield an empty string.
         */
        private String foodExample(Integer wholeNumber) {
            switch (wholeNumber) {
                case 1:
                    return "Honey and Blueberries";
                case 2:
                    return "Milk and Ice Cream";
                case 3:
                    return "Blackberries and Pears";
                case 4:
                    return "Garlic and Onion";
                case 6:
                    return "Butter mushrooms and Watermelon";
                case 7:
                    return "Broccoli and Leak";
                case 8:
                    return "Kidney and Soya Beans";

            }
            return "";
        }

        /**
         * Returns the first letter of the short weekday name for day index n, counted back from
         * base_time. The float is truncated to an int, and days_back = 6 - n, so index 6 is the
         * day of base_time itself. Example: with base_time on a Sunday, n = 0 goes back 6 days to
         * Monday and returns "M". Tuesday and Thursday both come out as "T" in English. The name
         * comes from Joda's "E" pattern in the default locale.
         */
        public String dayLabel(long base_time, float n) {
            DateTime now = new DateTime(base_time);
            int days_back = 6 - (int) n;
            now = now.minusDays(days_back);
            String dayName = now.toString("E");
            dayName = String.valueOf(dayName.charAt(0));
            return dayName;
        }

        /**
         * Stores the 1-based section number and the week's end time that onCreateView reads back.
         */
        public static ReportSectionFragment newInstance(int sectionNumber, long endDate) {
            ReportSectionFragment fragment = new ReportSectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putLong("end_date", endDate );
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedStateInstance) {super.onCreate(savedStateInstance);}

        /**
         * Fills the meals page. It shows the week's meal count, the weekly average grams with a
         * Low/Medium/High band, and the FODMAP band and label of the first top-meal entry. It also
         * shows the most prominent category with its grams, a bar and an explanation. The meal
         * count and the top meal's label are set only when that first entry is non-null; otherwise
         * they keep their layout text.
         */
        public void bindMealsReport(View base, ChartBuilder b, long planTime, MainActivity m_activity) {
            final TextView mealCount = base.findViewById(R.id.daily_meals_count);

            final LinearLayout mealScoreContainer = base.findViewById(R.id.ll_daily_average_result);
            final TextView averageMealGrams = base.findViewById(R.id.average_result_label_number);
            final TextView mealScoreLabel = base.findViewById(R.id.average_result_label_text);

            final TextView topFODMAPMealLabel = base.findViewById(R.id.FODMAP_daily_highest_text);
            final LinearLayout fodmapScoreContainer = base.findViewById(R.id.ll_daily_highest_result);
            final TextView fodmapScoreLabel = base.findViewById(R.id.highest_label_text);


            final TextView fodmapName = base.findViewById(R.id.food_detail_title);
            final TextView fodmapGrams = base.findViewById(R.id.food_detail_grams);
            final BarView fodmapBar = base.findViewById(R.id.food_detail_bar);

            final TextView mealsExplainingFODMAP = base.findViewById(R.id.FODMAP_most_explained);

            // All three ChartBuilder queries take the same planTime, so every figure describes the
            // same week.
            final int mealNu = b.getMealCount(planTime);
            final float averageWeekMeal = b.getWeeklyMealAverage(planTime);
            final Map.Entry<Integer, Float> mostProminentFODMAPCatergory = b.getTopMeal(planTime);

            // String.format uses the default locale, so some devices show a decimal comma, for
            // example "12,5 g".
            averageMealGrams.setText(String.format("%.1f g", averageWeekMeal));

            // Average bands: below 11.666667 is Low, below 23.333334 is Medium, and anything else
            // is High. For example, 15.2 g is Medium. A NaN average fails all three comparisons,
            // so no band colour or label is set.
            if (averageWeekMeal < 11.666667f) {
                mealScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.low_result));
                // setBackgroundTintList only exists from API 21, hence the SDK check. Older
                // devices get only the drawing-cache colour.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mealScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.low_result_background));
                }
                mealScoreLabel.setText("-  Low");
            } else if (averageWeekMeal < 23.333334f) {
                mealScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.med_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mealScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.medium_result_background));
                }
                mealScoreLabel.setText("-  Medium");
            } else if (averageWeekMeal >= 23.333334f) {
                mealScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.high_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mealScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.high_result_background));
                }
                mealScoreLabel.setText("-  High");
            }


            final List<Map.Entry<MealLog, Float>> topMealsAstStatistics = b.getTopMealEntries(planTime);
            // Only the first entry of the list is used. A null first entry skips the whole
            // top-meal block.
            final Map.Entry<MealLog, Float> topMealData = topMealsAstStatistics.get(0);

            if (topMealData != null) {
                MealLog topMeal = topMealData.getKey();

                NutritionCalculator calculator = new NutritionCalculator();
                // Opens a MealDatabase on the activity for this bind. The meal and its contents
                // are both looked up by the same created_on and uid pair.
                MealDatabase mealDatabase = new MealDatabase(m_activity);
                Meal m = mealDatabase.getMeal(topMeal.created_on, topMeal.uid);

                // The totals come from the meal's stored contents rather than from the log entry's
                // own Float value.
                NutritionCalculator.NutritionTotals t = calculator.calculateTotalsFromDb(
                        mealDatabase.getMealContents(topMeal.created_on, topMeal.uid), m_activity);

                float totalFODMAPAmount = totalFodmapPercentage(t);

                // Uses the same cut-offs as the weekly average, but applies them to the summed
                // category percentages, with shorter labels. For example, a sum of 25.0 gives
                // High.
                if (totalFODMAPAmount < 11.666667f) {
                    fodmapScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.low_result));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        fodmapScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.low_result_background));
                    }
                    fodmapScoreLabel.setText("Low");
                } else if (totalFODMAPAmount < 23.333334f) {
                    fodmapScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.med_result));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        fodmapScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.medium_result_background));
                    }
                    fodmapScoreLabel.setText("Med");
                } else if (totalFODMAPAmount >= 23.333334f) {
                    fodmapScoreContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.high_result));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        fodmapScoreContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.high_result_background));
                    }
                    fodmapScoreLabel.setText("High");
                }

                mealCount.setText(String.valueOf(mealNu));
                topFODMAPMealLabel.setText(m.label);
            }

            // The entry's key is the category code that feeds both lookups, and its value is the
            // grams figure shown in the text and passed to the bar.
            if (mostProminentFODMAPCatergory != null) {
                String fodmap_name = fodmapName(mostProminentFODMAPCatergory.getKey());
                String fodmap_example = foodExample(mostProminentFODMAPCatergory.getKey());

                fodmapName.setText(fodmap_name);
                fodmapGrams.setText(String.format("%.1f g", mostProminentFODMAPCatergory.getValue()));
                // The bar receives the category's grams, with the other three arguments fixed.
                fodmapBar.setLevels(mostProminentFODMAPCatergory.getValue(), 0.0f, 1.0f, true);
                // The format string takes the category name twice, then the food examples.
                mealsExplainingFODMAP.setText(getString(R.string.weekly_report_fodmap_explanation_sample, fodmap_name, fodmap_name, fodmap_example));
            }
        }

        /**
         * The TextViews get day letters by their position in the list, index 0 to 6. The list must
         * therefore run from the oldest day to the plan day, so that the last label names
         * planTime's weekday.
         */
        private void setDayLabels(
                final List<TextView> mealDayLabels, long planTime) {
            int count = 0;
            for (TextView day : mealDayLabels) {
                day.setText(dayLabel(planTime, (float) count));
                count += 1;
            }
        }

        /**
         * Sets how high each day's dot sits from its average score. poopData must hold an entry
         * for every index 0 to 6, in the same order as poopDots, because a missing key returns
         * null and the call on it throws. Days with no logs hide their dot.
         */
        private void setPoopDots(List<ImageView> poopDots,
                                 LinkedHashMap<Integer, Poop> poopData,
                                 MainActivity m_activity) {
            // iterate over 0 to 6 days
            int count = 0;

            // Takes the margins of the first dot as a template. The same params object is reused
            // for every visible dot, with only its top margin replaced each time.
            ImageView first = poopDots.get(0);
            ViewGroup.MarginLayoutParams layoutParams =
                    new ViewGroup.MarginLayoutParams(first.getLayoutParams());

            int max_pullup_height = 48;

            for (ImageView iv : poopDots) {
                if (poopData.get(count).getNumber_of_logs() == 0) {
                    iv.setVisibility(View.GONE);
                } else {
                    float score = poopData.get(count).getAverage();
                    // The average is mapped from 1..7 onto 0..1 and scaled to at most 48 dp. For
                    // example, an average of 4 gives (4-1)/6 = 0.5, which is 24 dp of top margin;
                    // an average of 7 gives 48 dp, and an average of 1 gives 0.
                    float height_percent = (score - 1.0f) / 6.0f;
                    int margin_amount = (int) AppUtils.dpToPx(m_activity, max_pullup_height * height_percent);
                    layoutParams.setMargins(layoutParams.leftMargin, margin_amount,
                            layoutParams.rightMargin, layoutParams.bottomMargin);
                    // A new RelativeLayout.LayoutParams is built for each dot, so no two dots
                    // share a params object. This assumes each dot's parent is a RelativeLayout.
                    RelativeLayout.LayoutParams newParam =
                            new RelativeLayout.LayoutParams(layoutParams);
                    iv.setLayoutParams(newParam);
                }
                count += 1;
            }
        }

        /**
         * Picks a colour from the bands above 6, above 3, and 3 or below, and applies it to the
         * text and to a tint on the background. inverse swaps the high and low colours. For
         * example, 7 gives meal_high normally and meal_low when inverse is set; exactly 6 falls in
         * the middle band, and exactly 3 in the bottom band.
         */
        private void colorScore(TextView score, float cached_score, boolean inverse) {
            int color;

            if (inverse) {
                if (cached_score > 6.0f) {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_low, null);
                } else if (cached_score > 3.0f) {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_med, null);
                } else {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_high, null);
                }
            } else {
                if (cached_score > 6.0f) {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_high, null);
                } else if (cached_score > 3.0f) {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_med, null);
                } else {
                    color = androidx.core.content.res.ResourcesCompat.getColor(getResources(),
                            R.color.meal_low, null);
                }
            }

            score.setTextColor(color);
            // mutate() gives this view's background its own state, so the tint does not spread to
            // other views that share the same drawable.
            Drawable wrapped_background = DrawableCompat.wrap(score.getBackground());
            wrapped_background = wrapped_background.mutate();
            DrawableCompat.setTint(wrapped_background, color);
        }

        /**
         * Writes each day's score into the TextView at the same index. scoreData needs at least as
         * many entries as scoreTexts. String.valueOf shows floats as "7.5" or "5.0"; only the
         * extremes 10.0 and 0.0 are rewritten as "10" and "0".
         */
        private void setScoreTexts(List<DayScore> scoreData,
                                   List<TextView> scoreTexts,
                                   boolean inverse) {
            int count = 0;
            for (TextView score : scoreTexts) {
                float cached_score = scoreData.get(count).getScore();
                score.setText(String.valueOf(cached_score));

                if (cached_score == 10.0f) {
                    score.setText("10");
                } else if (cached_score == 0.0f) {
                    score.setText("0");
                }

                colorScore(score, cached_score, inverse);
                count += 1;
            }
        }

        /**
         * Fills the breath page: seven daily progress bars with day letters, the weekly average
         * with its band, and the peak reading with its time and band. The lint suppressions cover
         * the formats below, which use the default locale and explicit date patterns.
         */
        @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
        public void bindBreathReport(View base, final ChartBuilder b_c, long planTime) {

            final ProgressBar bcp1 = base.findViewById(R.id.breath_progress_day_1);
            final ProgressBar bcp2 = base.findViewById(R.id.breath_progress_day_2);
            final ProgressBar bcp3 = base.findViewById(R.id.breath_progress_day_3);
            final ProgressBar bcp4 = base.findViewById(R.id.breath_progress_day_4);
            final ProgressBar bcp5 = base.findViewById(R.id.breath_progress_day_5);
            final ProgressBar bcp6 = base.findViewById(R.id.breath_progress_day_6);
            final ProgressBar bcp7 = base.findViewById(R.id.breath_progress_day_7);

            final TextView t1 = base.findViewById(R.id.breath_progress_day_1_text);
            final TextView t2 = base.findViewById(R.id.breath_progress_day_2_text);
            final TextView t3 = base.findViewById(R.id.breath_progress_day_3_text);
            final TextView t4 = base.findViewById(R.id.breath_progress_day_4_text);
            final TextView t5 = base.findViewById(R.id.breath_progress_day_5_text);
            final TextView t6 = base.findViewById(R.id.breath_progress_day_6_text);
            final TextView t7 = base.findViewById(R.id.breath_progress_day_7_text);



            // Double-brace initialisation creates an anonymous ArrayList subclass. The order t1 to
            // t7 gives indices 0 to 6, which setDayLabels relies on.
            final List<TextView> mealCombinedDayLabels = new ArrayList<TextView>() {
                {
                    add(t1);
                    add(t2);
                    add(t3);
                    add(t4);
                    add(t5);
                    add(t6);
                    add(t7);
                }
            };

            setDayLabels(mealCombinedDayLabels, planTime);

            final LinearLayout dailyAverageContainer = base.findViewById(R.id.ll_daily_average_result);
            String newString = "";
            final TextView breathScoreLabel = base.findViewById(R.id.average_result_label_number);
            final TextView breathScoreLabelText = base.findViewById(R.id.average_result_label_text);

            final LinearLayout dailyHighestContainer = base.findViewById(R.id.ll_daily_highest_result);
            final TextView breathHighestLabel = base.findViewById(R.id.highest_label_number);
            final TextView breathHighestText = base.findViewById(R.id.highest_label_text);

            final TextView breathHighestAnswer = base.findViewById(R.id.breath_daily_highest_underline_text);

            SimpleDateFormat dateFormat;
            // Daily scores are keyed by day index 0 to 6. A missing key shows as an empty bar (0)
            // instead of throwing.
            LinkedHashMap<Integer, Integer> breathCheckDailyScores = b_c.getDailyScores(planTime, false);
            List<Map.Entry<Long, Float>> breathCheckPeak = b_c.getPeakDay(planTime);
            float breathCheckAverage = b_c.getAverage(planTime);
            Map.Entry<Long, Float> highest;

            // Only the first peak entry is used. A null entry is handled below as "no peak".
            highest = breathCheckPeak.get(0);
            bcp1.setProgress((breathCheckDailyScores.get(0) != null) ? breathCheckDailyScores.get(0) : 0);
            bcp2.setProgress((breathCheckDailyScores.get(1) != null) ? breathCheckDailyScores.get(1) : 0);
            bcp3.setProgress((breathCheckDailyScores.get(2) != null) ? breathCheckDailyScores.get(2) : 0);
            bcp4.setProgress((breathCheckDailyScores.get(3) != null) ? breathCheckDailyScores.get(3) : 0);
            bcp5.setProgress((breathCheckDailyScores.get(4) != null) ? breathCheckDailyScores.get(4) : 0);
            bcp6.setProgress((breathCheckDailyScores.get(5) != null) ? breathCheckDailyScores.get(5) : 0);
            bcp7.setProgress((breathCheckDailyScores.get(6) != null) ? breathCheckDailyScores.get(6) : 0);



            // Average bands: below 34 is Low, below 67 is Medium, and 67 or more is High. For
            // example, 52 gives "-  Medium". A NaN average matches no band and leaves newString
            // empty.
            if (breathCheckAverage < 34.0) {
                newString = "-  Low";
                dailyAverageContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.low_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyAverageContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.low_result_background));
                }

            } else if (breathCheckAverage < 67.0) {
                newString = "-  Medium";
                dailyAverageContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.med_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyAverageContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.medium_result_background));
                }
            } else if (breathCheckAverage >= 67.0) {
                newString = "-  High";
                dailyAverageContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.high_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyAverageContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.high_result_background));
                }
            }

            // The score is shown divided by ten, so an average of 52 displays as "5.2" in the
            // default locale's number format.
            breathScoreLabel.setText(String.format("%.1f", breathCheckAverage / 10));
            breathScoreLabelText.setText(newString);

            String finalText = newString;
            // Stays 0 when there is no peak, so that case shows "0.0" with the Low band.
            float breathCheckHighScore = 0.0f;

            if (highest != null) {
                breathCheckHighScore = highest.getValue();

                // Follows the device's 12/24-hour setting. The patterns use the default locale for
                // day and month names.
                boolean is24hr = DateFormat.is24HourFormat(getContext());

                if (is24hr) {
                    dateFormat =  new SimpleDateFormat("EEE, d MMM HH:mm");
                }else {
                    dateFormat =  new SimpleDateFormat("EEE, d MMM h:mm aa");
                }
                // The entry's key is the peak's time in epoch milliseconds. The underline flag is
                // OR-ed in so that other paint flags are kept.
                Date date = new Date(highest.getKey());
                breathHighestAnswer.setText(dateFormat.format(date));
                breathHighestAnswer.setPaintFlags(breathHighestAnswer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                breathHighestAnswer.setText("-");
            }

            // Same bands as the average, with shorter labels. For example, a peak of 71 shows
            // "7.1" and " High".
            if (breathCheckHighScore < 34.0) {
                finalText = " Low";
                dailyHighestContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.low_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyHighestContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.low_result_background));
                }
            } else if (breathCheckHighScore < 67.0) {
                finalText = " Med";
                dailyHighestContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.med_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyHighestContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.medium_result_background));
                }
            } else if (breathCheckHighScore >= 67.0) {
                finalText = " High";
                dailyHighestContainer.setDrawingCacheBackgroundColor(CustomApplication.getAppContext().getResources().getColor(R.color.high_result));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    dailyHighestContainer.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.high_result_background));
                }
            }

            breathHighestLabel.setText(String.format("%.1f", breathCheckHighScore / 10));
            breathHighestText.setText(finalText);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
            // Each section is wrapped in an empty frame layout, and the chosen report layout is
            // inflated into it.
            final View agg = inflater.inflate(R.layout.empty_frame_layout, container, false);
            FrameLayout baseContainer = agg.findViewById(R.id.frame_layout);

            final MainActivity m_activity = (MainActivity) getActivity();
            final ChartBuilder bc = new ChartBuilder(m_activity);
            // Turns the 1-based section number back into 0 to 3. The arguments must have been set
            // by newInstance, or this call throws.
            final int planId = getArguments().getInt("section_number") - 1;
            final long planTime = getArguments().getLong("end_date");

            View base;

            Log.d("FM", "♠ Section " + planId);

            switch (planId) {
                case 0:
                    base = LayoutInflater.from(getContext()).inflate(R.layout.item_breath_report, baseContainer, false);
                    bindBreathReport(base, bc, planTime);
                    break;
                case 1:
                    base = LayoutInflater.from(getContext()).inflate(R.layout.item_symptom_poop_report, baseContainer, false);
                    bindSymptomReport(base, bc, planTime, m_activity);
                    break;
                case 2:
                    base = LayoutInflater.from(getContext()).inflate(R.layout.item_meals_fodmap_report, baseContainer, false);
                    bindMealsReport(base, bc, planTime, m_activity);
                    break;
                case 3:
                    base = LayoutInflater.from(getContext()).inflate(R.layout.item_summary_report, baseContainer, false);
                    bindSummaryReport(base, bc, planTime, m_activity);
                    break;
                // An unexpected section index still shows the summary layout, but nothing is bound
                // to it.
                default:
                    base = LayoutInflater.from(getContext()).inflate(R.layout.item_summary_report, baseContainer, false);
                    break;

            }

            // The section view was inflated without attaching, so it is added to the frame here.
            baseContainer.addView(base);

            return agg;
        }

        /**
         * Fills the symptom and stool page. Seven progress bars show the daily scores for one
         * symptom label, up to four toggles switch between the week's top labels, and seven stool
         * dots with counts sit above shared day letters.
         */
        public void bindSymptomReport(View base, ChartBuilder c, long planTime, MainActivity m_activity) {

            final ProgressBar sct1 = base.findViewById(R.id.symptom_progress_day_1);
            final ProgressBar sct2 = base.findViewById(R.id.symptom_progress_day_2);
            final ProgressBar sct3 = base.findViewById(R.id.symptom_progress_day_3);
            final ProgressBar sct4 = base.findViewById(R.id.symptom_progress_day_4);
            final ProgressBar sct5 = base.findViewById(R.id.symptom_progress_day_5);
            final ProgressBar sct6 = base.findViewById(R.id.symptom_progress_day_6);
            final ProgressBar sct7 = base.findViewById(R.id.symptom_progress_day_7);

            final TextView symptomDescriptor1 = base.findViewById(R.id.symptom_progress_day_1_text);
            final TextView symptomDescriptor2 = base.findViewById(R.id.symptom_progress_day_2_text);
            final TextView symptomDescriptor3 = base.findViewById(R.id.symptom_progress_day_3_text);
            final TextView symptomDescriptor4 = base.findViewById(R.id.symptom_progress_day_4_text);
            final TextView symptomDescriptor5 = base.findViewById(R.id.symptom_progress_day_5_text);
            final TextView symptomDescriptor6 = base.findViewById(R.id.symptom_progress_day_6_text);
            final TextView symptomDescriptor7 = base.findViewById(R.id.symptom_progress_day_7_text);

            // Four toggles match the four labels requested below. Only as many toggles become
            // visible as labels are returned.
            final RadioButton symptomToggle1 = base.findViewById(R.id.cb_filter_symptom_1);
            final RadioButton symptomToggle2 = base.findViewById(R.id.cb_filter_symptom_2);
            final RadioButton symptomToggle3 = base.findViewById(R.id.cb_filter_symptom_3);
            final RadioButton symptomToggle4 = base.findViewById(R.id.cb_filter_symptom_4);
            final List<RadioButton> symptomToggles = new ArrayList<>();
            symptomToggles.add(symptomToggle1);
            symptomToggles.add(symptomToggle2);
            symptomToggles.add(symptomToggle3);
            symptomToggles.add(symptomToggle4);

            final TextView poop1 = base.findViewById(R.id.iv_poop_day_1);
            final TextView poop2 = base.findViewById(R.id.iv_poop_day_2);
            final TextView poop3 = base.findViewById(R.id.iv_poop_day_3);
            final TextView poop4 = base.findViewById(R.id.iv_poop_day_4);
            final TextView poop5 = base.findViewById(R.id.iv_poop_day_5);
            final TextView poop6 = base.findViewById(R.id.iv_poop_day_6);
            final TextView poop7 = base.findViewById(R.id.iv_poop_day_7);

            final View pf1 = base.findViewById(R.id.poop_day_1);
            final View pf2 = base.findViewById(R.id.poop_day_2);
            final View pf3 = base.findViewById(R.id.poop_day_3);
            final View pf4 = base.findViewById(R.id.poop_day_4);
            final View pf5 = base.findViewById(R.id.poop_day_5);
            final View pf6 = base.findViewById(R.id.poop_day_6);
            final View pf7 = base.findViewById(R.id.poop_day_7);

            // Every day container holds a child with the same poop_dot id, so each dot is looked
            // up inside its own container.
            final ImageView pv1 = pf1.findViewById(R.id.poop_dot);
            final ImageView pv2 = pf2.findViewById(R.id.poop_dot);
            final ImageView pv3 = pf3.findViewById(R.id.poop_dot);
            final ImageView pv4 = pf4.findViewById(R.id.poop_dot);
            final ImageView pv5 = pf5.findViewById(R.id.poop_dot);
            final ImageView pv6 = pf6.findViewById(R.id.poop_dot);
            final ImageView pv7 = pf7.findViewById(R.id.poop_dot);

            final TextView pl1 = base.findViewById(R.id.tv_poop_day_1);
            final TextView pl2 = base.findViewById(R.id.tv_poop_day_2);
            final TextView pl3 = base.findViewById(R.id.tv_poop_day_3);
            final TextView pl4 = base.findViewById(R.id.tv_poop_day_4);
            final TextView pl5 = base.findViewById(R.id.tv_poop_day_5);
            final TextView pl6 = base.findViewById(R.id.tv_poop_day_6);
            final TextView pl7 = base.findViewById(R.id.tv_poop_day_7);

            final List<ImageView> poop_visuals = new ArrayList<ImageView>() {
                {
                    add(pv1);
                    add(pv2);
                    add(pv3);
                    add(pv4);
                    add(pv5);
                    add(pv6);
                    add(pv7);
                }
            };


            final List<TextView> symptomDescriptors = new ArrayList<TextView>() {
                {
                    add(symptomDescriptor1);
                    add(symptomDescriptor2);
                    add(symptomDescriptor3);
                    add(symptomDescriptor4);
                    add(symptomDescriptor5);
                    add(symptomDescriptor6);
                    add(symptomDescriptor7);
                }
            };

            final List<TextView> poopVisualLabels = new ArrayList<TextView>() {
                {
                    add(pl1);
                    add(pl2);
                    add(pl3);
                    add(pl4);
                    add(pl5);
                    add(pl6);
                    add(pl7);
                }
            };

            // Both rows of labels get the same day letters for the same week.
            setDayLabels(symptomDescriptors, planTime);
            setDayLabels(poopVisualLabels,planTime);

            SymptomDao u_r = new SymptomDao(m_activity);



            // The window runs from 604800000 ms (7 × 86400000 ms) before planTime up to planTime.
            // Up to four labels are requested, one per toggle.
            List<String> labels = u_r.getTopLabels(m_activity.getUserId(),
                    (planTime - 604800000L), planTime, 4);

            final LinkedHashMap<Integer, Poop> poopSummary = c.getPoopLogs(planTime);

            // The click lambdas can capture only effectively final locals. This holder lets
            // applySymptomFilter swap in a new score map that every toggle listener then sees.
            final AtomicReference<LinkedHashMap<Integer, Integer>> symptomScores = new AtomicReference<>(new LinkedHashMap<Integer, Integer>());

            // The first label's scores are shown by default. No toggle is checked here; a toggle
            // becomes checked only when it is clicked.
            if (labels.size() > 0) {
                symptomScores.set(c.getSymptomScores(planTime, labels.get(0)));

                // The values are unboxed with no null check, so the score map must contain every
                // index from 0 to 6.
                sct1.setProgress(symptomScores.get().get(0));
                sct2.setProgress(symptomScores.get().get(1));
                sct3.setProgress(symptomScores.get().get(2));
                sct4.setProgress(symptomScores.get().get(3));
                sct5.setProgress(symptomScores.get().get(4));
                sct6.setProgress(symptomScores.get().get(5));
                sct7.setProgress(symptomScores.get().get(6));

                // Each returned label gets a toggle with a listener. This relies on getTopLabels
                // returning no more than four labels.
                for (int idx = 0; idx < labels.size(); idx++) {
                    RadioButton d = symptomToggles.get(idx);
                    d.setVisibility(View.VISIBLE);
                    d.setText(labels.get(idx));
                    // Each listener captures its own toggle d, whose text names the label to load.
                    d.setOnClickListener(v -> applySymptomFilter(symptomToggle1, symptomToggle2, symptomToggle3, symptomToggle4, symptomScores, c, planTime, d, sct1, sct2, sct3, sct4, sct5, sct6, sct7, v));
                }
            }
            // Stool data is shown only when the summary is not empty. When it is, the dots and
            // counts need entries for all seven indices.
            if (poopSummary.size() > 0) {
                setPoopDots(poop_visuals,poopSummary, m_activity);

                poop1.setText(String.valueOf(poopSummary.get(0).getNumber_of_logs()));
                poop2.setText(String.valueOf(poopSummary.get(1).getNumber_of_logs()));
                poop3.setText(String.valueOf(poopSummary.get(2).getNumber_of_logs()));
                poop4.setText(String.valueOf(poopSummary.get(3).getNumber_of_logs()));
                poop5.setText(String.valueOf(poopSummary.get(4).getNumber_of_logs()));
                poop6.setText(String.valueOf(poopSummary.get(5).getNumber_of_logs()));
                poop7.setText(String.valueOf(poopSummary.get(6).getNumber_of_logs()));
            }
        }


        /**
         * Handles a toggle click. It clears all four toggles, loads the clicked label's scores
         * into the shared holder, redraws the seven bars, and then checks the clicked toggle.
         * After a click, exactly one toggle is checked, whatever grouping the layout applies.
         */
        static void applySymptomFilter(RadioButton t1,
                                        RadioButton t2,
                                        RadioButton t3,
                                        RadioButton t4,
                                        final AtomicReference<LinkedHashMap<Integer, Integer>> symptomTrends,
                                        ChartBuilder c, long planTime,
                                        RadioButton button,
                                        final ProgressBar p1, final ProgressBar p2, final ProgressBar p3, final ProgressBar p4, final ProgressBar p5, final ProgressBar p6, final ProgressBar p7, View v) {
            t1.setChecked(false);
            t2.setChecked(false);
            t3.setChecked(false);
            t4.setChecked(false);
            String label = button.getText().toString();

            // Replaces the shared map, so the holder always contains the scores of the label shown
            // last.
            symptomTrends.set(c.getSymptomScores(planTime, label));

            p1.setProgress(symptomTrends.get().get(0));
            p2.setProgress(symptomTrends.get().get(1));
            p3.setProgress(symptomTrends.get().get(2));
            p4.setProgress(symptomTrends.get().get(3));
            p5.setProgress(symptomTrends.get().get(4));
            p6.setProgress(symptomTrends.get().get(5));
            // As in bindSymptomReport, the new map needs keys 0 to 6, or unboxing throws.
            p7.setProgress(symptomTrends.get().get(6));

            button.setChecked(true);
        }

        /**
         * Fills the summary page: sleep and stress scores per day, meal progress bars, day
         * letters, a breath timeline, and a symptom timeline for up to three top labels, shown
         * with icons and names.
         */
        public void bindSummaryReport(View b, ChartBuilder c, long planTime, MainActivity m_activity) {
            final BasicTimeline tl = (BasicTimeline) b.findViewById(R.id.basic_timeline);
            final WeeklySymptomTimeline stl = (WeeklySymptomTimeline) b.findViewById(R.id.symptom_timeline);
            final ProgressBar p1 = b.findViewById(R.id.meal_progress_day_1);
            final ProgressBar p2 = b.findViewById(R.id.meal_progress_day_2);
            final ProgressBar p3 = b.findViewById(R.id.meal_progress_day_3);
            final ProgressBar p4 = b.findViewById(R.id.meal_progress_day_4);
            final ProgressBar p5 = b.findViewById(R.id.meal_progress_day_5);
            final ProgressBar p6 = b.findViewById(R.id.meal_progress_day_6);
            final ProgressBar p7 = b.findViewById(R.id.meal_progress_day_7);

            final TextView stress1 = b.findViewById(R.id.iv_stress_day_1);
            final TextView stress2 = b.findViewById(R.id.iv_stress_day_2);
            final TextView stress3 = b.findViewById(R.id.iv_stress_day_3);
            final TextView stress4 = b.findViewById(R.id.iv_stress_day_4);
            final TextView stress5 = b.findViewById(R.id.iv_stress_day_5);
            final TextView stress6 = b.findViewById(R.id.iv_stress_day_6);
            final TextView stress7 = b.findViewById(R.id.iv_stress_day_7);

            final TextView sleep1 = b.findViewById(R.id.iv_sleep_day_1);
            final TextView sleep2 = b.findViewById(R.id.iv_sleep_day_2);
            final TextView sleep3 = b.findViewById(R.id.iv_sleep_day_3);
            final TextView sleep4 = b.findViewById(R.id.iv_sleep_day_4);
            final TextView sleep5 = b.findViewById(R.id.iv_sleep_day_5);
            final TextView sleep6 = b.findViewById(R.id.iv_sleep_day_6);
            final TextView sleep7 = b.findViewById(R.id.iv_sleep_day_7);

            final TextView mealLabel1 = b.findViewById(R.id.meal_progress_day_1_text);
            final TextView mealLabel2 = b.findViewById(R.id.meal_progress_day_2_text);
            final TextView mealLabel3 = b.findViewById(R.id.meal_progress_day_3_text);
            final TextView mealLabel4 = b.findViewById(R.id.meal_progress_day_4_text);
            final TextView mealLabel5 = b.findViewById(R.id.meal_progress_day_5_text);
            final TextView mealLabel6 = b.findViewById(R.id.meal_progress_day_6_text);
            final TextView mealLabel7 = b.findViewById(R.id.meal_progress_day_7_text);

            final TextView symptomLabel1 = b.findViewById(R.id.symptom_day_1);
            final TextView symptomLabel2 = b.findViewById(R.id.symptom_day_2);
            final TextView symptomLabel3 = b.findViewById(R.id.symptom_day_3);
            final TextView symptomLabel4 = b.findViewById(R.id.symptom_day_4);
            final TextView symptomLabel5 = b.findViewById(R.id.symptom_day_5);
            final TextView symptomLabel6 = b.findViewById(R.id.symptom_day_6);
            final TextView symptomLabel7 = b.findViewById(R.id.symptom_day_7);

            final ImageView strokeIcon1 = b.findViewById(R.id.iv_stroke_one);
            final ImageView strokeIcon2 = b.findViewById(R.id.iv_stroke_two);
            final ImageView strokeIcon3 = b.findViewById(R.id.iv_stroke_three);

            final TextView strokeLabel1 = b.findViewById(R.id.tv_stroke_one);
            final TextView strokeLabel2 = b.findViewById(R.id.tv_stroke_two);
            final TextView strokeLabel3 = b.findViewById(R.id.tv_stroke_three);

            final List<TextView> stressScoreLabels = new ArrayList<TextView>() {
                {
                    add(stress1);
                    add(stress2);
                    add(stress3);
                    add(stress4);
                    add(stress5);
                    add(stress6);
                    add(stress7);
                }
            };

            final List<TextView> sleepScoreLabels = new ArrayList<TextView>() {
                {
                    add(sleep1);
                    add(sleep2);
                    add(sleep3);
                    add(sleep4);
                    add(sleep5);
                    add(sleep6);
                    add(sleep7);
                }
            };

            final List<TextView> mealCombinedDayLabels = new ArrayList<TextView>() {
                {
                    add(mealLabel1);
                    add(mealLabel2);
                    add(mealLabel3);
                    add(mealLabel4);
                    add(mealLabel5);
                    add(mealLabel6);
                    add(mealLabel7);
                }
            };

            final List<TextView> symptomDayLabels = new ArrayList<TextView>() {
                {
                    add(symptomLabel1);
                    add(symptomLabel2);
                    add(symptomLabel3);
                    add(symptomLabel4);
                    add(symptomLabel5);
                    add(symptomLabel6);
                    add(symptomLabel7);
                }
            };

            final List<ImageView> strokeIcons = new ArrayList<ImageView>() {
                {
                    add(strokeIcon1);
                    add(strokeIcon2);
                    add(strokeIcon3);
                }
            };

            // The descriptors are listed in reverse. The first label in the map goes on the third
            // stroke label, while the icons are shown from the first. For example, labels [A, B]
            // put A on tv_stroke_three with icon one shown, and B on tv_stroke_two with icon two
            // shown.
            final List<TextView> strokeDescriptors = new ArrayList<TextView>() {
                {
                    add(strokeLabel3);
                    add(strokeLabel2);
                    add(strokeLabel1);
                }
            };

            SymptomDao u_r = new SymptomDao(m_activity);
            // Up to three labels are requested over the same seven-day window, one for each stroke
            // slot.
            List<String> labels = u_r.getTopLabels(m_activity.getUserId(), (planTime - 604800000L), planTime, 3);

            // true selects the series shown as sleep, and false the one shown as stress. Each list
            // needs seven entries for setScoreTexts.
            final List<DayScore> sleepSummary = c.getDayScores(planTime, true);
            final List<DayScore> stressSummary = c.getDayScores(planTime, false);
            final LinkedHashMap<Integer, Integer> mealSummary = c.getMealScores(planTime, false);
            final LinkedHashMap<Integer, Integer> breathCheckTimelineSummary = c.getDailyScores(planTime, false);
            // The map is a raw type, so its keys are copied into a List<String>. A non-String key
            // would throw in the loop below.
            final LinkedHashMap selectedSymptomsTimelineSummary = c.getSymptomScoresByLabel(planTime, labels);
            List<String> symptomOrders = new ArrayList<String>(selectedSymptomsTimelineSummary.keySet());

            // Shows one icon and one name per symptom key, in map order. This relies on the map
            // having at most three keys, one per stroke slot.
            int idx = 0;
            for (String label : symptomOrders) {
                ImageView icon = strokeIcons.get(idx);
                TextView descriptor = strokeDescriptors.get(idx);
                descriptor.setVisibility(View.VISIBLE);
                descriptor.setText(label);
                icon.setVisibility(View.VISIBLE);
                idx += 1;
            }



            // Sleep is coloured with inverse set and stress without it, so the same value gets
            // opposite colours in the two rows.
            setScoreTexts(sleepSummary, sleepScoreLabels, true);
            setScoreTexts(stressSummary, stressScoreLabels, false);
            setDayLabels(mealCombinedDayLabels, planTime);
            setDayLabels(symptomDayLabels, planTime);

            // A missing day shows as an empty bar, the same null handling as on the breath page.
            p1.setProgress((mealSummary.get(0) != null) ? mealSummary.get(0) : 0);
            p2.setProgress((mealSummary.get(1) != null) ? mealSummary.get(1) : 0);
            p3.setProgress((mealSummary.get(2) != null) ? mealSummary.get(2) : 0);
            p4.setProgress((mealSummary.get(3) != null) ? mealSummary.get(3) : 0);
            p5.setProgress((mealSummary.get(4) != null) ? mealSummary.get(4) : 0);
            p6.setProgress((mealSummary.get(5) != null) ? mealSummary.get(5) : 0);
            p7.setProgress((mealSummary.get(6) != null) ? mealSummary.get(6) : 0);

            // requestLayout runs after setData so that the timeline is measured and laid out again
            // with the new data.
            tl.setData(breathCheckTimelineSummary);
            tl.requestLayout();

            // The timeline receives the same map whose keys named the stroke slots above, so the
            // labels shown match the lines drawn.
            stl.setData(selectedSymptomsTimelineSummary);
        }
    }
}
