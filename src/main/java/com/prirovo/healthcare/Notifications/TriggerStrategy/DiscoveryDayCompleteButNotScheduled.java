/*
 * Decides whether the user has exactly a given number of food results in ChallengeResultStore
 * while the count of scheduled challenges stays within what remains of four. The scheduled check
 * reuses DiscoveryDaysScheduled. The completed count is the only state and the only value written
 * to the parcel.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import java.util.LinkedHashMap;

import app.ui2.HostActivity;

import app.data.ChallengeResultStore;

public class DiscoveryDayCompleteButNotScheduled implements TriggerStrategy {

    private int complete;
    public DiscoveryDayCompleteButNotScheduled(int complete){
        this.complete = complete;
    }
    @Override
    public String getDescription(HostActivity h) {
        return this.complete + " DDs complete, but not all scheduled";
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        ChallengeResultStore crs = new ChallengeResultStore(h);
        LinkedHashMap<Integer, Float> results = crs.getFoodResults();
        // The accepted scheduled range is 0 to 4 minus complete. With complete = 1 it accepts 0 to
        // 3 scheduled challenges. With complete above 4 the upper bound goes negative, so no count
        // passes.
        DiscoveryDaysScheduled dds = new DiscoveryDaysScheduled(0, 4 - this.complete);

        // Both parts must hold: a matching scheduled count with one extra or one missing food
        // result does not fire.
        return dds.shouldTrigger(c, h) && results.size() == this.complete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.complete);
    }

    public DiscoveryDayCompleteButNotScheduled(Parcel in) {
        this.complete = in.readInt();
    }

    public static final Creator<DiscoveryDayCompleteButNotScheduled> CREATOR = new Creator<DiscoveryDayCompleteButNotScheduled>() {
        @Override
        public DiscoveryDayCompleteButNotScheduled createFromParcel(Parcel in) {
            return new DiscoveryDayCompleteButNotScheduled(in);
        }

        @Override
        public DiscoveryDayCompleteButNotScheduled[] newArray(int size) {
            return new DiscoveryDayCompleteButNotScheduled[size];
        }
    };

}
