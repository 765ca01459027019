/*
 * Shows a plain reminder for a ScheduledNotification. buildNotification turns the stored title,
 * text and when into a high-priority notification that cancels itself on tap. The tap opens an
 * activity through a back stack rooted at MainActivity. toBundle describes the type as "type" and
 * "title" strings. Storing, alarms and trigger checks come from the base class.
 */
package app.notification;

import androidx.core.content.ContextCompat;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.ui2.HostActivity;


public class ReminderNotification extends ScheduledNotification {

    protected ReminderNotification(NotificationType type, String title, String text, String fragment, long when, long triggerTime) {
        super(type, title, text, fragment, when, triggerTime);
    }

    protected ReminderNotification(NotificationType type, String title, String text, String fragment, long when, long triggerTime, int repeatMode, int extra) {
        super(type, title, text, fragment, when, triggerTime, repeatMode, extra);
    }

    /**
     * Build a Notification from the existing notification data
     *
     * @param context used to get access to system resources
     * @param id is passed on to the opened activity as the notification id
     * @param channelId is the notification channel
     * @return the notification with properties set according to fields
     */
    @Override
    public Notification buildNotification(Context context, int id, String channelId) {
        // setDefaults(7) combines the sound, vibrate and lights defaults. setLights asks for an
        // opaque blue light, on for 1000 ms and off for 1000 ms.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notifications)
                .setColor(ContextCompat.getColor(context, R.color.FM_new_blue))
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(7)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.argb(255, 0, 0, 255), 1000, 1000)
                .setAutoCancel(true)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent fragIntent;
        // Calling equals on fragment means a null fragment throws here. The "BreathActivity" value
        // opens that activity directly, without a "frag to load" extra.
        if (this.fragment.equals("BreathActivity")) {
            fragIntent = new Intent(context, BreathActivity.class);
        }
        else {
            fragIntent = new Intent(context, MainActivity.class);
            fragIntent.putExtra("frag to load", fragment);
        }
        fragIntent.putExtra("notification id", id);

        // This intent sits under fragIntent in the task stack, so pressing back from the target
        // returns to MainActivity showing the same fragment.
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.putExtra("frag to load", fragment);

        // The request code is the notification id, so each notification has its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, posting the same id again refreshes the extras of that
        // PendingIntent.
        PendingIntent fragPendingIntent = TaskStackBuilder.create(context)
                .addParentStack(MainActivity.class)
                .addNextIntent(mainActivityIntent)
                .addNextIntent(fragIntent)
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);


        // A tap sends the stacked intents, and setAutoCancel removes the notification at the same
        // time.
        b.setContentIntent(fragPendingIntent);

        return b.build();
    }

    @Override
    public Bundle toBundle(HostActivity host) {
        // host is not read. The result is always a new Bundle, possibly empty, never null.
        Bundle b = new Bundle();
        switch (type) {
            case FOOD:
                b.putString("type", "VITALS");
                b.putString("title", "Log food reminder");
                break;
            case BREATH:
                b.putString("type", "VITALS");
                b.putString("title", "Breath reading reminder");
                break;
            case SLEEP:
                b.putString("type", "VITALS");
                b.putString("title", "Log sleep reminder");
                break;
            case STRESS:
                b.putString("type", "VITALS");
                b.putString("title", "Log stress reminder");
                break;
            // Meal, stage, challenge and come-back types carry an empty title and are told apart
            // by "type" alone.
            case DINNER:
                b.putString("type", "Dinner");
                b.putString("title", "");
                break;
            case LUNCH:
                b.putString("type", "Lunch");
                b.putString("title", "");
                break;
            case BREAKFAST:
                b.putString("type", "Breakfast");
                b.putString("title", "");
                break;
            case STAGES:
                b.putString("type", "Stages");
                b.putString("title", "");
                break;
            case FODMAP_TEST:
                b.putString("type", "CHALLENGE");
                b.putString("title", "");
                break;
            case COME_BACK:
                b.putString("type", "COMEBACK");
                b.putString("title", "");
                break;
            // POOP, NOTE, SYMPTOM, both JOHNS_HOPKINS types, SIX_WDP types and NONE end up with an
            // empty bundle.
            default:
                break;
        }
        return b;
    }
}
