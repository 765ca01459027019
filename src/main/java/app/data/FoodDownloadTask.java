/*
 * Downloads the food catalogue with one POST on a background thread and hands the parsed lists to
 * a listener on the main thread. The reply is read as JsonResponses.FoodsJSON: code 'J' carries
 * data, and its nine arrays and version go to onFoodsDownloaded; code 'K' is only logged. A failed
 * post sets failed, which shows a snackbar in the listener's prompt container when one exists. If
 * the listener has been collected by then, nothing happens.
 */
package app.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Combo;
import com.prirovo.healthcare.DataTypes.ComboContent;
import com.prirovo.healthcare.DataTypes.CustomFood;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.Recipe;
import com.prirovo.healthcare.DataTypes.RecipeContent;
import com.prirovo.healthcare.DataTypes.RecipeStep;
import com.prirovo.healthcare.DataTypes.RecipeTag;
import com.prirovo.healthcare.DataTypes.RecipeTagMap;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FoodDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * Held weakly; onPostExecute returns early once the listener has been collected.
     */
    private WeakReference<FoodDownloadListener> listenerRef;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes writes in the
     * background step visible to the main-thread callback.
     */
    private boolean failed = false;

    public interface FoodDownloadListener {
        View getPromptContainer();

        void onFoodsDownloaded(List<Food> builtIn, List<CustomFood> custom, List<Combo> combos, List<ComboContent> combo_contents,
                               List<Recipe> recipes, List<RecipeContent> recipe_contents, List<RecipeStep> recipe_steps,
                               List<RecipeTag> recipe_tags, List<RecipeTagMap> recipe_tag_map, int version);
    }

    public FoodDownloadTask(FoodDownloadListener listener, Context ctx) {
        super();
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        Map<String, String> map = maps[0];
        String jsonStr = "";

        try {
            jsonStr = AppUtils.httpPost(map);
        }
        catch(IOException io) {
            Log.e("FM", " !!! HTTP POST to download foods failed !!!");
            // Marks a network failure apart from a blank reply, since both leave the response as
            // an empty string.
            failed = true;
        }

        return jsonStr;
    }

    @Override
    protected void onPostExecute(String response) {
        FoodDownloadListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        // Checked first so that the empty string returned after a failure shows the snackbar
        // instead of reaching the blank-response log.
        if (failed) {
            if (listener.getPromptContainer() != null) {
                Snackbar.make(listener.getPromptContainer(), "Check your connection", Snackbar.LENGTH_LONG).show();
            }
        }
        else if (response.length() > 0) {
            Gson gson = new Gson();
            final JsonResponses.FoodsJSON json = gson.fromJson(response, JsonResponses.FoodsJSON.class);

            // Any code other than 'J' or 'K' falls through silently, with no callback and no log.
            if (json.code == 'J') {
                // send the new data to the listener
                List<Food> builtIn = Arrays.asList(json.built_in_foods);
                List<CustomFood> customFoods = Arrays.asList(json.custom_foods);
                List<Combo> combos = Arrays.asList(json.combos);
                List<ComboContent> comboContents = Arrays.asList(json.combo_contents);
                List<Recipe> recipes = Arrays.asList(json.recipes);
                List<RecipeContent> recipeContents = Arrays.asList(json.recipe_contents);
                List<RecipeStep> recipe_steps = Arrays.asList(json.recipe_steps);
                List<RecipeTag> recipe_tags = Arrays.asList(json.recipe_tags);
                List<RecipeTagMap> recipe_tag_map = Arrays.asList(json.recipe_tag_map);

                listener.onFoodsDownloaded(builtIn, customFoods, combos, comboContents, recipes, recipeContents, recipe_steps, recipe_tags, recipe_tag_map, json.version);

                Log.e("FM", "\u2665 Downloaded foods inserted, version = " + json.version);
            }
            else if (json.code == 'K') {
                Log.e("FM", "\u2665 No data to insert, version = " + json.version);
            }
        }
        else {
            Log.e("FM", "\u263B Blank response or Invalid JSON from server when downloading foods, indicates server-side error!");
        }
    }

}
