/*
 * Posts one map of challenge fields in the background, then parses the JSON reply on the main
 * thread and branches on its one-character code. A 'G' reply marks ChallengeStore's rows uploaded,
 * as long as the hosting activity has not been collected. Every other outcome is logged. The
 * optional callback receives the result once onPostExecute finishes.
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

import app.data.ChallengeStore;
import app.data.UploadCallback;

public class ChallengeUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly, so the activity can be collected while the request is in flight; in that case a
     * 'G' reply changes nothing locally.
     */
    private WeakReference<HostActivity> activityRef;
    private UploadCallback callback;

    public ChallengeUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is posted.
        Map<String, String> data = params[0];
        // Left empty on IOException, so onPostExecute logs it as a blank reply.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert challenges failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // Set only on the 'G' path with a live activity; for example, a 'G' after the activity is
        // gone still reports false.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting challenges!");
            }

            // A failed or null parse maps to '\0', which matches no case and is logged by default.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted challenge entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        // A fresh store is built from the activity for each reply.
                        ChallengeStore db = new ChallengeStore(activity);
                        db.markAllUploaded();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert challenge entries to server
                    Log.e("FM", "Server response indicates challenges were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting challenges!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting challenges, indicates server-side error!");
        }

        // Runs whatever the outcome, so a caller waiting on this upload always gets one answer per
        // reply.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
