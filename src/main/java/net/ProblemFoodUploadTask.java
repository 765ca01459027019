/*
 * Posts one map of problem-food fields in the background, then parses the JSON reply on the main
 * thread. A 'G' reply, with the activity still alive, flags the problem foods as uploaded through
 * FoodSearchAdapter. 'F', unknown codes, unparsable text and an empty reply are only logged. The
 * optional callback is told at the end whether that flagging happened.
 */
package net;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.ui2.HostActivity;

import app.data.FoodSearchAdapter;
import app.data.UploadCallback;

public class ProblemFoodUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Weak, so a collected activity turns a 'G' reply into no local change and a false report.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public ProblemFoodUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only params[0] is posted.
        Map<String, String> data = params[0];

        // An IOException leaves this empty, and the empty reply is then logged as a server-side
        // error.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert problem food entries failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // Remains false on every path except 'G' with a live activity.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting problem food entries!");
            }

            // A null reply becomes '\0', which matches no case and falls to default.
            switch (resp != null ? resp.code : '\0') {
                case 'G':
                    // successfully inserted food entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        // The adapter is built with false passed as given. The marking call is the
                        // problem-food-specific one, not the markAllUploaded used by the other
                        // tasks here.
                        FoodSearchAdapter db = new FoodSearchAdapter(activity, false);
                        db.markProblemFoodsUploaded();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert food entries to server
                    Log.e("FM", "Server response indicates problem food entries were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting problem food entries!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting problem food entries, indicates server-side error!");
        }

        // Runs on every path, so the caller gets one report per reply.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
