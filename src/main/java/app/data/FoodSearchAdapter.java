/*
 * Serves as both the adapter for a searchable food list and the data-access layer over the local
 * SQLite tables for foods, combos, recipes, custom foods and problem foods. refresh() loads combos
 * once, queries foods for the current group and nutrient filter, merges and sorts them into items,
 * then hands that list to the ChallengeFilter and reapplies its last query. Binding a row computes
 * nutrition results on first sight and caches them in maps keyed by item id; those maps also drive
 * sorting and the detail dialog. When a nutrient filter is active, combo totals are computed once
 * on a 200 ms Handler delay, followed by another refresh. Problem foods are stored with an
 * uploaded flag, and syncAll sends the unsent ones as JSON through ProblemFoodUploadTask.
 */
package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.ContentResult;
import com.prirovo.healthcare.DataTypes.CustomFood;
import com.prirovo.healthcare.DataTypes.FilterComponent;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.ProblemFood;
import com.prirovo.healthcare.DataTypes.Recipe;
import com.prirovo.healthcare.DataTypes.RecipeCategoryMappings;
import com.prirovo.healthcare.DataTypes.RecipeContent;
import com.prirovo.healthcare.DataTypes.RecipeStep;
import com.prirovo.healthcare.DataTypes.RecipeTag;
import com.prirovo.healthcare.DataTypes.RecipeTagMap;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.ProblemFoodUploadTask;

import app.chart.ComboExpansion;
import app.chart.AnalyticsLogger;
import app.chart.NutritionCalculator;
import app.chart.FodmapMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

import app.dialogs.FoodDetailDialog;

/**
 * Holds the shown list plus three per-item caches (foodResults, comboTotals, itemStates). These
 * outlive refresh(), so a row's colour and dot are computed only once unless its entry is removed.
 */
