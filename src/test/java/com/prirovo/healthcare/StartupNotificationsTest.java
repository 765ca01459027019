/*
 * Checks that starting the main screen twice leaves exactly one one-off "we miss you" alarm, due a
 * week after a start, with one COME_BACK row in the notification store. Firing that alarm posts
 * the notification with the matching title and deletes its row. setUp logs the user in against a
 * fresh backend through NotifyTests.logIn, and the alarm manager is read through
 * NotifyTests.alarmManager().
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.data.NotificationAdapter;
import backend.BackendServer;

import com.prirovo.healthcare.DataTypes.NotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupNotificationsTest {
    /**
     * 7 days in milliseconds, 604,800,000.
     */
    private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
    private BackendServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The one-off alarms (reminders repeat). */
    private static List<ScheduledAlarm> oneOffAlarms() {
        List<ScheduledAlarm> alarms = shadowOf(NotifyTests.alarmManager()).getScheduledAlarms();
        // Repeating alarms have a nonzero interval, so dropping them keeps only one-off alarms
        // such as the come-back one.
        alarms.removeIf(alarm -> alarm.getIntervalMs() != 0);
        return alarms;
    }

    @Test
    public void eachStartMovesTheWeMissYouNotificationAWeekAhead() throws Exception {
        // Taken before both starts, so the trigger time must fall between a week after this moment
        // and a week after the check.
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> comeBack = oneOffAlarms();
        // Two starts still leave one alarm, so the second start moves the alarm instead of adding
        // a second one.
        assertEquals(1, comeBack.size());
        assertTrue(comeBack.get(0).getTriggerAtMs() >= before + WEEK);
        assertTrue(comeBack.get(0).getTriggerAtMs() <= System.currentTimeMillis() + WEEK);
        assertEquals(1, new NotificationAdapter(RuntimeEnvironment.getApplication()).getIdsByType(NotificationType.COME_BACK).size());

        // Firing delivers the alarm's intent, and idling then runs the work it posts to the main
        // looper.
        shadowOf(NotifyTests.alarmManager()).fireAlarm(comeBack.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) takes the first posted notification, which here can only come from the fired
        // alarm.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title_we_miss_you),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // It shows once: its exit deletes it.
        assertTrue(new NotificationAdapter(RuntimeEnvironment.getApplication()).getIdsByType(NotificationType.COME_BACK).isEmpty());
    }
}
