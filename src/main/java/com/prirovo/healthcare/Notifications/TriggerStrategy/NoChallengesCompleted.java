/*
 * Fires only when ChallengeResultStore reports no results grouped by label for the host. No state
 * is kept, so the parcel form is empty and the parcel constructor delegates to the no-arg
 * constructor. The description comes from DescriptionHelper.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import app.ui2.HostActivity;

import app.data.ChallengeResultStore;

public class NoChallengesCompleted implements TriggerStrategy {

    public NoChallengesCompleted(){
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        ChallengeResultStore crs = new ChallengeResultStore(h);
        // One stored result under any label makes the size non-zero and suppresses the trigger.
        return crs.getResultsGroupedByLabel().size() == 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public NoChallengesCompleted(Parcel in) {
        this();
    }

    public static final Creator<NoChallengesCompleted> CREATOR = new Creator<NoChallengesCompleted>() {
        @Override
        public NoChallengesCompleted createFromParcel(Parcel in) {
            return new NoChallengesCompleted(in);
        }

        @Override
        public NoChallengesCompleted[] newArray(int size) {
            return new NoChallengesCompleted[size];
        }
    };

    @Override
    public String getDescription(HostActivity h) {
        return DescriptionHelper.describe(this, h);
    }
}
