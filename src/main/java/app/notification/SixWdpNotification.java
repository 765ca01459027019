/*
 * Builds the Android notification for the plan's baseline, reset and discovery reminders, and the
 * bundle that describes one of them. buildNotification picks a large icon by NotificationType,
 * renders it to a bitmap, and sets the tap action to open either BreathActivity or MainActivity on
 * a chosen fragment, with MainActivity beneath it in the back stack. toBundle labels the type and
 * takes its title from the attached trigger.
 */
package app.notification;

import androidx.core.content.ContextCompat;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.ui2.HostActivity;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

public class SixWdpNotification extends ScheduledNotification {

    protected SixWdpNotification(NotificationType t, String title, String text, String fragment, long triggerTime, long interval){
        super(t, title, text, fragment, triggerTime, interval);
    }

    protected SixWdpNotification(NotificationType t, String title, String text, String fragment, long triggerTime, long interval, int trigger, int exit){
        super(t, title, text, fragment, triggerTime, interval, trigger, exit);
    }

    @Override
    public Notification buildNotification(Context context, int id, String channelCode) {
        // The discovery icon is the default, so any type other than baseline or reset gets it.
        int resource = R.drawable.ic_6wdp_notification_discovery_scaled;
        if (type == NotificationType.SIX_WDP_BASELINE) {
            resource = R.drawable.ic_6wdp_notification_baseline_scaled;
        } else if (type == NotificationType.SIX_WDP_RESET) {
            resource = R.drawable.ic_6wdp_notification_reset_scaled;
        }

        Drawable drawable = VectorDrawableCompat.create(context.getResources(),
                resource,
                context.getTheme());
        Bitmap outputBitmap = null;
        // The vector is drawn onto a bitmap at its intrinsic size. If it cannot be loaded, the
        // large icon is left null.
        if (drawable != null) {
            outputBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
            drawable.draw(canvas);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelCode).setSmallIcon(R.drawable.ic_notifications)
                .setLargeIcon(outputBitmap)
                .setColor(ContextCompat.getColor(context, R.color.FM_new_blue))
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(7)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.argb(255, 0, 0, 255), 1000, 1000)
                .setAutoCancel(true)
                .setWhen(extra)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent action;
        // fragment must be non-null here. Only the exact name "BreathActivity" opens that
        // activity, and every other value is passed to MainActivity as the fragment to load.
        if (fragment.equals ("BreathActivity"))
            action = new Intent(context, BreathActivity.class);
        else {
            action = new Intent(context, MainActivity.class);
            action.putExtra("frag to load", fragment);
        }
        // The notification id travels with the intent in both cases.
        action.putExtra("notification id", id);

        // mimic back to homescreen
        Intent homeIntent = new Intent(context, MainActivity.class);
        homeIntent.putExtra("frag to load", fragment);

        // The stack is MainActivity's declared parents, then a MainActivity on the same fragment,
        // then the action intent. Pressing back from the target therefore lands in MainActivity.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(homeIntent);
        taskStackBuilder.addNextIntent(action);
        // The request code is the notification id, so each notification has its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, posting the same id again refreshes the extras of that
        // PendingIntent.
        PendingIntent resultPendingIntent =
                    taskStackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        return builder.build();
    }

    @Override
    public Bundle toBundle(HostActivity container) {
        Bundle bundle = new Bundle();
        // Types outside the three plan types fall through, and an empty bundle is returned.
        switch (this.type) {
            case SIX_WDP_BASELINE:
                bundle.putString("type", "Baseline");
                // trigger must already be set, since its description becomes the title.
                bundle.putString("title", this.trigger.getDescription(container));
                break;
            case SIX_WDP_RESET:
                bundle.putString("type", "Reset");
                bundle.putString("title", this.trigger.getDescription(container));
                break;
            case SIX_WDP_DISCOVERY:
                bundle.putString("type", "Discovery");
                bundle.putString("title", this.trigger.getDescription(container));
                break;
        }

        return bundle;
    }
}
