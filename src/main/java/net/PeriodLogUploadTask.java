/*
 * Posts one map of period-log fields in the background and handles the JSON reply on the main
 * thread, with no caller callback. On 'G', if the activity still exists, PeriodLogAdapter's rows
 * are marked uploaded and a saved-period toast is shown. A reply that fails to parse ends handling
 * right away. A null parse, 'F' and unknown codes are logged through the switch.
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
import app.data.PeriodLogAdapter;

public class PeriodLogUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * The only state. There is no callback, so the outcome is visible only in the store and the
     * toast.
     */
    private WeakReference<HostActivity> activityRef = null;

    public PeriodLogUploadTask(HostActivity activity) {
        // Held weakly so the request does not keep the activity alive.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map passed to execute is posted.
        Map<String, String> data = params[0];

        // Stays empty if the post throws, which leads to the blank-reply log.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert period log entries failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        if (msg.length() > 0) {
            Gson gson = new Gson();
            // Not initialised here because the catch returns, so it is always assigned whenever
            // the switch is reached.
            DefaultJSON resp;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                // Logs the exception itself and returns, so a malformed reply skips the switch and
                // its default log.
                Log.e("FM", "☻ Invalid JSON from server when inserting period log entries!", e);
                return;
            }

            // Gson can still return null without throwing. That maps to '\0', and the default
            // branch logs it.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted period log entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        PeriodLogAdapter db = new PeriodLogAdapter(activity);
                        db.markAllUploaded();
                        // Shown only when the activity is still reachable; the cast requires it to
                        // be an Activity.
                        new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_period_saved), Toast.LENGTH_SHORT).show((Activity) activity);
                    }
                    break;
                case 'F':
                    // failed to insert period log entries to server
                    Log.e("FM", "Server response indicates period log entries were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting period log entries!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting period log entries, indicates server-side error!");
        }
    }
}
