/*
 * Turns scheduled alarm broadcasts into posted notifications. onReceive keeps the CPU awake and
 * makes sure the high-importance channel exists. It then rebuilds the trigger and exit strategies
 * from the intent's bundle and loads the matching ScheduledNotification through
 * NotificationAdapter. The notification is posted only if its own trigger check passes and no
 * SIX_WDP_ tagged notification is showing. The receiver also acts as the HostActivity that the
 * schedule, its strategies and reportFired call back into, so getSession and getUserId depend on
 * the context field that onReceive stores first. Alarms whose notification is gone or whose extras
 * cannot be unparcelled are cancelled, and problems are recorded with Crashlytics.
 */
package com.prirovo.healthcare.AlarmReceivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import app.notification.ScheduledNotification;

import data.DatabaseHelper;
import app.data.NotificationAdapter;

import app.chart.AnalyticsLogger;

import app.ui2.HostActivity;

import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.healthcare.Notifications.TriggerStrategy.TriggerStrategy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DisplayNotification extends BroadcastReceiver implements HostActivity {

    /**
     * Set at the start of every onReceive; getSession, getApplicationContext and getUserId read
     * it, so they only work once a broadcast has arrived.
     */
    Context context;


    /**
     * Logs a notification_fired analytics event, using the schedule's own bundle as its
     * parameters; when that bundle is null nothing is logged.
     */
    private void reportFired(ScheduledNotification schedule, HostActivity ctx) {
        Bundle bundle = schedule.toBundle(ctx);
        if (bundle == null) {
            // FIXME Notify crashlytics that something is wrong with the notification.
            return;
        }

        AnalyticsLogger.logEventWithParams("notification_fired", bundle);

    }

    @Override
    public DatabaseHelper getSession() {
        // Each user has a separate database: user id 7 opens the helper named "user7", and with no
        // stored id the name is "user-1".
        return DatabaseHelper.getInstance(context, "user" + getUserId());
    }

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public int getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is returned when no uid has been stored; onReceive treats it as no signed-in user and
        // posts nothing.
        return prefs.getInt("uid", -1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before anything else because the HostActivity methods reached later through this
        // read it.
        this.context = context;
        // keep the CPU awake for up to a minute
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prirovo:wake_lock_tag");
        // The timed acquire lets the system release the lock by itself after 60 000 ms.
        wl.acquire(1000 * 60L);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(mNotificationManager != null){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every broadcast so that "AIRE_channel" exists before buildNotification
                // refers to it; on Android 8.0 and later, creating a channel with an existing id
                // keeps that channel.
                NotificationChannel aireChannel = new NotificationChannel("AIRE_channel",
                        "PriroVo AIRE",
                        NotificationManager.IMPORTANCE_HIGH);
                aireChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(aireChannel);
            }

            // Both extras are required; an intent missing either one falls through to the
            // cancel-and-report branch below.
            if (intent.hasExtra("notification id")
                    && intent.hasExtra("notification bundled trigger")) {
                try {
                    int id = intent.getIntExtra("notification id", -1);
                    Bundle trigBun = intent.getBundleExtra("notification bundled trigger");
                    // The class loader has to be set before getParcelable so the strategy classes
                    // can be unparcelled; a failure here surfaces as the BadParcelableException
                    // handled below.
                    trigBun.setClassLoader(TriggerStrategy.class.getClassLoader());
                    TriggerStrategy trig = trigBun.getParcelable("notification trigger");
                    // The exit strategy comes from the same bundled extra, under its own key.
                    Bundle endBun = intent.getBundleExtra("notification bundled trigger");
                    endBun.setClassLoader(ExitStrategy.class.getClassLoader());
                    ExitStrategy end = endBun.getParcelable("notification end");
                    NotificationAdapter database = new NotificationAdapter(context);

                    ScheduledNotification schedule = database.getNotification(id);
                    // A null schedule means the notification is no longer in the database, so the
                    // else branch cancels its alarm instead.
                    if (schedule != null) {

                        if(getUserId() == -1){
                            return;
                        }
                        // The strategies decoded from the intent are set on the loaded schedule
                        // before its trigger check runs.
                        schedule.setTrigger(trig);
                        schedule.setExit(end);

                        // check additional triggers
                        if(!schedule.checkTrigger(context, this, id)) {
                            // When extra is -1, a failed trigger also removes the notification
                            // through the Delete exit strategy.
                            if(schedule.extra == -1) new Delete().onExit(this, id);
                            return;
                        }

                        // Passed all triggers, build the notification
                        Notification notification = schedule.buildNotification(context, id, "AIRE_channel");

                        // The tag is the notification type and fragment.
                        String tag = schedule.type.toString() + "," + schedule.fragment;
                        // post starts true and only a SIX_WDP_ tag clears it; foundId stays -1
                        // until a shown notification with the same fragment is found.
                        boolean post = true;
                        int foundId = -1;

                        // getActiveNotifications needs API 23, so on older versions both values
                        // keep their defaults and the notification posts under its own id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                            // Nothing is posted while a SIX_WDP_ notification is shown.
                            for (StatusBarNotification i : mNotificationManager.getActiveNotifications()) {
                                if (i.getTag() != null){
                                    // The loop goes on past the first fragment match, so SIX_WDP_
                                    // tags listed after it are still seen.
                                    if (i.getTag().matches("SIX_WDP_.*")) {
                                        post = false;
                                    }

                                    // A posted notification with the same fragment keeps its id,
                                    // so the new one replaces it.
                                    if (foundId == -1 && i.getTag().split(",", -1)[1].equals(schedule.fragment)) {
                                        foundId = i.getId();
                                    }
                                    // Once a SIX_WDP_ tag is seen nothing will be posted, so the
                                    // scan can stop.
                                    if (!post) break;
                                }
                            }
                        }

                        if(post) {
                            // With no match, the notification is posted under the schedule's own
                            // id.
                            if (foundId == -1) {
                                mNotificationManager.notify(tag, id, notification);
                            } else {
                                mNotificationManager.notify(tag, foundId, notification);
                            }

                            // The exit step and the analytics event run only when the notification
                            // was actually posted.
                            schedule.runExit(this, id);
                            reportFired(schedule, this);
                        }
                    } else {
                        PendingIntent pending;

                        // A PendingIntent built with the same request code and an equal intent
                        // matches the registered alarm, so cancel stops further broadcasts for
                        // this id.
                        pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        if (am != null) {
                            am.cancel(pending);
                        }
                    }
                } catch (BadParcelableException e) {
                    PendingIntent pending;
                    // Same cancellation as for a missing schedule, so an intent that cannot be
                    // unparcelled stops firing.
                    pending = PendingIntent.getBroadcast(context, intent.getIntExtra(
                            "notification id", -1),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (am != null) {
                        am.cancel(pending);
                    }

                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // Do we have everything except the trigger?
                if (intent.hasExtra("notification id")) {
                    // Without the bundled trigger the notification cannot be rebuilt, so its
                    // schedule is cancelled by id and the problem is reported.
                    ScheduledNotification.cancel(context, intent.getIntExtra(
                            "notification id", -1));
                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                            "AlarmReceiver received an intent without KEY_NOTIFICATION_BUNDLED_TRIGGERS set"));
                } else {
                    // We didn't even receive so much data that we know the notification id.
                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                            "AlarmReceiver received an intent without KEY_NOTIFICATION_ID or KEY_NOTIFICATION_BUNDLED_TRIGGERS set"));
                }
            }

        }else FirebaseCrashlytics.getInstance().recordException(new Exception("Notification manager could not be instantiated"));



    }

}
