/*
 * Holds optional limits on daily cards (date, breath, sleep, stress, meal and symptoms) and tests
 * a card against them. Each range starts at a pair of unset values written by the clear methods.
 * Each is...Active check compares the fields with those values, so a group turns on as soon as
 * either bound moves. getFilterResult returns true when no group is active; otherwise it rejects
 * the card at the first limit it fails. The setters write fields with no checks, and
 * setSymptomFilter has to run before setSymptomSearchTerm, because the search term is dropped
 * while the custom-symptom flag is off.
 */
package com.prirovo.healthcare.DataTypes;

import android.util.Pair;

import app.chart.NutritionCalculator;

import java.util.ArrayList;

public class DailyCardFilter {

    /**
     * Unset date bounds; the lower one is below any non-negative date, so an unset start never
     * rejects a card.
     */
    public static final long DATE_MIN_NOT_SET = -1;
    public static final long DATE_MAX_NOT_SET = 2000000000000L; // This is effectively infinity

    /**
     * Unset breath bounds; isBreathFilterActive is false only while both bounds hold exactly these
     * values.
     */
    public static final int BREATH_SCORE_MIN_NOT_SET = -1;
    public static final int BREATH_SCORE_MAX_NOT_SET = 100;

    /**
     * Choose which figure from a card's breath scores is range-checked: the average, the smallest
     * or the largest. Any value other than 0 or 1 is handled as the largest.
     */
    public static final int BREATH_FILTER_BY_AVG = 0;
    public static final int BREATH_FILTER_BY_MIN = 1;
    public static final int BREATH_FILTER_BY_MAX = 2;


    /**
     * Unset bounds for the sleep, stress and FODMAP ranges and the symptom lower bound.
     */
    public static final float FILTER_RANGE_MIN_NOT_SET = -1;
    public static final float FILTER_RANGE_MAX_NOT_SET = 10;

    /**
     * Value the symptom flags return to on clear; setting any flag to true is what turns the
     * symptom group on.
     */
    public static final boolean SYMPTOM_NOT_SET = false;

    /**
     * Inclusive bounds on the date argument of getFilterResult.
     */
    public long date_constraint_start;
    public long date_constraint_end;

    public int breath_constraint_min;
    public int breath_constraint_max;
    /**
     * Holds one of the BREATH_FILTER_BY_ values and does not by itself make the breath group
     * active.
     */
    public int breath_filter_by;

    public float sleep_constraint_min;
    public float sleep_constrant_max;

    public float stress_constraint_min;
    public float stress_constraint_max;

    /**
     * Null means no text search; an empty string still makes the meal group active and then
     * matches any food.
     */
    public String meal_search_term;

    public float fodmap_constraint_min;
    public float fodmap_constraint_max;

    /**
     * Each flag, when true, accepts a logged symptom with that exact lowercased label, and
     * custom_symptom accepts other labels through isDesiredCustomSymptom; the min/max range below
     * applies to whichever label matched.
     */
    public boolean bloating;
    public boolean flatulence;
    public boolean abdominal_pain;
    public boolean custom_symptom;
    /**
     * This range is not read by isSymptomFilterActive, so setting it alone leaves the symptom
     * group off.
     */
    public float symptom_constraint_min;
    public float symptom_constraint_max;
    public String symptom_search_term;

    /**
     * Expects a label that is already lowercased. With no search term, any label other than the
     * three built-in names counts as custom. With a term, any label containing the lowercased term
     * matches, built-in names included; e.g. the term "Bloat" matches "bloating".
     */
    private boolean isDesiredCustomSymptom(String label) {
        if (symptom_search_term == null || symptom_search_term.isEmpty()) {
            if (label.equals("bloating")||label.equals("flatulence")||label.equals("abdominal pain")) {
                return false;
            } else {
                return true;
            }
        } else {
            return label.contains(symptom_search_term.toLowerCase());
        }
    }


    /**
     * Starts with every group cleared, so a new filter is inactive and passes every card.
     */
    public DailyCardFilter() {
        resetFilter();
    }

