/*
 * Fires when the timestamp stored under the "last jh questionnaire" preference key is at or before
 * the startOfDay of the current time. It holds no state, so its parcel form is empty, and the
 * description comes from DescriptionHelper.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;

import app.ui2.HostActivity;

public class NextJHQuestionaire implements TriggerStrategy {
    @Override
    public String getDescription(HostActivity h) {
        return DescriptionHelper.describe(this, h);
    }

    public NextJHQuestionaire(){
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
         long today = AppUtils.startOfDay(System.currentTimeMillis());
         // A missing key reads as 0, which is at or before any start of day, so this fires until a
         // value later than today's start has been saved.
         long lastJHQuestionaireDate = PreferenceManager.getDefaultSharedPreferences(c).getLong("last jh questionnaire", 0);

        return  lastJHQuestionaireDate <= today;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public NextJHQuestionaire(Parcel in) {
        this();
    }

    public static final Creator<NextJHQuestionaire> CREATOR = new Creator<NextJHQuestionaire>() {
        @Override
        public NextJHQuestionaire createFromParcel(Parcel in) {
            return new NextJHQuestionaire(in);
        }

        @Override
        public NextJHQuestionaire[] newArray(int size) {
            return new NextJHQuestionaire[size];
        }
    };

}
