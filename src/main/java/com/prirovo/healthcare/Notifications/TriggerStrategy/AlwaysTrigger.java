/*
 * A trigger strategy whose shouldTrigger answers true for any context and host, so whatever
 * consults it fires unconditionally. Its description is delegated to DescriptionHelper. It holds
 * no state, so its parcel form is empty.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcel;

import app.ui2.HostActivity;

public class AlwaysTrigger implements TriggerStrategy {
    public AlwaysTrigger(){
    }

    @Override
    public boolean shouldTrigger(Context c, HostActivity h) {
        return true;
    }

    @Override
    public String getDescription(HostActivity h) {
        return DescriptionHelper.describe(this, h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    /**
     * The Parcel is ignored because nothing was written to it, and rebuilding simply runs the
     * no-arg constructor.
     */
    public AlwaysTrigger(Parcel in) {
        this();
    }

    public static final Creator<AlwaysTrigger> CREATOR = new Creator<AlwaysTrigger>() {
        @Override
        public AlwaysTrigger createFromParcel(Parcel in) {
            return new AlwaysTrigger(in);
        }

        @Override
        public AlwaysTrigger[] newArray(int size) {
            return new AlwaysTrigger[size];
        }
    };
}
