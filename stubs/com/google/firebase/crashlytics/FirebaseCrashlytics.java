// Stand-in for Firebase Crashlytics (not served here): nothing is reported anywhere; recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recorded for user " + userId + (collectionEnabled ? "" : " (collection off)"), throwable);
    }

    public void setCustomKey(String key, int value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
