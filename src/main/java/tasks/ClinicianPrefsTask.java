/*
 * Fetches the clinician's requests in the background and hands the raw reply to
 * ClinicianRequestSource to save. When the save succeeds, the ClinicalFlowActivity is recreated so
 * its screens are rebuilt from the saved requests.
 */
package tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.ClinicalFlowActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import com.prirovo.healthcare.AppUtils;

import data.ClinicianRequestSource;

/**
 * Downloads the clinician's requests for the patient (get_clinician_prefs) and keeps them; the
 * clinical flow works out its step from them and is drawn again.
 */
public class ClinicianPrefsTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * Held weakly so the activity can be collected while the request is in flight. It may be gone
     * by the time the reply arrives.
     */
    private final WeakReference<ClinicalFlowActivity> activity;

    public ClinicianPrefsTask(ClinicalFlowActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        String response = "";
        try {
            response = AppUtils.postData(params[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download clinician prefs failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // save is tried only on a non-empty reply. A false result from it is logged the same way
        // as a blank reply.
        if (result.length() > 0 && new ClinicianRequestSource().save(result)) {
            Log.d("FM", "♥ Downloaded clinician prefs");
            ClinicalFlowActivity flow = activity.get();
            // An activity that has been collected or is finishing is not recreated.
            if (flow != null && !flow.isFinishing()) {
                flow.recreate();
            }
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading clinician prefs");
        }
    }
}
