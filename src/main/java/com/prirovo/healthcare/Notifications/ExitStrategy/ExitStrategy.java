/*
 * Parcelable action run with the host activity for a notification id.
 */
package com.prirovo.healthcare.Notifications.ExitStrategy;

import android.os.Parcelable;

import app.ui2.HostActivity;

public interface ExitStrategy extends Parcelable {
    void onExit(HostActivity hostActivity, int id);
}
