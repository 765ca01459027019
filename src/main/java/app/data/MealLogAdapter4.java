/*
 * Shows the meals a user has selected as a list in which each meal can be expanded to show its
 * contents as indented child rows. setItems supplies the meals, and refresh flattens them together
 * with the set of expanded meal ids into rows, a list of pairs holding the item and its parent
 * meal id, null for a top-level row. onBindViewHolder reads only rows, so every change to the
 * items or to the expanded set must be followed by refresh. Tapping a row toggles expansion, and
 * tapping the edit icon opens the meal editor, except during two walkthrough steps that open it
 * for fixed items instead.
 */
package app.data;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MealLogAdapter4 extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    /**
     * Ids 209 and 168 are also matched literally in refresh and recordHighlight, so changing these
     * fields alone does not change which rows are tracked.
     */
    private int onionId = 209;
    private int garlicId = 168;
    private long defaultParentId = 1611680025609L;

    /**
     * Ids of top-level meals currently expanded; expand keeps it free of duplicates.
     */
    private List<Long> expandedMealIds = new ArrayList< >();
    /**
     * Flattened display list rebuilt by refresh: the second value is the parent meal id for a
     * child row, null for a top-level row.
     */
    private List< Pair<SuggestionItem, Long> > rows = new ArrayList<>();

    /**
     * The insertion order of this map sets the order of top-level rows.
     */
    private LinkedHashMap<Long, MealLogAdapter.SelectedMeal> items = new LinkedHashMap<>();

    private int[] highlightPositions = new int[2];

    FoodSearchAdapter foodRepository;
    MealLogActivity activity;



    public MealLogAdapter4(MealLogActivity activity) {
        this.activity = activity;
        this.foodRepository = new FoodSearchAdapter(activity, false);
    }

    /**
     * Drops the decimal for whole amounts and keeps one otherwise, so 2.0 with "cup" gives "2 cup"
     * and 2.5 gives "2.5 cup". An empty label still leaves a trailing space, so the result is
     * never empty.
     */
    private String formatAmount(float amount, String label) {

        String amountString = ((int) amount == amount) ?
                String.format("%.0f", amount) : String.format("%.1f", amount);
        return amountString + " " + label;
    }


    /** - View Holder Implementation - */

    public class FoodViewHolder extends RecyclerView.ViewHolder {

        public View separator;
        public TextView label;
        public TextView subLabel;
        public TextView amountLabel;
        public ImageView comboIcon;
        public ImageView expandIcon;

        public ConstraintLayout wrapper;

        public ImageView editIcon;

        public FoodViewHolder(View itemView) {
            super(itemView);

            separator = itemView.findViewById(R.id.separator);
            label = (TextView) itemView.findViewById(R.id.tvFoodLabel);
            amountLabel = (TextView) itemView.findViewById(R.id.tvFoodAmount);
            subLabel = (TextView) itemView.findViewById(R.id.tvFoodSubLabel);

            wrapper = (ConstraintLayout) itemView.findViewById(R.id.rlViewWrapper);

            comboIcon = (ImageView) itemView.findViewById(R.id.iv_combo);
            expandIcon = (ImageView) itemView.findViewById(R.id.iv_expand);
            editIcon = (ImageView) itemView.findViewById(R.id.iv_edit);

        }

    }



    /**
     * Only a top-level meal row expands or collapses; child rows and non-meal rows ignore the tap.
     * The cast to Long makes remove delete the value instead of treating it as a list index.
     */
    private void toggleExpand(boolean isMeal, Long rowParentId, long rowId, View view) {
        if(isMeal && rowParentId == null) {
            if (expandedMealIds.contains(rowId)) {
                expandedMealIds.remove((Long)rowId);
            } else {
                expandedMealIds.add((Long)rowId);
            }
            this.refresh();
        }
    }

    private void openMealDetail(View view) {
        // Without stored preferences both defaults fail these checks, so the editor opens for the
        // tapped row using the ids that onBindViewHolder stored in the edit icon's tags.
        if(getWalkthroughStep() == 7 && getUserProgress() == 1) {
            activity.openMealEditor(onionId , defaultParentId);
        }
        else if(getWalkthroughStep() == 9 && getUserProgress() == 1) {
            activity.openMealEditor(garlicId, defaultParentId);
        }
        else {
            activity.openMealEditor((Long) view.getTag(R.id.meal_id), (Long) view.getTag(R.id.meal_parent_id));
        }
    }

    private void refresh() {
        rows.clear();
        // j counts child rows only, starting from 1 and running across all expanded meals;
        // top-level rows do not advance it. With one meal expanded whose contents are A and then
        // item 209, j is 2 when 209 is recorded.
        int j=0;
        for(MealLogAdapter.SelectedMeal meal : items.values()) {
            rows.add(new Pair(meal.item, null));
            if(expandedMealIds.contains(meal.item.getId())) {
                for (SuggestionItem x : meal.contents) {
                    rows.add(new Pair(x, meal.item.getId()));
                    j++;
                    if(x.getId() == 209)
                    {
                        recordHighlight(j,x.getId());
                       Log.d("Onion :",String.valueOf(j));
                    }
                    if(x.getId() == 168 )
                    {
                        recordHighlight(j,x.getId());
                        Log.d("Garlic :",String.valueOf(j));

                    }
                }
            }
        }
        // A full refresh redraws every row, since positions shift when a meal opens or closes.
        notifyDataSetChanged();
    }





    // Return the number of rows (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return rows.size();
    }

    public void collapse(long mealId) {
        if(expandedMealIds.contains(mealId)) {
            expandedMealIds.remove((Long) mealId);
        }
        this.refresh();
    }

    public void expand(long mealId) {
        if(!expandedMealIds.contains(mealId)) {
            expandedMealIds.add((Long) mealId);
        }
        this.refresh();
    }

    /**
     * Read on every call, so a changed preference takes effect on the next tap.
     */
    public int getUserProgress(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getInt("User progress",0);
    }

    public int getWalkthroughStep(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getInt("6wp walkthrough steps",-1);
    }



    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        FoodViewHolder vh = (FoodViewHolder) holder;

        // The position indexes rows as refresh last built them, so the item and its parent id
        // always come from the same flattened entry.
        Pair pair = rows.get(position);
        SuggestionItem item = (SuggestionItem) pair.first;
        Long rowParentId = (Long) pair.second;

        final long rowId = item.getId();
        final boolean isMeal = item.getIsMeal();

        // A null parent id marks a top-level row: it gets a separator, bold text and the title
        // colour, while child rows get none of these.
        vh.separator.setVisibility(rowParentId == null ? View.VISIBLE : View.GONE);

        vh.label.setText(item.getSuggestionLabel());
        vh.label.setTypeface(null, rowParentId == null ? Typeface.BOLD : Typeface.NORMAL);
        vh.label.setTextColor(activity.getResources().getColor(
                rowParentId == null ? R.color.food_adapter_title : R.color.grey_default));

        String amountLabel = "";
        if (item instanceof Combo) {
            Combo combo = (Combo) item;
            if(combo.nu_label != null && !combo.nu_label.isEmpty() && combo.amount > 0) {
                amountLabel = formatAmount(combo.amount, combo.nu_label);
            }
        }
        if (item instanceof MealContent) {
            MealContent mealContent = (MealContent) item;
            float amount = mealContent.getAmount();
            int units_id = mealContent.units_id;
            String label;

            // Units id 1 takes the food's own natural-unit label, or an empty label when the food
            // is missing or has none; other ids use the shared unit label map.
            if(units_id == 1) {
                Food food = foodRepository.getFood(mealContent.fid);
                boolean hasNUnit = food != null && food.hasNaturalUnit();
                label = hasNUnit ? food.nu_label : "";
            } else {
                label = Units.LABEL.get(units_id);
            }

            amountLabel = formatAmount(amount, label);
        }
        else if (item instanceof ComboContent) {
            ComboContent comboContent = (ComboContent) item;
            float amount = comboContent.getAmount();
            int units_id = comboContent.units_id;
            String label;

            // For units id 1 the amount is labelled in recipes; when the combo has a natural-unit
            // label and a positive serving ratio it is shown in that unit instead, so 2 recipes at
            // ratio 1.5 display as 3.
            if(units_id == 1) {
                label = "recipe";
                if(comboContent.combo_nu_label != null &&
                        comboContent.combo_recipe_serving_ratio > 0) {
                    label = comboContent.combo_nu_label;
                    amount *= comboContent.combo_recipe_serving_ratio;
                }
            } else {
                label = Units.LABEL.get(units_id);
            }

            amountLabel = formatAmount(amount, label);
        }

        /** Sublabel for each item */
        vh.subLabel.setText(item.getSuggestionSubLabel());

        // A meal's amount comes from the activity's other adapter and defaults to 1 when the meal
        // is not there; its empty label still yields text, so the amount stays visible.
        if (item instanceof Meal) {
            MealLogAdapter.SelectedMeal sm = activity.mealLogAdapter.selectedMeals.get(item.getId());
            amountLabel = formatAmount((sm != null ? sm.amount : 1), "");
        }

        vh.amountLabel.setText(amountLabel);
        vh.amountLabel.setVisibility(amountLabel.equals("") ? View.GONE : View.VISIBLE);

        /**
         * Display features for MEALS/COMBOS
         */

        if (item instanceof Combo)
            vh.comboIcon.setVisibility(View.VISIBLE);

        if (item instanceof Meal) {
            // Queries the meal's contents on every bind only to decide whether to show the combo
            // icon.
            List<MealContent> contents = new MealDatabase(activity).getMealContents(rowId, activity.getUserId());
            boolean hasItems = contents.size() > 0;
            vh.comboIcon.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }

        if (item instanceof ComboContent || item instanceof MealContent) {
            // Hide the icon for top-level rows, keep its space for child rows
            vh.comboIcon.setVisibility(rowParentId == null ? View.GONE : View.INVISIBLE);
        }

        /** - Tags - */
        vh.wrapper.setTag(rowId);
        // rowId, isMeal and rowParentId are captured at each bind, so a recycled view acts on the
        // row it now shows.
        vh.wrapper.setOnClickListener((View v) ->
                toggleExpand(isMeal, rowParentId, rowId, v));

        // openMealDetail reads these ids back; the parent id is null for a top-level row.
        vh.editIcon.setTag(R.id.meal_id, rowId);
        vh.editIcon.setTag(R.id.meal_parent_id, rowParentId);

        vh.editIcon.setOnClickListener((View v) -> openMealDetail(v));

        int expIconId = expandedMealIds.contains(rowId)
                ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;

        vh.expandIcon.setImageResource(expIconId);
        // The arrow shows only on top-level meal rows and points up when the meal is expanded.
        vh.expandIcon.setVisibility(isMeal && rowParentId == null ? View.VISIBLE : View.GONE);


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater vi = LayoutInflater.from(parent.getContext());
        View row = vi.inflate(R.layout.selected_food_item_list, parent, false);
        return new FoodViewHolder(row);
    }

    /**
     * Ids other than 209 and 168 are ignored; a later match overwrites the row stored for the same
     * id.
     */
    public void recordHighlight(int row,long id){
        if(id==209)   highlightPositions[0]=row;
        else if(id == 168)    highlightPositions[1]=row;
    }



    /**
     * Keeps the given map itself, not a copy; later changes to it appear only after the next
     * refresh.
     */
    public void setItems(LinkedHashMap<Long, MealLogAdapter.SelectedMeal> items) {
        this.items = items;
        this.refresh();
    }

}
