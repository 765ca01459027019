package sync;

import android.preference.PreferenceManager;

import com.prirovo.healthcare.CustomApplication;

/**
 * Asks for the user's data to be synced: the main screen syncs all data when it next resumes.
 */
public class SyncManager {

    public static void requestSync() {
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit()
                .putLong("Last Sync Time", 0L).apply();
    }
}
