/*
 * Keeps the plan's reminder notifications in step with the user's plan progress. The static init
 * methods read the first PlanProgress row and the "Plan active" setting. They then build
 * notifications through NotificationFactory, attach a trigger and an exit strategy, and schedule
 * them. Within each init method, a later group is tried only while the one before came back as an
 * EmptyNotification. refreshNotifications marks reminder ids as answered through recordAnswer and
 * cancels alarms by NotificationType once progress passes fixed counts. getPendingCount reads
 * those stored answers back, using the reminder order in ReminderArrayMap, to give how many
 * responses remain for an id.
 */
package app.notification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.UserPref;
import com.prirovo.healthcare.Notifications.ExitStrategy.NextInGroup;
import com.prirovo.healthcare.Notifications.TriggerStrategy.DiscoveryDayCompleteButNotScheduled;
import com.prirovo.healthcare.Notifications.TriggerStrategy.DiscoveryDaysScheduled;
import com.prirovo.healthcare.Notifications.TriggerStrategy.FewerMealsThanStated;
import com.prirovo.healthcare.Notifications.TriggerStrategy.MealsBreathsSymptoms;
import com.prirovo.healthcare.Notifications.TriggerStrategy.MissedLog;

import java.util.Collection;
import java.util.List;

import app.ui2.HostActivity;
import app.ui2.ReminderArrayMap;

import app.data.NotificationAdapter;
import app.data.UserPrefAdapter;
import app.data.PlanDataStore;
import app.data.ScheduledChallengeStore;

public class NotificationScheduler {
    /**
     * Only getPendingCount and its helpers use this activity; the static methods take their own
     * container instead.
     */
    private final HostActivity context;

    public NotificationScheduler(HostActivity container) {
        this.context = container;
    }

    /**
     * Cancels every stored notification id of the baseline, reset and discovery types, so no plan
     * alarm of these three types stays pending. An empty id list simply skips that type.
     */
    public static void cancelAll(HostActivity container) {
        // A single adapter serves all three lookups; each id is cancelled through the application
        // context, not the activity.
        NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());

