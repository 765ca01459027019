/*
 * Reschedules every stored reminder for the signed-in user when this receiver gets a broadcast,
 * and does nothing when preferences hold no user id.
 */
package com.prirovo.healthcare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.data.ReminderAdapter;


public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int userID = prefs.getInt("uid", -1);

        // -1 is the default for a missing "uid", so no user means no reminders.
        if (userID != -1) {
            Log.d("FM", "♥ Retrieving reminders from the database");

            ReminderAdapter reminderAdapter = new ReminderAdapter(context, userID);
            reminderAdapter.rescheduleAll();
        }
    }
}
