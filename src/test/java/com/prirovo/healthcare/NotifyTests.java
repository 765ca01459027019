package com.prirovo.healthcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import data.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the reminder and notification tests share: a logged-in user and the alarms the app has set. */
public final class NotifyTests {

    /**
     * Points the app at the server and stores a logged-in account (ann@example.com, uid 1) as signup does, on a
     * fresh database (the helper is a process singleton).
     */
    public static void logIn(BackendServer server) throws Exception {
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    public static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms set for a time of day, in minutes after midnight. */
    public static List<ScheduledAlarm> alarmsAt(int minutes) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() - AppUtils.startOfDay(alarm.getTriggerAtMs()) == minutes * 60000L) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Runs the main looper until at least count alarms are set (some are set once a server reply arrives). */
    public static int awaitAlarms(int count) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(alarmManager()).getScheduledAlarms().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(alarmManager()).getScheduledAlarms().size();
    }
}
