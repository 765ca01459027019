/*
 * Turns logged food entries into per-component gram totals and scores for the seven components
 * listed by id above the class, plus protein, carbs, fat and energy. calculateTotals converts each
 * entry to grams with toGrams and scales the food's per-100 g values. It then scores each
 * component with limitScore against FoodSearchAdapter's low threshold and blends the scores into
 * overall_score. buildMealTotals and calculateTotalsFromDb supply entries read through a
 * HostActivity. The list methods re-aggregate several NutritionTotals against the high thresholds
 * instead. scoreMealContent, computeFoodScore and calculatePercentages give the same kind of score
 * for a single food.
 */
package app.chart;

import com.prirovo.healthcare.DataTypes.ContentResult;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

import app.data.FoodSearchAdapter;
import app.data.MealDatabase;

// Component ids: 1 fructose, 2 lactose, 3 sorbitol, 4 inulin, 6 mannitol, 7 fos, 8 gos
public class NutritionCalculator {

    // Convert content units to gram or ml (for liquids mL is typically accurate approximation)
    private float toGrams(MealContent content, float serving_si, float serving_natural) {
        // convert content amount to equivalent serving_si number of grams/ml
        if (content.units_id == 7) {
            // ounces
            return content.amount * 28.3495F;
        }
        // Fluid ounces go to ml at 29.5735 per ounce, so 8 fl oz becomes about 236.6.
        if (content.units_id == 8) {
            // fluid ounces
            return content.amount * 29.5735F;
        }
        // Servings scale by the food's serving_si per serving_natural: 2 servings with serving_si
        // 30 and serving_natural 1 give 60.
        if (content.units_id == 1) {
            // servings
            return content.amount * serving_si / serving_natural;
        }
        // Other ids, including 2 and 3 that isCountableUnit accepts, are returned as given.
        // Callers therefore check isCountableUnit before converting.
        return content.amount;
    }

    /**
     * Inner class, so an instance needs an enclosing NutritionCalculator. It holds the grams of
     * each component and macro summed by calculateTotals, plus the inherited *_percentage fields
     * that calculateTotals fills from limitScore.
     */
    public class NutritionTotals extends ContentResult {
        // label and sub_label are only set when built from a Meal object; otherwise they stay empty.
        public String label = "";
        public String sub_label = "";
        /**
         * Set by buildMealTotals to the requested log time; calculateTotals leaves it at 0.
         */
        public long created_on = 0;

        // amount in grams
        public float amount = 0;

        // the actual amount in grams
        public float inulin = 0;
        public float lactose = 0;
        public float fructose = 0;
        public float sorbitol = 0;
        public float mannitol = 0;
        public float gos = 0;
        public float fos = 0;
        public float protein = 0;
        public float carbs = 0;
        public float fat = 0;
        public float energy = 0;

        // notice that the fields for inulin_percentage, etc. extend content result and can be accessed directly

        //Amounts that are percentages of daily values
        public float protein_percentage = 0.0f;
        public float carbs_percentage = 0.0f;
        public float fat_percentage = 0.0f;
        public float energy_percentage = 0.0f;

        // a "score" combining the seven component percentages
        public float overall_score = 0.0f;

        // a flag for whether any of the foods in this total were unknown or included any unhandled units
        public boolean hasUnknownUnits = false;
    }

    /**
     * Same as getComponentScore with id 0, the blended score over all seven components.
     */
    public float getOverallScore(List<NutritionTotals> listOfScores) {
        return getComponentScore(listOfScores, 0);
    }

