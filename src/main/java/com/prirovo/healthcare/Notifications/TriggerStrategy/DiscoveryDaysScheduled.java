/*
 * Checks whether the number of scheduled challenges for the host's user lies in an inclusive min
 * to max range. It queries ScheduledChallengeStore on each call. The two bounds are the only state
 * and travel through the parcel, and other strategies build one of these to reuse the range check.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import app.ui2.HostActivity;

import app.data.ScheduledChallengeStore;

public class DiscoveryDaysScheduled implements TriggerStrategy {

    private int min_days_required = 0;
    private int max_days_required;
    public DiscoveryDaysScheduled(int min, int max){
        this.max_days_required = max;
        this.min_days_required = min;
    }
    @Override
    public String getDescription(HostActivity h) {
        // The text depends only on the upper bound: a max of 0 gives "No DDs scheduled" whatever
        // min is, and any other max gives "Some DDs scheduled".
        if(this.max_days_required == 0){
            return "No DDs scheduled";
        }
        return "Some DDs scheduled";
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        ScheduledChallengeStore store = new ScheduledChallengeStore(h.getApplicationContext(), h.getUserId());
        int days = store.getChallenges(h.getUserId()).size();
        return min_days_required <= days && days <= max_days_required;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Max is written before min, and the parcel constructor reads them back in that same
        // order; changing one order without the other swaps the bounds.
        dest.writeInt(this.max_days_required);
        dest.writeInt(this.min_days_required);
    }

    public DiscoveryDaysScheduled(Parcel in) {
        this.max_days_required = in.readInt();
        this.min_days_required = in.readInt();
    }

    public static final Creator<DiscoveryDaysScheduled> CREATOR = new Creator<DiscoveryDaysScheduled>() {
        @Override
        public DiscoveryDaysScheduled createFromParcel(Parcel in) {
            return new DiscoveryDaysScheduled(in);
        }

        @Override
        public DiscoveryDaysScheduled[] newArray(int size) {
            return new DiscoveryDaysScheduled[size];
        }
    };

}
