/*
 * Fires when SleepScoreAdapter reports no sleep scores for the host's user between a set number of
 * minutes before today's start and the current time. The offset in minutes is the only state and
 * is carried through the parcel as one int. The description comes from DescriptionHelper.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import com.prirovo.healthcare.AppUtils;

import java.util.Date;
import java.util.LinkedHashMap;

import app.ui2.HostActivity;

import app.data.SleepScoreAdapter;

public class MissedSleepLog implements TriggerStrategy {
    private int minutes_offset;
    public MissedSleepLog(int minutes_offset){
        this.minutes_offset = minutes_offset;
    }
    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = System.currentTimeMillis();
        // The start is today's startOfDay moved back by minutes_offset; for example, 1,440 minutes
        // reaches back one full day before it.
        long yesterday = AppUtils.addMinutes(AppUtils.startOfDay(now), this.minutes_offset * (-1));
        SleepScoreAdapter ssa = new SleepScoreAdapter(h);
        LinkedHashMap<Date, Float> sleepLogs = ssa.getScoreHistory(h.getUserId(), (yesterday), (now));

        // A null history does not fire; only a non-null, empty map counts as a missed sleep log.
        return sleepLogs != null && sleepLogs.isEmpty();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minutes_offset);
    }

    public MissedSleepLog(Parcel in) {
        this.minutes_offset = in.readInt();
    }

    @Override
    public String getDescription(HostActivity h) {
        return DescriptionHelper.describe(this, h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MissedSleepLog> CREATOR = new Creator<MissedSleepLog>() {
        @Override
        public MissedSleepLog createFromParcel(Parcel in) {
            return new MissedSleepLog(in);
        }

        @Override
        public MissedSleepLog[] newArray(int size) {
            return new MissedSleepLog[size];
        }
    };


}
