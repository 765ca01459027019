/*
 * Tests the app's reminder alarms by firing them the way the alarm manager would, then inspecting
 * the notifications they post. MainActivity's start arms the alarms, and NotifyTests supplies the
 * login, the alarm lookup by minute of the day, and the wait for alarms. The tests cover three
 * cases: a reminder that opens the sleep log, reminders that stay silent once their log exists,
 * and a notification with no screen that does not block later ones.
 */
package com.prirovo.healthcare.AlarmReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.data.MealDatabase;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import backend.BackendServer;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.NotifyTests;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DisplayNotificationTest {
    private BackendServer server;
    /**
     * The shadow of this service records every posted notification, which is what the tests count
     * and inspect.
     */
    private NotificationManager notifications;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server on a free port, and NotifyTests.logIn is handed that
        // server before the app starts.
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start downloads the user's reminders and arms the five defaults, and the notifications it sets itself. */
    private void start(int alarms) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The number awaitAlarms reports must match exactly, so one alarm too many or too few
        // fails the test.
        assertEquals(alarms, NotifyTests.awaitAlarms(alarms));
    }

    /** Fires the alarm set for a time of day, as the alarm manager would. */
    private void fire(int minutes) {
        // Fires the first alarm set for that minute of the day; get(0) throws if none is set. The
        // idle that follows runs the receiver's work on the main looper before any assertion.
        shadowOf(NotifyTests.alarmManager()).fireAlarm(NotifyTests.alarmsAt(minutes).get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepReminderAlarmPostsANotificationThatOpensTheSleepLog() throws Exception {
        start(6);
        // 7 × 60 = 420 minutes, the alarm set for 07:00.
        fire(7 * 60);

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_title_log_sleep),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The last intent the PendingIntent holds is the one a tap brings to the front, so that is
        // the one whose target and extra are checked.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        Intent target = tap[tap.length - 1];
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("SleepLogFragment", target.getStringExtra("frag to load"));
        // A daily reminder stays armed for the next day.
        assertEquals(1, NotifyTests.alarmsAt(7 * 60).size());

        // Starting MainActivity with the notification's intent does what a tap would, and shows
        // that the "frag to load" extra leads to the log menu sheet.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, target).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("LogMenuSheet"));
    }

    @Test
    public void remindersStaySilentWhenTheirLogIsThere() throws Exception {
        start(6);
        long now = System.currentTimeMillis();
        // Sleep is stored for the day before today, stress for today, and the meal 600000 ms (ten
        // minutes) before now.
        long today = AppUtils.startOfDay(now);
        // As the log screens store them: last night's sleep, today's stress, a meal eaten ten minutes ago.
        new SleepScoreAdapter(main, 1, now, AppUtils.addDays(today, -1), 4f);
        new StressScoreAdapter(main, 1, now, today, 2f);
        MealDatabase meals = new MealDatabase(main);
        meals.insertMeal(new Meal(1, now - 600000, "Toast", ""), false);
        meals.insertMealLog(new MealLog(1, now - 600000, now, now - 600000, "", ""), false);

        // The three reminders at 07:00, 20:00 and 12:30 (750 minutes) each find their log already
        // present.
        fire(7 * 60);
        fire(20 * 60);
        fire(12 * 60 + 30);

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Even a reminder that stayed silent remains armed for the next day.
        assertEquals(1, NotifyTests.alarmsAt(20 * 60).size());
    }

    @Test
    public void aShownNotificationWithoutScreenDoesNotStopLaterOnes() throws Exception {
        // With an organisation set, the start arms two more alarms than the six of a plain
        // account, eight in all.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppUtils.ORGANIZATION_PREF, "Johns Hopkins Medicine").commit();
        // The study's questionnaire and poop-log notifications (the latter opens no screen) beside the stress reminder.
        start(8);
        // Every alarm set for 20:00 is fired, with an idle after each, so each receiver finishes
        // before the next one fires.
        for (ScheduledAlarm alarm : NotifyTests.alarmsAt(20 * 60)) {
            shadowOf(NotifyTests.alarmManager()).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());

        // The 07:00 reminder still posts its own notification after the three from 20:00, bringing
        // the count to four.
        fire(7 * 60);
        assertEquals(4, shadowOf(notifications).getAllNotifications().size());
    }
}