        List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_BASELINE);
        for (int id : ids) {
            ScheduledNotification.cancel(container.getApplicationContext(), id);
        }
        ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_RESET);
        for (int id : ids) {
            ScheduledNotification.cancel(container.getApplicationContext(), id);
        }
        ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_DISCOVERY);
        for (int id : ids) {
            ScheduledNotification.cancel(container.getApplicationContext(), id);
        }
    }

    /**
     * Marks reminder id quid as fully answered for the current user. The stored value is the size
     * of that id's response array, which is the value getPendingCount compares against. For
     * example, a three-entry array stores "3".
     */
    private static void recordAnswer(HostActivity container, int quid) {
        UserPrefAdapter userPrefStore = new UserPrefAdapter(container);
        // The user's existing pref for this id decides between insert and update below.
        UserPref lastPref = userPrefStore.findPref(container.getUserId(), quid);

        // arrayResourceById must hold an entry for quid; a missing entry fails when the null
        // Integer is unboxed for getStringArray.
        int answerCount = container.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(quid)).length;
        UserPref newPref = new UserPref(quid,
                container.getUserId(),
                System.currentTimeMillis(),
                Integer.toString(answerCount));
        // With no earlier pref, a new row is inserted. Otherwise the new value is recorded against
        // the old row's uid and answered_on, so repeated calls never add a second row for the same
        // id.
        if (lastPref == null) {
            userPrefStore.insertPref(newPref, false);
        } else {
            userPrefStore.recordUpdate(lastPref.uid, lastPref.answered_on, newPref);
        }
    }

    /**
     * Returns the id just before quid in ReminderArrayMap.reminderIds, or -1 when quid is the
     * first entry or absent. The loop starts at 1 so i - 1 is always a valid index. For example,
     * with ids {5, 6, 7}, quid 6 gives 5 and quid 5 gives -1.
     */
    private int findPrecedingQuestion(int quid) {
        for (int i = 1; i < ReminderArrayMap.reminderIds.length; i++) {
            if (quid == ReminderArrayMap.reminderIds[i]) {
                return ReminderArrayMap.reminderIds[i - 1];
            }
        }
        return -1;
    }

    /**
     * Runs the baseline set first and the reset set second. Each one checks its own progress
     * range, so at most one of them can schedule anything for a given count: baseline needs 7 or
     * less, reset needs 7 to 14, and at exactly 7 both pass their range check.
     */
    public static void initAll(HostActivity container) {
        NotificationScheduler.initBaselineNotifications(container);
        NotificationScheduler.initResetNotifications(container);
    }

    public static void initBaselineNotifications(HostActivity container) {
        // The start time is 115200000 ms, or 32 hours, after the value AppUtils.startOfDay gives
        // for now. The same offset is used by every init method.
        long timeToStartNotifications = AppUtils.startOfDay(System.currentTimeMillis()) + 115200000L;

        List<PlanProgress> progress = new PlanDataStore(container).getAllProgress();
        // Only the first progress row is read. With no rows, or a count above 7, nothing is
        // scheduled.
        if (progress.size() > 0) {
            int progressCount = progress.get(0).progress_count;
            if (progressCount > 7) {
                return;
            }
        } else {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(container.getApplicationContext());
        // The setting defaults to false, so a missing key means no baseline notifications.
        boolean planActive = settings.getBoolean("Plan active", false);

        Log.e("FM", "Attempting to initialise Baseline Group 1 notifications");
        // Group 1 (id 5) is scheduled first. The method ends as soon as a real notification comes
        // back, and falls through to group 2 (id 6) only when the factory returned an
        // EmptyNotification.
        if (planActive) {
            ScheduledNotification n = NotificationFactory.createNotification(container, 5, NotificationType.SIX_WDP_BASELINE, "MainActivity", 1800000L, timeToStartNotifications, -1);
            n.setTrigger(new MissedLog(1440));
            n.setExit(new NextInGroup(5, new MissedLog(1440)));
            n.schedule(container.getApplicationContext());
            if (n instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Group 1 Failed");
            } else {
                return;
            }
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Baseline Group 2 notifications");
        // Group 2 is reached only when plan active was true and group 1 came back empty; its
        // trigger is built with 2880 instead of 1440.
        ScheduledNotification n2 = NotificationFactory.createNotification(container, 6, NotificationType.SIX_WDP_BASELINE, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n2.setTrigger(new MissedLog(2880));
        n2.setExit(new NextInGroup(6, new MissedLog(1440)));
        n2.schedule(container.getApplicationContext());
        if (n2 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Group 2 Failed");
        }
    }

    /**
     * Schedules discovery notifications only when the first progress row's count is 15 or more and
     * the plan is active. Ids 13 to 17 are tried in order, and each later one is attempted only
     * when the previous one came back as an EmptyNotification. The first real notification ends
     * the method.
     */
    public static void initDiscoveryNotifications(HostActivity container) {
        long timeToStartNotifications = AppUtils.startOfDay(System.currentTimeMillis()) + 115200000L;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(container.getApplicationContext());

        // Empty progress, or a count under 15, returns before anything is created.
        List<PlanProgress> progress = new PlanDataStore(container).getAllProgress();
        if (progress.size() > 0) {
            int progressCount = progress.get(0).progress_count;
            if (progressCount < 15) {
                return;
            }
        } else {
            return;
        }

        boolean planActive = settings.getBoolean("Plan active", false);
        if (planActive) {
            Log.e("FM", "Attempting to initialise Discovery Day Group 1 notifications");
            ScheduledNotification n = NotificationFactory.createNotification(container, 13, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, timeToStartNotifications, -1);
            // Groups 1 and 2 use DiscoveryDaysScheduled with different arguments for both trigger
            // and exit. Groups 3 to 5 switch to DiscoveryDayCompleteButNotScheduled with 1, 2 and
            // 3.
            n.setTrigger(new DiscoveryDaysScheduled(0, 0));
            n.setExit(new NextInGroup(13, new DiscoveryDaysScheduled(0, 0)));
            n.schedule(container.getApplicationContext());
            if (n instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Discovery Day group 1 Failed");
            } else {
                return;
            }
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Discovery Day Group 2 notifications");
        ScheduledNotification n2 = NotificationFactory.createNotification(container, 14, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n2.setTrigger(new DiscoveryDaysScheduled(1, 3));
        n2.setExit(new NextInGroup(14, new DiscoveryDaysScheduled(1, 3)));
        n2.schedule(container.getApplicationContext());
        if (n2 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Discovery Day 2 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Discovery Day Group 3 notifications");
        ScheduledNotification n3 = NotificationFactory.createNotification(container, 15, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n3.setTrigger(new DiscoveryDayCompleteButNotScheduled(1));
        n3.setExit(new NextInGroup(15, new DiscoveryDayCompleteButNotScheduled(1)));
        n3.schedule(container.getApplicationContext());
        if (n3 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Discovery Day 3 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Discovery Day Group 4 notifications");
        ScheduledNotification n4 = NotificationFactory.createNotification(container, 16, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n4.setTrigger(new DiscoveryDayCompleteButNotScheduled(2));
        n4.setExit(new NextInGroup(16, new DiscoveryDayCompleteButNotScheduled(2)));
        n4.schedule(container.getApplicationContext());
        if (n4 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Discovery Day 4 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Discovery Day Group 5 notifications");
        ScheduledNotification n5 = NotificationFactory.createNotification(container, 17, NotificationType.SIX_WDP_DISCOVERY, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n5.setTrigger(new DiscoveryDayCompleteButNotScheduled(3));
        n5.setExit(new NextInGroup(17, new DiscoveryDayCompleteButNotScheduled(3)));
        n5.schedule(container.getApplicationContext());
        if (n5 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Discovery Day 5 Failed");
        }
    }

    /**
     * Schedules the reset set when the first progress count lies between 7 and 14 inclusive and
     * the plan is active. Ids 7 to 12 form a fallback chain: the first one that does not come back
     * as an EmptyNotification is scheduled, and the method returns.
     */
    public static void initResetNotifications(HostActivity container) {
        long timeToStartNotifications = AppUtils.startOfDay(System.currentTimeMillis()) + 115200000L;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(container.getApplicationContext());

        List<PlanProgress> progress = new PlanDataStore(container).getAllProgress();
        if (progress.size() > 0) {
            int progressCount = progress.get(0).progress_count;
            // For example, a count of 7 or 14 passes this check, while 6 or 15 returns.
            if (progressCount < 7 || progressCount > 14) {
                return;
            }
        } else {
            return;
        }

        boolean planActive = settings.getBoolean("Plan active", false);
        if (planActive) {
            Log.e("FM", "Attempting to initialise Reset Group 1 notifications");
            ScheduledNotification n = NotificationFactory.createNotification(container, 7, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartNotifications, -1);
            n.setTrigger(new MissedLog(1440));
            n.setExit(new NextInGroup(7, new MissedLog(1440)));
            n.schedule(container.getApplicationContext());
            if (n instanceof EmptyNotification) {
                Log.e("FM", "Initialisation of Reset 1 Failed");
            } else {
                return;
            }
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 2 notifications");
        ScheduledNotification n2 = NotificationFactory.createNotification(container, 8, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartNotifications, -1);
        // Group 2 triggers on MissedLog(2880), but its exit strategy still carries
        // MissedLog(1440).
        n2.setTrigger(new MissedLog(2880));
        n2.setExit(new NextInGroup(8, new MissedLog(1440)));
        n2.schedule(container.getApplicationContext());
        if (n2 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 2 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 3 notifications");
        ScheduledNotification n3 = NotificationFactory.createNotification(container, 9, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n3.setTrigger(new MissedLog(1440));
        n3.setExit(new NextInGroup(9, new MissedLog(1440)));
        n3.schedule(container.getApplicationContext());
        if (n3 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 3 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 4 notifications");
        ScheduledNotification n4 = NotificationFactory.createNotification(container, 10, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartNotifications, -1);
        // Groups 4 and 5 replace the missed-log trigger with MealsBreathsSymptoms(1, 2, 2) and
        // FewerMealsThanStated, both repeated inside their NextInGroup exits.
        n4.setTrigger(new MealsBreathsSymptoms(1, 2, 2));
        n4.setExit(new NextInGroup(10, new MealsBreathsSymptoms(1, 2, 2)));
        n4.schedule(container.getApplicationContext());
        if (n4 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 4 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 5 notifications");
        ScheduledNotification n5 = NotificationFactory.createNotification(container, 11, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartNotifications, -1);
        n5.setTrigger(new FewerMealsThanStated());
        n5.setExit(new NextInGroup(11, new FewerMealsThanStated()));
        n5.schedule(container.getApplicationContext());
        if (n5 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 5 Failed");
        } else {
            return;
        }

        Log.e("FM", "Attempting to initialise Reset Group 6 notifications");
        // The start time is computed again here with the same 32-hour offset, so it matches
        // timeToStartNotifications unless the day changes between the two calls.
        ScheduledNotification n6 = NotificationFactory.createNotification(container, 12, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, AppUtils.startOfDay(System.currentTimeMillis()) + 115200000L, -1);
        n6.setTrigger(new MissedLog(1440));
        n6.setExit(new NextInGroup(12, new MissedLog(1440)));
        n6.schedule(container.getApplicationContext());
        if (n6 instanceof EmptyNotification) {
            Log.e("FM", "Initialisation of Reset 6 Failed");
        }
    }

    /**
     * Brings stored answers and pending alarms up to date with the first progress row's count. The
     * blocks below are cumulative, so every threshold the count has passed runs. For example, a
     * count of 9 runs the >= 2, >= 7, > 8 and >= 9 blocks: it records ids 5 to 8 and cancels the
     * baseline and reset alarms. With no progress rows, the method does nothing, including the
     * challenge step.
     */
    public static void refreshNotifications(HostActivity container) {
        List<PlanProgress> progress = new PlanDataStore(container).getAllProgress();
        if (progress.size() > 0) {
            int progressCount = progress.get(0).getProgress_count();

            // From count 2, baseline id 5 counts as answered and all baseline alarms are
            // cancelled.
            if (progressCount >= 2) {
                recordAnswer(container, 5);

                NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());
                List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_BASELINE);
                for (int id : ids) {
                    ScheduledNotification.cancel(container.getApplicationContext(), id);
                }
            }

            if (progressCount >= 7) {
                recordAnswer(container, 6);

                NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());
                List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_BASELINE);
                for (int id : ids) {
                    ScheduledNotification.cancel(container.getApplicationContext(), id);
                }
            }

            // Only at a count of exactly 8, and only with the plan active, reset id 7 is
            // rescheduled to start 120000 ms, or two minutes, from now rather than at the 32-hour
            // start the init methods use. Nothing here cancels an existing reset alarm first.
            if (progressCount == 8) {
                long timeToStartSecondGrace = System.currentTimeMillis() + 120000L;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(container.getApplicationContext());
                boolean planActive = settings.getBoolean("Plan active", false);

                if (planActive) {
                    ScheduledNotification n7 = NotificationFactory.createNotification(container, 7, NotificationType.SIX_WDP_RESET, "MainActivity", 1800000L, timeToStartSecondGrace, -1);
                    n7.setTrigger(new MissedLog(1440));
                    n7.setExit(new NextInGroup(7, new MissedLog(1440)));
                    n7.schedule(container.getApplicationContext());
                }

            }

            // From count 9 on, reset id 7 counts as answered and every reset alarm is cancelled.
            // This includes the one the count-8 step scheduled.
            if (progressCount > 8) {
                recordAnswer(container, 7);

                NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());
                List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_RESET);
                for (int id : ids) {
                    ScheduledNotification.cancel(container.getApplicationContext(), id);
                }
            }

            if (progressCount >= 9) {
                recordAnswer(container, 8);

                NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());
                List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_RESET);
                for (int id : ids) {
                    ScheduledNotification.cancel(container.getApplicationContext(), id);
                }
            }

            // From count 14, the remaining reset ids 9 to 12 are all marked answered.
            if (progressCount >= 14) {
                recordAnswer(container, 9);
                recordAnswer(container, 10);
                recordAnswer(container, 11);
                recordAnswer(container, 12);

                //Cancel the reset notifications
                NotificationAdapter notificationStore = new NotificationAdapter(container.getApplicationContext());
                List<Integer> ids = notificationStore.getIdsByType(NotificationType.SIX_WDP_RESET);
                for (int id : ids) {
                    ScheduledNotification.cancel(container.getApplicationContext(), id);
                }
            }

            // Counts the user's scheduled challenges. Any challenge marks discovery id 13 as
            // answered, and exactly four also mark id 14; recordAnswer updates the existing row,
            // so recording 13 twice leaves one row.
            int ctr = new ScheduledChallengeStore(container.getApplicationContext(), container.getUserId()).getChallenges(container.getUserId()).size();
            if (ctr > 0) {
                recordAnswer(container, 13);
            }

            if (ctr == 4) {
                recordAnswer(container, 13);
                recordAnswer(container, 14);
            }
        }
    }

    /**
     * Returns how many responses are still pending for reminder id quid, or -1 when there is
     * nothing to show. Stored values are parsed with Integer.parseInt, so a non-numeric value
     * throws the declared NumberFormatException. The meal ids 19 to 21, and discovery id 18 from
     * progress 12 on, have their own rules. All other ids depend on whether the preceding reminder
     * is complete.
     */
    public int getPendingCount(int quid) throws NumberFormatException {
        UserPrefAdapter userPrefStore = new UserPrefAdapter(context);
        int stageQuid = quid;

        // For meal ids, the last matching pref in list order wins. The result is its value modulo
        // the response count, clamped at 0 because Java's % keeps the sign. For example, a value
        // of 5 with 3 responses gives 2, and -1 gives 0.
        if (quid == 19 || quid == 20 || quid == 21) {
            UserPref lastPref = null;
            for (UserPref up : userPrefStore.getPrefsByIds(new int[]{19, 20, 21})) {
                if (up.upqid == stageQuid) {
                    lastPref = up;
                }
            }
            if (lastPref == null) return 0;
            String[] responses = context.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(stageQuid));
            return Math.max(Integer.parseInt(lastPref.val) % responses.length, 0);
        }

        List<UserPref> userPrefs = userPrefStore.getPrefsByIds(ReminderArrayMap.reminderIds);

        List<PlanProgress> progress = new PlanDataStore(context).getAllProgress();
        int progressCount;
        if (progress.size() > 0) {
            progressCount = progress.get(0).getProgress_count();
        } else {
            // Without a progress row, every id outside the meal branch reports -1.
            return -1;
        }

        //For discovery notifications
        if (stageQuid == 18 && progressCount >= 12) {
            UserPref lastPref = null;
            for (UserPref up : userPrefStore.getPrefsByIds(new int[]{18})) {
                if (up.upqid == stageQuid) {
                    lastPref = up;
                }
            }
            // Before id 18 has an answer, the result is the number of discovery notifications with
            // repeatMode 0.
            if (lastPref == null) {
                int ctr = 0;
                Collection<ScheduledNotification> newtype = new NotificationAdapter(context.getApplicationContext()).getNotificationsByType(NotificationType.SIX_WDP_DISCOVERY);
                for (ScheduledNotification sn : newtype) {
                    if (sn.repeatMode == 0) {
                        ctr++;
                    }
                }

                return ctr;
            }
            String[] responses = context.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(stageQuid));

            int ctr = 0;
            Collection<ScheduledNotification> newtype1 = new NotificationAdapter(context.getApplicationContext()).getNotificationsByType(NotificationType.SIX_WDP_DISCOVERY);
            for (ScheduledNotification sn : newtype1) {
                if (sn.repeatMode == 0) {
                    ctr++;
                }
            }
            // Once an answer exists, its value is added to that count. Reaching exactly the
            // response count means all done and yields -1. For example, 2 one-off notifications
            // plus a stored 1 against 3 responses gives -1.
            ctr += Math.max(Integer.parseInt(lastPref.val), 0);
            if (ctr == responses.length) return -1;
            else return ctr;
        }
        //End discovery

        int value = 0;
        // With no answers recorded yet, the first question starts at 0
        if (userPrefs.size() != 0 || stageQuid != 5) {
            // For id 5 this gives -1, so only the id's own pref can match here.
            int questionBefore = findPrecedingQuestion(stageQuid);
            UserPref lastPref = null;
            UserPref lastPref2 = null;
            // The last pref seen for the preceding id and for this id is kept; the else-if means
            // one pref never fills both.
            for (UserPref up : userPrefs) {
                if (up.upqid == questionBefore) {
                    lastPref = up;
                } else if (up.upqid == stageQuid) {
                    lastPref2 = up;
                }
            }

            // With the preceding reminder never answered, the value comes from this id's own pref
            // if present, otherwise -1.
            if (lastPref == null) {
                if (lastPref2 != null) {
                    value = Math.max(Integer.parseInt(lastPref2.val), 0);
                } else {
                    value = -1;
                }
            } else {
                String[] responses = context.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(questionBefore));
                // The preceding reminder counts as complete only when its stored value equals its
                // response count, which is exactly what recordAnswer writes. In that case this
                // id's own value is used, or 0 when it has none. An incomplete preceding reminder
                // gives -1.
                if (responses.length == Integer.parseInt(lastPref.val)) {
                    if (lastPref2 != null) {
                        value = Math.max(Integer.parseInt(lastPref2.val), 0);
                    }
                } else {
                    value = -1;
                }
            }
        }

        String[] responses = context.getApplicationContext().getResources().getStringArray(ReminderArrayMap.arrayResourceById.get(stageQuid));
        // A value equal to the response count means every response is used, so -1 is returned. For
        // example, 3 of 3 gives -1 and 2 of 3 gives 2.
        if (responses.length == value) {
            return -1;
        } else {
            return value;
        }
    }

    /**
     * Maps a reminder id to its heading: 5 and 6 are baseline, 7 to 12 reset, 13 to 18 discovery,
     * and 19 to 21 each have their own meal label. Any other id gives an empty string.
     */
    public String getStageLabel(int quid) {
        switch (quid) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return "Discovery Stage!";
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return "Reset Stage!";
            case 5:
            case 6:
                return "Baseline Stage!";
            case 19:
                return "Breakfast time!";
            case 20:
                return "Lunch time!";
            case 21:
                return "Dinner time!";
            default:
                return "";
        }
    }

}
