/*
 * Turns one user's stored records into MPAndroidChart data sets and into maps of per-day scores
 * keyed from 0 for the oldest day. Nearly every method opens its own store on the activity and
 * reads records for the activity's user over windows 86,400,000 ms wide, counted back from an
 * anchor time. It reduces each window to a mean, minimum, maximum or highest entry, then styles
 * the result. Chart methods take an offset in whole weeks back from the current one, while score
 * methods take the anchor instant directly. No state is kept between calls apart from the
 * activity.
 */
package app.chart;

import com.amazonaws.transform.MapEntry;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.DayScore;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.Poop;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.formatter.ValueFormatter;

import org.apache.commons.text.WordUtils;

import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.MealDatabase;
import app.data.SymptomDao;
import app.data.BreathTestRepository;

/**
 * Every method reads fresh from a store, so results reflect the stored records at call time and
 * nothing is cached.
 */
public class ChartBuilder {
    /**
     * Source of the user id, of the resources used for colours, and of the context each store is
     * built with.
     */
    MainActivity activity;
    public ChartBuilder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a flat dashed reference line: the mean of the day scores from the 30 days before the
     * anchor, repeated at x 0 to 6 so it spans a week chart. Example: day scores 2, 4 and 6 give
     * seven points at y 4. With no scores in the window the set is empty.
     */
    public LineDataSet getThirtyDayAverageChart(int offset) {
        SymptomDao symptomRepository = new SymptomDao(activity);

        List<Entry> values = new ArrayList<>();

        // Offset 0 anchors at the start of yesterday. Each unit of offset moves the window seven
        // days earlier.
        long today = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -1 - offset * 7);
        // The L suffix makes 30 * 86400000L a long product; its 2,592,000,000 ms would overflow
        // int.
        long monthAgo = today - 30 * 86400000L;

