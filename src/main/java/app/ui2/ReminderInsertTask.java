/*
 * Uploads reminder data in the background and handles the server's answer on the UI thread.
 * doInBackground posts the first parameter map over HTTP and returns the body, or an empty string
 * on an I/O failure. onPostExecute parses the body as JSON. On code 'G' it marks the user's queued
 * reminders as uploaded and either shows a toast or leaves reporting to the listener. Any listener
 * is told the outcome after every run, whichever branch was taken.
 */
package app.ui2;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.data.ReminderAdapter;
import app.data.UploadCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ReminderInsertTask extends AsyncTask<Map<String, String>, Void, String> {

    /**
     * A weak reference lets the activity be collected while the request is still running. If that
     * happens, the upload is reported as unsuccessful.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback resultListener = null;

    public ReminderInsertTask(HostActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public ReminderInsertTask(HostActivity activity, UploadCallback listener) {
        activityRef = new WeakReference<>(activity);
        resultListener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is posted. Any further maps passed to execute are ignored.
        Map<String, String> requestParams = params[0];

        // The empty default flows into the blank-response branch in onPostExecute when the POST
        // fails.
        String response = "";
        try {
            response = AppUtils.httpPost(requestParams);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert reminders failed !!!");
        }
        return response;
    }


    @Override
    protected void onPostExecute(String results)
    {
        boolean success = false;

        if(results.length() > 0) {
            Gson g = new Gson();
            JsonResponses.DefaultJSON json = null;
            try {
                // When parsing fails, json stays null and the code falls through to the
                // invalid-response log.
                json = g.fromJson(results, JsonResponses.DefaultJSON.class);
            } catch (JsonParseException e) {
                Log.e("FM", "Could not parse server response when inserting reminders");
            }

            // The response code is compared as a single char. 'G' is taken as accepted and 'F' as
            // rejected.
            if(json != null && json.code == 'G') {

                // If the activity is gone, the reminders are not marked uploaded and success stays
                // false, even though the server accepted them.
                if (activityRef.get() != null) {
                    HostActivity activity = activityRef.get();

                    ReminderAdapter reminderQueue = new ReminderAdapter(activity.getApplicationContext(), activity.getUserId());
                    reminderQueue.markAllUploaded();

                    // The toast appears only when there is no listener. A listener is expected to
                    // give its own feedback from the success flag.
                    if(resultListener == null)
                        Toast.makeText(activity.getApplicationContext(), R.string.toast_reminders_saved, Toast.LENGTH_SHORT).show();

                    success = true;
                }

            }
            else if(json != null && json.code == 'F'){

                Log.e("FM", "Server response indicates reminders were not inserted!");
            }
            else {
                Log.e("FM", "\u263b Invalid response from server when inserting reminders!");
            }

        } else {
            Log.e("FM", "\u263b Blank response or Invalid JSON from server when inserting reminders, could be a server-side error, or there could be no reminders to insert!");
        }


        if(resultListener != null){
            resultListener.onUploadFinished(success);
        }
    }
}