    /*
   Returns the score for a component (e.g. inulin, etc.), or the overall score if componentId = 0
    */
    public float getComponentScore(List<NutritionTotals> listOfScores, int componentId) {
        // Sums each component's grams across the list, then divides by that component's high
        // threshold. The result is a plain linear ratio with no limitScore curve, so values can
        // exceed 1.
        float score = 0.0f;
         float inulin_total = 0;
         float lactose_total = 0;
         float fructose_total = 0;
         float sorbitol_total = 0;
         float mannitol_total = 0;
         float gos_total = 0;
         float fos_total = 0;
        for (NutritionTotals nutritionTotals : listOfScores) {
            inulin_total += nutritionTotals.inulin;
            lactose_total += nutritionTotals.lactose;
            fructose_total += nutritionTotals.fructose;
            sorbitol_total += nutritionTotals.sorbitol;
            mannitol_total += nutritionTotals.mannitol;
            gos_total += nutritionTotals.gos;
            fos_total += nutritionTotals.fos;
        }
        float inulin_percentage = inulin_total / FoodSearchAdapter.getHighThreshold(4);
        float lactose_percentage = lactose_total / FoodSearchAdapter.getHighThreshold(2);
        float fructose_percentage = fructose_total / FoodSearchAdapter.getHighThreshold(1);
        float sorbitol_percentage = sorbitol_total / FoodSearchAdapter.getHighThreshold(3);
        float mannitol_percentage = mannitol_total / FoodSearchAdapter.getHighThreshold(6);
        float gos_percentage = gos_total / FoodSearchAdapter.getHighThreshold(8);
        float fos_percentage = fos_total / FoodSearchAdapter.getHighThreshold(7);

        // average of the percentages blended with half of the maximum
        if (componentId == 0) {
            // Mean of the seven ratios plus half the largest, divided by 1.5, so seven equal
            // ratios r give r. Example: six ratios at 0.3 and one at 0.9 give (0.386 + 0.45) / 1.5
            // ≈ 0.557.
            score = ((inulin_percentage + fructose_percentage + lactose_percentage + sorbitol_percentage +
                    mannitol_percentage + gos_percentage + fos_percentage) / 7.0f +
                    Collections.max(Arrays.asList(inulin_percentage, lactose_percentage, fructose_percentage,  sorbitol_percentage, mannitol_percentage, gos_percentage, fos_percentage)) * 0.5f)
                    / 1.5f;
        }
        if (componentId == 4) {
            score = inulin_percentage;
        }
        if (componentId == 2) {
            score = lactose_percentage;
        }
        if (componentId == 1) {
            score = fructose_percentage;
        }
        if (componentId == 3) {
            score = sorbitol_percentage;
        }
        if (componentId == 6) {
            score = mannitol_percentage;
        }
        if (componentId == 8) {
            score = gos_percentage;
        }
        if (componentId == 7) {
            score = fos_percentage;
        }
        // An id other than 0, 1, 2, 3, 4, 6, 7 or 8 leaves the score at 0.
        return score;
    }

