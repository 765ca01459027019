/*
 * Checks that the boot-completed broadcast makes the app schedule its daily reminders again. A
 * local backend is started and a user logged in before each test, then stopped after it. The test
 * counts alarms on the Robolectric shadow of the alarm manager before and after the broadcast.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bootArmsTheStoredRemindersAgain() {
        // After a reboot no alarm is set until the system's boot broadcast reaches the app.
        assertEquals(0, shadowOf(NotifyTests.alarmManager()).getScheduledAlarms().size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is handled through the main looper, so the looper must be idled before the
        // alarms are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, shadowOf(NotifyTests.alarmManager()).getScheduledAlarms().size());
        // Times are minutes after midnight: 420 is 07:00, 450 is 07:30, 750 is 12:30, 1050 is
        // 17:30 and 1200 is 20:00. Each must hold exactly one alarm, repeating every 86,400,000 ms
        // (one day).
        for (int minutes : new int[]{7 * 60, 7 * 60 + 30, 12 * 60 + 30, 17 * 60 + 30, 20 * 60}) {
            assertEquals(1, NotifyTests.alarmsAt(minutes).size());
            assertEquals(24 * 60 * 60 * 1000L, NotifyTests.alarmsAt(minutes).get(0).getIntervalMs());
        }
    }
}
