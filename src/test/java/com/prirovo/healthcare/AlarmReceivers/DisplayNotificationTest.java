package com.prirovo.healthcare.AlarmReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DisplayNotificationTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        Context app = RuntimeEnvironment.getApplication();
        if (System.getProperty("logs") != null || true) {
            long now = System.currentTimeMillis();
            long today = AppUtils.startOfDay(now);
            new app.data.StressScoreAdapter(main, 1, now, today, 3f);
            new app.data.SleepScoreAdapter(main, 1, now, AppUtils.addDays(today, -1), 3f);
            app.data.MealDatabase meals = new app.data.MealDatabase(main);
            meals.insertMeal(new com.prirovo.healthcare.DataTypes.Meal(1, now - 600000, "Toast", ""), false);
            meals.insertMealLog(new com.prirovo.healthcare.DataTypes.MealLog(1, now - 600000, now, now - 600000, "", ""), false);
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent in = shadowOf(a.operation).getSavedIntent();
            System.out.println("firing " + new java.util.Date(a.getTriggerAtMs()) + " " + in.getIntExtra("notification id", -5));
            shadowOf(am).fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(" notifications " + shadowOf(nm).getAllNotifications().size());
        }
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("N " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " -> " + shadowOf(n.contentIntent).getSavedIntents().length + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
    }
}
