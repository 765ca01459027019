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

import v5.f_2;
import v5.g_2;
import v5.i_2;

public class DownloadProblemFoodsTask extends AsyncTask<Map<String, String>, Void, String> {

    HostActivity app;

    public DownloadProblemFoodsTask(HostActivity activity) {
        this.app = activity;
    }

    @Override
    protected String doInBackground(Map<String, String>... postData) {
        String doResponse = "";
        try {
            doResponse = AppUtils.httpPost(postData[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download problem foods data failed !!!");
        }
        return doResponse;
    }

    @Override
    protected void onPostExecute(String response) {
        if (response.length() > 0 && app != null) {

            GsonBuilder declaredGson = new GsonBuilder().registerTypeAdapter(ProblemFood.class, new JsonDeserializer<ProblemFood>() {
                @Override
                public ProblemFood deserialize(g_2 json, Type typeOfT, f_2 context) throws JsonParseException {
                    i_2 row = json.l();
                    long created_on = row.C("created_on").n();

                    int fid = -1;
                    if (row.D("fid")) {
                        fid = row.C("fid").h();
                    }

                    long meal_created_on = -1;
                    if (row.D("meal_created_on")) {
                        meal_created_on = row.C("meal_created_on").n();
                    }

                    long combo_created_on = -1;
                    if (row.D("combo_created_on")) {
                        combo_created_on = row.C("combo_created_on").n();
                    }

                    long custom_food_created_on = -1;
                    if (row.D("custom_food_created_on")) {
                        custom_food_created_on = row.C("custom_food_created_on").n();
                    }

                    // -1 when is_problem is null, else 1 for 't' and 0 otherwise
                    int is_problem = -1;
                    if (!row.C("is_problem").s()) {
                        is_problem = row.C("is_problem").b() == 't' ? 1 : 0;
                    }

                    return new ProblemFood(created_on, fid, meal_created_on, combo_created_on, custom_food_created_on, is_problem);
                }
            });

            Gson finalBuild = declaredGson.create();
            ProblemFood[] problemFoodsD = finalBuild.fromJson(response, ProblemFood[].class);

            List<ProblemFood> problemFoods = Arrays.asList(problemFoodsD);

            FoodSearchAdapter adapter = new FoodSearchAdapter(app, false);
            int psave = adapter.saveProblemFoods(problemFoods);

            Log.e("FM", "♥ Downloaded problem foods inserted ("+psave+")");

        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading problem foods, indicates server-side error!");
        }
    }
}
