/*
 * Fires when SymptomDao returns no per-day scores for the host's user in a window from a set
 * number of minutes before today's start up to the current time. The minutes offset is the only
 * state, written to and read from the parcel as one int. The description comes from
 * DescriptionHelper.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import com.prirovo.healthcare.AppUtils;

import app.ui2.HostActivity;

import app.data.SymptomDao;

public class MissedPoopLog implements TriggerStrategy {
    private int minutes_offset;
    public MissedPoopLog(int minutes_offset){
        this.minutes_offset = minutes_offset;
    }
    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = System.currentTimeMillis();
        // Negating the offset moves the start backwards. An offset of 720 opens the window twelve
        // hours before today's startOfDay, and it always closes at the current time.
        long yesterday = AppUtils.addMinutes(AppUtils.startOfDay(now), this.minutes_offset * (-1));
        SymptomDao slr = new SymptomDao(h);
        return slr.getScoresByDay(h.getUserId(), yesterday, now).isEmpty();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minutes_offset);
    }

    public MissedPoopLog(Parcel in) {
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

    public static final Creator<MissedPoopLog> CREATOR = new Creator<MissedPoopLog>() {
        @Override
        public MissedPoopLog createFromParcel(Parcel in) {
            return new MissedPoopLog(in);
        }

        @Override
        public MissedPoopLog[] newArray(int size) {
            return new MissedPoopLog[size];
        }
    };


}
