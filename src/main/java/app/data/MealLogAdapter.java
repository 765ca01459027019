/*
 * Drives the meal-logging list. It merges stored meals, combos and repeated meals into one
 * label-sorted list and adds time-of-day suggestions. It then lays them out as rows of section
 * headers, food items, a show-more row, an add-ingredients row and blank filler. When the filter
 * reports unfiltered, positions cover a SUGGESTED header, the suggestions, an optional show-more
 * row, an ALL header and every item; otherwise they cover only the current allItems. Tapping a
 * food row toggles its id in selectedMeals, which is copied into the filter's selectedIds and
 * reported to the activity before the list redraws.
 */
package app.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.AnalyticsLogger;
import app.chart.ComboExpansion;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * View types used throughout: 0 food item, 1 add ingredients, 2 hidden filler, 3 visible empty
 * state, 4 section header, 5 show more. getItemViewType and onCreateViewHolder must agree on these
 * numbers.
 */
public class MealLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  Filterable, ItemsListener {
    //Use to store header position and update the list
    private int headerPosition;
    /**
     * Set while binding the ALL header to (position + 1) times the header text height, and read
     * back through getScrollOffset.
     */
    private int scrollOffset;
    /**
     * Keyed by item id; only combo selections write here, storing the combo's own amount.
     */
    public LinkedHashMap<Long, Float> selectedAmounts = new LinkedHashMap<>();
    /**
     * Once the show-more row is tapped this becomes true, and nothing in this class sets it back.
     * It widens the suggestions and removes the show-more row from the position layout.
     */
    private boolean showAllMeals = false;
    /**
     * One chosen item together with its amount (1 unless it is a combo) and the content rows built
     * by createSelectedMeal.
     */
    public static class SelectedMeal{
        public SuggestionItem item;
        public float amount;
        public List<SuggestionItem> contents;

        public SelectedMeal(SuggestionItem item, float amount, List<SuggestionItem> contents) {
            this.item = item;
            this.amount = amount;
            this.contents = contents;
        }

        /**
         * Flattens contents into plain MealContent rows. MealContent entries pass through, each
         * ComboContent is replaced by what ComboExpansion.expandIngredient returns for its nested
         * combo id, amount and units, and any other item type is dropped.
         */
        public List<MealContent> expandContents(FoodSearchAdapter fsa) {
            List<MealContent> out = new ArrayList<>();
            for (SuggestionItem si : contents) {
                if (si instanceof MealContent) {
                    out.add((MealContent) si);
                } else if (si instanceof ComboContent) {
                    ComboContent cc = (ComboContent) si;
                    out.addAll(ComboExpansion.expandIngredient(
                            cc.ingredient_combo_id, cc.amount, cc.units_id, fsa));
                }
            }
            return out;
        }

        /**
         * Used as the key in selectedMeals, so it matches the id stored as the row tag.
         */
        public long getMealId(){
            return item.getId();
        }
    }
    /**
     * Used for view types 2 and 3, and for type 0 when allItems is empty; type 2 hides its text.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;
        public EmptyViewHolder(View inflate) {
            super(inflate);
            emptyView = inflate.findViewById(R.id.tvEmptyView);
        }
    }
    public static class FoodViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public TextView subLabelView;
        public LinearLayout wrapperView;
        public FoodViewHolder(View inflate) {
            super(inflate);
            labelView = inflate.findViewById(R.id.tvFoodLabel);
            iconView = inflate.findViewById(R.id.meal_icon);
            subLabelView = inflate.findViewById(R.id.tvFoodSubLabel);
            wrapperView = inflate.findViewById(R.id.rlViewWrapper);
        }
    }

    /**
     * Holds the full label-sorted list after construction; onItemsChanged replaces it with
     * whatever list it receives, and filtered positions index it directly.
     */
    public List<SuggestionItem> allItems;
    public List<SuggestionItem> suggestedItems;
    /**
     * Insertion order is kept, so updateFilterIds hands the filter ids in the order they were
     * picked.
     */
    public LinkedHashMap<Long, SelectedMeal> selectedMeals = new LinkedHashMap<>();
    private MealLogActivity activity;
    private SuggestionFilter filter;
    //Adding a header item at fixed position in List
    public static class  SearchAllViewHolder extends RecyclerView.ViewHolder{
        public TextView allTitle;
        public SearchAllViewHolder(View inflate) {
            super(inflate);
            allTitle=inflate.findViewById(R.id.all_food_title);
        }
    }

