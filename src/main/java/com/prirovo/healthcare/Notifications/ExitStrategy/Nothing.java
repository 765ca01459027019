/*
 * Exit strategy whose onExit does nothing, so the notification is left as it is. It has no fields,
 * so its parcel constructor reads nothing and writeToParcel writes nothing.
 */
package com.prirovo.healthcare.Notifications.ExitStrategy;

import android.os.Parcel;

import app.ui2.HostActivity;

public class Nothing implements ExitStrategy {
    @Override
    public void onExit(HostActivity hostActivity, int id) {

    }

    public Nothing() {
    }

    public Nothing(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * CREATOR lets Parcel rebuild the object from its empty parcel data.
     */
    public static final Creator<Nothing> CREATOR = new Creator<Nothing>() {
        @Override
        public Nothing createFromParcel(Parcel in) {
            return new Nothing(in);
        }

        @Override
        public Nothing[] newArray(int size) {
            return new Nothing[size];
        }
    };
}
