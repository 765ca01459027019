/*
 * Picks and builds the ScheduledNotification subclass for a NotificationType. Each public entry
 * point first checks whether notifications are enabled and returns an EmptyNotification with blank
 * title and text if they are not. createNotification writes its own text for meal and SIX_WDP
 * types. It gets a pending count and stage label from NotificationScheduler, takes a string array
 * through ReminderArrayMap, and formats one entry with AppUtils.getMessageArgs. The other two
 * entry points use the caller's title and message. A type missing from a switch yields null.
 */
package app.notification;

import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;

import app.ui2.HostActivity;
import app.ui2.ReminderArrayMap;

import app.data.NotificationAdapter;

public class NotificationFactory {
    /**
     * The triggerTime parameter is not an alarm time: it is passed to the helpers as the deviation
     * key for ReminderArrayMap and NotificationScheduler. aligningTime becomes the result's
     * triggerTime, and id reaches only meal notifications, as extra.
     */
    public static ScheduledNotification createNotification(HostActivity host, int triggerTime, NotificationType type,
       String fragment, long when, long aligningTime, int id) {

        // This check runs before the switch, so with notifications disabled every type, even one
        // the switch would map to null, gets an EmptyNotification.
        if (!AppUtils.areNotificationsEnabled(CustomApplication.getAppContext())) {
            return new EmptyNotification(type, "", "", fragment, when, aligningTime);
        }

        // add a new notification type?
        // 1. add notification code to factory
        // 2. make sure there no other code branches switching on NotificationType that need it
        switch (type) {
            case BREAKFAST:
            case LUNCH:
            case DINNER:
                return createMealNotification(host, triggerTime, type, fragment, when, aligningTime, id);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return createSixWdpNotification(host, triggerTime, type, fragment, when, aligningTime);
            case FOOD:
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case COME_BACK:
            // These types get no reminder from this method; the EmptyNotification's schedule
            // returns -1.
            case NONE:
                return new EmptyNotification(type, "", "", fragment, when, aligningTime);

            default:
                // Only reached with notifications enabled and an unlisted type; callers must
                // handle null.
                return null;
        }
    }

