/*
 * Posts the caller's parameters on a background thread. On the main thread, it parses the reply as
 * a JSON array of UserPref and saves it through UserPrefAdapter, using the listener as the
 * adapter's HostActivity. onDataLoaded runs only when the adapter reports at least one saved
 * preference. Blank and unreadable replies are only logged.
 */
package sync;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.UserPref;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.data.UserPrefAdapter;
import app.ui2.HostActivity;

/**
 * Downloads the user's preference answers (get_user_prefs) and stores them as uploaded.
 */
public class UserPrefsDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private Listener listener;

    public UserPrefsDownloadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // An IOException leaves this empty, which is handled below the same way as a blank server
        // reply.
        String response = "";
        try {
            response = AppUtils.postData(params[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download user prefs failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        UserPref[] parsed = null;
        // Only a non-empty body is parsed. A literal JSON null also parses to null and lands in
        // the error branch.
        if (result.length() > 0) {
            try {
                parsed = new Gson().fromJson(result, UserPref[].class);
            } catch (JsonParseException e) {
                parsed = null;
            }
        }
        if (parsed != null && listener != null) {
            List<UserPref> prefs = Arrays.asList(parsed);
            // The listener must also be a HostActivity, or this cast throws. The count is whatever
            // number of saved prefs the adapter reports.
            int count = new UserPrefAdapter((HostActivity) listener).saveUploadedPrefs(prefs);
            if (count > 0) {
                listener.onDataLoaded();
            }
            Log.e("FM", "♥ Downloaded user prefs inserted (" + count + ")");
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading user prefs, indicates server-side error!");
        }
    }

    public interface Listener {
        void onDataLoaded();
    }
}
