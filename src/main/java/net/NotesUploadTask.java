/*
 * Posts one map of note fields in the background, then parses the JSON reply on the main thread.
 * If the code is 'G' and the activity is still reachable, it marks NotesAdapter's rows uploaded
 * and shows a saved-note toast through ToastPresenter. 'F' and unknown codes are logged. A null
 * parse result skips the code check entirely. The callback, if present, gets the result last.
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
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.ui2.HostActivity;

import app.chart.ToastPresenter;
import app.data.NotesAdapter;
import app.data.UploadCallback;

public class NotesUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Weak, so the activity can be collected during the request; a late 'G' then leaves the rows
     * unmarked.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public NotesUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is sent.
        Map<String, String> data = params[0];
        // Empty after an IOException, which sends control to the blank-reply branch.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert Notes failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // True only after a 'G' reply with the activity still reachable.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                // Only JsonSyntaxException is caught here.
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonSyntaxException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting Notes!");
            }

            // When parsing fails or returns null, the switch is skipped and uploaded stays false.
            // A null returned without an exception logs nothing at all.
            if (resp != null)
            switch (resp.code) {
                case 'G':
                    // successfully inserted Notes entries to server
                    if (activityRef.get() != null) {
                        HostActivity activity = activityRef.get();
                        NotesAdapter db = new NotesAdapter(activity);
                        db.markAllUploaded();
                        // The text comes from the application context's resources, while the toast
                        // is shown on the held object. The cast requires that object to be an
                        // Activity at runtime.
                        new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_note_saved), Toast.LENGTH_SHORT).show((Activity) activity);

                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert Notes entries to server
                    Log.e("FM", "Server response indicates Notes were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting Notes!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting Notes, indicates server-side error!");
        }

        // Reached on every path through this method.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
