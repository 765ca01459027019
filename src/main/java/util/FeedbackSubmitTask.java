/*
 * Posts one food scanner feedback object to the server off the main thread and logs whether it was
 * saved. doInBackground builds the form from the stored credentials and the first argument,
 * serialized with FoodSearchTask's prediction Gson, and posts it with AppUtils.postData.
 * onPostExecute reads the reply as DefaultJSON, where code 'G' means saved.
 */
package util;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's feedback on a food scanner result (a PredictionFeedbackReply, or a
 * PredictionErrorReply when no food was found) to the server as post_data.
 */
public class FeedbackSubmitTask extends AsyncTask<Object, Void, String> {

    @Override
    protected String doInBackground(Object... replies) {
        Map<String, String> data = new HashMap<>();
        data.put("script_name", "insert_food_scanner_feedback.php");
        data.put("user_email", AppUtils.getUserEmail());
        data.put("user_password", AppUtils.getUserPassword());
        data.put("post_data", FoodSearchTask.predictionGson().toJson(replies[0]));
        // The empty default is what a failed post returns, so onPostExecute skips it without
        // logging a reply.
        String result = "";
        try {
            result = AppUtils.postData(data);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to send food scanner feedback failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        // Gson signals text that is not JSON with a RuntimeException, caught here so a malformed
        // reply is only logged.
        try {
            DefaultJSON resp = new Gson().fromJson(msg, DefaultJSON.class);
            if (resp != null && resp.code == 'G') {
                Log.d("FM", "Food scanner feedback saved");
            } else {
                Log.e("FM", "Server response indicates food scanner feedback was not saved!");
            }
        } catch (RuntimeException e) {
            Log.e("FM", "Food scanner feedback: unreadable reply " + msg);
        }
    }
}