    /*
    Finds the component with the highest total count from a list of nutritionTotals
     */
    public Map.Entry<Integer,Float> getHighestComponent(List<NutritionTotals> listOfScores) {
        // Compares raw summed grams rather than threshold ratios. A component with a large
        // threshold can therefore win even when another component is nearer its own limit.
        float inulin_total = 0;
        float lactose_total = 0;
        float fructose_total = 0;
        float sorbitol_total = 0;
        float mannitol_total = 0;
        float gos_total = 0;
        float fos_total = 0;
        for (NutritionTotals nutritionTotals : listOfScores) {
            inulin_total += nutritionTotals.inulin;
            lactose_total += nutritionTotals.lactose;
            fructose_total += nutritionTotals.fructose;
            sorbitol_total += nutritionTotals.sorbitol;
            mannitol_total += nutritionTotals.mannitol;
            gos_total += nutritionTotals.gos;
            fos_total += nutritionTotals.fos;
        }
        Map<Integer,Float> map_of_totals = new HashMap<>();
        map_of_totals.put(4, inulin_total);
        map_of_totals.put(2, lactose_total);
        map_of_totals.put(3, sorbitol_total);
        map_of_totals.put(1, fructose_total);
        map_of_totals.put(6, mannitol_total);
        map_of_totals.put(8, gos_total);
        map_of_totals.put(7, fos_total);

        Map.Entry<Integer,Float> maxEntry = null;

        // The map always holds seven entries, so the result is never null. Ties, including an
        // empty list where every total is 0, go to whichever entry HashMap iteration reaches
        // first.
        for (Map.Entry<Integer,Float> entry : map_of_totals.entrySet()) {
            if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
                maxEntry = entry;
            }
        }
        return maxEntry;
    }

    /*
    Returns the total for a component (e.g. inulin, etc.), or the overall total if componentId = 0
    */
    public float getComponentTotal(List<NutritionTotals> listOfScores, int componentId) {
        // Unlike getComponentScore, this returns grams without dividing by any threshold. Id 0
        // sums all seven components, and an unknown id gives 0.
        float total = 0.0f;
        float inulin_total = 0;
        float lactose_total = 0;
        float fructose_total = 0;
        float sorbitol_total = 0;
        float mannitol_total = 0;
        float gos_total = 0;
        float fos_total = 0;
        for (NutritionTotals nutritionTotals : listOfScores) {
            inulin_total += nutritionTotals.inulin;
            lactose_total += nutritionTotals.lactose;
            fructose_total += nutritionTotals.fructose;
            sorbitol_total += nutritionTotals.sorbitol;
            mannitol_total += nutritionTotals.mannitol;
            gos_total += nutritionTotals.gos;
            fos_total += nutritionTotals.fos;
        }
        if (componentId == 0) {
            total = inulin_total + fructose_total + lactose_total + sorbitol_total + mannitol_total + gos_total + fos_total;
        }
        if (componentId == 4) {
            total = inulin_total;
        }
        if (componentId == 2) {
            total = lactose_total;
        }
        if (componentId == 1) {
            total = fructose_total;
        }
        if (componentId == 3) {
            total = sorbitol_total;
        }
        if (componentId == 6) {
            total = mannitol_total;
        }
        if (componentId == 8) {
            total = gos_total;
        }
        if (componentId == 7) {
            total = fos_total;
        }
        return total;
    }

    /**
     * Piecewise linear, continuous at the threshold and without an upper cap. For threshold 2: 1 g
     * gives 0.4, 2 g gives 0.8, 4 g gives 1.0 and 6 g gives 1.2.
     */
    private float limitScore(float scoreInGrams, final float threshold_in_grams) {
        // below the threshold the score scales from 0 to 0.8, above it grows from 0.8 more slowly
        float return_score = 0.0f;
        if (scoreInGrams > threshold_in_grams) {
            return_score = scoreInGrams - threshold_in_grams;
            return_score = 0.2f * return_score/threshold_in_grams + 0.8f;
        } else {
            return_score = scoreInGrams / threshold_in_grams * 0.8f;
        }
        return return_score;
    }

    /**
     * Fills only the seven *_percentage fields of a fresh ContentResult. Each per-100 g value is
     * scaled by amount_in_grams and scored against the low threshold; no overall score is
     * computed.
     */
    public ContentResult calculatePercentages(Food food, float amount_in_grams) {
        ContentResult percentages = new ContentResult();
        percentages.inulin_percentage = limitScore(food.inulin * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(4));
        percentages.fructose_percentage = limitScore(food.excess_fructose * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(1));
        percentages.lactose_percentage = limitScore(food.lactose * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(2));
        percentages.sorbitol_percentage = limitScore(food.sorbitol * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(3));
        percentages.mannitol_percentage = limitScore(food.mannitol * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(6));
        percentages.gos_percentage = limitScore(food.gos * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(8));
        percentages.fos_percentage = limitScore(food.fos * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(7));
        return percentages;
    }

    /**
     * Uses the same per-component scores as calculatePercentages, blended like overall_score in
     * calculateTotals, but the maximum is not clamped at 0. For example, 150 g of a food with 2 g
     * inulin per 100 g feeds 3 g into the inulin score.
     */
    public float computeFoodScore(Food food, float amount_in_grams) {
        float inulin_percentage = limitScore(food.inulin * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(4));
        float fructose_percentage = limitScore(food.excess_fructose * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(1));
        float lactose_percentage = limitScore(food.lactose * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(2));
        float sorbitol_percentage = limitScore(food.sorbitol * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(3));
        float mannitol_percentage = limitScore(food.mannitol * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(6));
        float gos_percentage = limitScore(food.gos * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(8));
        float fos_percentage = limitScore(food.fos * amount_in_grams / 100, FoodSearchAdapter.getLowThreshold(7));
        float score = ((inulin_percentage + fructose_percentage + lactose_percentage + sorbitol_percentage +
                mannitol_percentage + gos_percentage + fos_percentage)/7 +
                Collections.max(Arrays.asList(inulin_percentage, lactose_percentage, fructose_percentage,  sorbitol_percentage, mannitol_percentage, gos_percentage, fos_percentage))*0.5f)
                / 1.5f;
        return score;
    }

    public float scoreMealContent(MealContent content, HostActivity host) {
        // Returns -1 for custom foods, for a food id with no Food record and for units that
        // isCountableUnit rejects, so a negative result means no score.
        if (content.custom_food_created_on != 0) {
            return -1;
        }
        // A new FoodSearchAdapter is built from the host on every call.
        FoodSearchAdapter foodSearchAdapter = new FoodSearchAdapter(host, false);
        Food food = foodSearchAdapter.getFood(content.fid);
        if (food != null && isCountableUnit(content.units_id, food.hasNaturalUnit())) {
            float weight_in_grams = toGrams(content, food.serving_si, food.serving_natural);
            return computeFoodScore(food, weight_in_grams);
        }
        return -1;
    }

    public NutritionTotals buildMealTotals(long created_on, HostActivity host, int which_log) {
        MealDatabase mealDatabase = new MealDatabase(host);
        // Prefers the Meal saved for this log time. Its contents are keyed by meal_created_on, and
        // only this path copies label and sub_label.
        Meal meal = mealDatabase.getMealByLogTime(created_on, which_log);
        NutritionTotals nutritionTotals;
        if (meal == null) {
            // no meal found, fall back to data provided by the meal log
            MealLog mealLog = mealDatabase.getMealLog(created_on, which_log);
            if (mealLog == null) {
                // no data at all, return a blank object, components set to zero
                nutritionTotals = new NutritionTotals();
            } else {
                // Fallback path: contents are read using the meal log's own created_on.
                List<MealContent> mealContents = mealDatabase.getMealContents(mealLog.created_on, which_log);
                nutritionTotals = calculateTotalsFromDb(mealContents, host);
            }
        } else {
            List<MealContent> mealContents = mealDatabase.getMealContents(meal.meal_created_on, which_log);
            nutritionTotals = calculateTotalsFromDb(mealContents, host);
            nutritionTotals.label = meal.label;
            nutritionTotals.sub_label = meal.sub_label;
        }
        // Stamped on every path, including the blank result when neither a meal nor a log exists.
        nutritionTotals.created_on = created_on;
        return nutritionTotals;
    }

    // unit 1 (servings) only counts when the food has a natural unit
    private boolean isCountableUnit(int units_id, boolean foodHasNatural) {
        // Ids 2, 3, 7 and 8 always count. toGrams converts 7 and 8 and passes 2 and 3 through as
        // given.
        return (units_id == 2 ||
                units_id == 7 ||
                units_id == 8 ||
                units_id == 3 ||
                ( units_id == 1 && foodHasNatural));
    }

    public NutritionTotals calculateTotalsFromDb(List<MealContent> mealContents, HostActivity host) {
        // Builds a FoodSearchAdapter from the host for food lookups, then delegates to
        // calculateTotals.
        FoodSearchAdapter foodSearchAdapter = new FoodSearchAdapter(host, false);
        return calculateTotals(mealContents, foodSearchAdapter);
    }

    public NutritionTotals calculateTotals(List<MealContent> mealContents, FoodSearchAdapter foodSearchAdapter) {
        NutritionTotals nutritionTotals = new NutritionTotals();

        for (MealContent content : mealContents) {
            Food food = foodSearchAdapter.getFood(content.fid);
            // check that we can actually convert this to grams if we want to
            if (food == null || !isCountableUnit(content.units_id, food.hasNaturalUnit())) {
                // An entry with no Food record or an unconvertible unit adds nothing to amount or
                // to any component; it only raises this flag.
                nutritionTotals.hasUnknownUnits = true;
                continue;
            }

            float weight_in_grams = toGrams(content, food.serving_si, food.serving_natural);

            nutritionTotals.amount += weight_in_grams;
            // Food values are per 100 g: 60 g of a food with 5 g inulin per 100 g adds 3 g.
            nutritionTotals.inulin += food.inulin * weight_in_grams / 100;
            nutritionTotals.lactose += food.lactose * weight_in_grams / 100;
            nutritionTotals.sorbitol += food.sorbitol * weight_in_grams / 100;
            nutritionTotals.fructose += food.excess_fructose * weight_in_grams / 100;
            nutritionTotals.mannitol += food.mannitol * weight_in_grams / 100;
            nutritionTotals.gos += food.gos * weight_in_grams / 100;
            nutritionTotals.fos += food.fos * weight_in_grams / 100;
            nutritionTotals.protein += food.protein * weight_in_grams / 100;
            nutritionTotals.carbs += food.carbs * weight_in_grams / 100;
            nutritionTotals.fat += food.fat * weight_in_grams / 100;
            nutritionTotals.energy += food.energy * weight_in_grams / 100;
        }

        // These scores use the low thresholds through limitScore, unlike the list methods, which
        // divide by the high thresholds linearly.
        nutritionTotals.fructose_percentage = limitScore(nutritionTotals.fructose, FoodSearchAdapter.getLowThreshold(1));
        nutritionTotals.inulin_percentage = limitScore(nutritionTotals.inulin, FoodSearchAdapter.getLowThreshold(4));
        nutritionTotals.lactose_percentage = limitScore(nutritionTotals.lactose, FoodSearchAdapter.getLowThreshold(2));
        nutritionTotals.sorbitol_percentage = limitScore(nutritionTotals.sorbitol, FoodSearchAdapter.getLowThreshold(3));
        nutritionTotals.mannitol_percentage = limitScore(nutritionTotals.mannitol, FoodSearchAdapter.getLowThreshold(6));
        nutritionTotals.gos_percentage = limitScore(nutritionTotals.gos, FoodSearchAdapter.getLowThreshold(8));
        nutritionTotals.fos_percentage = limitScore(nutritionTotals.fos, FoodSearchAdapter.getLowThreshold(7));

        // average of the percentages blended with half of the maximum (never below zero)
        float normalized_total = (nutritionTotals.inulin_percentage +
                nutritionTotals.fructose_percentage +
                nutritionTotals.lactose_percentage +
                nutritionTotals.sorbitol_percentage +
                nutritionTotals.mannitol_percentage +
                nutritionTotals.gos_percentage +
                nutritionTotals.fos_percentage) / 7.0f;

        // Takes the largest of the seven component scores, pairwise.
        float normalized_max = Math.max(nutritionTotals.fructose_percentage, nutritionTotals.sorbitol_percentage);
        normalized_max = Math.max(normalized_max, nutritionTotals.inulin_percentage);
        normalized_max = Math.max(normalized_max, nutritionTotals.mannitol_percentage);
        normalized_max = Math.max(normalized_max, nutritionTotals.lactose_percentage);
        normalized_max = Math.max(normalized_max, nutritionTotals.gos_percentage);
        normalized_max = Math.max(normalized_max, nutritionTotals.fos_percentage);
        // Keeps the maximum at zero or above. With no counted entries, every component total stays
        // 0.
        normalized_max = Math.max(normalized_max, 0.0f);

        // Seven equal scores s give s. Scores of 0.8 and 0.4 with five zeros give a mean of about
        // 0.171, so the result is (0.171 + 0.4) / 1.5 ≈ 0.381.
        nutritionTotals.overall_score = (normalized_total + 0.5f*normalized_max)/1.5f;

        // Fractions of fixed daily references: 50 g protein, 260 g carbs, 70 g fat and 2000 for
        // energy. For example, 25 g of protein gives 0.5.
        nutritionTotals.protein_percentage = nutritionTotals.protein/(50.0f*1.0f);
        nutritionTotals.carbs_percentage = nutritionTotals.carbs/(260.0f*1.0f);
        nutritionTotals.fat_percentage = nutritionTotals.fat/(70.0f*1.0f);
        nutritionTotals.energy_percentage = nutritionTotals.energy/(2000.0f*1.0f);

        return nutritionTotals;
    }

}
