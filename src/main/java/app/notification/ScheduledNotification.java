package app.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.healthcare.Notifications.TriggerStrategy.TriggerStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui2.HostActivity;
import app.data.NotificationAdapter;

/**
 * Base for notifications that are stored in the database and fired by an alarm. The database id is
 * used as the alarm request code, the shown notification id and the row key, so all three are
 * found through it.
 */
public abstract class ScheduledNotification {
    public String title;
    public String text;
    public final String fragment;
    public long when;
    public long triggerTime;
    public final int repeatMode;
    public final long extra;
    public TriggerStrategy trigger;
    public ExitStrategy exit;
    public final NotificationType type;

    // repeat mode 0: the notification fires only once
    protected ScheduledNotification(NotificationType type, String title, String text, String fragment, long when, long triggerTime){
        this(type, title, text, fragment, when, triggerTime, 0, -1);
    }

    protected ScheduledNotification(NotificationType type, String title, String text, String fragment, long when,
                                 long triggerTime, int repeatMode, int extra) {
        this.type = type;
        this.title = title;
        this.text = text;
        this.fragment = fragment;
        this.when = when;
        this.triggerTime = triggerTime;
        this.repeatMode = repeatMode;
        this.extra = extra;
    }

    /**
     * Undoes schedule for one id: first the alarm, then any notification on screen, then the
     * stored row.
     */
    public static void cancel(Context context, int id) {
        cancelAlarm(context, id);
        cancelNotification(context, id);
        new NotificationAdapter(context).deleteNotification(id);
    }

    protected static void cancelAlarm(Context context, int id) {
        // Component, action and request code must match the intent built in setAlarm. A
        // PendingIntent is matched on these and not on extras, so any difference leaves the alarm
        // in place.
        Intent intentToCancel = new Intent(context, com.prirovo.healthcare.AlarmReceivers.DisplayNotification.class);
        intentToCancel.setAction("com.prirovo.healthcare.NOTIFICATION_ACTION");
        PendingIntent cancel = PendingIntent.getBroadcast(context, id, intentToCancel
                , PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A missing system service is only reported, and nothing is cancelled.
        if(am != null) {
            am.cancel(cancel);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Alarm manager could not be instantiated"));
        }
    }

    protected static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            nm.cancel(id);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Notification manager could not be instantiated"));
        }
    }

    /**
     * Without an exit strategy nothing runs, and the case is only reported.
     */
    public void runExit(HostActivity host, final int id) {
        if (exit == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification without exit condition"));
        } else {
            exit.onExit(host, id);
        }
    }

    /**
     * Adds scheduled notification to db and creates the alarm
     * for it.
     *
     * @param context is the current activity context
     * @return the notification id from the database
     */
    public int schedule(Context context){
        NotificationAdapter adapter = new NotificationAdapter(context);
        // The row is inserted before the alarm because its id becomes the alarm request code and
        // the notification id.
        int id = adapter.insertNotification(this);

        setAlarm(context, id);
        return id;
    }

    /**
     * This version of schedule saves the notification with
     * a given adapter before creating the alarm for it
     *
     * @param context is the current activity context
     * @return the notification id from the database
     */
    public int scheduleUsing(Context context, NotificationAdapter adapter){
        // Same order as schedule, but the caller supplies the adapter.
        int id = adapter.insertNotification(this);

        setAlarm(context, id);
        return id;
    }

    /**
     * Given a notification id (index in the database) set the alarm for the
     * notification
     *
     * @param context is the current activity context
     * @param id is the notification id from the database
     */
    public void setAlarm(Context context, int id){
        Intent intentToFire;
        Bundle notificationBundle = new Bundle();
        // Trigger and exit are sent as parcelables inside a nested bundle under "notification
        // bundled trigger".
        notificationBundle.putParcelable("notification trigger", trigger);
        notificationBundle.putParcelable("notification end", exit);

        intentToFire = new Intent(context, com.prirovo.healthcare.AlarmReceivers.DisplayNotification.class)
                .putExtra("notification id", id)
                .putExtra("notification bundled trigger", notificationBundle);

        intentToFire.setAction("com.prirovo.healthcare.NOTIFICATION_ACTION");
        intentToFire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT: setting an alarm again for the same id replaces the extras of the
        // existing PendingIntent instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intentToFire
                , PendingIntent.FLAG_UPDATE_CURRENT);

        //using the alarm manager to schedule the notification
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Mode 0 fires once at triggerTime. From API 23, setAndAllowWhileIdle lets it fire
            // while the device is idle.
            if (this.repeatMode == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                }

            } else {
                // repeat mode 8 repeats daily, any other mode weekly
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        nextTriggerTime(this.triggerTime, this.repeatMode),
                        this.repeatMode == 8 ? AlarmManager.INTERVAL_DAY
                                : AlarmManager.INTERVAL_DAY * 7,
                        alarmIntent);
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Alarm manager could not be instantiated"));
        }
    }

    /**
     * Keeps the time of day of initial and moves it forward. seedTime is the offset of initial
     * from AppUtils.getStartOfDay(initial). For example, with initial at 08:30 and a midnight
     * start, seedTime is 30,600,000 ms. Mode 8 returns today at that offset while
     * AppUtils.getElapsedMsToday() is below it, and the same offset tomorrow otherwise. Other modes add
     * AppUtils.getRepeatOffset to the current time.
     */
    protected long nextTriggerTime(long initial, int mode) {
        long seedTime = initial
                - AppUtils.getStartOfDay(initial);
        long triggerTime;
        if (mode == 8) {
            triggerTime = AppUtils.getStartOfDay(System.currentTimeMillis())
                    + seedTime;
            if (AppUtils.getElapsedMsToday() < seedTime) {
                return triggerTime;
            }
            triggerTime += AlarmManager.INTERVAL_DAY; // add 1 day in ms to the next time
        } else {
            triggerTime = System.currentTimeMillis()
                    + AppUtils.getRepeatOffset(mode, seedTime);
        }
        return triggerTime;
    }

    public void setTrigger(TriggerStrategy trigger) {
        this.trigger = trigger;
    }

    public void setExit(ExitStrategy exit) {
        this.exit = exit;
    }

    public abstract Notification buildNotification(Context context, int id, String channelId);

    public abstract Bundle toBundle(HostActivity host);

    /**
     * Compares every value field except trigger and exit. title, text and fragment must be
     * non-null on this object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScheduledNotification) {
            ScheduledNotification notif = (ScheduledNotification) obj;
            return (type == notif.type && title.equals(notif.title) && text.equals(notif.text)
                    && fragment.equals(notif.fragment) && when == notif.when && triggerTime == notif.triggerTime
                    && repeatMode == notif.repeatMode && extra == notif.extra);
        } else {
            return false;
        }
    }

    public boolean checkTrigger(Context context, HostActivity host, int id) {
        if (trigger == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification without trigger condition"));
            // A notification with no trigger is reported, run through the Delete exit and never
            // shown.
            new Delete().onExit(host, id);
            return false;
        }
        return trigger.shouldTrigger(context, host);
    }
}
