/*
 * Supplies the text that NoFoodLogInLastHour returns from getDescription, through the static
 * describe method.
 */
package com.prirovo.healthcare.Notifications.TriggerStrategy;

import app.ui2.HostActivity;

final public class DescriptionHelper {

    public static String describe(TriggerStrategy strategy, HostActivity host) {

        String ret = "";

        return ret;
    }
}
