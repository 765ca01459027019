/*
 * Posts the request off the main thread, then parses the reply into a PlanJSON, reading its
 * boolean fields through a custom deserializer. The active days and plan states are stored
 * together through PlanDataStore. The listener must also be the HostActivity the store needs.
 * onDataSynced fires only when the store reports a positive count.
 */
package sync;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.PlanJSON;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import app.data.PlanDataStore;
import app.ui2.HostActivity;

/**
 * Downloads the user's plan progress days and plan states (get_plan_progress) and stores them as
 * uploaded. The server writes the state flags as "t"/"f".
 */
public class PlanProgressDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private Listener listener;

    public PlanProgressDownloadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        String response = "";
        try {
            response = AppUtils.postData(params[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download plan progress failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty reply, which is also what a failed POST leaves, skips parsing, and so does a
        // missing listener.
        if (result.length() > 0 && listener != null) {
            // Maps "t" and "true" to true and any other string, such as "f", to false.
            JsonDeserializer<Boolean> flag = (json, type, context) -> {
                String s = json.getAsString();
                return s.equals("t") || s.equals("true");
            };
            // The deserializer is registered for the primitive boolean type only, so it applies to
            // primitive boolean fields and not to boxed Boolean ones.
            Gson gson = new GsonBuilder().registerTypeAdapter(boolean.class, flag).create();
            PlanJSON plan;
            try {
                plan = gson.fromJson(result, PlanJSON.class);
            } catch (JsonParseException e) {
                plan = null;
            }
            // Both arrays are required: a reply missing either one is rejected whole rather than
            // stored in part.
            if (plan == null || plan.plan_active_days == null || plan.plan_state == null) {
                Log.e("FM", "☻ Invalid JSON from server when downloading plan progress!");
                return;
            }
            // Throws ClassCastException if the listener is not also a HostActivity. A count of
            // zero leaves the listener uncalled.
            int count = new PlanDataStore((HostActivity) listener).insertProgressAndStates(
                    Arrays.asList(plan.plan_active_days), Arrays.asList(plan.plan_state));
            if (count > 0) {
                listener.onDataSynced();
            }
            Log.e("FM", "♥ Downloaded plan progress inserted (" + count + ")");
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading plan progress, indicates server-side error!");
        }
    }

    public interface Listener {
        void onDataSynced();
    }
}
