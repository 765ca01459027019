/*
 * Posts one map of symptom-log fields in the background and, before sending, decides from the
 * posted text whether the entry is a poop entry. On the main thread it parses the JSON reply. A
 * 'G' reply with a live activity marks SymptomDao's rows uploaded and shows either the poop-saved
 * or the symptom-saved toast, depending on that earlier check. Other codes, unparsable text and an
 * empty reply are logged. The optional callback gets the result at the end.
 */
package net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.ui2.HostActivity;

import app.chart.ToastPresenter;
import app.data.SymptomDao;
import app.data.UploadCallback;

public class SymptomLogUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs those in that order for
     * one task, so the value read belongs to this task's own data.
     */
    private boolean isPoop;

    /**
     * isPoop is not set here; it is decided only once the data is seen.
     */
    public SymptomLogUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        Map<String, String> data = params[0];

        // Reset first, so a map without "post_data" gets the general symptom toast.
        isPoop = false;
        String post_data = data.get("post_data");
        if (post_data != null) {
            // the poop entry is marked by a fixed label creation timestamp
            int retPos = post_data.indexOf("symptom_label_created_on") + 26;
            String created = post_data.substring(retPos, retPos + 12);
            // Only an exact match with Symptom.POOP selects the poop toast.
            isPoop = (Long.parseLong(created) == Symptom.POOP);
        }

        // Stays empty if the post throws, which leads to the blank-reply branch.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert symptom log entries failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // True only on a 'G' reply while the activity is still reachable.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting symptom log entries!");
            }

            // The 0 literal makes this an int expression. A null reply gives 0, which matches
            // neither 'G' nor 'F' and falls to default.
            switch (resp != null ? resp.code : 0) {
                case 'G':
                    // successfully inserted symptom log entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        SymptomDao db = new SymptomDao(activity);
                        db.markAllUploaded();

                        // The message depends on what doInBackground found in the request, not on
                        // anything in the reply.
                        if (isPoop)
                            new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_poop_saved), Toast.LENGTH_SHORT).show((Activity) activity);
                        else
                            new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_symptom_saved), Toast.LENGTH_SHORT).show((Activity) activity);

                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert symptom log entries to server
                    Log.e("FM", "Server response indicates symptom log entries were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting symptom log entries!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting symptom log entries, indicates server-side error!");
        }

        // Reached on every path through this method.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
