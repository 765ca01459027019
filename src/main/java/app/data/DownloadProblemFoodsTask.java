/*
 * Downloads problem-food rows from the server off the main thread and stores them locally.
 * doInBackground posts the first parameter map through AppUtils.httpPost and turns an IOException
 * into an empty string. onPostExecute runs on the main thread and treats only a body whose trimmed
 * text starts with "[" as data. It parses that body into ProblemFood objects with a hand-written
 * Gson deserializer and saves them through a FoodSearchAdapter bound to the host activity. Any
 * other body is only logged.
 */
package app.data;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.ProblemFood;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DownloadProblemFoodsTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * Activity whose database receives the rows; when it is null, the response is logged and
     * dropped.
     */
    HostActivity app;

    public DownloadProblemFoodsTask(HostActivity activity) {
        this.app = activity;
    }

    @Override
    protected String doInBackground(Map<String, String>... postData) {
        // Empty default so that a failed request still reaches onPostExecute, where it fails the
        // "[" check.
        String doResponse = "";
        try {
            // Only the first map passed to execute is sent.
            doResponse = AppUtils.httpPost(postData[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download problem foods data failed !!!");
        }
        return doResponse;
    }

    @Override
    protected void onPostExecute(String response) {
        // The prefix check keeps error text or an empty body away from Gson; for example "
        // [{...}]" passes after trimming, while "" and "error" do not.
        if (response.trim().startsWith("[") && app != null) {

            GsonBuilder declaredGson = new GsonBuilder().registerTypeAdapter(ProblemFood.class, new JsonDeserializer<ProblemFood>() {
                @Override
                public ProblemFood deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    JsonObject row = json.getAsJsonObject();
                    // created_on is read without a has() check, so every row is expected to carry
                    // it, whereas the four ids below fall back to -1 when absent.
                    long created_on = row.get("created_on").getAsLong();

                    int fid = -1;
                    if (row.has("fid")) {
                        fid = row.get("fid").getAsInt();
                    }

                    long meal_created_on = -1;
                    if (row.has("meal_created_on")) {
                        meal_created_on = row.get("meal_created_on").getAsLong();
                    }

                    long combo_created_on = -1;
                    if (row.has("combo_created_on")) {
                        combo_created_on = row.get("combo_created_on").getAsLong();
                    }

                    long custom_food_created_on = -1;
                    if (row.has("custom_food_created_on")) {
                        custom_food_created_on = row.get("custom_food_created_on").getAsLong();
                    }

                    // -1 when is_problem is null, else 1 for 't' and 0 otherwise
                    int is_problem = -1;
                    // The is_problem key must be present in each row; only a JSON null value is
                    // handled as a special case.
                    if (!row.get("is_problem").isJsonNull()) {
                        is_problem = row.get("is_problem").getAsCharacter() == 't' ? 1 : 0;
                    }

                    return new ProblemFood(created_on, fid, meal_created_on, combo_created_on, custom_food_created_on, is_problem);
                }
            });

            Gson finalBuild = declaredGson.create();
            ProblemFood[] problemFoodsD = finalBuild.fromJson(response, ProblemFood[].class);

            List<ProblemFood> problemFoods = Arrays.asList(problemFoodsD);

            FoodSearchAdapter adapter = new FoodSearchAdapter(app, false);
            // saveProblemFoods returns the number that the log line below reports.
            int psave = adapter.saveProblemFoods(problemFoods);

            Log.e("FM", "♥ Downloaded problem foods inserted ("+psave+")");

        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading problem foods, indicates server-side error!");
        }
    }
}
