/*
 * Stands in as a ScheduledNotification that does nothing. It builds no Notification, gives no
 * bundle, stores nothing, sets no alarm and never triggers. NotificationFactory returns it when
 * notifications are disabled, when a type gets no reminder on that path, or when a message cannot
 * be built.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.prirovo.healthcare.DataTypes.NotificationType;

import app.ui2.HostActivity;
import app.data.NotificationAdapter;

public class EmptyNotification extends ScheduledNotification {

    protected EmptyNotification(NotificationType type, String title, String text, String fragment,
                                long when, long triggerTime) {
        super(type, title, text, fragment, when, triggerTime);
    }

    protected EmptyNotification(NotificationType type, String title, String text, String fragment,
                                long when, long triggerTime, int repeatMode, int extra) {
        super(type, title, text, fragment, when, triggerTime, repeatMode, extra);
    }

    @Override
    public Notification buildNotification(Context context, int id, String channelId) {
        // Callers that post the result get null rather than a Notification.
        return null;
    }

    @Override
    public Bundle toBundle(HostActivity host) {
        return null;
    }

    /**
     * Skips the base insert and setAlarm, so -1 comes back where a database id would be.
     */
    @Override
    public int schedule(Context context) {
        // do nothing
        return -1;
    }

    @Override
    public int scheduleUsing(Context context, NotificationAdapter adapter) {
        return -1;
    }

    /**
     * Returns false without looking at trigger, so, unlike the base version, a missing trigger is
     * neither recorded nor deleted.
     */
    @Override
    public boolean checkTrigger(Context context, HostActivity host, int id) {
        return false;
    }
}