        LinkedHashMap<Long, Float> total = symptomRepository.getScoresByDay(activity.getUserId(),monthAgo, today);
        float dailyAverage = 0;
        if (total.size() > 0) {
            for (float entry : total.values()) {
                dailyAverage += entry;
            }

            dailyAverage = dailyAverage / total.size();

            // Math.max floors the line at 0.1, so a mean of 0 or below plots at 0.1.
            for (int i = 6; i >=0; i--) {
                values.add(new Entry(6 - i, Math.max(dailyAverage, 0.1f)));
            }
        }
        LineDataSet result = new LineDataSet(values, "30-day average");
        result.enableDashedLine(10f,5f,0);
        result.setColor(activity.getResources().getColor(R.color.grey_light));
        result.setValueTextColor(activity.getResources().getColor(R.color.grey_light));
        result.setDrawValues(false);
        result.setDrawValues(false);
        result.setLineWidth(3f);
        result.setDrawCircles(false);
        result.setCircleRadius(1f);
        return result;
    }

    /**
     * Mean of the breath-score series from six days before today up to one day before it. The sum
     * is a Float divided by an int, so an empty series returns NaN (0/0) rather than throwing.
     */
    public float getAverage(long today) {
        BreathTestRepository store = new BreathTestRepository(activity);
        Float total = 0f;

        // 6 * 24 * 3600000 is int arithmetic; its 518,400,000 ms fits in an int.
        LinkedHashMap<Long, Float> breathLog  = store.getScoreSeries(activity.getUserId(), today - 6 * 24 * 3600000, today - 24 * 3600000);

        for (Map.Entry<Long, Float> entry : breathLog.entrySet()) {
            total += entry.getValue();
        }
        return total / breathLog.size();
    }

    /**
     * Sums component 0 of the per-meal totals for meals in the six days before the start of
     * today's day, then divides by a fixed 7, whether or not every day had meals. Example: a total
     * of 21 gives 3.
     */
    public float getWeeklyMealAverage(long today) {
        MealDatabase store = new MealDatabase(activity);
        NutritionCalculator nutritionCalculator = new NutritionCalculator();
        today  = AppUtils.startOfDay(today);
        List<MealLog> log = store.getMealLogs(today - 6 * 24 * 3600000, today, activity.getUserId());
        List<NutritionCalculator.NutritionTotals> values = new ArrayList<>();

        for (MealLog l : log) {
            // Each meal is totalled by the calculator from its logged_on time, not read from the
            // MealLog itself.
            values.add(nutritionCalculator.buildMealTotals(l.logged_on, activity, activity.getUserId()));
        }

        float momentumRating = nutritionCalculator.getComponentTotal(values, 0);
        return (momentumRating / 7f);
    }
    
    /**
     * Uses the same six-day meal window as the weekly average, but hands all per-meal totals to
     * getHighestComponent and returns its entry; the MapEntry created first is always replaced.
     */
    public Map.Entry<Integer, Float> getTopMeal(long today) {
        MealDatabase store = new MealDatabase(activity);
        NutritionCalculator nutritionCalculator = new NutritionCalculator();
        Map.Entry<Integer, Float> result = new MapEntry<>();

        today  = AppUtils.startOfDay(today);
        List<MealLog> log = store.getMealLogs(today - 6 * 24 * 3600000, today, activity.getUserId());
        List<NutritionCalculator.NutritionTotals> values = new ArrayList<>();

        for (MealLog l : log) {
            values.add(nutritionCalculator.buildMealTotals(l.logged_on, activity, activity.getUserId()));
        }
        result = nutritionCalculator.getHighestComponent(values);
        return result;
    }
    
    /**
     * Returns seven Poop values keyed 0 to 6: key 6 covers the day ending at time and key 0 the
     * day starting seven days before it. Each holds the number of day scores in its window and
     * their mean.
     */
    public LinkedHashMap<Integer, Poop> getPoopLogs(long time) {
        SymptomDao symptomRepository = new SymptomDao(activity);
        LinkedHashMap<Integer, Poop> result = new LinkedHashMap<>();

        for (int i = 6; i >=0; i--) {
            LinkedHashMap<Long, Float> total = symptomRepository.getScoresByDay(activity.getUserId(),time - (i + 1) * 86400000L , time - i *  86400000L);

            int totalCount = total.size();
            float totalScore = 0;

            for (Map.Entry<Long, Float> entry : total.entrySet()) {
                totalScore += entry.getValue();
            }
            // The division runs only for a positive sum, so a day with no scores becomes Poop(0,
            // 0) instead of getting a NaN mean.
            if (totalScore > 0) {
                totalScore /= totalCount;
            }
            Poop poop = new Poop(totalCount, totalScore);
            result.put(6 - i, poop);
        }

        return result;
    }

    /**
     * Plots every day score of the selected week as its own point, rather than one point per day.
     */
    public LineDataSet getDailyChart(int offset) {
        SymptomDao store = new SymptomDao(activity);
        List<Entry> values = new ArrayList<>();
        LinkedHashMap<Long, Float> log;
        // Offset 0 anchors at the start of tomorrow, so the last of the seven days is today. Each
        // unit of offset moves the week seven days earlier.
        long today = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1).getMillis());

        for (int i = 6; i >=0; i--) {
            log = store.getScoresByDay(
                    activity.getUserId(),
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L
            );

            if (log.size() == 0) continue; // dont display days on the graph we have no values for

            float position = 0;

            // Spreads a day's n scores evenly inside that day's unit of x. Example: four scores on
            // day index 2 land at x 2, 2.25, 2.5 and 2.75, in the map's iteration order.
            float step = 1f / (float)log.size();

            for (Map.Entry<Long, Float> entry : log.entrySet()) {
                values.add(new Entry(6 - i + position, entry.getValue()));
                position += step;
            }
        }

        LineDataSet dataSet =  new LineDataSet(values, "Daily");
        dataSet.setColor(activity.getResources().getColor(R.color.sky_blue));
        dataSet.setDrawValues(false);// turn this to true to show popout values
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(5f);
        dataSet.setDrawCircles(false);
        dataSet.setCircleRadius(2f);
        return dataSet;
    }

    /**
     * Number of meal logs from six days before the start of today's day up to that start.
     */
    public int getMealCount(long today) {
        MealDatabase store = new MealDatabase(activity);

        today  = AppUtils.startOfDay(today);
        List<MealLog> log = store.getMealLogs(today - 6 * 24 * 3600000, today, activity.getUserId());
        return log.size();
    }

    /**
     * Returns a one-element list holding the highest entry of the same breath window as
     * getAverage. The strict comparison keeps the earliest entry on ties; with an empty series the
     * list holds a single null.
     */
    public List<Map.Entry<Long, Float>> getPeakDay(long today) {
        BreathTestRepository store = new BreathTestRepository(activity);

        List<Map.Entry<Long, Float>> results = new ArrayList<>();
        Map.Entry<Long,Float> result = null;

        LinkedHashMap<Long, Float> breathLog  = store.getScoreSeries(activity.getUserId(), today - 6 * 24 * 3600000, today - 24 * 3600000);

        for (Map.Entry<Long, Float> entry : breathLog.entrySet()) {
            if (result == null || entry.getValue().compareTo(result.getValue()) > 0) {
                result = entry;
            }
        }

        results.add(result);
        return results;
    }

    /**
     * Scores each meal on its own by passing a one-element totals list to getComponentScore for
     * component 0, then picks the highest-scoring meal.
     */
    public List<Map.Entry<MealLog, Float>> getTopMealEntries(long today) {
        MealDatabase store = new MealDatabase(activity);
        NutritionCalculator nutritionCalculator = new NutritionCalculator();
        List<Map.Entry<MealLog, Float>> results = new ArrayList<>();
        Map.Entry<MealLog,Float> result = null;
        // Insertion follows the order of the store's list, so on ties the meal earlier in that
        // list wins.
        Map<MealLog, Float> sortedMealLog = new LinkedHashMap<>();
        today  = AppUtils.startOfDay(today);
        List<MealLog> log = store.getMealLogs(today - 6 * 24 * 3600000, today, activity.getUserId());
        List<NutritionCalculator.NutritionTotals> values;

        for (MealLog mealLog : log) {
            values = new ArrayList<>();
            values.add(nutritionCalculator.buildMealTotals(mealLog.logged_on, activity, activity.getUserId()));
            sortedMealLog.put(mealLog, nutritionCalculator.getComponentScore(values, 0));
        }

        for (Map.Entry<MealLog,Float> entry : sortedMealLog.entrySet()) {
            if (result == null || entry.getValue().compareTo(result.getValue()) > 0) {
                result = entry;
            }
        }

        results.add(result);
        return results;
    }

    /**
     * Returns integer breath scores keyed 0 to 6, or 0 to 13 when extended, oldest first, each
     * from a day-wide window counted back from today.
     */
    public LinkedHashMap<Integer, Integer> getDailyScores(long today, boolean extended) {
        BreathTestRepository store = new BreathTestRepository(activity);
        LinkedHashMap<Integer, Integer> results = new LinkedHashMap<>();
        LinkedHashMap<Long, Float> log;
        int totalDays = 6;
        if (extended) {
            totalDays = 13;
        }
        for (int i = totalDays; i >= 0; i--) {
            log = store.getScoreSeries(
                    activity.getUserId(),
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L
            );

            float total = 0f;

            for (Float entry : log.values()) {
                total += entry;
            }
            // The mean is divided by 10 and floored at 0.1. For an empty day 0/0 is NaN, and
            // Math.max passes NaN through, so the check below is what turns empty days into 0.
            Float result = Math.max(total / log.size() / 10f, 0.1f);
            if (result.isNaN()) {
                result = 0f;
            }
            float finalResult = result;
            // Scaling by 10 and rounding undoes the division. A mean of 47 gives 4.7 and then 47,
            // while a mean of 0.4 is floored to 0.1 and gives 1, so any day with data scores at
            // least 1.
            Integer finalit = Math.round(Float.valueOf(finalResult) * 10f);
            
            results.put(totalDays - i, finalit);
        }
        return results;
    }

    /**
     * The current week's range chart.
     */
    public BarData getDefaultRangeChart() {
        return  getRangeChart(0);
    }

    /**
     * Builds three bar sets for a week: minimum, maximum and mean breath score for each day that
     * has readings, each scaled by 1/10 and floored at 0.1. Example: readings 30, 50 and 70 give
     * bars of 3, 7 and 5.
     */
    public BarData getRangeChart(int offset) {
        BreathTestRepository store = new BreathTestRepository(activity);
        List<BarEntry> values = new ArrayList<>();
        List<BarEntry> maxValues = new ArrayList<>();
        List<BarEntry> minValues = new ArrayList<>();
        LinkedHashMap<Long, Float> log;
        // Same anchor as getDailyChart: with offset 0 the week ends with today.
        long today = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1).getMillis());

        for (int i = 6; i >=0; i--) {
            log = store.getScoreSeries(
                    activity.getUserId(),
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L
            );

            if (log.size() == 0) continue; // dont display days on the graph we have no values for
            float sum = 0f;
            // With min seeded at 100 and max at 0, a reading above 100 cannot become the minimum,
            // and one below 0 cannot become the maximum.
            float min = 100f;
            float max = 0f;
            for (float entry : log.values()) {
                sum += entry;
                min = Math.min(min, entry);
                max = Math.max(max, entry);
            }
            float avg = sum / (float)log.size();
            // A day's three bars sit at x - 0.25 (min), x (max) and x + 0.25 (mean); with a bar
            // width of 0.2 they stand side by side with 0.05 gaps.
            values.add(new BarEntry(6 - i + 0.25f, Math.max(avg / 10f, 0.1f)));
            minValues.add(new BarEntry(6 - i - 0.25f, Math.max(min / 10f, 0.1f)));
            maxValues.add(new BarEntry(6 - i ,  Math.max(max / 10f, 0.1f)));
        }
        // A zero-height entry at x 0 is added to every set, so none is empty even in a week with
        // no readings.
        values.add(new BarEntry(0, 0f));
        minValues.add(new BarEntry(0, 0f));
        maxValues.add(new BarEntry(0, 0f));
        BarDataSet dataSet =  new BarDataSet(values, "Avg");
        dataSet.setColor(activity.getResources().getColor(R.color.sky_blue));
        dataSet.setDrawValues(false);// turn this to true to show popout values

        BarDataSet dataSetMin =  new BarDataSet(minValues, "Min");
        dataSetMin.setColor(activity.getResources().getColor(R.color.colorLow));
        dataSetMin.setDrawValues(false);// turn this to true to show popout values

        BarDataSet dataSetMax =  new BarDataSet(maxValues, "Max");
        dataSetMax.setColor(activity.getResources().getColor(R.color.breath_explanation_high));
        dataSetMax.setDrawValues(false);// turn this to true to show popout values

        List<IBarDataSet> dataSets = new ArrayList<>();
        // The order of these adds is the data-set index order in the returned BarData: min, max,
        // then mean.
        dataSets.add(dataSetMin);
        dataSets.add(dataSetMax);
        dataSets.add(dataSet);

        BarData result = new BarData(dataSets);
        result.setBarWidth(.2f);
        return result;
    }

    /**
     * Unlike the other weekly charts, this gives every day a bar, because an empty day still
     * passes an empty totals list to getComponentScore. The metric picks which component is
     * scored, and the score is multiplied by 10.
     */
    public BarData getMealChart(int offset, int metric)  {
        MealDatabase store = new MealDatabase(activity);
        List<BarEntry> values = new ArrayList<>();
        List<MealLog> log;
        long today = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1).getMillis());
        List<NutritionCalculator.NutritionTotals> totals;
        NutritionCalculator nutritionCalculator = new NutritionCalculator();

        for (int i = 6; i >=0; i--) {
            log = store.getMealLogs(
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L,
                    activity.getUserId()
            );

            totals = new ArrayList<>();

            for (MealLog l : log) {
                totals.add(nutritionCalculator.buildMealTotals(l.logged_on, activity, activity.getUserId()));
            }

            float score = nutritionCalculator.getComponentScore(totals, metric);
            values.add(new BarEntry(6 - i, score * 10f ));
        }

        BarDataSet dataSet =  new BarDataSet(values, "");
        dataSet.setDrawValues(false);
        dataSet.setColor(activity.getResources().getColor(R.color.daily_cards_meal_marker));

        BarData bars =  new BarData(dataSet);
        bars.setBarWidth(.3f);
        return bars;
    }

    /**
     * Meal scores keyed 0 to 6, or 0 to 13 when extended, oldest first. Each is the component-0
     * score of a day's meals divided by the meal count, floored at 0.1, times 100 and rounded.
     * Example: a score of 1.5 over 3 meals gives 0.5 and then 50.
     */
    public LinkedHashMap<Integer, Integer> getMealScores(long today, boolean extended) {
        MealDatabase store = new MealDatabase(activity);
        LinkedHashMap<Integer, Integer> results = new LinkedHashMap<>();
        List<MealLog> log;
        int totalDays = 6;
        if (extended) {
            totalDays = 13;
        }
        NutritionCalculator nutritionCalculator = new NutritionCalculator();
        List<NutritionCalculator.NutritionTotals> totals;

        for (int i = totalDays; i >= 0; i--) {
            log = store.getMealLogs(
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L,
                    activity.getUserId()
            );

            totals = new ArrayList<>();

            for (MealLog l : log) {
                totals.add(nutritionCalculator.buildMealTotals(l.logged_on, activity, activity.getUserId()));
            }

            Float result = Math.max(nutritionCalculator.getComponentScore(totals, 0) / log.size()
                    , 0.1f);
            // A day without meals divides by zero; when that yields NaN the day's value becomes 0.
            if (result.isNaN()) {
                result = 0f;
            }
            float finalResult = result;
            Integer finalit = Math.round(Float.valueOf(finalResult) * 100f);
            results.put(totalDays - i, finalit);
            results.put(totalDays - i, finalit);
        }
        return results;
    }

    /**
     * Seven DayScore values for the week ending at thisDay, index 0 oldest, taken from sleep or
     * stress history. For sleep the week ends at the start of the day before instant; for stress
     * it ends at the start of instant's own day.
     */
    public List<DayScore> getDayScores(long instant, boolean isSleep) {
        List<DayScore> results = new ArrayList<>();
        Date date;
        LinkedHashMap<Date, Float> scores;
        long thisDay;
        if (isSleep) {
            SleepScoreAdapter sleepScoreAdapter = new SleepScoreAdapter(activity);
            thisDay = AppUtils.addDays(AppUtils.startOfDay(instant), -1);
            scores = sleepScoreAdapter.getScoreHistory(
                    activity.getUserId(),
                    thisDay - 7 * 24 * 3600000,
                    thisDay
            );
        } else {
            StressScoreAdapter stressScoreAdapter = new StressScoreAdapter(activity);
            thisDay = AppUtils.startOfDay(instant);
            scores = stressScoreAdapter.getScoresByRange(
                    activity.getUserId(),
                    thisDay - 7 * 24 * 3600000,
                    thisDay
            );
        }

        for (int i = 6; i >= 0; i--) {
            // Lookup is by Date, whose equality compares milliseconds, so a stored score is found
            // only if its key is exactly the instant addDays returns; any other day reads 0.
            date = new Date(AppUtils.addDays(thisDay, -i));
            results.add(new DayScore(6 - i, scores.get(date) != null ? scores.get(date) : 0f));
        }

        return results;
    }

    /**
     * Line chart of the same sleep or stress scores as getDayScores, moved back offset weeks from
     * now. Days without a score are left out instead of plotted as 0, the set is labelled Sleep in
     * both cases, and highlighting is turned off.
     */
    public LineData getSleepChart(int offset, boolean isSleep) {
        List<Entry> values = new ArrayList<>();
        Date date;
        LinkedHashMap<Date, Float> scores;
        long thisDay;
        if (isSleep) {
            SleepScoreAdapter sleepScoreAdapter = new SleepScoreAdapter(activity);
            thisDay = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -1 - offset * 7);
            scores = sleepScoreAdapter.getScoreHistory(
                    activity.getUserId(),
                    thisDay - 7 * 24 * 3600000,
                    thisDay
            );
        } else {
            StressScoreAdapter stressScoreAdapter = new StressScoreAdapter(activity);
            thisDay = AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), - offset * 7);
            scores = stressScoreAdapter.getScoresByRange(
                    activity.getUserId(),
                    thisDay - 7 * 24 * 3600000,
                    thisDay
            );
        }

        for (int i = 6; i >= 0; i--) {
            date = new Date(AppUtils.addDays(thisDay, -i));
            if (scores.containsKey(date)) {
                values.add(new Entry(6 - i, scores.get(date)));
            }
        }

        LineDataSet dataSet =  new LineDataSet(values, "Sleep");
        dataSet.setDrawValues(false);// turn this to true to show popout values
        dataSet.setLineWidth(5f);
        dataSet.setDrawCircles(false);
        dataSet.setCircleRadius(2f);
        dataSet.setValueTextColor(activity.getResources().getColor(R.color.sky_blue));
        dataSet.setColor(activity.getResources().getColor(R.color.sky_blue));
        LineData result = new LineData(dataSet);
        result.setHighlightEnabled(false);
        return result;
    }

    /**
     * Asks the store for at most five top labels over the chosen week.
     */
    public ArrayList<String> getTopNotes(int offset) {
        SymptomDao store = new SymptomDao(activity);
        // From the start of the week's first day to the end of its last.
        long today = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1 + 7).getMillis());

        // For offset 0 this is the start of tomorrow, while the start above is six days before
        // today, so the range covers today and the six days before it.
        long today2 = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1).getMillis());

        return  store.getTopLabels(activity.getUserId(), today, today2, 5);
    }

    /**
     * Unfiltered symptom chart; a null type lets every entry count.
     */
    public BarData getSymptomChart(int offset) {
        return getFilteredSymptomChart(offset, null);
    }

    /**
     * Bar entry that carries the label drawn above its bar.
     */
    public class SymptomPoint extends BarEntry {
        public SymptomPoint(float x, float y, String text) { super(x,y); if (text != null) { this.text = text; }}
        /**
         * The initializer runs before the constructor body, so a null text leaves this empty
         * string in place.
         */
        String text = "";
    }

    /**
     * Draws one bar per day that has any symptom entries, with the most severe matching value as
     * its height and that entry's label above it. type limits the search to entries with that
     * label.
     */
    public BarData getFilteredSymptomChart(int offset, String type) {
        SymptomDao store = new SymptomDao(activity);
        List<BarEntry> values = new ArrayList<>();

        long today = AppUtils.startOfDay(DateTime.now().minusDays(offset * 7 - 1).getMillis());

        for (int i = 6; i >=0; i--) {
            LinkedHashMap<Long, Symptom> log = store.getSymptomsMap(
                    activity.getUserId(),
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L,
                    true
            );

            // A day with entries but none matching type still gets a bar of height 0 with an empty
            // label, while a day with no entries gets no bar.
            if (log.size() > 0) {
                // Of the selected entries, which was most severe?
                float total = 0f;
                String mostSevereText = "";
                for (Symptom entry : log.values()) {
                    if (type != null && !type.equals(entry.label)) continue;
                    // Starting at 0 with a strict comparison means only positive values can win,
                    // and the first of several equal values keeps the label.
                    if (entry.value > total) {
                        mostSevereText = entry.label;
                        total = entry.value;
                    }
                }
                values.add(
                        new SymptomPoint(
                            6 - i,
                            total,
                            mostSevereText
                        )
                );
            }
        }

        BarDataSet dataSet =  new BarDataSet(values, "");
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getBarLabel(BarEntry value) {
                if (value instanceof SymptomPoint) {
                    // Wraps the label onto lines of about nine characters, breaking only at spaces
                    // and leaving longer words whole.
                    return WordUtils.wrap(((SymptomPoint) value).text, 9, "\n", false, " ");
                } else {
                    return super.getBarLabel(value);
                }
            }
        });
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(10f);
        dataSet.setHighLightColor(activity.getResources().getColor(R.color.daily_cards_symptom_marker));
        dataSet.setColor(activity.getResources().getColor(R.color.daily_cards_symptom_marker));
        
        BarData bars =  new BarData(dataSet);
        bars.setBarWidth(.3f);

        return bars;
    }

    /**
     * Per-day mean symptom value keyed 0 to 6 for the seven days ending at today. When type is not
     * null, only entries whose label equals type count.
     */
    public LinkedHashMap<Integer, Integer> getSymptomScores(long today, String type) {
        SymptomDao store = new SymptomDao(activity);
        LinkedHashMap<Integer, Integer> results = new LinkedHashMap<>();
        float total, count;

        for (int i = 6; i >= 0; i--) {
            total = 0;
            count = 0;

            for ( Symptom entry : store.getSymptomsMap(
                    activity.getUserId(),
                    today - (i + 1) * 86400000L,
                    today - i *  86400000L,
                    true
            ).values()) {
                if (type != null && !type.equals(entry.label)) continue;
                total += entry.value;
                count++;
            }

            // The mean is divided by 10, floored at 0.1, then multiplied by 100: values 4 and 6
            // give a mean of 5 and a score of 50. With no matching entry 0/0 is NaN, which
            // Math.max keeps, so the day becomes 0.
            Float result = Math.max(total / count / 10f, 0.1f);
            if (result.isNaN()) {
                result = 0f;
            }
            float finalResult = result;
            Integer finalit = Math.round(Float.valueOf(finalResult) * 100f);

            results.put(6 - i, finalit);
        }

        return results;
    }

    /**
     * Runs the getSymptomScores calculation once per label, so the store is queried seven times
     * for each label.
     */
    public LinkedHashMap<String, LinkedHashMap<Integer, Integer>> getSymptomScoresByLabel(long today, List<String> labels) {
        SymptomDao store = new SymptomDao(activity);
        LinkedHashMap<String, LinkedHashMap<Integer, Integer>> results = new LinkedHashMap<>();
        float total, count;

        for (String label : labels) {
            LinkedHashMap<Integer, Integer> labelResults = new LinkedHashMap<>();

            for (int i = 6; i >= 0; i--) {
                total = 0;
                count = 0;

                for (Symptom entry : store.getSymptomsMap(
                        activity.getUserId(),
                        today - (i + 1) * 86400000L,
                        today - i * 86400000L,
                        true
                ).values()) {
                    if (label != null && !label.equals(entry.label)) continue;
                    total += entry.value;
                    count++;
                }

                Float result = Math.max(total / count / 10f, 0.1f);
                if (result.isNaN()) {
                    result = 0f;
                }
                float finalResult = result;
                Integer finalit = Math.round(Float.valueOf(finalResult) * 100f);

                labelResults.put(6 - i, finalit);
            }

            // Results follow the order of labels; a repeated label overwrites its earlier map but
            // keeps its first position.
            results.put(label, labelResults);
        }

        return results;
    }
}
