/*
 * A notification trigger that fires when the host's current user has no meal logs in the hour
 * ending now, found by querying MealDatabase over that window. It is Parcelable but carries no
 * state: writeToParcel writes nothing and the Parcel constructor reads nothing, so every copy read
 * from a parcel behaves like a new instance.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.ui2.HostActivity;

import app.data.MealDatabase;

public class NoFoodLogInLastHour implements TriggerStrategy {

    public NoFoodLogInLastHour() {
    }

    @Override
    public boolean shouldTrigger(Context context, HostActivity host) {
        long end = System.currentTimeMillis();
        // 60 * 60 * 1000 is 3,600,000 ms; this int product fits before being widened to long, so
        // start is exactly one hour before end.
        long start = end - (60 * 60 * 1000);
        MealDatabase mdb = new MealDatabase(host);
        // Only an empty result fires the trigger; a single log in the window is enough to suppress
        // it.
        return mdb.queryMealLogs(host.getUserId(), start, end).size() == 0;
    }

    @Override
    public String getDescription(HostActivity host) {
        return DescriptionHelper.describe(this, host);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public NoFoodLogInLastHour(Parcel in) {
    }

    public static final Parcelable.Creator<NoFoodLogInLastHour> CREATOR = new Parcelable.Creator<NoFoodLogInLastHour>() {
        @Override
        public NoFoodLogInLastHour createFromParcel(Parcel source) {
            return new NoFoodLogInLastHour(source);
        }

        @Override
        public NoFoodLogInLastHour[] newArray(int size) {
            return new NoFoodLogInLastHour[size];
        }
    };
}