    //View holder for the add ingredients row
    public static class AddIngredientsViewHolder extends RecyclerView.ViewHolder{
        public TextView addIngredientsView;
        public AddIngredientsViewHolder(View inflate) {
            super(inflate);
            addIngredientsView = inflate.findViewById(R.id.tvAddIngredients);
        }
    }

    /**
     * One listener shared by every food row; the tag on the tapped view decides which item it acts
     * on.
     */
    private View.OnClickListener clickListener=v -> onItemClick(v);

    /**
     * allItems must be assigned before getFilter runs, because the filter is created lazily with
     * the list present at that moment. Filtering with an empty query afterwards sets the initial
     * state.
     */
    public MealLogAdapter(MealLogActivity activity) {
        this.activity = activity;
        suggestedItems = buildSuggestions();
        allItems = buildAllItems();
        getFilter().filter("");
    }

    /**
     * Concatenates every stored meal, every combo and the user's repeated meals, keeping
     * duplicates across the three sources. It then sorts by label with String.compareTo, which is
     * case-sensitive, so uppercase labels come before lowercase ones.
     */
    private List<SuggestionItem> buildAllItems() {
        final List<SuggestionItem> jsonList = new LinkedList<>();
        final List<SuggestionItem> allMeals = new LinkedList<>();

        final FoodSearchAdapter fsa = new FoodSearchAdapter(this.activity, false);
        final MealDatabase mdb = new MealDatabase(this.activity);
        final List<SuggestionItem> sqlMealList = mdb.getRepeatedMeals(this.activity.getUserId());
        jsonList.addAll(fsa.loadAllMeals());
        jsonList.addAll(fsa.loadCombos());
        jsonList.addAll(sqlMealList);

        Collections.sort(jsonList, (o1, o2) -> compareByLabel(o1, o2));

        return  jsonList;
    }

    private List<SuggestionItem> buildSuggestions() {
        // Hour of day from the device clock, 0 to 23, passed with the limit 5 to the suggestion
        // query.
        final int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        final int userId = this.activity.getUserId();
        final MealDatabase db = new MealDatabase(this.activity);

        final List<SuggestionItem> out = db.getSuggestedMeals(userId, 5, hour);

        // With show-more active, top and recent meals are appended after the time-based ones.
        // contains() relies on the items' equals, so an item already listed is not added twice.
        if (showAllMeals) {
            for (SuggestionItem s : db.getTopMeals(userId, 3)) {
                if (!out.contains(s)) out.add(s);
            }
            for (SuggestionItem s : db.getRecentMeals(userId, 3)) {
                if (!out.contains(s)) out.add(s);
            }
        }

        return out;
    }
    /**
     * True only for meals whose stored contents have more than one row. It runs a database query
     * on each call and is called on every bind of a suggested row.
     */
    private boolean hasRepeatedMeal(SuggestionItem item){
        if (!item.getIsMeal()) return false;
        return new MealDatabase(activity).getMealContents(item.getId(), activity.getUserId()).size() > 1;

    }
    private static int compareByLabel(SuggestionItem o1, SuggestionItem o2) {
        return o1.getSuggestionLabel().compareTo(o2.getSuggestionLabel());
    }

    /**
     * The tag is the boxed Long id set in onBindViewHolder; a tap selects an unselected item and
     * deselects a selected one.
     */
    private void onItemClick(View v) {
        final long mealId = (Long) v.getTag();
        if (selectedMeals.containsKey(mealId)) {
            removeSelected(mealId);
        } else {
            selectItem(mealId);
        }
    }

    private void onAddIngredientsClick(View v){
        activity.openAddIngredients();
    }

    /**
     * Rebuilding suggestions after setting the flag adds top and recent meals. It also shifts
     * every later position by one, since the show-more row leaves the layout, and
     * notifyDataSetChanged redraws the whole list.
     */
    private void onShowMoreClick(View v){
        showAllMeals = true;
        suggestedItems = buildSuggestions();
        notifyDataSetChanged();
    }

