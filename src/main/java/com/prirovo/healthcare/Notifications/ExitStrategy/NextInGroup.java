/*
 * Exit strategy that moves a notification group on to its next message. It stores the group's
 * pending count plus one in the user's preferences and uses that value to pick the group's next
 * string for the notification text. If the value runs past the array, the notification does not
 * repeat, or a lookup throws, the notification is cancelled instead.
 */
package com.prirovo.healthcare.Notifications.ExitStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import app.notification.ScheduledNotification;
import app.notification.NotificationScheduler;

import com.prirovo.healthcare.DataTypes.UserPref;
import com.prirovo.healthcare.Notifications.TriggerStrategy.TriggerStrategy;
import com.prirovo.healthcare.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.MessageFormat;

import app.ui2.HostActivity;
import app.ui2.ReminderArrayMap;

import app.data.NotificationAdapter;
import app.data.UserPrefAdapter;

public class NextInGroup implements ExitStrategy {
    private int group;
    private TriggerStrategy trigger_strategy;
    @Override
    public void onExit(HostActivity hostActivity, int id){
        NotificationAdapter na = new NotificationAdapter(hostActivity.getApplicationContext());
        UserPrefAdapter userPrefAdapter = new UserPrefAdapter((hostActivity));
        boolean upd = false;
        try {
            NotificationScheduler nsu = new NotificationScheduler(hostActivity);
            // A count of -1 skips every update, so upd stays false and the notification is
            // cancelled.
            int current = nsu.getPendingCount(group);
            if (current != -1) {
                int value;
                UserPref userPref = userPrefAdapter.findPref(hostActivity.getUserId(),group);
                if (userPref == null) {
                    // Both branches store current + 1. They insert a new preference row when none
                    // exists for this user and group, and otherwise save through
                    // AppUtils.saveUserPref. This is written even when the notification is
                    // cancelled below.
                    value = current + 1;
                    userPrefAdapter.insertPref(new UserPref(group,
                            hostActivity.getUserId(),
                            System.currentTimeMillis(),
                            Integer.toString(value)), false);
                } else {
                    value = current + 1;
                    AppUtils.saveUserPref(hostActivity, group, Integer.toString(value));
                }
                String[] arr = hostActivity.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(group));
                ScheduledNotification scheduledNotification = na.getNotification(id);
                // Example: a pending count of 2 with a five-entry array gives value 3 and the text
                // from arr[3]. A pending count of 4 gives value 5, which is out of range, so the
                // notification is cancelled.
                if (value < arr.length) {
                    if(scheduledNotification.repeatMode != 0) {
                        scheduledNotification.text = new MessageFormat(arr[value]).format(AppUtils.getMessageArgs(hostActivity));
                        na.updateNotification(id, scheduledNotification);
                        upd = true;
                    }
                }
            }
        } catch (NumberFormatException | NullPointerException e) {
            // Only these two exception types are caught; any other still runs the finally block
            // before it propagates.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            // the notification is kept only when it was moved on to the next message of the group
            if (!upd) {
                ScheduledNotification.cancel(hostActivity.getApplicationContext(), id);
            }
        }
    }

    public static final Parcelable.Creator<NextInGroup> CREATOR = new Parcelable.Creator<NextInGroup>() {
        @Override
        public NextInGroup createFromParcel(Parcel in) {
            return new NextInGroup(in);
        }

        @Override
        public NextInGroup[] newArray(int size) {
            return new NextInGroup[size];
        }
    };
    public NextInGroup(int group,TriggerStrategy trigger_strategy) {
        this.group = group;
        this.trigger_strategy = trigger_strategy;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.group);
        dest.writeParcelable(this.trigger_strategy,flags);
    }

    public NextInGroup(Parcel in){
        this.group = in.readInt();
        // Fields are read in the same order writeToParcel writes them: the group int first, then
        // the trigger strategy, loaded with TriggerStrategy's class loader.
        this.trigger_strategy = in.readParcelable(TriggerStrategy.class.getClassLoader());
    }
}
