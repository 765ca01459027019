/*
 * Contract for notification conditions: shouldTrigger decides whether to fire, getDescription
 * supplies its text, and Parcelable lets instances be written to a Parcel.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import android.content.Context;
import android.os.Parcelable;

import app.ui2.HostActivity;

public interface TriggerStrategy extends Parcelable {
    boolean shouldTrigger(Context context, HostActivity host);
    String getDescription(HostActivity host);
}