    /**
     * Searches suggestions first, then allItems, taking the first id match; an id found in neither
     * is ignored with no state change.
     */
    private void selectItem(long mealId) {
        SuggestionItem selected = null;
        for (SuggestionItem suggested: this.suggestedItems) {
            if (suggested.getId() == mealId) {
                selected = suggested;
                break;
            }
        }
        if (selected == null) {
            for (SuggestionItem all: this.allItems) {
                if (all.getId() == mealId) {
                    selected = all;
                    break;
                }
            }
        }
        if (selected == null) {
            return;
        }

        // Fires whenever suggestedItems contains the matched item, even when the match itself came
        // from allItems.
        if (this.suggestedItems.contains(selected)) {
            AnalyticsLogger.logEvent("selected_suggested_meal");
        }
        if (selected instanceof Combo) {
            AnalyticsLogger.logEvent("selected_combo_meal");
            selectedAmounts.put(selected.getId(), ((Combo) selected).amount);
        }
        // The selection is stored and the filter's id list refreshed before the activity is told
        // and the list redrawn, so both see the new selection.
        SelectedMeal tmp = createSelectedMeal(selected);
        selectedMeals.put(tmp.getMealId(), tmp);
        updateFilterIds();
        this.activity.onSelectionChanged();
        notifyDataSetChanged();
    }

    public void setScrollOffset(int scrollOffset){
        this.scrollOffset = scrollOffset;
    }

    /**
     * Only swaps the list reference; no notify call is made here.
     */
    @Override
    public void onItemsChanged(List<SuggestionItem> items) {
        this.allItems = items;
    }

