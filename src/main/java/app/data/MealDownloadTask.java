/*
 * Downloads meal data in the background with an HTTP POST, then, on the main thread, parses the
 * JSON reply with Gson into meals, meal contents and meal logs. These are stored through
 * MealDatabase, and the listener is told when rows were added. The listener also serves as the
 * HostActivity handed to MealDatabase, so it must be a HostActivity.
 */
package app.data;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

public class MealDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    public interface DownloadListener {
        void onDownloadFinished();
    }

    private DownloadListener listener;

    public MealDownloadTask(DownloadListener listener) { this.listener = listener; }

    @Override
    protected String doInBackground(Map<String, String>... maps) {
        // Only the first map passed to execute is used as the POST parameters.
        Map<String, String> postParams = maps[0];
        try {
            return AppUtils.httpPost(postParams);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download meal data failed !!!");
            // An empty string marks the failure for onPostExecute, which then skips parsing and
            // only logs.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Nothing is parsed or stored without a listener, because the listener is also cast to
        // HostActivity to open the database.
        if (response.length() > 0 && listener != null) {
            JsonResponses.MealsJSON meals;
            try {
                meals = new Gson().fromJson(response, JsonResponses.MealsJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading meals, indicates server-side error!");
                return;
            }
            List meal_list = Arrays.asList(meals.meals);
            List mealContent_list = Arrays.asList(meals.meal_contents);
            List mealLog_list = Arrays.asList(meals.meal_logs);
            MealDatabase repository = new MealDatabase((HostActivity) listener);
            int insertCount = repository.insertAll(meal_list, mealContent_list, mealLog_list);
            // The callback fires only when insertCount is positive, so a reply that adds no rows
            // produces no notification.
            if (insertCount > 0) listener.onDownloadFinished();

            Log.e("FM", "♥ Downloaded meals inserted (" + insertCount + ")");
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading meals, indicates server-side error!");
        }
    }
}
