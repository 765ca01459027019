/*
 * Fires when StressScoreAdapter returns no stress scores for the host's user from a set number of
 * minutes before today's start through the current time. The minutes offset is the only state; it
 * is parcelled as a single int and restored by the parcel constructor. The description is
 * delegated to DescriptionHelper.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import com.prirovo.healthcare.AppUtils;

import java.util.Date;
import java.util.LinkedHashMap;

import app.ui2.HostActivity;

import app.data.StressScoreAdapter;

public class MissedStressLog implements TriggerStrategy {
    private int minutes_offset;
    public MissedStressLog(int minutes_offset){
        this.minutes_offset = minutes_offset;
    }
    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = System.currentTimeMillis();
        // Multiplying by -1 makes addMinutes step backwards, so an offset of 2,880 opens the
        // window two days before today's startOfDay.
        long yesterday = AppUtils.addMinutes(AppUtils.startOfDay(now), this.minutes_offset * (-1));
        StressScoreAdapter stressScoreAdapter = new StressScoreAdapter(h);
        LinkedHashMap<Date, Float> scores = stressScoreAdapter.getScoresByRange(h.getUserId(), yesterday, now);

        // The null check means a missing result never fires; only an empty map counts as a missed
        // stress log.
        return scores != null && scores.isEmpty();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minutes_offset);
    }

    public MissedStressLog(Parcel in) {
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

    public static final Creator<MissedStressLog> CREATOR = new Creator<MissedStressLog>() {
        @Override
        public MissedStressLog createFromParcel(Parcel in) {
            return new MissedStressLog(in);
        }

        @Override
        public MissedStressLog[] newArray(int size) {
            return new MissedStressLog[size];
        }
    };


}
