/*
 * Posts one map of form fields to the server on a worker thread, then reads the reply on the main
 * thread as JSON with a one-character code. A 'G' reply marks the stored answers as uploaded
 * through AnswerRepository, but only if the hosting activity still exists. 'F', an unknown code,
 * unparsable text and an empty reply are only logged. At the end of onPostExecute the callback,
 * when one is given, learns whether the local rows were marked.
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

import app.data.AnswerRepository;
import app.data.UploadCallback;

public class AnswerUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly so a pending request does not keep the activity alive; if it has been collected
     * by the time the reply arrives, nothing is marked.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    /**
     * The callback may be null, and then no completion is reported.
     */
    public AnswerUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map passed to execute is sent, so execute needs at least one.
        Map<String, String> data = params[0];

        // Stays empty when the post throws, and onPostExecute then takes the blank-reply branch.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert answers entries failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // Stays false unless the reply is 'G' and the activity is still reachable, so a 'G' that
        // arrives after the activity is gone still reports false.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                // not JSON; handled below as an invalid response
            }

            // A null parse result becomes a space, which matches neither case and falls to
            // default.
            switch (resp == null ? ' ' : resp.code) {
                case 'G':
                    // successfully inserted answer entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        AnswerRepository db = new AnswerRepository(activity);
                        db.markAllUploaded();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert answer entries to server
                    Log.e("FM", "Server response indicates answer entries were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting answer entries!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting answer entries, indicates server-side error!");
        }

        // Reached on every path through this method, including blank and invalid replies.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
