/*
 * Fires while ScheduledChallengeStore for the host's user still holds a challenge carrying a given
 * notification id. The object stores a minutes offset and that id, and both are parcelled.
 * shouldTrigger reads only the id, and the description is a fixed string.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import app.ui2.HostActivity;

import app.data.ScheduledChallengeStore;

public class MissedDiscoveryDay implements TriggerStrategy {
    private int minutes_offset;
    private int notification_id;

    public MissedDiscoveryDay(int minutes_offset, int notification_id) {
        this.minutes_offset = minutes_offset;
        this.notification_id = notification_id;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The offset is written before the id, the same order the parcel constructor reads them;
        // changing one side alone would mix up the two values.
        dest.writeInt(this.minutes_offset);
        dest.writeInt(this.notification_id);
    }

    public MissedDiscoveryDay(Parcel in) {
        this.minutes_offset = in.readInt();
        this.notification_id = in.readInt();
    }



    public static final Creator<MissedDiscoveryDay> CREATOR = new Creator<MissedDiscoveryDay>() {
        @Override
        public MissedDiscoveryDay createFromParcel(Parcel in) {
            return new MissedDiscoveryDay(in);
        }

        @Override
        public MissedDiscoveryDay[] newArray(int size) {
            return new MissedDiscoveryDay[size];
        }
    };
    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        ScheduledChallengeStore scs = new ScheduledChallengeStore(h.getApplicationContext(), h.getUserId());
        // A null lookup means no challenge has that id, so nothing fires.
        boolean hung = scs.findByNotificationId(notification_id) != null;
        return hung;
    }

    @Override
    public String getDescription(HostActivity h) {
        return "Missed DD yesterday";
    }
}