    /**
     * Created on the first call with the allItems reference current at that time, then reused for
     * every later call.
     */
    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new SuggestionFilter(this.allItems, this);
        }
        return this.filter;
    }

    /**
     * Unfiltered, the count is header, suggestions, show-more row if shown, ALL header, all items
     * and the add-ingredients row: 2 suggestions and 3 items with no show-more tap give 2 + 1 + 3
     * + 3 = 9. Filtered, it is the items or a single empty-state row, then add-ingredients and a
     * hidden filler row.
     */
    @Override
    public int getItemCount() {
        return ((SuggestionFilter) getFilter()).isUnfiltered() ?
                //Adding a TITLE SEPERATOR
                this.suggestedItems.size() + (!showAllMeals?1:0) + this.allItems.size() + 3 :
                Math.max(1, this.allItems.size()) + 2;
    }

    /**
     * With 2 suggestions, 3 items and show-more not yet tapped: 0 header, 1-2 food, 3 show more, 4
     * header, 5-7 food, 8 add ingredients. After show-more the ALL header moves to 3. Filtered
     * with no items: 0 empty state, 1 add ingredients, 2 hidden filler.
     */
    @Override
    public int getItemViewType(int position) {
        //Header rows at position 0 and after the suggested items
        if (((SuggestionFilter) getFilter()).isUnfiltered()) {
            //Adding new View type at position 0
            if (position == 0 || position==(this.suggestedItems.size()+1)+(showAllMeals?0:1)) {
                return 4;
            }
            //Returning the View for show more
            if (!showAllMeals && position == this.suggestedItems.size()+1) {
                return 5;
            }
            //Return the value for the food items
            if (position < this.suggestedItems.size() + this.allItems.size() + 2+(showAllMeals?0:1)) {
                return 0;
            }
            //Returning the add ingredients view
            if (position == this.suggestedItems.size() + this.allItems.size() + 2+(showAllMeals?0:1)) {
                return 1;
            }
            //Returning the empty state view
            return 2;
        } else if (this.allItems.size() > 0) {
            if (position < this.allItems.size()) {
                return 0;
            } else if (position == this.allItems.size()) {
                return 1;
            } else {
                return 2;
            }
        } else {
            if (position == 0) {
                return 3;
            } else if (position == 1) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Meals load their stored contents by creation time and user id, and combos keep their own
     * amount and get rescaled contents. Any other item must be a MealContent, which becomes its
     * own single content; otherwise the cast throws.
     */
    public SelectedMeal createSelectedMeal(SuggestionItem item) {
        List<SuggestionItem> contents = new ArrayList<>();
        float amount = 1;
        if (item instanceof Meal) {
            Meal meal = (Meal) item;
            contents.addAll(new MealDatabase(this.activity).getMealContents(meal.meal_created_on, meal.uid));
        } else if (item instanceof Combo) {
            Combo c = (Combo) item;
            amount = c.amount;
            FoodSearchAdapter fca = new FoodSearchAdapter(this.activity, false);
            List<ComboContent> temp = fca.getComboContents(c.combo_created_on);

            // Scale the combo's direct contents to its serving size
            for (ComboContent cc : temp) {
                // A nonzero food id marks a plain food. It becomes a new MealContent whose amount
                // is scaled by serving size over recipe servings, so serving size 2 and recipe
                // servings 1 turn 100 into 200.
                if (cc.fid != 0) {
                    contents.add(new MealContent(-1, cc.combo_created_on, cc.fid,
                            fca.getFoodLabel(cc.fid),
                            fca.getFoodSubLabel(cc.fid),
                            cc.amount * c.serving_size_nu / c.recipe_servings_nu,
                            cc.units_id));
                } else {
                    // A zero food id marks a nested combo. The ComboContent is kept but changed in
                    // place to carry the nested combo's labels and its recipe-to-serving ratio,
                    // which is -1 when the serving size is not positive so no division by zero
                    // happens, plus the scaled amount.
                    Combo inner = fca.getCombo(cc.ingredient_combo_id);
                    cc.label            = inner.label;
                    cc.sublabel         = inner.sub_label;
                    cc.combo_nu_label   = inner.nu_label;
                    cc.combo_recipe_serving_ratio = inner.serving_size_nu > 0
                            ? inner.recipe_servings_nu / inner.serving_size_nu : -1;
                    cc.amount *= c.serving_size_nu / c.recipe_servings_nu;
                    contents.add(cc);
                }
            }
        } else {
            contents = new ArrayList<>(Collections.singletonList((MealContent) item));
        }
        return new SelectedMeal(item, amount, contents);
    }
    /**
     * Removing an id that is not selected still refreshes the filter ids, notifies the activity
     * and redraws.
     */
    public void removeSelected(long mealId) {
        this.selectedMeals.remove(mealId);
        this.updateFilterIds();
        this.activity.onSelectionChanged();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Visibility is reset first because a recycled header holder may arrive hidden from an
        // earlier bind at position 0.
        if(viewHolder instanceof  SearchAllViewHolder){
            //Suggested title at position 0, hidden when there are no suggestions
            ((SearchAllViewHolder) viewHolder).allTitle.setVisibility(View.VISIBLE);
            if(position==0){
                if(this.suggestedItems.size()==0) {
                    ((SearchAllViewHolder) viewHolder).allTitle.setVisibility(View.GONE);
                }else
                    ((SearchAllViewHolder) viewHolder).allTitle.setText("SUGGESTED");
            }else {
                //Adding the title
                ((SearchAllViewHolder) viewHolder).allTitle.setText("ALL");
                // With the ALL header at 4 and a 48-pixel title the offset is 240. Before layout
                // the view height is 0, so the offset is 0.
                setScrollOffset((position+1)*((SearchAllViewHolder) viewHolder).allTitle.getHeight());
            }
        }else if (viewHolder instanceof FoodViewHolder) {
            SuggestionItem item;
            boolean isSuggested = false;
            if (((SuggestionFilter) getFilter()).isUnfiltered()) {
                //Decrementing position by 1 for suggested items
                if (position < this.suggestedItems.size()+1) {
                    item = this.suggestedItems.get(position - 1);
                    isSuggested = true;
                } else {
                    item = this.allItems.get(position - 2 - this.suggestedItems.size()-(showAllMeals?0:1));
                }
            } else {
                // Filtered positions map straight to allItems, with no header rows.
                item = this.allItems.get(position);
                // Remember the row after these particular items as the header position
                if(item.getId()==642L||item.getId()==1611680025609L){
                    setHeaderPosition(position);
                }
            }

            //Safety check
            if (item == null) {
                return;
            }
            ((FoodViewHolder) viewHolder).labelView.setText(item.getSuggestionLabel());
            ((FoodViewHolder) viewHolder).subLabelView.setText(item.getSuggestionSubLabel());
            ((FoodViewHolder) viewHolder).wrapperView.setTag(item.getId());

            // Suggested rows show the icon only for meals with more than one content row, while
            // other rows show it for any meal.
            if (isSuggested) {
                ((FoodViewHolder) viewHolder).iconView.setVisibility(hasRepeatedMeal(item) ? View.VISIBLE : View.GONE);
            } else {
                ((FoodViewHolder) viewHolder).iconView.setVisibility(item.getIsMeal() ? View.VISIBLE : View.GONE);
            }

            // Selected rows are dimmed to half opacity, and the else branch restores full opacity
            // because holders are reused.
            if (this.selectedMeals.containsKey(item.getId())) {
                ((FoodViewHolder) viewHolder).subLabelView.setAlpha(0.5f);
                ((FoodViewHolder) viewHolder).labelView.setAlpha(0.5f);
                ((FoodViewHolder) viewHolder).iconView.setAlpha(0.5f);
            } else {
                ((FoodViewHolder) viewHolder).subLabelView.setAlpha(1);
                ((FoodViewHolder) viewHolder).labelView.setAlpha(1);
                ((FoodViewHolder) viewHolder).iconView.setAlpha(1);
            }
        }else if(viewHolder instanceof ShowMoreViewHolder){
            ((ShowMoreViewHolder)viewHolder).showMoreTitle.setVisibility(suggestedItems.size()>0?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Type 0 falls back to an EmptyViewHolder when allItems is empty, which onBindViewHolder then
     * leaves untouched. Unknown types reach the default branch and keep the empty text visible.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        parent.getContext();
        View view = null;
        switch (viewType) {
            case 1: {
                view = inflater.inflate(R.layout.log_food_adapter_add_ingredients, parent, false);
                AddIngredientsViewHolder holder = new MealLogAdapter.AddIngredientsViewHolder(view);
                // Opens the activity's add-ingredients screen.
                holder.addIngredientsView.setOnClickListener(e -> onAddIngredientsClick(e));
                return holder;
            }
            case 3: {
                return new MealLogAdapter.EmptyViewHolder(inflater.inflate(R.layout.log_food_adapter_empty_view, parent, false));
            }
            case 4:{
                view = inflater.inflate(R.layout.search_all_header, parent, false);
                return new MealLogAdapter.SearchAllViewHolder(view);
            }
            case 5: {
                view = inflater.inflate(R.layout.show_more_header, parent, false);
                ShowMoreViewHolder holder = new ShowMoreViewHolder(view);
                holder.showMoreTitle.setOnClickListener(e -> onShowMoreClick(e));
                return holder;
            }
            case 0: {
                if (this.allItems.size() == 0) {
                    return new EmptyViewHolder(inflater.inflate(R.layout.log_food_adapter_empty_view, parent, false));
                }
                view = inflater.inflate(R.layout.search_food_item_list, parent, false);
                FoodViewHolder holder = new FoodViewHolder(view);
                holder.wrapperView.setOnClickListener(this.clickListener);
                return holder;
            }
            case 2:
            default: {
                EmptyViewHolder holder = new EmptyViewHolder(inflater.inflate(R.layout.log_food_adapter_empty_view, parent, false));
                if (viewType == 2) {
                    holder.emptyView.setVisibility(View.GONE);
                }
                return holder;
            }
        }
    }

    public int getHeaderPosition(){
        return headerPosition;
    }

    public int getScrollOffset(){
        return scrollOffset;
    }

    /**
     * Copies the selected ids into a new list so the filter does not hold the map's live key set;
     * it runs after every change to selectedMeals.
     */
    public void updateFilterIds(){
        ( (SuggestionFilter) getFilter()).selectedIds = new ArrayList<>(selectedMeals.keySet());

    }

    /**
     * Stores one past the given position, so a row bound at 5 records 6.
     */
    public void setHeaderPosition(int allItemPosition){
        this.headerPosition = allItemPosition+1;
    }

    public static class ShowMoreViewHolder extends RecyclerView.ViewHolder{
        public TextView showMoreTitle;
        public ShowMoreViewHolder(View itemView) {
            super(itemView);
            showMoreTitle=itemView.findViewById(R.id.show_more_title);
        }
    }
}
