/*
 * Lists the contents of one combo in a RecyclerView, sorted from largest to smallest amount. A row
 * with fid > 0 is a single food fetched from the FoodSearchAdapter repository. Any other row is a
 * nested combo looked up by ingredient_combo_id. Each row shows a label, an amount text in metric
 * or imperial form, and a dot drawn from a FodmapMessage built with the shared amounts map. The
 * activity must be a HostActivity, because the unit setting is read through that cast.
 */
package app.data;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.R;

import app.chart.FodmapMessage;
import app.ui2.HostActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class IngredientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Combo combo;
    FoodSearchAdapter repository;
    /**
     * The same map is handed, unchanged, to every FodmapMessage this adapter creates.
     */
    LinkedHashMap<Integer, Float> amounts;
    List<ComboContent> ingredients;
    Activity activity;

    public class IngredientViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public TextView subLabel;
        public ImageView icon;

        public IngredientViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.food_search_item_label);
            subLabel = (TextView) itemView.findViewById(R.id.food_search_item_sub_label);
            icon = (ImageView) itemView.findViewById(R.id.food_search_item_traffic_light);
        }
    }

    public IngredientAdapter(Combo c, FoodSearchAdapter repository, LinkedHashMap<Integer, Float> amounts, Activity activity) {
        this.combo = c;
        this.repository = repository;
        this.amounts = amounts;
        // The list is loaded once at construction, so later repository changes do not appear until
        // a new adapter is built.
        this.ingredients = repository.getComboContents(c.combo_created_on);

        this.activity = activity;
        Collections.sort(this.ingredients, (c1, c2) -> compareByAmountDesc(c1, c2));
    }

    /**
     * Negating Float.compare gives descending order, so an amount of 200 sorts before 50.
     * Collections.sort is stable, so equal amounts keep their loaded order.
     */
    private static int compareByAmountDesc(ComboContent c1, ComboContent c2) {
        return -Float.compare(c1.amount, c2.amount);
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IngredientViewHolder h = (IngredientViewHolder) holder;

        ComboContent ingredient = ingredients.get(position);
        FodmapMessage message = null;

        if (ingredient.fid > 0) {
            Food food = repository.getFood(ingredient.fid);
            // Sets serving on the Food passed to FodmapMessage below to the amount cut to an int,
            // so 59.9 becomes 59.
            food.serving = (int) ingredient.amount;

            h.label.setText(food.label);

            String subLabel = food.sub_label + " ";
            // For units_id 3, the imperial setting divides the amount by 29.5735 and uses label 8,
            // so 59.147 becomes 2.0. Otherwise the amount is shown as stored, with label 3.
            if (ingredient.units_id == 3) {
                subLabel = !AppUtils.isMetric((HostActivity) activity) ? subLabel + ingredient.amount / 29.5735f + Units.LABEL.get(8)
                        : subLabel + ingredient.amount + Units.LABEL.get(3);
            } else {
                // Any other units_id divides by 28.3495 and uses label 7 when imperial, so 56.699
                // becomes 2.0. Otherwise the amount is shown as stored, with label 2.
                subLabel = !AppUtils.isMetric((HostActivity) activity) ? subLabel + ingredient.amount / 28.3495f + Units.LABEL.get(7)
                        : subLabel + ingredient.amount + Units.LABEL.get(2);
            }
            h.subLabel.setText(subLabel);

           message = new FodmapMessage(food, null, amounts, repository);

        } else {
            // Any fid of zero or less is taken as a reference to another combo.
            Combo combo = repository.getCombo(ingredient.ingredient_combo_id);
            h.label.setText(combo.label);
            h.subLabel.setText(combo.sub_label);

            String subLabel = combo.sub_label + " ";
            // units_id 1 appends the amount with the combo's own nu_label, and units_id 2 follows
            // the same imperial division by 28.3495 as single foods. Any other units_id shows only
            // sub_label with a trailing space.
            if (ingredient.units_id == 1) {
                subLabel += ingredient.amount + combo.nu_label;
            } else if (ingredient.units_id == 2) {
                subLabel = !AppUtils.isMetric((HostActivity) activity) ? subLabel + ingredient.amount / 28.3495f + Units.LABEL.get(7)
                        : subLabel + ingredient.amount + Units.LABEL.get(2);
            }
            h.subLabel.setText(subLabel);
            message = new FodmapMessage(combo, null, amounts, repository);

        }
        // hasVerdict chooses a filled or a hollow dot, and message.color tints both kinds.
        Drawable drawable = DrawableCompat.wrap(message.hasVerdict ? activity.getResources().getDrawable(R.drawable.ic_dot_full)
                : activity.getResources().getDrawable(R.drawable.ic_dot_empty_thick));
        DrawableCompat.setTint(drawable, activity.getResources().getColor(message.color));
        h.icon.setImageDrawable(drawable);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_food_detail_ingredient, parent, false);
        return new IngredientAdapter.IngredientViewHolder(v);
    }
}
