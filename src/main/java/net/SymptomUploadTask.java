/*
 * Posts one map of symptom fields in the background, then parses the JSON reply on the main
 * thread. A 'G' reply with the activity still alive marks SymptomAdapter's rows uploaded and shows
 * a fixed "Symptom Added" toast. A null parse skips the code check. 'F', unknown codes and an
 * empty reply are logged. The callback, if any, learns the result last.
 */
package net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.ui2.HostActivity;

import app.data.SymptomAdapter;
import app.data.UploadCallback;

public class SymptomUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Weak, so a collected activity turns a 'G' into no local change and a false report.
     */
    private WeakReference<HostActivity> activityRef = null;
    private UploadCallback callback;

    public SymptomUploadTask(HostActivity activity, UploadCallback callback) {
        activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map passed to execute is sent.
        Map<String, String> data = params[0];

        // An IOException leaves this empty, so the blank-reply branch logs it.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert symptoms failed !!!");
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(String msg) {
        // Set only on the 'G' path with a reachable activity.
        boolean uploaded = false;

        if (msg.length() > 0) {
        	Gson gson = new Gson();
			DefaultJSON resp = null;
			try {
				resp = gson.fromJson(msg, DefaultJSON.class);
			} catch (JsonParseException e) {
				Log.e("FM", "☻ Invalid JSON from server when inserting symptoms!");
			}

			// A null result, whether from a parse error or from Gson itself, skips the switch and
			// leaves uploaded false.
			if (resp != null) switch (resp.code) {
			case 'G':
				//successfully inserted symptom entries to server
				if(activityRef.get() != null) {
					HostActivity activity = activityRef.get();
					// The adapter is built with -1 passed as given.
					SymptomAdapter db = new SymptomAdapter(activity, -1);
					db.markAllUploaded();
					// Uses a literal string with Toast directly, instead of a resource with
					// ToastPresenter; the cast requires an Activity.
					Toast.makeText((Activity) activity, "Symptom Added", Toast.LENGTH_SHORT).show();

                    uploaded = true;
				}
				break;
			case 'F':
				//failed to insert symptom entries to server
				Log.e("FM", "Server response indicates symptoms were not inserted!");
				break;
			default:
				//unknown response code
				Log.e("FM", "☻ Invalid response from server when inserting symptoms!");
				break;
			}
        }
        else {
        	//blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting symptoms, indicates server-side error!");
        }

        // Runs on every path, so each reply yields one report.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
