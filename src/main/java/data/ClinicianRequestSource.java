package data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The clinician requests (assigned tests with their preference values) as get_clinician_prefs.php
 * last returned them, kept in the preferences.
 */
public class ClinicianRequestSource {
    static final String REQUESTS_PREF = "clinician requests";

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
    }

    /**
     * Keeps a reply of the server; a reply that is no list of requests is ignored. Returns whether
     * it was kept.
     */
    public boolean save(String reply) {
        try {
            ClinicianRequest[] requests = new Gson().fromJson(reply, ClinicianRequest[].class);
            if (requests == null) {
                return false;
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            return false;
        }
        prefs().edit().putString(REQUESTS_PREF, reply).apply();
        return true;
    }

    public boolean hasRequests() {
        return prefs().contains(REQUESTS_PREF);
    }

    /**
     * The stored requests, newest first; empty before the first sync.
     */
    public List<ClinicianRequest> load() {
        String json = prefs().getString(REQUESTS_PREF, null);
        List<ClinicianRequest> requests = new ArrayList<>();
        if (json != null) {
            requests.addAll(Arrays.asList(new Gson().fromJson(json, ClinicianRequest[].class)));
        }
        requests.sort((a, b) -> Long.compare(b.getCreated_on(), a.getCreated_on()));
        return requests;
    }
}