    /**
     * Uses the six-argument constructors, so the result has repeat mode 0 and extra -1 and fires
     * once at triggerTime through setAlarm.
     */
    public static ScheduledNotification createWithMessage(NotificationType type,
                String title, String message, String fragment, long when, long triggerTime) {

        if (!AppUtils.areNotificationsEnabled(CustomApplication.getAppContext())) {
            return new EmptyNotification(type, "", "", fragment, when, triggerTime);
        }

        // add a new notification type?
        // 1. add notification code to factory
        // 2. make sure there no other code branches switching on NotificationType that need it
        switch (type) {
            case BREAKFAST:
            case LUNCH:
            case DINNER:
            case FOOD:
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case COME_BACK:
                // Here FOOD, BREATH and the other logging types do get a real reminder, unlike in
                // createNotification.
                return new ReminderNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return new SixWdpNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime);
            // NONE keeps the caller's text, but EmptyNotification still never builds or schedules.
            case NONE:
                return new EmptyNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime);
            default:
                return null;
        }
    }

    /**
     * Same type mapping as createWithMessage, but repeatMode and extra are passed on. In setAlarm,
     * mode 0 fires once, 8 repeats daily and any other value weekly.
     */
    public static ScheduledNotification createWithRequest(NotificationType type,
                  String title,
                  String message,
                  String fragment,
                  long when,
                  long triggerTime,
                  int repeatMode,
                  int extra) {

        if (!AppUtils.areNotificationsEnabled(CustomApplication.getAppContext())) {
            // This branch uses the six-argument constructor, so the given repeatMode and extra are
            // dropped.
            return new EmptyNotification(type, "", "", fragment, when, triggerTime);
        }

        // add a new notification type?
        // 1. add notification code to factory
        // 2. make sure there no other code branches switching on NotificationType that need it
        switch (type) {
            case BREAKFAST:
            case LUNCH:
            case DINNER:
            case FOOD:
            case BREATH:
            case SLEEP:
            case STRESS:
            case POOP:
            case NOTE:
            case SYMPTOM:
            case FODMAP_TEST:
            case STAGES:
            case JOHNS_HOPKINS_QUESTIONNAIRE:
            case JOHNS_HOPKINS_POOP:
            case COME_BACK:
                return new ReminderNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime,
                        repeatMode,
                        extra);
            case SIX_WDP_BASELINE:
            case SIX_WDP_RESET:
            case SIX_WDP_DISCOVERY:
                return new SixWdpNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime,
                        repeatMode,
                        extra);
            case NONE:
                return new EmptyNotification(type,
                        title,
                        message,
                        fragment,
                        when,
                        triggerTime,
                        repeatMode,
                        extra);
            default:
                return null;
        }
    }

    /**
     * deviation selects the message array, the stage label and the pending count; the result's
     * title is that stage label.
     */
    private static ScheduledNotification createSixWdpNotification(HostActivity host, int deviation,
     NotificationType type, String fragment, long when, long aligningTime) {

      try {
        NotificationScheduler ns = new NotificationScheduler(host);
        // A count of -1 gives an EmptyNotification. Any other count indexes the message array, so
        // it must be below that array's length.
        int count = ns.getPendingCount(deviation);
        if (count == -1) {
            return new EmptyNotification(type, "", "", fragment, when, aligningTime);
        }
        NotificationAdapter na = new NotificationAdapter(host.getApplicationContext());
        // id 18 may be scheduled even if a notification of this type already exists
        if (na.getIdsByType(type).size() != 0 && deviation != 18) {
            return new EmptyNotification(type, "", "", fragment, when, aligningTime);
        }

        // id 18 fires once, every other id repeats daily
        int repeat = deviation == 18 ? 0 : 8;
        // The Integer from arrayResourceById is unboxed, so a deviation without an entry throws
        // instead of returning.
        String[] messages = host.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(deviation).intValue());
        MessageFormat mf = new MessageFormat(messages[count]);
        // The text is messages[count] with its placeholders filled from getMessageArgs, and extra
        // is -1. For deviation 18, repeat is 0 and the alarm fires once at aligningTime. For any
        // other deviation, repeat is 8, so setAlarm moves the time to the next daily occurrence.
        return new SixWdpNotification(type, ns.getStageLabel(deviation), mf.format(AppUtils.getMessageArgs(host)), fragment, when, aligningTime,
                repeat, -1);

      } catch (NumberFormatException e){
        // Only NumberFormatException is caught; it is recorded and turned into an
        // EmptyNotification.
        FirebaseCrashlytics.getInstance().recordException(e);
        return new EmptyNotification(type, "", "", fragment, when, aligningTime);
      }

    }

    /**
     * Works like createSixWdpNotification, but every result repeats daily and carries the caller's
     * id as extra.
     */
    private static ScheduledNotification createMealNotification(HostActivity host, int deviation,
     NotificationType type, String fragment, long when, long aligningTime, int id) {

      try {
        NotificationScheduler ns = new NotificationScheduler(host);
        int count = ns.getPendingCount(deviation);
        if (count == -1) {
            return new EmptyNotification(type, "", "", fragment, when, aligningTime);
        }
        NotificationAdapter na = new NotificationAdapter(host.getApplicationContext());
        // Meals have no exempt deviation, so any stored notification of this type blocks a new
        // one.
        if (na.getIdsByType(type).size() != 0) {
            return new EmptyNotification(type, "", "", fragment, when, aligningTime);
        }
        String[] messages = host.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(deviation).intValue());
        MessageFormat mf = new MessageFormat(messages[count]);
        // repeat mode 8: daily
        return new ReminderNotification(type, ns.getStageLabel(deviation), mf.format(AppUtils.getMessageArgs(host)), fragment, when, aligningTime,
                8, id);

      } catch (NumberFormatException e){
        // Other exceptions, such as an out-of-range count, pass to the caller.
        FirebaseCrashlytics.getInstance().recordException(e);
        return new EmptyNotification(type, "", "", fragment, when, aligningTime);
      }

    }
}
