/*
 * Posts one map of breath test data in the background and handles the server's reply on the main
 * thread. The body comes back as a string, empty when the post fails with IOException. It is
 * parsed into DefaultJSON, and its code decides the outcome. On 'G', and only while the host
 * activity is still reachable, BreathTestRepository marks the local tests uploaded; a non-null
 * callback then hears the result on every path.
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

import app.data.BreathTestRepository;
import app.data.UploadCallback;

/**
 * Posts breath tests with their meta data, readings and triggers (insert_all_test_data). A 'G'
 * reply marks the local test rows uploaded (readings follow their test's flag).
 */
public class UploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly so the background post does not keep the activity alive; the reference may be
     * cleared by the time the reply arrives.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public UploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        Map<String, String> data = params[0];
        // An IOException leaves this empty, which onPostExecute handles as a blank reply.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "Could not parse server response when inserting tests", e);
            }

            // An unparsed reply maps to a space, which matches no case, so it is logged as
            // invalid.
            switch (resp != null ? resp.code : ' ') {
                case 'G':
                    // successfully inserted test data to server
                    if (activityRef.get() != null) {
                        new BreathTestRepository(activityRef.get()).markAllUploaded();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    Log.e("FM", "Server response indicates tests were not inserted!");
                    break;
                default:
                    Log.e("FM", "☻ Invalid response from server when inserting tests!");
                    break;
            }
        }
        else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting tests, indicates server-side error!");
        }

        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