public class FoodSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    //region Members
    private AppCompatActivity activity;
    private DatabaseHelper database;

    /**
     * Created lazily by getFilter() around the current items; refresh() later replaces its items
     * through setItems rather than creating a new filter.
     */
    public ChallengeFilter filter;
    /**
     * Replaced wholesale on every refresh(). Positions passed to onBindViewHolder and kept in
     * FoodViewHolder.adapterPosition index into this list, so it must not change between binding
     * and a click without a notify call.
     */
    public List<SuggestionItem> items = new ArrayList<>();
    /**
     * Loaded only when still null, so combos saved later stay hidden until this field is set back
     * to null before a refresh().
     */
    public List<? extends SuggestionItem> combos;
    /**
     * Keyed by combo_created_on. Filled both by the delayed computeComboTotals pass and by
     * onBindViewHolder for combos not yet seen; getComponentValue reads 0 for combos missing here.
     */
    public LinkedHashMap<Long, NutritionCalculator.NutritionTotals> comboTotals = new LinkedHashMap<>();
    public LinkedHashMap<Long, ContentResult> foodResults = new LinkedHashMap<>();
    /**
     * Cached FodmapMessage per item id. Once an entry exists, later binds reuse it, so
     * removeItemState is the way to force a recalculation for one item.
     */
    public LinkedHashMap<Long, FodmapMessage> itemStates = new LinkedHashMap<>();
    /**
     * The last result of queryFoods(), returned unchanged while the group id and component object
     * stay the same.
     */
    public List<? extends SuggestionItem> foods;
    /**
     * Loaded once on the first bind from ChallengeResultStore and shared by every FodmapMessage
     * built afterwards.
     */
    LinkedHashMap<Integer, Float> storeResults;


    /**
     * Starts at a value no filter uses, and foods starts null, so the first queryFoods() call
     * always hits the database.
     */
    int lastGroupId = -100;
    /**
     * -2 means no food-group restriction in queryFoods(). Both -2 and -1 let combos into the list
     * in refresh(). 13 is widened to groups 13, 10 and 3.
     */
    public int groupId = -2;
    /**
     * Compared to component by reference in queryFoods(), so a new FilterComponent with equal
     * values still forces a new query.
     */
    FilterComponent lastComponent = new FilterComponent(0, 0, 100f);
    /**
     * Id 0 means no nutrient filter. Ids 1, 2, 3, 4, 6, 7 and 8 each select one nutrient column
     * and one NutritionTotals field.
     */
    public FilterComponent component = new FilterComponent(0, 0, 100f);
    public boolean loading = false;

    /**
     * Set from setFilter's refreshSearch argument. When true, rows are tinted with the
     * FodmapMessage colour and may show the empty-dot icon; when false, they are tinted by the
     * largest nutrient share.
     */
    private boolean showDots = false;
    /**
     * Set to true in computeComboTotals and never cleared in this class, so the delayed combo pass
     * runs at most once per adapter.
     */
    private boolean comboLoadScheduled = false;
    //endregion

    public boolean isLoading() {
        return loading;
    }


    /**
     * Pairs a foods table column with the SharedPreferences key its maximum is stored under.
     */
    private class NutrientColumn {
        public String column;
        public String prefKey;

        NutrientColumn(String column, String prefKey) {
            this.column = column;
            this.prefKey = prefKey;
        }
    }
    /***
     * Finds the max values for several nutrient types and stores those values in preferences for use elsewhere
     */
    public void storeNutrientMaxima() {
        // Readers of these maxima must use exactly these key strings, since each value is written
        // under nc.prefKey as given.
        NutrientColumn[] columns = {
                new NutrientColumn("xfruc", "max excess fructose"),
                new NutrientColumn("lactose", "max lactose"),
                new NutrientColumn("sorbitol", "max sorbitol"),
                new NutrientColumn("mannitol", "max manntiol"),
                new NutrientColumn("inulin", "max inulin"),
                new NutrientColumn("fos", "max fos"),
                new NutrientColumn("gos", "max gos"),
                new NutrientColumn("protein", "max protein"),
                new NutrientColumn("carbs", "max carbs"),
                new NutrientColumn("fat", "max fat"),
                new NutrientColumn("cals", "max energy"),
        };

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        for (NutrientColumn nc : columns) {
            // MAX() without GROUP BY always returns one row, even on an empty table, so
            // moveToFirst() here has a row to read.
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor data = db.rawQuery(String.format("SELECT MAX(%s) FROM %s", nc.column, "foods"), null);
            data.moveToFirst();
            float max = data.getFloat(0);
            data.close();

            editor.putFloat(nc.prefKey, max);
        }
        // Writes all eleven maxima in a single apply() after the loop rather than one commit per
        // nutrient.
        editor.apply();
    }

    /**
     * The activity must be a HostActivity that is also an AppCompatActivity, because it is cast to
     * the latter and later cast back to HostActivity for the user id, units and upload task.
     */
    public FoodSearchAdapter(HostActivity activity, boolean loadImmediately) {
        this.activity = (AppCompatActivity) activity;
        database = activity.getSession();
        if (loadImmediately) {
            refresh();
        }
    }

    /** Looks foods up in the signed-in user's database for a screen that shows no list. */
    public FoodSearchAdapter(boolean loadImmediately) {
        database = AppUtils.getDatabaseHelper(CustomApplication.getAppContext());
        if (loadImmediately) {
            refresh();
        }
    }

    /**
     * Starts with a nutrient filter on the given component and refreshes at once. When componentId
     * is non-zero, that first refresh also schedules the delayed combo-totals pass.
     */
    public FoodSearchAdapter(HostActivity activity, int componentId) {
        this.activity = (AppCompatActivity) activity;
        this.database = activity.getSession();

        component = new FilterComponent(componentId, 0, 100f);
        refresh();
    }

    /**
     * The update has no WHERE clause, so every problem_foods row is flagged as uploaded, including
     * rows saved after getUnuploadedProblemFoods read the table.
     */
    public void markProblemFoodsUploaded() {
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);

        db.update("problem_foods", cv, null, null);
        db.close();
    }

    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }


    //region Filter
    @Override
    public Filter getFilter() {
        // Built once with the items present at first call; later refresh() calls swap in the new
        // list with setItems.
        if (filter == null) {
            filter = new ChallengeFilter(items, this);
        }

        return filter;
    }
    //endregion

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept only so setLoadingVisible can reach the loading view through the list's root view.
        this.recyclerView = recyclerView;
    }

    /**
     * The loading view is in the view of the fragment that shows this list, attached to the screen or not yet; before
     * the list is given this adapter (results of the first refresh) that view is still being built.
     */
    public void setLoadingVisible(boolean show) {
        // Returns silently before the adapter is attached, which is the case during a refresh run
        // from a constructor.
        if (recyclerView == null) {
            return;
        }
        View v = recyclerView.getRootView().findViewById(R.id.food_search_loading_container);

        v.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Resets sortMode to SORT_BY_HIGHEST_LOWEST, overriding any earlier setSortMode choice. The
     * list is then rebuilt and redrawn.
     */
    public void setFilter(int groupId, FilterComponent component, boolean refreshSearch) {
        this.groupId = groupId;
        this.component = component;
        this.showDots = refreshSearch;

        sortMode = SORT_BY_HIGHEST_LOWEST;
        refresh();
        notifyDataSetChanged();
    }

    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_HIGHEST_LOWEST = 1;
    public static final int SORT_BY_HIGHEST = 2;
    public static final int SORT_BY_ALPHABETICAL_FORWARD = 3;
    public static final int SORT_BY_ALPHABETICAL_REVERSE = 4;
    /**
     * With the default SORT_BY_NAME, refresh() sorts with compareByComponent instead of
     * compareBySortMode: by label when there is no component, otherwise by descending amount.
     */
    private int sortMode = SORT_BY_NAME;

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Only stores the mode; the list is re-sorted on the next refresh().
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Orders by getComponentValue or by label. HIGHEST_LOWEST is descending; for example, amounts
     * 2 and 5 give 5 first. SORT_BY_HIGHEST swaps the arguments and then negates, so 2 comes
     * first. The label modes use case-sensitive compareTo.
     */
    private int compareBySortMode(SuggestionItem lhs, SuggestionItem rhs) {
        switch (sortMode) {
            case SORT_BY_HIGHEST_LOWEST:
                return -Float.compare(getComponentValue(lhs), getComponentValue(rhs));
            case SORT_BY_HIGHEST:
                return -Float.compare(getComponentValue(rhs), getComponentValue(lhs));
            case SORT_BY_ALPHABETICAL_FORWARD:
                return lhs.getSuggestionLabel().compareTo(rhs.getSuggestionLabel());
            case SORT_BY_ALPHABETICAL_REVERSE:
                return rhs.getSuggestionLabel().compareTo(lhs.getSuggestionLabel());
            default:
                return lhs.getSuggestionLabel().compareTo(rhs.getSuggestionLabel());
        }
    }

    /**
     * Rebuilds items from cached combos plus queryFoods(), sorts them, starts the combo-totals
     * pass if a nutrient is selected, and then re-runs the filter's last query. The adapter itself
     * is not notified here; callers call notifyDataSetChanged.
     */
    public void refresh() {
        if (combos == null) {
            combos = loadCombos();
        }

        foods = queryFoods();

        // A new list rather than clear(), so the filter and any earlier reference keep the old
        // list until setItems swaps it in.
        items = new ArrayList<>();

        // Combos join the list only with no nutrient filter and a group of -2 or -1, because
        // queryFoods' food-group filter does not apply to them.
        if ((groupId == -2 || groupId == -1) && component.getCompenent_id() == 0) {
            items.addAll(combos);
        }

        items.addAll(foods);

        if (sortMode == SORT_BY_NAME) {
            Collections.sort(items, (lhs_, rhs_) -> compareByComponent(lhs_, rhs_));
        } else {
            Collections.sort(items, (lhs_, rhs_) -> compareBySortMode(lhs_, rhs_));
        }

        // combos are not in items when a component is set, yet their totals are still computed.
        // The delayed pass calls refresh() again, and the flag stops it from rescheduling.
        if (component.getCompenent_id() != 0) {
            computeComboTotals();
        }


        ChallengeFilter f = (ChallengeFilter) getFilter();
        // A nutrient filter makes the text filter require every word of the query to match.
        f.matchAllWords = component.getCompenent_id() != 0;
        f.setItems(items);

        // Re-runs the user's last search on the new list, so a refresh does not drop the typed
        // query.
        if (f.lastQuery != null) {
            f.filter(f.lastQuery);
        }
    }

    /**
     * Amount of the selected nutrient for one item. For a food, the per-100 value is scaled to its
     * serving; for example, lactose 4 with serving 250 gives 4 * 250 / 100 = 10. For a combo, it
     * is the cached total. Component 0, 5 or any unlisted id gives 0.
     */
    private float getComponentValue(SuggestionItem item) {
        if (item instanceof Combo) {
            Combo c = (Combo) item;
            // Combos whose totals are not computed yet count as 0, so they sort as the lowest
            // until computeComboTotals fills the map and refreshes.
            if (!comboTotals.containsKey(c.combo_created_on)) {
                return 0;
            }
            NutritionCalculator.NutritionTotals totals = comboTotals.get(c.combo_created_on);

            switch (component.getCompenent_id()) {
                case 1:
                    return totals.fructose;
                case 2:
                    return totals.lactose;
                case 3:
                    return totals.sorbitol;
                case 4:
                    return totals.inulin;
                case 6:
                    return totals.mannitol;
                case 7:
                    return totals.fos;
                case 8:
                    return totals.gos;
            }
        } else {
            // Every non-Combo item is treated as a Food; items only ever come from loadCombos and
            // queryFoods.
            Food food = (Food) item;
            switch (component.getCompenent_id()) {
                case 1:
                    return food.excess_fructose * food.serving / 100f;
                case 2:
                    return food.lactose * food.serving / 100f;
                case 3:
                    return food.sorbitol * food.serving / 100f;
                case 4:
                    return food.inulin * food.serving / 100f;
                case 6:
                    return food.mannitol * food.serving / 100f;
                case 7:
                    return food.fos * food.serving / 100f;
                case 8:
                    return food.gos * food.serving / 100f;
            }
        }
        return 0;
    }

    /**
     * Alphabetical when no nutrient is selected, otherwise highest amount first via the negated
     * Float.compare.
     */
    private int compareByComponent(SuggestionItem lhs, SuggestionItem rhs) {
        if (component.getCompenent_id() == 0) {
            return lhs.getSuggestionLabel().compareTo(rhs.getSuggestionLabel());
        } else {
            return -Float.compare(getComponentValue(lhs), getComponentValue(rhs));
        }
    }

    /**
     * Component ids 1, 2, 3 and 6 have their own lower bound; any other id, including 4, 7 and 8,
     * gets 0.3.
     */
    public static float getLowThreshold(int compenent_id) {
        switch (compenent_id) {
            case 1:
                return 0.275f;
            case 2:
                return 1f;
            case 3:
                return 0.2f;
            case 6:
                return 0.2f;
        }

        return 0.3f;
    }

    /**
     * Ids 1, 2, 3, 6 and 8 have their own upper bound; any other id, such as 4 or 7, gets 0.75.
     */
    public static float getHighThreshold(int compenent_id) {
        switch (compenent_id) {
            case 1:
                return 11f;
            case 2:
                return 10f;
            case 3:
                return 5f;
            case 6:
                return 5f;
            case 8:
                return 2f;
        }

        return 0.75f;
    }

    /**
     * Writes all combos and their contents in one transaction. The returned count is the number of
     * inserts attempted, because it grows whether or not db.insert succeeds.
     */
    public int saveCombos(List<Combo> combos, List<ComboContent> comboContentList) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        int count = 0;
        for (Combo c : combos) {
            ContentValues cv = new ContentValues();
            cv.put("c_created_ms", c.combo_created_on);
            cv.put("label", c.label);
            cv.put("sublabel", c.sub_label);
            cv.put("recipe_svg_nu", c.recipe_servings_nu);
            cv.put("serving_size_nu", c.serving_size_nu);
            cv.put("nu_label", c.nu_label);
            // Stored combos are flagged as uploaded.
            cv.put("uploaded", 1);
            db.insert("combos", null, cv);
            count++;
        }
        for (ComboContent cc : comboContentList) {
            ContentValues cv = new ContentValues();

            cv.put("c_created_ms", cc.combo_created_on);
            // A content row references either an ingredient combo or a food. ing_combo_id wins
            // when both are positive, and neither column is written when both are 0 or less.
            if (cc.ingredient_combo_id > 0) {
                cv.put("ing_combo_id", cc.ingredient_combo_id);
            } else if (cc.fid > 0) {
                cv.put("fid", cc.fid);
            }
            cv.put("quantity", cc.amount);
            cv.put("un_id", cc.units_id);

            db.insert("combo_contents", null, cv);
            count++;
        }
        // Nothing is committed unless setTransactionSuccessful is reached before endTransaction.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count;
    }

    /**
     * Returns an empty list when the combo has no rows. The cursor's columns are passed out of
     * select order: ing_combo_id (index 1) comes before fid (index 0) in the ComboContent
     * constructor.
     */
    public List<ComboContent> getComboContents(long comboCreatedOn) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                "fid", "ing_combo_id", "quantity", "un_id",
                "combo_contents",
                "c_created_ms", comboCreatedOn),
                null);

        List<ComboContent> items = new ArrayList<>();
        while (data.moveToNext()) {
            items.add(new ComboContent(comboCreatedOn, data.getLong(1), data.getInt(0), data.getFloat(2), data.getInt(3)));
        }

        data.close();
        return items;
    }

    /**
     * Returns null when no custom food has that creation time; otherwise the first matching row
     * becomes a MealContent.
     */
    public MealContent getCustomMeal(long createdOn) {
        SQLiteDatabase db = database.getWritableDatabase();

        //Custom Items
        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "f_created_ms", "label", "sublabel", "quantity", "un_id", "ean",
                "foods_custom", "f_created_ms", createdOn), null);

        MealContent mc = null;
        if (data.moveToFirst()) {
            mc = new MealContent(data.getLong(0), data.getString(1), data.getString(2), data.getFloat(3), data.getInt(4), data.getLong(5));
        }
        data.close();
        db.close();

        return mc;
    }

    /**
     * Inserts recipes, ingredient lines, steps, tags and tag mappings in one transaction, and
     * returns the combined number of inserts attempted across all five lists.
     */
    public int saveRecipes(List<Recipe> recipes, List<RecipeContent> recipeContents, List<RecipeStep> recipeSteps, List<RecipeTag> recipeTags, List<RecipeTagMap> recipeTagMappings) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        int count = 0;

        for (Recipe r : recipes) {
            ContentValues cv = new ContentValues();

            cv.put("r_created_ms", r.recipe_created_on);
            cv.put("c_created_ms", r.combo_created_on);
            cv.put("title", r.title);
            cv.put("subtitle", r.subtitle);
            cv.put("prep_time", r.prep_time);
            cv.put("cook_time", r.cook_time);
            cv.put("fact_tip", r.fact_or_tip);
            cv.put("image_url", r.image_url);
            cv.put("servings", r.servings);

            db.insert("recipes", null, cv);
            count++;

        }
        for (RecipeContent rc : recipeContents) {
            ContentValues cv = new ContentValues();

            cv.put("r_created_ms", rc.recipe_created_on);
            cv.put("label", rc.label);
            cv.put("quantity", rc.quantity);
            cv.put("units_id", rc.units_id);
            db.insert("recipe_content", null, cv);
            count++;
        }

        for (RecipeStep rs : recipeSteps) {
            ContentValues cv = new ContentValues();

            // steps reuse the c_created_ms and title columns for the step number and text
            cv.put("r_created_ms", rs.recipe_created_on);
            cv.put("c_created_ms", rs.step_number);
            cv.put("title", rs.step_text);
            db.insert("recipe_steps", null, cv);
            count++;
        }
        for (RecipeTag rt : recipeTags) {
            ContentValues cv = new ContentValues();

            cv.put("rtid", rt.rtid);
            cv.put("t_created_ms", rt.tag_created_on);
            cv.put("tag_text", rt.text);
            db.insert("recipe_tags", null, cv);
            count++;
        }
        for (RecipeTagMap rtm : recipeTagMappings) {
            ContentValues cv = new ContentValues();

            cv.put("rtmid", rtm.rtmid);
            cv.put("created_on", rtm.created_on);
            cv.put("rtid", rtm.rtid);
            cv.put("recipe_created_on", rtm.recipe_created_on);
            db.insert("recipe_tag_map", null, cv);

            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count;
    }

    public List<RecipeCategoryMappings> getRecipeCategories(List<Recipe> recipes) {

        // Builds an SQL list of recipe creation times; for example, recipes created at 10 and 20
        // give "(10, 20)".
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int q = 0; q < recipes.size(); q++) {
            sb.append(recipes.get(q).recipe_created_on);
            if (q != recipes.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");

        // The inner query joins tag mappings to recipes on recipe_created_on = r_created_ms,
        // restricted to the listed recipes. The outer join then adds each tag's text by rtid,
        // giving one row per recipe and tag.
        String q_ = String.format("SELECT %s, rm.%s, %s, %s FROM " +
                        "(SELECT %s, %s, r.%s from %s as rtm join %s as r on rtm.%s=r.%s WHERE %s IN %s) " +
                        "as rm JOIN %s AS rt ON rt.%s=rm.%s",
                "r_created_ms", "rtid", "title", "tag_text",
                "rtid", "title", "r_created_ms", "recipe_tag_map", "recipes", "recipe_created_on",
                "r_created_ms",
                "recipe_created_on", sb.toString(),
                "recipe_tags", "rtid", "rtid"
        );

        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(q_, null);
        List<RecipeCategoryMappings> cats = new ArrayList<>();
        while (data.moveToNext()) {
            cats.add(new RecipeCategoryMappings(data.getLong(0), data.getInt(1), data.getString(2), data.getString(3)));

        }
        data.close();
        return cats;
    }

    /**
     * Reads every stored recipe in table order with no filter.
     */
    public List<Recipe> getRecipes() {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
                "r_created_ms",
                "title",
                "subtitle",
                "prep_time",
                "cook_time",
                "fact_tip",
                "c_created_ms",
                "image_url",
                "servings",
                "recipes"), null);

        List<Recipe> items = new ArrayList<>();
        while (data.moveToNext()) {
            items.add(new Recipe(data.getLong(0),
                    data.getString(1),
                    data.getString(2),
                    data.getInt(3),
                    data.getInt(4),
                    data.getString(5),
                    data.getLong(6),
                    data.getString(7),
                    data.getInt(8)));
        }

        data.close();
        db.close();

        return items;
    }

    /**
     * Sorted by c_created_ms, which holds the step number in this table, so steps come back in
     * step order. The number is read back as a float.
     */
    public List<RecipeStep> getRecipeSteps(long recipe_created_on) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s where %s = %s ORDER BY %s",
                "r_created_ms",
                "c_created_ms",
                "title",
                "recipe_steps",
                "r_created_ms",
                recipe_created_on,
                "c_created_ms"), null);

        List<RecipeStep> items = new ArrayList<>();
        while (data.moveToNext()) {
            items.add(new RecipeStep(data.getLong(0), data.getFloat(1), data.getString(2)));
        }

        data.close();
        db.close();

        return items;
    }

    /**
     * The constructor takes quantity, units_id and then label, unlike the select order, hence the
     * indexes 2, 3 and 1.
     */
    public List<RecipeContent> getRecipeContents(long recipe_created_on) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s where %s = %s",
                "r_created_ms",
                "label",
                "quantity",
                "units_id",
                "recipe_content",
                "r_created_ms",
                recipe_created_on
        ), null);

        List<RecipeContent> items = new ArrayList<>();
        while (data.moveToNext()) {
            items.add(new RecipeContent(data.getLong(0), data.getFloat(2), data.getInt(3), data.getString(1)));
        }

        data.close();
        db.close();

        return items;
    }

    /**
     * Rows saved here are marked uploaded = 1, so getUnuploadedProblemFoods never returns them.
     */
    public int saveProblemFoods(List<ProblemFood> problemFoods) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        int count = 0;

        for (ProblemFood pf : problemFoods) {
            ContentValues cv = new ContentValues();

            cv.put("created_on", pf.created_on);
            cv.put("fid", pf.fid);
            cv.put("meal_created_on", pf.meal_created_on);
            cv.put("combo_created_on", pf.combo_created_on);
            cv.put("custom_food_created_on", pf.custom_food_created_on);
            cv.put("is_problem", pf.is_problem);
            cv.put("uploaded", 1);

            db.insert("problem_foods", null, cv);

            count++;
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count;
    }

    /**
     * Marked uploaded = 0, so the next uploadProblemFoods call picks this row up.
     */
    public void saveProblemFood(ProblemFood problemFood) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = new ContentValues();

        cv.put("created_on", problemFood.created_on);
        cv.put("fid", problemFood.fid);
        cv.put("meal_created_on", problemFood.meal_created_on);
        cv.put("combo_created_on", problemFood.combo_created_on);
        cv.put("custom_food_created_on", problemFood.custom_food_created_on);
        cv.put("is_problem", problemFood.is_problem);
        cv.put("uploaded", 0);

        // Form the insert statement for inserting records
        db.insert("problem_foods", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    //region ProblemFoods
    public List<ProblemFood> getUnuploadedProblemFoods() {
        // Returns every row whose uploaded flag is 0, in table order.
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = 0",
                "created_on",
                "fid",
                "meal_created_on",
                "combo_created_on",
                "custom_food_created_on",
                "is_problem",
                "problem_foods",
                "uploaded"), null);

        List<ProblemFood> items = new ArrayList<>();
        while (data.moveToNext()) {
            ProblemFood pf = new ProblemFood(data.getLong(0),
                    data.getInt(1),
                    data.getLong(2),
                    data.getLong(3),
                    data.getLong(4),
                    data.getInt(5));

            items.add(pf);
        }
        return items;
    }

    /**
     * -1 fills the unused keys, since findProblemFood only uses a key that is greater than 0.
     */
    public ProblemFood findProblemFoodByFood(int fid) {
        return findProblemFood(fid, -1, -1, -1);
    }

    public ProblemFood findProblemFoodByCombo(long combo_created_on) {
        return findProblemFood(-1, -1, combo_created_on, -1);
    }

    /**
     * Looks up by the first positive key, in the order fid, meal, combo, custom food; with none
     * positive it returns null without querying. Results are ordered by created_on descending, so
     * the newest mark for that item is returned.
     */
    public ProblemFood findProblemFood(int fid, long meal_created_on, long combo_created_on, long custom_food_created_on) {
        SQLiteDatabase db = database.getReadableDatabase();

        String where;
        if (fid > 0) {
            where = "fid = " + fid;
        } else if (meal_created_on > 0) {
            where = "meal_created_on = " + meal_created_on;
        } else if (combo_created_on > 0) {
            where = "combo_created_on = " + combo_created_on;
        } else if (custom_food_created_on > 0) {
            where = "custom_food_created_on = " + custom_food_created_on;
        } else {
            return null;
        }

        Cursor data = db.rawQuery(String.format("SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s ORDER BY %s DESC",
                "created_on",
                "fid",
                "meal_created_on",
                "combo_created_on",
                "custom_food_created_on",
                "is_problem",
                "problem_foods",
                where,
                "created_on"), null);

        //return single instance
        if (data.moveToFirst()) {
            return new ProblemFood(data.getLong(0), data.getInt(1), data.getLong(2), data.getLong(3), data.getLong(4), data.getInt(5));
        }
        data.close();
        db.close();

        return null;
    }

    //endregion
    public List<Food> getDisplayedFoods() {

        SQLiteDatabase db = database.getWritableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s WHERE %s > %s",
                                                "fid",
                                                "label",
                                                "sublabel",
                                                "foods",
                                                "display",
                                                0), null);

        ArrayList<Food> items = new ArrayList<>();
        while (data.moveToNext()) {
            items.add(new Food(data.getInt(0),
                               data.getString(1),
                               data.getString(2)));
        }
        data.close();
        db.close();

        return items;
    }


    /**
     * Inserts each custom food on its own, outside a transaction. An ean of 0 leaves that column
     * unset.
     */
    public void saveCustomFoods(List<CustomFood> customFoods, boolean uploaded) {
        SQLiteDatabase db = database.getWritableDatabase();

        for (CustomFood cf : customFoods) {
            ContentValues cv = new ContentValues();

            cv.put("f_created_ms", cf.custom_food_created_on);
            cv.put("label", cf.label);
            cv.put("sublabel", cf.sub_label);
            cv.put("quantity", cf.default_quantity);
            cv.put("un_id", cf.default_units_id);
            if (cf.ean != 0) {
                cv.put("ean", cf.ean);
            }
            cv.put("uploaded", uploaded ? 1 : 0);

            // Form the insert statement
            db.insert("foods_custom", null, cv);
        }
        db.close();
    }

    /**
     * Passes -1 as the ean, which insertCustomFood takes as "no barcode" and leaves the column
     * unset.
     */
    public long addCustomFood(long created_on, String label, String sub_label, float quantity, int units_id) {
        return insertCustomFood(created_on, label, sub_label, quantity, units_id, -1);
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert failed. New custom foods always start
     * as not uploaded.
     */
    public long insertCustomFood(long created_on, String label, String sub_label, float quantity, int units_id, long ean) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("f_created_ms", created_on);
        cv.put("label", label);
        cv.put("sublabel", sub_label);
        cv.put("quantity", quantity);
        cv.put("un_id", units_id);
        if (ean != -1) {
            cv.put("ean", ean);
        }
        cv.put("uploaded", 0);

        // Form the insert statement
        long id = db.insert("foods_custom", null, cv);
        db.close();
        return id;
    }

    /**
     * Lists all custom foods plus every displayed food with a usage count, sorted by label. The
     * LEFT JOIN with COUNT(foods.fid) gives a food with no meal_contents rows a count of 1, and
     * one used in 3 rows a count of 3.
     */
    public List<SuggestionItem> loadAllMeals() {
        boolean foodOunces = AppUtils.usesImperialUnits((HostActivity) activity);

        SQLiteDatabase db = database.getWritableDatabase();

        List<SuggestionItem> items = new ArrayList<>();

        //Custom Items
        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s",
                "f_created_ms",
                "label",
                "sublabel",
                "quantity",
                "un_id",
                "ean",
                "foods_custom"), null);

        while (data.moveToNext()) {
            long created_on = data.getLong(0);

            String label = data.getString(1);
            String sub_label = data.getString(2);
            float quantity = data.getFloat(3);
            int units_id = data.getInt(4);
            long ean = data.getLong(5);

            items.add(new MealContent(created_on, label, sub_label, quantity, units_id, ean));
        }

        String query = String.format("SELECT %s.%s, %s, %s, %s, %s, COUNT(%s.%s) FROM %s LEFT OUTER JOIN (SELECT * from %s) USING (%s) WHERE %s > 0 GROUP BY %s.%s , %s.%s order by %s.%s ",
                        "foods", "fid",
                        "label",
                        "sublabel",
                        "svg_size",
                        "display",
                        "foods", "fid",
                        "foods", "meal_contents", "fid",
                        "display",
                        "foods", "label",
                        "foods", "fid",
                        "foods", "fid");

        data = db.rawQuery(query, null);

        while (data.moveToNext()) {
            long fid = data.getLong(0);
            String label = data.getString(1);
            String sub_label = data.getString(2);
            float quantity = data.getFloat(3);

            // serving sizes are stored in grams; 7 and 2 are the ounce and gram unit ids
            quantity = foodOunces ? quantity / 28.3495f : quantity;
            int units_id = foodOunces ? 7 : 2;

            int display = data.getInt(4);
            int count = data.getInt(5);

            items.add(new MealContent(fid, label, sub_label, quantity, units_id, false, display, count));
        }

        // Custom foods and database foods are merged into one order, case-insensitively by label
        // and then by sublabel.
        Collections.sort(items, (lhs, rhs) -> compareByLabel(lhs, rhs));


        data.close();
        db.close();

        return items;
    }

      /**
       * Case-insensitive on the label; the sublabel decides only when labels are equal apart from
       * case.
       */
      private static int compareByLabel(SuggestionItem lhs, SuggestionItem rhs) {
        int c = lhs.getSuggestionLabel().compareToIgnoreCase(rhs.getSuggestionLabel());

        if (c == 0) {
            return lhs.getSuggestionSubLabel().compareToIgnoreCase(rhs.getSuggestionSubLabel());
        }

        return c;
    }



    /**
     * Reads every combo in table order; refresh() does the sorting.
     */
    public List<SuggestionItem> loadCombos() {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data;
        List<SuggestionItem> combos = new ArrayList<>();

        data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s   FROM %s ",
                "c_created_ms",
                "label",
                "sublabel",
                "serving_size_nu",
                "recipe_svg_nu",
                "nu_label",
                "combos"), null);

        while (data.moveToNext()) {
            combos.add(new Combo(data.getLong(0),
                    data.getString(1),
                    data.getString(2),
                    data.getFloat(3),
                    data.getFloat(4),
                    data.getString(5)));
        }

        data.close();

        return combos;
    }

    /**
     * Builds one MealContent per content row of the recipe's combo, reading only fid, quantity and
     * unit, and tagging each with the current user id from the HostActivity.
     */
    public List<MealContent> getRecipeMeals(Recipe recipe) {

        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s WHERE %s = %s",
                                                "fid",
                                                "quantity",
                                                "un_id",
                                                "combo_contents",
                                                "c_created_ms",
                                                recipe.combo_created_on), null);

        List<MealContent> items = new ArrayList<>();
        while (data.moveToNext()) {
            MealContent mc = new MealContent(((HostActivity) activity).getUserId(), -1L, data.getInt(0), data.getFloat(1), data.getInt(2));
            items.add(mc);
        }
        data.close();
        db.close();

        return items;
    }

    /**
     * Returns null when no food has that id.
     */
    public String getFoodLabel(int fid) {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s",
                                                "label",
                                                "foods",
                                                "fid",
                                               fid),
                                  null);

        String label = data.moveToFirst() ? data.getString(0) : null;
        data.close();

        return label;
    }

    public String getFoodSubLabel(int fid) {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s",
                "sublabel",
                "foods",
                "fid",
                fid),
                null);

        String label = data.moveToFirst() ? data.getString(0) : null;
        data.close();

        return label;
    }

    /**
     * Inserts all foods in one transaction; the success result of each insertFood call is not used
     * here.
     */
    public void saveFoods(List<Food> foods) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        for (Food f : foods) insertFood(db, f);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Stamps each row with the current time in milliseconds and maps Food fields to columns.
     * serving goes into svg_size, which queryFoods and getFood read back at index 7.
     */
    private boolean insertFood(SQLiteDatabase db, Food f) {
        ContentValues cv = new ContentValues();
        cv.put("fid", f.fid);
        cv.put("epoch_ms", System.currentTimeMillis());
        cv.put("fgid", f.fgid);
        cv.put("display", f.display);
        cv.put("label", f.label);
        cv.put("sublabel", f.sub_label);
        cv.put("nu_label", f.nu_label);
        cv.put("svg_size", f.serving);
        cv.put("svg_size_si", f.serving_si);
        cv.put("svg_size_natural", f.serving_natural);
        cv.put("cals", f.energy);
        cv.put("protein", f.protein);
        cv.put("fat", f.fat);
        cv.put("carbs", f.carbs);
        cv.put("xfruc", f.excess_fructose);
        cv.put("lactose", f.lactose);
        cv.put("sorbitol", f.sorbitol);
        cv.put("mannitol", f.mannitol);
        cv.put("inulin", f.inulin);
        cv.put("fos", f.fos);
        cv.put("gos", f.gos);

        long q = db.insert("foods", null, cv);
        return q != -1;
    }

    public List<String> getFoodNames() {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data = db.rawQuery("SELECT label FROM foods ORDER BY label", null);
        List<String> names = new ArrayList<>();
        while (data.moveToNext()) {
            names.add(data.getString(0));
        }
        data.close();
        db.close();
        return names;
    }

    /**
     * Empties the foods table only. The adapter's cached foods list is still returned by
     * queryFoods until the group or component changes or foods is set to null.
     */
    public void clearFoods() {
        SQLiteDatabase db = database.getWritableDatabase();

        db.execSQL("DELETE FROM foods");
        db.close();
    }

    /**
     * Dropping the cached message makes the next bind of that item build a fresh FodmapMessage.
     */
    public void removeItemState(long id) {
        itemStates.remove(id);
        notifyDataSetChanged();
    }

    /**
     * Returns the row count of foods; the 0 fallback is reached only if the cursor has no row.
     */
    public int countFoods() {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor data = db.rawQuery(String.format("SELECT COUNT(*) FROM %s", "foods"), null);

        if (data.moveToFirst()) {
            return data.getInt(0);
        }
        data.close();

        return 0;
    }

    /**
     * Returns null when the id is absent. The column order and constructor arguments match
     * queryFoods, so both build identical Food objects.
     */
    public Food getFood(int fid) {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s", "fid", "epoch_ms", "fgid", "display", "label", "sublabel", "nu_label", "svg_size", "svg_size_si", "svg_size_natural", "cals", "protein", "fat", "carbs", "xfruc", "lactose", "sorbitol", "mannitol", "inulin", "fos", "gos", "foods", "fid", fid), null);

        if (data.moveToFirst()) {
            return new Food(data.getInt(0),
                    data.getLong(1),
                    data.getInt(2),
                    data.getInt(3),
                    data.getString(4),
                    data.getString(5),
                    data.getString(6),
                    data.getInt(7),
                    data.getFloat(8),
                    data.getFloat(9),
                    data.getFloat(10),
                    data.getFloat(11),
                    data.getFloat(12),
                    data.getFloat(13),
                    data.getFloat(14),
                    data.getFloat(15),
                    data.getFloat(16),
                    data.getFloat(17),
                    data.getFloat(18),
                    data.getFloat(19),
                    data.getFloat(20));
        }

        return null;
    }

    /**
     * Returns null when no combo has that creation time; the given time is reused as the combo's
     * id.
     */
    public Combo getCombo(long created_on) {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s", "label", "sublabel", "serving_size_nu", "recipe_svg_nu", "nu_label", "combos", "c_created_ms", created_on), null);

        if (data.moveToFirst()) {
            return new Combo(created_on,
                    data.getString(0),
                    data.getString(1),
                    data.getFloat(2),
                    data.getFloat(3),
                    data.getString(4));
        }
        data.close();

        return null;
    }

    /**
     * Writes created_on plus only the first positive key among fid, meal, combo and custom food.
     * is_problem is reduced to 1 for any positive value, 0 for zero and JSON null for negatives.
     */
    private static JsonElement buildProblemFoodJson(ProblemFood problemFood, Type type, JsonSerializationContext jsonContext) {
        JsonObject jb = new JsonObject();
        jb.addProperty("created_on", problemFood.created_on);

        if (problemFood.fid > 0) {
            jb.addProperty("fid", problemFood.fid);
        } else if (problemFood.meal_created_on > 0) {
            jb.addProperty("meal_created_on", problemFood.meal_created_on);
        } else if (problemFood.combo_created_on > 0) {
            jb.addProperty("combo_created_on", problemFood.combo_created_on);
        } else if (problemFood.custom_food_created_on > 0) {
            jb.addProperty("custom_food_created_on", problemFood.custom_food_created_on);
        }

        if (problemFood.is_problem > 0) {
            jb.addProperty("is_problem", 1);
        } else if (problemFood.is_problem == 0) {
            jb.addProperty("is_problem", 0);
        } else {
            jb.add("is_problem", null);
        }
        return jb;
    }

    /**
     * With nothing pending, reports success straight away without any network call. Otherwise it
     * sends all unsent problem foods as one JSON array, together with the stored email and
     * password preferences, through ProblemFoodUploadTask.
     */
    public void uploadProblemFoods(UploadCallback callback) {
        List<ProblemFood> problemFoods = getUnuploadedProblemFoods();

        if (problemFoods.size() == 0) {
            if (callback != null) {
                callback.onUploadFinished(true);
            }
            return;
        }

        JsonSerializer pfs = (JsonSerializer<ProblemFood>) (ProblemFood src, Type typeOfSrc, JsonSerializationContext context) -> buildProblemFoodJson(src, typeOfSrc, context);

        // serializeNulls keeps the null is_problem in the output; the registered serializer
        // controls which keys each entry carries.
        Gson gson = new GsonBuilder().serializeNulls()
                .registerTypeAdapter(ProblemFood.class, pfs)
                .create();

        String pf_json = gson.toJson(problemFoods);

        Map<String, String> argMap = new LinkedHashMap<>();
        argMap.put("script_name", "insert_problem_foods.php");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        argMap.put("user_email", prefs.getString("email", ""));
        argMap.put("user_password", prefs.getString("pwd", ""));
        argMap.put("post_data", pf_json);

        ProblemFoodUploadTask pfu = new ProblemFoodUploadTask((HostActivity) activity, callback);
        pfu.execute(argMap);
    }

    /**
     * For example, a 20-character label with length 18 becomes its first 18 characters plus "...",
     * 21 characters in all; text of exactly the given length is left unchanged.
     */
    private String truncateText(String text, int length) {
        if (text.length() > length) {
            text = text.substring(0, length) + "...";
        }
        return text;
    }

    /**
     * Computes the nutrient totals of all combos that are not cached yet, after a short delay, while the loading view is shown
     */
    private void computeComboTotals() {
        // Returns at once on every call after the first, because the flag is never reset.
        if (comboLoadScheduled) {
            return;
        }
        comboLoadScheduled = true;
        setLoadingVisible(true);

        // A Handler built without a Looper binds to the calling thread's looper, so refresh() must
        // run on a thread that has one, normally the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                NutritionCalculator nc = new NutritionCalculator();

                // Iterates every loaded combo, whether or not it is in items, expanding each into
                // its foods and summing nutrients from the database.
                for (SuggestionItem item : combos) {
                    if (comboTotals.containsKey(item.getId())) {
                        continue;
                    }
                    Combo c = (Combo) item;
                    ComboExpansion ce = new ComboExpansion(c, FoodSearchAdapter.this);
                    List<MealContent> expanded = ce.getAllItems();
                    NutritionCalculator.NutritionTotals totals = nc.calculateTotalsFromDb(expanded, (HostActivity) activity);

                    comboTotals.put(c.combo_created_on, totals);
                }
                // Re-sorts now that combo amounts are known, then redraws and hides the loading
                // view.
                refresh();
                notifyDataSetChanged();

                setLoadingVisible(false);
            }
        }, 200);
    }

    /**
     * The click listener reads the holder's adapterPosition, which onBindViewHolder sets on every
     * bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_food_search, parent, false);
        FoodViewHolder fh = new FoodViewHolder(view);
        view.setOnClickListener(v -> onItemClicked(fh, v));
        return fh;
    }

    //region FoodViewHolder
    public class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView labelText;
        public TextView subLabelText;
        public ImageView trafficLightIcon;
        public TextView amountText;

        public int adapterPosition;

        public FoodViewHolder(View itemView) {
            super(itemView);

            labelText = (TextView) itemView.findViewById(R.id.food_search_item_label);
            subLabelText = (TextView) itemView.findViewById(R.id.food_search_item_sub_label);
            trafficLightIcon = (ImageView) itemView.findViewById(R.id.food_search_item_traffic_light);
            amountText = (TextView) itemView.findViewById(R.id.food_search_item_fodmap_amount);
        }
    }

    /**
     * Caches nutrition data per item the first time the item is bound, then tints its
     * traffic-light icon and shows the selected nutrient amount.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionItem item = items.get(position);
        FoodViewHolder fodHold = (FoodViewHolder) holder;
        fodHold.adapterPosition = position;
        fodHold.labelText.setText(truncateText(item.getSuggestionLabel(), 18));
        fodHold.subLabelText.setText(truncateText(item.getSuggestionSubLabel(), 25));

        // Loaded once on the first bind and reused for every later row.
        if (storeResults == null) {
            storeResults = new ChallengeResultStore(activity, ((HostActivity) activity).getUserId()).getFoodResults();
        }

        boolean isFood = item instanceof Food;

        if (isFood) {
            if (!foodResults.containsKey(item.getId())) {
                Food f = (Food) item;

                NutritionCalculator nc = new NutritionCalculator();
                ContentResult results = nc.calculatePercentages(f, f.serving);
                foodResults.put(item.getId(), results);
            }
        } else {
            if (!comboTotals.containsKey(item.getId())) {
                Combo c = (Combo) item;
                ComboExpansion ce = new ComboExpansion(c, this);
                List<MealContent> expanded = ce.getAllItems();
                NutritionCalculator nc = new NutritionCalculator();
                NutritionCalculator.NutritionTotals totals = nc.calculateTotalsFromDb(expanded, (HostActivity) activity);

                comboTotals.put(c.combo_created_on, totals);
            }
        }

        FodmapMessage message;
        if (!itemStates.containsKey(item.getId())) {
            if (isFood) {
                message = new FodmapMessage((Food) item, foodResults.get(item.getId()), storeResults, this);
            } else {
                message = new FodmapMessage((Combo) item, comboTotals.get(item.getId()), storeResults, this);
            }
            itemStates.put(item.getId(), message);
        } else {
            message = itemStates.get(item.getId());
        }

        // The empty dot appears only when showDots is on and the message has no verdict. mutate()
        // keeps the tint from spreading to other users of the same drawable.
        Drawable tlIcon = ResourcesCompat.getDrawable(activity.getResources(), showDots && !message.hasVerdict ? R.drawable.ic_dot_empty_thick : R.drawable.ic_dot_full, null).mutate();
        tlIcon = DrawableCompat.wrap(tlIcon);

        if (showDots) {
            DrawableCompat.setTint(tlIcon, activity.getResources().getColor(message.color));
        } else {
            double otherMax;
            if (isFood) {
                otherMax = foodResults.get(item.getId()).getMax();
            } else {
                otherMax = comboTotals.get(item.getId()).getMax();
            }
            int color;
            // Tint by largest share; for example, 0.5 gives meal_med. Exactly 0.66 is still
            // medium, and exactly 0.33 is low.
            if (otherMax > 0.66) {
                color = R.color.meal_high;
            } else if (otherMax > 0.33) {
                color = R.color.meal_med;
            } else {
                color = R.color.meal_low;
            }

            DrawableCompat.setTint(tlIcon, activity.getResources().getColor(color));
        }

        fodHold.trafficLightIcon.setImageDrawable(tlIcon);

        // The amount is always computed, but shown only while a nutrient filter is active; for
        // example, 2.46 is shown as "2.5".
        fodHold.amountText.setVisibility(component.getCompenent_id() != 0 ? View.VISIBLE : View.GONE);

        float amt = getComponentValue(item);
        fodHold.amountText.setText(String.format("%.1f", amt));
    }
    //endregion

    private void onItemClicked(FoodViewHolder h, View v) {
        SuggestionItem item = items.get(h.adapterPosition);
        if (item instanceof Food) {
            Food f = (Food) item;
            FoodDetailDialog mdd = FoodDetailDialog.newFoodInstanceWithListener(this, new Gson().toJson(f));
            if (!mdd.isAdded()) {
                AppUtils.showDialog(activity, mdd, "FoodDetailDialog");
            }
            setLoading(true);
        } else {
            Combo c = (Combo) item;
            if (comboTotals.containsKey(c.combo_created_on)) {
                FoodDetailDialog mdd = FoodDetailDialog.newComboInstanceWithListener(this, new Gson().toJson(c), new Gson().toJson(comboTotals.get(c.combo_created_on)));
                if (!mdd.isAdded()) {
                    AppUtils.showDialog(activity, mdd, "FoodDetailDialog");
                }
            }
        }
        AnalyticsLogger.logEvent("selected_food_from_searchlist");
        AnalyticsLogger.logEvent("opened_food_detail_dialog_from_food_search");
    }

    /**
     * Returns the cached foods unless the group id or component object changed since the last
     * query, or nothing is cached yet. Otherwise it builds a WHERE clause from display, group and
     * the nutrient range, and reads full Food rows.
     */
    private List<Food> queryFoods() {

        // Compares the component by reference, so passing a new FilterComponent always forces a
        // database query even with equal values.
        if (!((lastGroupId == groupId) && (lastComponent == component)) || foods == null) {
            lastGroupId = groupId;
            lastComponent = component;

            SQLiteDatabase db = database.getWritableDatabase();

            String query = String.format(" WHERE %s > 0", "display");

            if (groupId != -2) {
                // Group 13 is widened to food groups 13, 10 and 3; any other group other than -2
                // filters on its own id.
                if (groupId == 13) {
                    query += String.format(" AND %s IN (%s, %s, %s)", "fgid", 13, 10, 3);
                } else {
                    query += " AND " + "fgid" + " = " + groupId;
                }
            }
            if (component.getCompenent_id() != 0) {

                String colName = "";
                switch (component.getCompenent_id()) {
                    case 1:
                        colName += "xfruc";
                        break;
                    case 2:
                        colName += "lactose";
                        break;
                    case 3:
                        colName += "sorbitol";
                        break;
                    case 4:
                        colName += "inulin";
                        break;
                    case 6:
                        colName += "mannitol";
                        break;
                    case 7:
                        colName += "fos";
                        break;
                    case 8:
                        colName += "gos";
                        break;
                }
                // BETWEEN includes both bounds, so foods exactly at the component's min or max
                // value are kept.
                query += String.format(" AND %s BETWEEN %s AND %s", colName, component.getMin_value(), component.getMax_value());
            }

            Cursor data = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s%s",
                    "fid", "epoch_ms", "fgid", "display", "label", "sublabel", "nu_label", "svg_size", "svg_size_si", "svg_size_natural", "cals", "protein", "fat", "carbs", "xfruc", "lactose", "sorbitol", "mannitol", "inulin", "fos", "gos", "foods", query), null);

            List<Food> ret = new ArrayList<>();

            while (data.moveToNext()) {
                ret.add(new Food(
                        data.getInt(0),
                        data.getLong(1),
                        data.getInt(2),
                        data.getInt(3),
                        data.getString(4),
                        data.getString(5),
                        data.getString(6),
                        data.getInt(7),
                        data.getFloat(8),
                        data.getFloat(9),
                        data.getFloat(10),
                        data.getFloat(11),
                        data.getFloat(12),
                        data.getFloat(13),
                        data.getFloat(14),
                        data.getFloat(15),
                        data.getFloat(16),
                        data.getFloat(17),
                        data.getFloat(18),
                        data.getFloat(19),
                        data.getFloat(20)));
            }


            data.close();
            db.close();

            return ret;
        } else {
            return (List<Food>) foods;
        }
    }

    /**
     * Syncing currently means uploading unsent problem foods; a non-null callback's onComplete is
     * passed as the upload callback.
     */
    public void syncAll(SyncCallback callback) {
        uploadProblemFoods(callback == null ? null : callback::onComplete);
    }
}