    /**
     * Copies field by field, and String fields share the same immutable objects. A field added to
     * the class must be copied here too; otherwise copies keep Java defaults, such as a date start
     * of 0, which differs from DATE_MIN_NOT_SET and so reads as an active date filter.
     */
    public DailyCardFilter(DailyCardFilter f) {
        date_constraint_start = f.date_constraint_start;
        date_constraint_end = f.date_constraint_end;

        breath_constraint_min = f.breath_constraint_min;
        breath_constraint_max = f.breath_constraint_max;
        breath_filter_by = f.breath_filter_by;

        sleep_constraint_min = f.sleep_constraint_min;
        sleep_constrant_max = f.sleep_constrant_max;

        stress_constraint_min = f.stress_constraint_min;
        stress_constraint_max = f.stress_constraint_max;

        meal_search_term = f.meal_search_term;
        fodmap_constraint_min = f.fodmap_constraint_min;
        fodmap_constraint_max = f.fodmap_constraint_max;

        bloating = f.bloating;
        flatulence = f.flatulence;
        abdominal_pain = f.abdominal_pain;
        custom_symptom = f.custom_symptom;
        symptom_constraint_min = f.symptom_constraint_min;
        symptom_constraint_max = f.symptom_constraint_max;
        symptom_search_term = f.symptom_search_term;
    }

    /**
     * Also resets the chosen figure to the average.
     */
    public void clearBreathFilter() {
        breath_constraint_min = BREATH_SCORE_MIN_NOT_SET;
        breath_constraint_max = BREATH_SCORE_MAX_NOT_SET;
        breath_filter_by = BREATH_FILTER_BY_AVG;
    }

    public void clearDateFilter() {
        date_constraint_start = DATE_MIN_NOT_SET;
        date_constraint_end = DATE_MAX_NOT_SET;
    }

