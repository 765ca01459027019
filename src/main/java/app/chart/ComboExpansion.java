/*
 * Flattens a combo's stored contents into MealContent items. Plain food entries are taken
 * directly, and each nested ingredient combo is expanded one level into its own food entries. The
 * constructor scales every content amount by serving_size_nu / recipe_servings_nu. It then sorts
 * food entries into directItems and expanded ingredient foods into ingredientItems, and
 * getAllItems joins the two. Labels and contents come from the FoodSearchAdapter passed in.
 */
package app.chart;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.MealContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.data.FoodSearchAdapter;

/**
 * ComboExpansion class is used for accessing the flattened food items in a combo
 *
 */
public class ComboExpansion {

    /**
     * Rescales the ingredient combo's food amounts so that together they equal ingredient_amount.
     * Entries without a food id are dropped, so combos nested deeper are not expanded. Example:
     * foods of 30 and 70 with ingredient_amount 50 give a factor of 50 / 100 = 0.5, which yields
     * 15 and 35.
     */
    public static List<MealContent> expandIngredient(long ingredient_combo_id, float ingredient_amount, int unit, FoodSearchAdapter foodSearchAdapter) {
        List<MealContent> mealContents = new ArrayList<>();
        List<ComboContent> ingredientContents = foodSearchAdapter.getComboContents(ingredient_combo_id);
        float totalWeight = 0;

        // Collect MealContent items from ingredient_combo_id
        for (ComboContent content : ingredientContents) {
            if (content.fid != 0) {
                MealContent mealContent = new MealContent(-1, content.combo_created_on,
                        content.fid, foodSearchAdapter.getFoodLabel(content.fid), foodSearchAdapter.getFoodSubLabel(content.fid),
                        content.amount, content.units_id);
                mealContents.add(mealContent);
                totalWeight += mealContent.amount;
            }
        }

        // Normalize weights (unit 1 = servings)
        if (unit == 1) { totalWeight = 1; }
        // An ingredient with no food entries, or with amounts summing to 0, returns its items
        // unscaled and so avoids dividing by zero.
        if (totalWeight == 0) return mealContents;
        float adjustmentFactor = ingredient_amount / totalWeight;
        Iterator<MealContent> iterator = mealContents.iterator();
        while (iterator.hasNext()) {
            iterator.next().amount *= adjustmentFactor;
        }

        return mealContents;
    }

    public List<MealContent> directItems = new ArrayList<>();
    public List<MealContent> ingredientItems = new ArrayList<>();

    public ComboExpansion(Combo combo, FoodSearchAdapter foodSearchAdapter) {
        List<ComboContent> comboContents = foodSearchAdapter.getComboContents(combo.combo_created_on);
        for (ComboContent content : comboContents) {
            if (content.fid != 0) {
                // Scales the recipe amount to the portion: amount 200 with serving_size_nu 1 and
                // recipe_servings_nu 4 gives 50.
                MealContent mealContent = new MealContent(-1, content.combo_created_on,
                        content.fid, foodSearchAdapter.getFoodLabel(content.fid), foodSearchAdapter.getFoodSubLabel(content.fid),
                        content.amount * combo.serving_size_nu / combo.recipe_servings_nu, content.units_id);
                directItems.add(mealContent);
            } else {
                // The same portion scaling is applied before the ingredient's own foods are
                // rescaled to this amount.
                float content_amount = content.amount * combo.serving_size_nu / combo.recipe_servings_nu;
                ingredientItems.addAll(expandIngredient(content.ingredient_combo_id, content_amount, content.units_id, foodSearchAdapter));
            }
        }
    }

    public List<MealContent> getAllItems() {
        // A new list is built on each call, so changing it leaves both fields untouched; direct
        // items come first.
        List<MealContent> mealContents = new ArrayList<>(directItems);
        mealContents.addAll(ingredientItems);
        return mealContents;
    }

}
