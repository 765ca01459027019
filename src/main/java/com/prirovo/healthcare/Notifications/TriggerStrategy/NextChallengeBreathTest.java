/*
 * Fires while a challenge is flagged in the default shared preferences and no breath test was
 * recorded in the last few minutes. The flag and the chosen challenge number come from
 * preferences, the organization name from AppUtils, and recent tests from BreathTestRepository. No
 * state is kept, so the parcel form is empty.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;

import app.ui2.HostActivity;

import app.data.BreathTestRepository;

public class NextChallengeBreathTest implements TriggerStrategy {
    @Override
    public String getDescription(HostActivity h) {
        return DescriptionHelper.describe(this, h);
    }

    public NextChallengeBreathTest(){
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        long now = System.currentTimeMillis();
        // An absent key reads as false, so nothing fires until the flag has been stored as true.
        boolean is_challenge = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("is challenge", false);

        // An absent key reads as -1, which never equals -7, so the 15-minute window applies.
        int chosenFODMAPChallege = PreferenceManager.getDefaultSharedPreferences(c).getInt("chosen FODMAP challenge", -1);

        // Challenge -7 uses a longer breath test window outside this organization
        int breath_consider = 15;
        if (!AppUtils.getOrganizationName().equals("Northwind Health Partners") && chosenFODMAPChallege == -7)
        {

            breath_consider = 30;
        }
        BreathTestRepository tds = new BreathTestRepository(h);
        // The lookback is minutes * 60 * 1000 ms: 15 minutes is 900,000 ms and 30 minutes is
        // 1,800,000 ms, both ending at the current time.
        boolean tested = tds.getTestsInRange(h.getUserId(), now - breath_consider * 60 * 1000, now).size() > 0;

        return is_challenge && !tested;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public NextChallengeBreathTest(Parcel in) {
        this();
    }

    public static final Creator<NextChallengeBreathTest> CREATOR = new Creator<NextChallengeBreathTest>() {
        @Override
        public NextChallengeBreathTest createFromParcel(Parcel in) {
            return new NextChallengeBreathTest(in);
        }

        @Override
        public NextChallengeBreathTest[] newArray(int size) {
            return new NextChallengeBreathTest[size];
        }
    };


}
