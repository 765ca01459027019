package com.prirovo.healthcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** The alarms the app has set, as Robolectric's alarm manager holds them. */
public final class Alarms {

    public static AlarmManager manager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms set for a time of day, in minutes after midnight. */
    public static List<ScheduledAlarm> at(int minutes) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(manager()).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() - AppUtils.startOfDay(alarm.getTriggerAtMs()) == minutes * 60000L) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Runs the main looper until at least count alarms are set (some are set when a server reply arrives). */
    public static int await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(manager()).getScheduledAlarms().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(manager()).getScheduledAlarms().size();
    }
}
