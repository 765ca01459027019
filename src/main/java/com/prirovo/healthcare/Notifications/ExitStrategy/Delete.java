/*
 * Exit strategy that cancels the scheduled notification with the given id through the application
 * context. It has no state, so parcelling writes and reads nothing.
 */
package com.prirovo.healthcare.Notifications.ExitStrategy;

import android.os.Parcel;
import android.os.Parcelable;

import app.notification.ScheduledNotification;

import app.ui2.HostActivity;

public class Delete implements ExitStrategy {
    @Override
    public void onExit(HostActivity hostActivity, int id) {
        ScheduledNotification.cancel(hostActivity.getApplicationContext(), id);
    }
    public static final Parcelable.Creator<Delete> CREATOR = new Parcelable.Creator<Delete>() {
        @Override
        public Delete createFromParcel(Parcel in) {
            return new Delete(in);
        }

        @Override
        public Delete[] newArray(int size) {
            return new Delete[size];
        }
    };
    public Delete(){}
    /**
     * Reads nothing because writeToParcel writes nothing; any field added must be written and read
     * in the same order.
     */
    public Delete(Parcel in){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
