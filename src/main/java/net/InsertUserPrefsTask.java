/*
 * Runs one HTTP post of a preference map off the main thread and reads the JSON reply on the main
 * thread. doInBackground returns the raw body, or an empty string on IOException. onPostExecute
 * parses it into DefaultJSON and switches on its one-character code. Only a 'G' code with the
 * activity still reachable marks the preferences uploaded, and a non-null callback hears whether
 * that happened.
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

import app.data.UserPrefAdapter;
import app.data.UploadCallback;

/**
 * Posts pending user preference answers (insert_user_prefs). On a 'G' reply it marks the local
 * preferences uploaded while the host activity is alive, then tells the callback.
 */
public class InsertUserPrefsTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly so a pending post does not keep a finished activity alive; it is checked again
     * before the database is touched.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public InsertUserPrefsTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map given to execute is sent.
        Map<String, String> data = params[0];
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert user prefs failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // Stays false on every path except the 'G' one that reached the database, so the callback
        // reports false for network, parse and server failures alike.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Unparseable response from server when inserting user prefs!");
            }

            // A parse exception leaves resp null, which maps to '\0' and lands in the default
            // branch.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted user prefs to server
                    if (activityRef.get() != null) {
                        new UserPrefAdapter(activityRef.get()).markAllUploaded();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    Log.e("FM", "Server response indicates user prefs were not inserted!");
                    break;
                default:
                    Log.e("FM", "☻ Invalid response from server when inserting user prefs!");
                    break;
            }
        }
        else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting user prefs, indicates server-side error!");
        }

        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
