/*
 * Posts one map of sleep-score fields in the background, then parses the JSON reply on the main
 * thread. On 'G', with the activity still present, it marks SleepScoreAdapter's rows uploaded and
 * shows a saved-sleep toast. A reply that fails to parse reports false to the callback and stops.
 * Null, 'F', unknown and empty replies go through the final report.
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
import app.data.SleepScoreAdapter;
import app.data.UploadCallback;

public class SleepScoreUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Weak, so the activity is not kept alive by the pending request.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public SleepScoreUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map passed to execute is sent.
        Map<String, String> data = params[0];
        // Empty when the post throws, which leads to the blank-reply branch.
        String result = "";

        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert SleepScores failed !!!");
        }

        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // True only when the reply is 'G' and the activity is still reachable.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            // Left unassigned here because the catch returns, so every path that reaches the
            // switch has set it.
            DefaultJSON resp;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting SleepScores!");
                // The early return below skips the final report, so failure is reported here.
                // Without it, a caller waiting on this upload would never hear back.
                if (callback != null)
                    callback.onUploadFinished(false);
                return;
            }

            // Gson may still return null without throwing. That maps to '\0' and lands in default.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted sleep entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        SleepScoreAdapter db = new SleepScoreAdapter(activity);
                        db.markAllUploaded();
                        // The cast requires the held object to be an Activity at runtime.
                        new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_sleep_saved), Toast.LENGTH_SHORT).show((Activity) activity);

                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert sleep entries to server
                    Log.e("FM", "Server response indicates SleepScores were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting SleepScores!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting SleepScores, indicates server-side error!");
        }

        // Reached on every path except the parse-error return, which reports on its own.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
