/*
 * Drives the challenges tab through Robolectric against a local BackendServer to test scheduling
 * and starting a food challenge. setUp signs a user in against a new server, then builds a
 * MainActivity that every helper and test works on. pressOnFructoseCard and scheduleFructoseAt tap
 * through the tab, the card, the date and time pickers and the calendar question, just as a user
 * would. alarm reads Robolectric's shadow alarm manager to find an alarm by its exact trigger
 * time. The tests check that rescheduling replaces the stored row and its alarms, and that
 * starting a challenge records and uploads it. They also check that the challenge notification
 * leads to the checklist and that starting from there removes the schedule.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathGuidanceActivity;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.ScheduledChallengeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChallengeScheduleFragment2Test {
    private BackendServer server;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the fragments and work posted during startup settle before a test touches
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The challenges tab's list, laid out so that its cards have views. */
    private RecyclerView challengeList() {
        // Called again after each tap, because opening a card adds or changes rows that have no
        // views until the list is measured and laid out.
        RecyclerView list = main.findViewById(R.id.rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /** Opens the challenges tab and the fructose card (the second), then presses a button of the opened card. */
    private void pressOnFructoseCard(int button) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the fructose card; once it is opened, the button is looked for in child 2, so
        // this relies on the opened card's controls appearing right after it.
        challengeList().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        challengeList().getChildAt(2).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Schedules through the date and time pickers, then declines the calendar entry. */
    private void scheduleFructoseAt(Calendar when) {
        pressOnFructoseCard(R.id.btnSchedule);
        // Each dialog is taken from ShadowDialog.getLatestDialog, so the order matters: confirming
        // the date is what opens the time picker read next.
        main.findViewById(R.id.fodmap_setup_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting asks about a calendar entry; the negative button declines it, so the schedule
        // is saved without one.
        main.findViewById(R.id.fodmap_setup_submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Seconds and milliseconds are zeroed so stored times and alarm triggers can be compared
     * exactly; daysAheadAt(3, 10) gives 10:00:00.000 local time three days from now.
     */
    private static Calendar daysAheadAt(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Searches every scheduled alarm for an exact trigger-time match and returns null when there
     * is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(long time) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == time) {
                return alarm;
            }
        }
        return null;
    }

    private boolean alarmAt(long time) {
        return alarm(time) != null;
    }

    /** Taps the start button of the prep checklist and confirms the baseline dialog. */
    private static void startFromChecklist(MainActivity activity) {
        activity.findViewById(R.id.do_now_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog baseline = (AlertDialog) ShadowDialog.getLatestDialog();
        // The baseline dialog must name fructose before its neutral button confirms the start.
        assertTrue(shadowOf(baseline).getMessage().toString().contains("fructose"));
        baseline.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedulingAFoodAgainReplacesItsScheduleAndItsCardShowsTheNewTime() {
        Calendar first = daysAheadAt(3, 10);
        // Fructose is scheduled twice, and the second time must replace the first rather than add
        // to it.
        scheduleFructoseAt(first);
        Calendar later = daysAheadAt(5, 9);
        scheduleFructoseAt(later);

        List<ScheduledChallenge> scheduled = new ScheduledChallengeStore(main, 1).getChallenges(1);
        assertEquals(1, scheduled.size());
        // Food id -10 is the food behind the fructose card, the same id the results test uploads
        // under the Fructose label.
        assertEquals(-10, scheduled.get(0).food_id);
        assertEquals(later.getTimeInMillis(), scheduled.get(0).scheduled_on);
        // the challenge notification at the time, and the preparation one 18 hours before
        assertTrue(alarmAt(later.getTimeInMillis()));
        // 18 × 3,600,000 = 64,800,000 ms before the challenge time.
        assertTrue(alarmAt(later.getTimeInMillis() - 18 * 3600000L));
        // Both alarms of the first schedule must be gone, not only replaced in the store.
        assertFalse(alarmAt(first.getTimeInMillis()));
        assertFalse(alarmAt(first.getTimeInMillis() - 18 * 3600000L));

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView fructose = challengeList().getChildAt(1).findViewById(R.id.tvCard_scheduled);
        assertEquals(View.VISIBLE, fructose.getVisibility());
        // The expected text uses the same pattern in the default locale, so it matches whatever
        // locale the test runs in.
        assertEquals("Scheduled: " + new SimpleDateFormat("EEE, d MMM h:mm aa").format(new Date(later.getTimeInMillis())),
                fructose.getText().toString());
        // The first card, which was never scheduled, shows no scheduled line.
        assertEquals(View.GONE, challengeList().getChildAt(0).findViewById(R.id.tvCard_scheduled).getVisibility());
    }

    @Test
    public void startingAFoodChallengeFromItsCardRecordsAndUploadsItAndOpensTheBreathTest() throws Exception {
        // From the card's start button the flow goes through a screen whose next button opens the
        // prep checklist.
        pressOnFructoseCard(R.id.btnStartTest);
        main.findViewById(R.id.next_to_prep_checklist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startFromChecklist(main);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BreathGuidanceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isChallengeActive());
        // Starting the challenge sets 12 remaining breath tests.
        assertEquals(12, prefs.getInt("tests_remaining", -1));
        List<JsonObject> uploaded = server.rows("ann@example.com", "challenges");
        // The upload runs off the main thread: poll the server's challenges rows for up to about
        // 10 seconds, idling the looper each time.
        for (int i = 0; i < 200 && uploaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            uploaded = server.rows("ann@example.com", "challenges");
        }
        assertEquals(1, uploaded.size());
        assertEquals(-10, uploaded.get(0).get("food_id").getAsInt());
        assertEquals(25f, uploaded.get(0).get("amount").getAsFloat(), 0f);
        // The uploaded challenge_created_on equals the one stored under the "active challenge"
        // preference, so both sides refer to the same challenge.
        assertEquals(prefs.getLong("active challenge", 0), uploaded.get(0).get("challenge_created_on").getAsLong());
    }

    @Test
    public void theScheduledChallengesNotificationOpensItsChecklistAndStartingItEndsTheSchedule() {
        Calendar when = daysAheadAt(3, 10);
        scheduleFructoseAt(when);
        // Fires the alarm set for the challenge time itself, not the one 18 hours earlier.
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(when.getTimeInMillis()));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_title_challenge), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // For a PendingIntent that starts several activities, the last saved intent is the one
        // brought to the front, so it is used to build the opened activity.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap[tap.length - 1]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped notification opens straight on the prep checklist for the scheduled food.
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("PrepChecklistFragment"));
        assertEquals(-10, opened.getChallenge().food_id);

        startFromChecklist(opened);
        // Starting the scheduled challenge leaves no scheduled rows for uid 1.
        assertEquals(0, new ScheduledChallengeStore(opened, 1).getChallenges(1).size());
    }
}
