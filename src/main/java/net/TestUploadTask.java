/*
 * Posts one map of fields in the background, then handles the JSON reply on the main thread in
 * terms of meals. On 'G', with the activity still alive, it marks MealDatabase's rows uploaded and
 * shows the meal-saved toast. A null parse skips the code check. 'F', unknown codes and an empty
 * reply are logged. The optional callback is told at the end whether the rows were marked.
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
import app.data.MealDatabase;
import app.data.UploadCallback;

public class TestUploadTask extends AsyncTask<Map<String, String>, Void, String> {
	/**
	 * Weak, so the pending request does not keep the activity alive; if it is gone when the reply
	 * comes, nothing is marked.
	 */
	private WeakReference<HostActivity> activityRef = null;
	private UploadCallback callback;

    public TestUploadTask(HostActivity activity, UploadCallback callback) {
    	activityRef = new WeakReference<HostActivity>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is posted, so execute needs at least one.
        Map<String, String> data = params[0];

    	// Stays empty if the post throws, which leads to the blank-reply log.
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
        // True only after a 'G' reply with the activity still reachable.
        boolean uploaded = false;

        if (msg.length() > 0) {
        	Gson gson = new Gson();
			DefaultJSON resp = null;
			try {
				resp = gson.fromJson(msg, DefaultJSON.class);
			}
			catch (JsonParseException e) {
				Log.e("FM", "☻ Invalid JSON from server when inserting meals!");
			}

			// A null result skips the switch, so uploaded stays false and only the catch, if it
			// ran, has logged anything.
			if (resp != null)
			switch (resp.code) {
			case 'G':
				//successfully inserted meal entries to server
				if(activityRef.get() != null) {
					HostActivity activity = activityRef.get();
					// The store is created from the activity for each reply; its rows are marked
					// only after the server answers 'G'.
					MealDatabase db = new MealDatabase(activity);
					db.markAllUploaded();
					// The text comes from the application context's resources; the cast requires
					// the held object to be an Activity.
					new ToastPresenter(CustomApplication.getAppContext().getString(R.string.toast_meal_saved), Toast.LENGTH_SHORT).show((Activity) activity);

                    uploaded = true;
				}
				break;
			case 'F':
				//failed to insert meal entries to server
				Log.e("FM", "Server response indicates meals were not inserted!");
				break;
			default:
				//unknown response code
				Log.e("FM", "☻ Invalid response from server when inserting meals!");
				break;
			}
        }
        else {
        	//blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting meals, indicates server-side error!");
        }

        // Reached on every path through this method.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
