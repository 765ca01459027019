/*
 * Turns a ContentResult of per-component FODMAP fractions into a short verdict for one food or one
 * combo, which callers read from the public fields once a constructor returns. Each constructor
 * looks up the user's problem-food record, uses the given ContentResult or computes one when it is
 * null, and hands both to buildMessage. buildMessage grades seven components against thresholds of
 * one third and two thirds and writes a headline. It then appends either the problem-food verdict
 * or a fermentation verdict built from the user's recorded responses in showFoods. htmlText
 * carries bold tags and is wrapped in italics on every path except the plain low FODMAP one.
 */
package app.chart;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ContentResult;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.ProblemFood;
import com.prirovo.healthcare.R;

import java.util.LinkedHashMap;
import java.util.List;

import app.data.FoodSearchAdapter;

public class FodmapMessage {

    /**
     * These fields are the result and are filled by buildMessage during construction; the icon
     * keeps its default in both "personal response is unknown" outcomes.
     */
    public int color = R.color.meal_low;
    public boolean hasVerdict = false;
    public String plainText = "";
    public String htmlText = "";
    public int iconRes = R.drawable.ic_unkown;

    /**
     * The problem-food lookup is keyed by the combo's creation time and runs before the null
     * check, so a caller-supplied contentResult still gets the personal verdict.
     */
    public FodmapMessage(Combo combo, ContentResult contentResult, LinkedHashMap<Integer, Float> showFoods, FoodSearchAdapter adapter) {
        ProblemFood problemFood = adapter.findProblemFoodByCombo(combo.combo_created_on);
        if (contentResult == null) {
            // Without a precomputed result, the totals come from expanding the combo into its
            // MealContent items and passing them to calculateTotals.
            ComboExpansion comboExpansion = new ComboExpansion(combo, adapter);
            List<MealContent> items = comboExpansion.getAllItems();
            NutritionCalculator nutritionCalculator = new NutritionCalculator();
            ContentResult calculation = nutritionCalculator.calculateTotals(items, adapter);
            buildMessage(calculation, showFoods, problemFood);
        } else {
            buildMessage(contentResult, showFoods, problemFood);
        }
    }

    /**
     * Follows the same flow for a single food, with the problem-food record looked up by the food
     * id cast to int.
     */
    public FodmapMessage(Food food, ContentResult contentResult, LinkedHashMap<Integer, Float> showFoods, FoodSearchAdapter adapter) {
        ProblemFood problemFood = adapter.findProblemFoodByFood((int) food.fid);
        if (contentResult == null) {
            NutritionCalculator nutritionCalculator = new NutritionCalculator();
            // The fractions are computed for the food's own serving size.
            ContentResult calculation = nutritionCalculator.calculatePercentages(food, food.serving);
            buildMessage(calculation, showFoods, problemFood );
        } else {
            buildMessage(contentResult, showFoods, problemFood);
        }
    }