    public void clearMealFilter() {
        meal_search_term = null;
        fodmap_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        fodmap_constraint_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearSleepFilter() {
        sleep_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        sleep_constrant_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearStressFilter() {
        stress_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        stress_constraint_max = FILTER_RANGE_MAX_NOT_SET;
    }

    public void clearSymptomFilter() {

        bloating = SYMPTOM_NOT_SET;
        flatulence = SYMPTOM_NOT_SET;
        abdominal_pain = SYMPTOM_NOT_SET;

        custom_symptom = SYMPTOM_NOT_SET;
        symptom_constraint_min = FILTER_RANGE_MIN_NOT_SET;
        // The upper bound is reset to the breath maximum of 100, not FILTER_RANGE_MAX_NOT_SET.
        symptom_constraint_max = BREATH_SCORE_MAX_NOT_SET;
        symptom_search_term = null;


    }

    /**
     * Builds text such as "2 filters applied: Date, Meal": each active group appends its name and
     * a comma, then the last two characters are cut and the count is put in front. With no group
     * active, the cut removes the ": " of the prefix, giving "0 filters applied".
     */
    public String getActiveFilterString() {
        String filters = " filters applied: ";
        int num_filters = 0;
        if ( isDateFilterActive() ) {
            filters += "Date, ";
            num_filters++;
        }

        if ( isBreathFilterActive() ) {
            filters += "Breath, ";
            num_filters++;
        }

        if (isMealFilterActive()) {
            filters += "Meal, ";
            num_filters++;
        }

        if (isSymptomFilterActive()) {
            filters += "Symptoms, ";
            num_filters++;
        }

        if (isSleepFilterActive()) {
            filters += "Sleep, ";
            num_filters++;
        }

        if (isStressFilterActive()) {
            filters += "Stress, ";
            num_filters++;
        }

        return (num_filters + filters.substring(0, filters.length() - 2));
    }


    /**
     * Returns true only when the card passes every active group; the date comes in as a separate
     * argument and is not read from the card.
     */
    public boolean getFilterResult(long date, DailyCard card) {

        // Past this point the date, sleep and stress bounds are tested even when their groups are
        // unset, so the unset values, -1 to 10 for sleep and stress, still act as limits once any
        // group is active.
        if ( !isActive() ) return true;

        // Date Constraint
        if ( date < date_constraint_start ||
                date > date_constraint_end)
            return false;

        // Sleep Constraint
        if ( card.sleep_score < sleep_constraint_min ||
                card.sleep_score > sleep_constrant_max)
            return false;

        // Stress Constraint
        if ( card.stress_score < stress_constraint_min ||
                card.stress_score > stress_constraint_max )
            return false;

        // Breath Constraint
        if ( isBreathFilterActive() ) {

            // A card with no breath scores cannot meet a breath range, so it is rejected.
            if (card.f_scores.size() == 0)
                return false;

            // min starts at 100 and max at -1, so the first score within 0..100 replaces both;
            // e.g. scores 20, 40 and 90 give sum 150, min 20 and max 90.
            float sum = 0;
            float max = -1;
            float min = 100;
            // Only the Float half of each pair is read; the map keys and the first half are
            // ignored.
            for(Pair<?, Float> p : card.f_scores.values()) {

                float f = p.second;
                sum += f;
                max = Math.max(max, f);
                min = Math.min(min, f);

            }

            if ( this.breath_filter_by == DailyCardFilter.BREATH_FILTER_BY_AVG ) {

                // The size is nonzero because of the check above. For 20, 40 and 90 the average is
                // 50, so a range of 30..60 keeps the card.
                float avg = sum / (float)card.f_scores.size();
                if (avg < this.breath_constraint_min || avg > this.breath_constraint_max) {
                    return false;
                }
            } else if ( this.breath_filter_by == DailyCardFilter.BREATH_FILTER_BY_MIN ) {

                if (min < this.breath_constraint_min || min > this.breath_constraint_max) {
                    return false;
                }
            } else {

                // Reached for BREATH_FILTER_BY_MAX and for any other value; for 20, 40 and 90 with
                // a range of 0..80, the max of 90 rejects the card.
                if (max < this.breath_constraint_min || max > this.breath_constraint_max) {
                    return false;
                }
            }
        }

        // Symptom Constraint
        if ( isSymptomFilterActive() ) {

            // With no logged symptoms nothing can match the selected ones.
            if (card.symptom_logs.size() == 0)
                return false;

            boolean has_symp = false;
            for(Symptom s : card.symptom_logs.values()) {

                // Lowercased so the equality tests and isDesiredCustomSymptom match whatever case
                // the label was stored in.
                String symp_name = s.label.toLowerCase();
                if ( (this.bloating && symp_name.equals("bloating")) ||
                        (this.flatulence && symp_name.equals("flatulence")) ||
                        (this.abdominal_pain && symp_name.equals("abdominal pain")) ||
                        (this.custom_symptom && isDesiredCustomSymptom(symp_name))) {

                    // Inclusive range. The first symptom that has a selected label and lies in
                    // range is enough, so the loop stops there; a matching label with an
                    // out-of-range value does not end the search.
                    if (s.value >= this.symptom_constraint_min && s.value <= this.symptom_constraint_max) {
                        has_symp = true;
                        break;
                    }
                }

            }

            if ( !has_symp )
                return false;

        }

        // Meal Constraint
        if ( isMealFilterActive() ) {

            // Both sides are uppercased, which makes the search case-insensitive.
            String match_str = this.meal_search_term.toUpperCase();

            boolean has_food = false;
            for(NutritionCalculator.NutritionTotals f : card.food_logs.values()) {
                // Once has_food is true it stays true for the remaining foods. An empty term
                // accepts the first food; otherwise a food matches on its label or, when present,
                // its sub_label.
                if ( has_food || this.meal_search_term.isEmpty() || f.label.toUpperCase().contains(match_str) )
                {
                    has_food = true;
                } else if ( f.sub_label != null && f.sub_label.toUpperCase().contains(match_str) ) {
                    has_food = true;
                }
            }

            // The score covers all of the day's foods, not just the matching ones, and is scaled
            // by 10 and capped at 10; an overall score of 0.45 gives 4.5, and 1.3 gives 10.
            NutritionCalculator nc = new NutritionCalculator();
            float score = Math.min(nc.getOverallScore(new ArrayList<>(card.food_logs.values()))*10, 10);

            // Rejects a day with no food logs at all, since has_food is then still false. Also
            // rejects a day whose score lies outside the inclusive range.
            if ( !has_food || score < fodmap_constraint_min || score > fodmap_constraint_max )
                return false;

        }

        return true;
    }

    /**
     * breath_filter_by and the symptom range are not read, so changing only those leaves the
     * filter inactive.
     */
    public boolean isActive() {
        return isDateFilterActive() ||
                isBreathFilterActive() ||
                isMealFilterActive() ||
                isSymptomFilterActive() ||
                isSleepFilterActive() ||
                isStressFilterActive();
    }

    public boolean isBreathFilterActive() {
        return breath_constraint_min != BREATH_SCORE_MIN_NOT_SET ||
                breath_constraint_max != BREATH_SCORE_MAX_NOT_SET;
    }

    public boolean isDateFilterActive() {
        return date_constraint_start != DATE_MIN_NOT_SET ||
                date_constraint_end != DATE_MAX_NOT_SET;
    }

    /**
     * Active whenever a search term is set, even an empty one.
     */
    public boolean isMealFilterActive() {
        return meal_search_term != null ||
                fodmap_constraint_min != FILTER_RANGE_MIN_NOT_SET ||
                fodmap_constraint_max != FILTER_RANGE_MAX_NOT_SET;
    }

    public boolean isSleepFilterActive() {
        return sleep_constraint_min != FILTER_RANGE_MIN_NOT_SET ||
                sleep_constrant_max != FILTER_RANGE_MAX_NOT_SET;
    }

    public boolean isStressFilterActive() {
        return stress_constraint_min != FILTER_RANGE_MIN_NOT_SET ||
                stress_constraint_max != FILTER_RANGE_MAX_NOT_SET;
    }

    /**
     * Only the four flags count; a search term or range set without a flag leaves this false.
     */
    public boolean isSymptomFilterActive() {
        return bloating || flatulence || abdominal_pain || custom_symptom;
    }

    /**
     * The order of these calls does not matter, because each one writes only its own fields.
     */
    public void resetFilter() {

        clearDateFilter();
        clearBreathFilter();
        clearSleepFilter();
        clearStressFilter();
        clearMealFilter();
        clearSymptomFilter();
    }

    /**
     * Stores the bounds as given with no check that start is at most end; for example, a start of
     * 60 with an end of 40 rejects every card, because any value is either below 60 or above 40.
     */
    public void setBreathFilter(int constraint_start, int constraint_end) {
        this.breath_constraint_max = constraint_end;
        this.breath_constraint_min = constraint_start;
    }

    /**
     * Takes one of the BREATH_FILTER_BY_ values; any other value acts like BREATH_FILTER_BY_MAX.
     */
    public void setBreathFilterBy(int filter_by) {
        this.breath_filter_by = filter_by;
    }

    public void setDateFilter(long constraint_start, long constraint_end) {
        this.date_constraint_end = constraint_end;
        this.date_constraint_start = constraint_start;
    }

    public void setMealFodmapFilter(float constraint_start, float constraint_end) {
        this.fodmap_constraint_min = constraint_start;
        this.fodmap_constraint_max = constraint_end;

    }

    /**
     * Passing null turns the text search off, but the meal group stays on while a FODMAP bound is
     * set.
     */
    public void setMealSearchTerm(String term) {
        this.meal_search_term = term;
    }

    public void setSleepFilter(float constraint_start, float constraint_end) {
        this.sleep_constrant_max = constraint_end;
        this.sleep_constraint_min = constraint_start;
    }

    public void setStressFilter(float constraint_start, float constraint_end) {
        this.stress_constraint_min = constraint_start;
        this.stress_constraint_max = constraint_end;

    }

    /**
     * Turning the custom flag off also clears the search term, so a later custom search needs the
     * term set again.
     */
    public void setSymptomFilter(boolean bloating, boolean flatulence, boolean abdominal_pain,
                                 boolean custom_symptom) {
        this.bloating = bloating;
        this.flatulence = flatulence;
        this.abdominal_pain = abdominal_pain;
        this.custom_symptom = custom_symptom;

        if ( !this.custom_symptom )
            this.symptom_search_term = null;

    }

    public void setSymptomFilterConstraint(float constraint_start, float constraint_end) {
        this.symptom_constraint_min = constraint_start;
        this.symptom_constraint_max = constraint_end;
    }

    /**
     * The term is dropped while custom_symptom is off, so call setSymptomFilter with the custom
     * flag on first.
     */
    public void setSymptomSearchTerm(String term) {
        if ( !custom_symptom )
            term = null;

        this.symptom_search_term = term;
    }

}
