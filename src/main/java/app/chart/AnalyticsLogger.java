/*
 * Static wrapper that sends events and a numeric user id to Firebase Analytics through one shared
 * instance. init must run before any other method, because every method reads that field.
 * Exceptions from event logging are recorded to Crashlytics instead of being thrown.
 */
package app.chart;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger {
    private static FirebaseAnalytics analytics;
    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }
    public static void logIdEvent(int eventId) {
          // The int id is sent as its decimal string, so 42 becomes "42".
          analytics.setUserId(eventId+"");
    }
    public static void logEvent(String eventName) {
        try {
            logEventWithParams(eventName, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public static void log(String eventName) {
        logEvent(eventName);
    }
    public static void logEventWithParams(String eventName, Bundle parameters) {
        try {
        analytics.logEvent(eventName, parameters);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