    private void buildMessage(ContentResult contentResult, LinkedHashMap<Integer, Float> showFoods, ProblemFood problemFood) {
        // Each level is 0 (low), 1 (medium) or 2 (high). For example, fructose_percentage 0.5 is
        // above 1/3 but not above 2/3, so fructoseLevel becomes 1. A value of exactly 2/3 also
        // yields 1, because the comparisons are strict.
        int fructoseLevel = 0;
        int lactoseLevel = 0;
        int sorbitolLevel = 0;
        int inulinLevel = 0;
        int fosLevel = 0;
        int gosLevel = 0;
        int mannitolLevel = 0;

        // Determine the FODMAP level of each component
        if (contentResult.fructose_percentage > 2f/3f) {
            // High fructose
            fructoseLevel = 2;
        } else if (contentResult.fructose_percentage > 1f/3f) {
            // Medium Fructose
            fructoseLevel = 1;
        }
        if (contentResult.lactose_percentage > 2f/3f) {
            // High Lactose
            lactoseLevel = 2;
        } else if (contentResult.lactose_percentage > 1f/3f) {
            // Medium Lactose
            lactoseLevel = 1;
        }
        if (contentResult.sorbitol_percentage > 2f/3f) {
            // High Sorbitol
            sorbitolLevel = 2;
        } else if (contentResult.sorbitol_percentage > 1f/3f) {
            // Medium Sorbitol
            sorbitolLevel = 1;
        }
        if (contentResult.inulin_percentage > 2f/3f) {
            // High Inulin
            inulinLevel = 2;
        } else if (contentResult.inulin_percentage > 1f/3f) {
            // Medium Inulin
            inulinLevel = 1;
        }
        if (contentResult.fos_percentage > 2f/3f) {
            // High FOS
            fosLevel = 2;
        } else if (contentResult.fos_percentage > 1f/3f) {
            // Medium FOS
            fosLevel = 1;
        }
        if (contentResult.gos_percentage > 2f/3f) {
            // High GOS
            gosLevel = 2;
        } else if (contentResult.gos_percentage > 1f/3f) {
            // Medium GOS
            gosLevel = 1;
        }
        if (contentResult.mannitol_percentage > 2f/3f) {
            // High Mannitol
            mannitolLevel = 2;
        } else if (contentResult.mannitol_percentage > 1f/3f) {
            // Medium Mannitol
            mannitolLevel = 1;
        }

        // maxLevel is the highest of the seven levels; it picks the headline and the joining word
        // of the verdict sentence.
        int maxLevel = 0;

        // Primary FODMAP message
        if (
                fructoseLevel == 2 || lactoseLevel == 2 || sorbitolLevel == 2 ||
                        inulinLevel == 2 || fosLevel == 2 || gosLevel == 2 || mannitolLevel == 2 ) {
            // A single high component is enough for the high headline, whatever the other six are.
            maxLevel = 2;
            plainText = "This food contains high FODMAP ";
            htmlText = "This food contains <b>high FODMAP</b> ";
        }
        else if (
                fructoseLevel == 1 || lactoseLevel == 1 || sorbitolLevel == 1 ||
                        inulinLevel == 1 || fosLevel == 1 || gosLevel == 1 || mannitolLevel == 1 ) {
            maxLevel = 1;
            plainText = "This food contains some FODMAP ";
            htmlText = "This food contains <b>some FODMAP</b> ";
        }
        else {
            plainText = "This food is low FODMAP  ";
            htmlText = "This food is <b>low FODMAP</b> ";
        }

        // Verdict section
        if (problemFood != null && problemFood.is_problem == 1) {
            // A problem-food verdict decides the colour and icon regardless of the FODMAP grading.
            // "but" is used only after the low headline, so a low food reads "This food is low
            // FODMAP  but is a problem food for you".
            hasVerdict = true;
            color = R.color.meal_high;
            if (maxLevel == 0) {
                plainText += "but ";
                htmlText += "but ";
            }
            else {
                plainText += "and ";
                htmlText += "and ";
            }
            plainText += "is a problem food for you";
            htmlText += "is a <b>problem food</b> for you";
            iconRes = R.drawable.ic_food_problem;
        }
        else if (problemFood != null && problemFood.is_problem == 0) {
            hasVerdict = true;
            color = R.color.meal_low;
            // Here the contrast is with a high headline; a medium food reads "This food contains
            // some FODMAP and is generally fine for you".
            if (maxLevel == 2) {
                plainText += "but ";
                htmlText += "but ";
            }
            else {
                plainText += "and ";
                htmlText += "and ";
            }
            plainText += "is generally fine for you";
            htmlText += "is generally <b>fine for you</b>";
            iconRes = R.drawable.ic_food_fine;
        }
        else if (maxLevel == 0) {
            // Low FODMAP food: the text is left without the italic wrapper
            hasVerdict = true;
            color = R.color.meal_low;
            iconRes = R.drawable.ic_da_meal;
            // Returning here skips the italic wrapping at the end, so on this path htmlText has
            // the bold tag but no italics.
            return;
        }
        else {
            // High or Medium FODMAP
            int maxResponse = 0;
            // Keys -10, -9, -8 and -7 hold the user's recorded response for fructose, lactose,
            // sorbitol and inulin. A missing key is passed to fermentationLevel as -1, which it
            // treats as unknown.
            if (showFoods.containsKey(-10)) {
                int fructoseResponse = fermentationLevel(contentResult.fructose_percentage, showFoods.get(-10));
                maxResponse = Math.max(maxResponse, fructoseResponse);
            }
            else {
                // Unknown personal response
                int fructoseResponse = fermentationLevel(contentResult.fructose_percentage, -1);
                maxResponse = Math.max(maxResponse, fructoseResponse);
            }
            if (showFoods.containsKey(-9)) {
                int lactoseResponse = fermentationLevel(contentResult.lactose_percentage, showFoods.get(-9));
                maxResponse = Math.max(maxResponse, lactoseResponse);
            }
            else {
                // Unknown personal response
                int lactoseResponse = fermentationLevel(contentResult.lactose_percentage, -1);
                maxResponse = Math.max(maxResponse, lactoseResponse);
            }
            if (showFoods.containsKey(-8)) {
                int sorbitolResponse = fermentationLevel(contentResult.sorbitol_percentage, showFoods.get(-8));
                maxResponse = Math.max(maxResponse, sorbitolResponse);
            }
            else {
                // Unknown personal response
                int sorbitolResponse = fermentationLevel(contentResult.sorbitol_percentage, -1);
                maxResponse = Math.max(maxResponse, sorbitolResponse);
            }
            if (showFoods.containsKey(-7)) {
                int fructanResponse = fermentationLevel(contentResult.inulin_percentage, showFoods.get(-7));
                maxResponse = Math.max(maxResponse, fructanResponse);
            }
            else {
                // Unknown personal response
                int fructanResponse = fermentationLevel(contentResult.inulin_percentage, -1);
                maxResponse = Math.max(maxResponse, fructanResponse);
            }
            // Personal response is always treated as unknown for FOS, GOS and mannitol
            int fosResponse = fermentationLevel(contentResult.fos_percentage, -1);
            maxResponse = Math.max(maxResponse, fosResponse);
            int gosResponse = fermentationLevel(contentResult.gos_percentage, -1);
            maxResponse = Math.max(maxResponse, gosResponse);
            int mannitolResponse = fermentationLevel(contentResult.mannitol_percentage, -1);
            maxResponse = Math.max(maxResponse, mannitolResponse);

            // Message assembly
            if (maxResponse == 4) {
                hasVerdict = true;
                color = R.color.high_result;
                iconRes = R.drawable.ic_da_challenge;
                plainText += "and gives you high fermentation.";
                htmlText += "and gives you <b>high fermentation</b>.";
            }
            else if (maxResponse == 3) {
                // No verdict icon is set in this branch, so iconRes stays at its default.
                hasVerdict = false;
                color = R.color.high_result;
                plainText += "but your personal response is unknown.";
                htmlText += "but your personal response is unknown.";
            }
            else if (maxResponse == 2) {
                hasVerdict = true;
                color = R.color.meal_med;
                iconRes = R.drawable.ic_da_challenge;
                plainText += "and gives you medium fermentation.";
                htmlText += "and gives you <b>medium fermentation</b>.";
            }
            else if (maxResponse == 1) {
                hasVerdict = false;
                color = R.color.meal_med;
                plainText += "but your personal response is unknown.";
                htmlText += "but your personal response is unknown.";
            }
            else {
                // This branch is reached only when every medium or high component is one of the
                // four keyed ones and has a recorded response from 0 to 40. In that case the
                // user's known tolerance turns the headline into "but gives you low fermentation".
                hasVerdict = true;
                color = R.color.meal_low;
                iconRes = R.drawable.ic_da_challenge;
                plainText += "but gives you low fermentation.";
                htmlText += "but gives you <b>low fermentation</b>.";
            }
        }
        // Make the text italic at the end
        htmlText = "<i>" + htmlText + "</i>";
    }

    /**
     * Return the fermentation level
     *
     * @param foodLevel     FODMAP percentage of the food (high above 2/3, medium above 1/3)
     * @param userLevel     user response, negative when unknown
     *
     * @return fermentation score
     */
    private int fermentationLevel(float foodLevel, float userLevel) {

        // High FODMAP Food
        if (foodLevel > 2f/3f) {
            // A response above 40 counts as a reaction and a negative one as unknown; any value
            // from 0 to 40 inclusive scores 0.
            if (userLevel > 40) {
                return 4;
            }
            else if (userLevel < 0) {
                return 3;
            }
            // A high FODMAP food that the user tolerates scores 0, the same as a low FODMAP food.
            return 0;
        }
        else if (foodLevel > 1f/3f) {
            // Medium FODMAP food
            if (userLevel > 40) {
                return 2;
            }
            else if (userLevel < 0) {
                return 1;
            }
        }
        // This return is reached by low FODMAP food and by medium food whose response is from 0 to
        // 40.
        return 0;
    }

}
