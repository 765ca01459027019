/*
 * Posts one map of stress-score fields in the background, then turns the reply into a parsed
 * response or null on the main thread. A 'G' code, while the activity is still reachable, marks
 * StressScoreAdapter's rows uploaded and shows a saved-stress toast. 'F' and unknown codes are
 * logged in the switch. Empty text, malformed JSON and a null parse all share the single else
 * branch. The callback, if set, receives the result last.
 */
package net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.ui2.HostActivity;

import app.chart.ToastPresenter;
import app.data.StressScoreAdapter;
import app.data.UploadCallback;

public class StressScoreUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly, so a late 'G' reply after the activity is gone leaves the rows unmarked.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public StressScoreUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is posted.
        Map<String, String> data = params[0];
        // Stays empty on IOException, and that is later handled as a null response.
        String result = "";

        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert StressScores failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // Becomes true only inside the 'G' case with a live activity.
        boolean uploaded = false;

        // Empty text skips parsing. Both empty and malformed replies yield null, which is why the
        // else message covers both.
        DefaultJSON resp = msg.length() > 0 ? parseResponse(msg) : null;
        if (resp != null) {
            switch (resp.code) {
                case 'G':
                    // successfully inserted stress entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        StressScoreAdapter db = new StressScoreAdapter(activity);
                        db.markAllUploaded();
                        // The text comes from the application context; the cast requires the held
                        // object to be an Activity.
                        new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_stress_saved), Toast.LENGTH_SHORT).show((Activity) activity);

                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert stress entries to server
                    Log.e("FM", "Server response indicates StressScores were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting StressScores!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting StressScores, indicates server-side error!");
        }

        // Runs on every path, so each reply gives one report.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }

    /**
     * Returns null instead of throwing. Gson may also return null without throwing, and the caller
     * treats both the same.
     */
    private static DefaultJSON parseResponse(String msg) {
        try {
            return new Gson().fromJson(msg, DefaultJSON.class);
        }
        catch (JsonParseException e) {
            return null;
        }
    }
}
