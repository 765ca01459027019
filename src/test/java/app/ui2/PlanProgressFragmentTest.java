/*
 * Drives the plan screens of the main activity under Robolectric against a local BackendServer. It
 * checks that pausing, resuming and uploading plan data change both the local stores and the
 * server's rows. It also checks that the end-of-plan report and the reminders tutorial reach and
 * use their later pages. Each test builds MainActivity, seeds PlanDataStore and related stores,
 * navigates by clicks, and idles the main looper after each step so posted work runs. Server
 * writes finish off the main thread, so the tests poll server.rows with short sleeps, and they
 * force layout by hand at a fixed 480 by 800 size.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.EndOf6WDPSummaryActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.NotifyTests;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Reminders6WPActivity;

import app.data.AnswerRepository;
import app.data.ChallengeResultStore;
import app.data.ChallengeStore;
import app.data.NotificationAdapter;
import app.data.PlanDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlanProgressFragmentTest {
    /**
     * Local backend on a free port (start(0)), created before and stopped after each test; its
     * rows are what the app has uploaded.
     */
    private BackendServer server;
    /**
     * Default shared preferences of the application, holding the server address and the logged-in
     * account's keys.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // the database helper is a process-wide singleton: start from an empty database
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The server address has to be stored before postData runs, so that the signup request
        // goes to this local server.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        // Creates the account on the test server; the keys written next then make the app act as
        // that account with uid 1.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's plan_state row once its is_paused flag reads as expected. */
    private JsonObject serverState(String isPaused) throws InterruptedException {
        // Polls for at most 200 rounds of 50 ms, about 10 s. Each round first idles the main
        // looper, so callbacks posted by a finished upload run before the rows are read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JsonObject> rows = server.rows("ann@example.com", "plan_state");
            // The wait succeeds only while the server holds a single plan_state row whose flag
            // string matches, such as "t" or "f".
            if (rows.size() == 1 && rows.get(0).get("is_paused").getAsString().equals(isPaused)) {
                return rows.get(0);
            }
            Thread.sleep(50);
        }
        // After the timeout the current row is returned anyway, so the caller's assertion reports
        // the value actually seen; with no row at all, get(0) throws and the test fails.
        return server.rows("ann@example.com", "plan_state").get(0);
    }

    @Test
    public void pausingAndResumingThePlanUpdatesItsStateHereAndOnTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // a plan started three days ago, as the intro's START NOW stores and uploads it
        long started = System.currentTimeMillis() - 3 * 86400000L;
        // The start time also serves as the key: the local state row is read back with
        // getStateByStartedOn(started), and the server row is checked for the same started_on.
        PlanDataStore store = uploadPlanStartedAt(main, started);
        // Waits until the initial upload has put an unpaused row on the server, before any toggle
        // is clicked.
        assertEquals("f", serverState("f").get("is_paused").getAsString());

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 4 is the fifth bottom tab; the rl6WDP row on it opens the plan screen, whose
        // toggle, resume button and timeline are read below.
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView toggle = main.findViewById(R.id.plan_state_ctv);
        View resume = main.findViewById(R.id.resume_plan_btn);
        View timeline = main.findViewById(R.id.timeline_layout);
        // While the plan is unpaused, the toggle offers Pause and the separate resume button is
        // hidden.
        assertEquals("Pause", toggle.getText().toString());
        assertEquals(View.GONE, resume.getVisibility());
        // paused and resumed by the toggle, the timeline hides and shows again
        toggle.performClick();
        assertEquals(View.GONE, timeline.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, timeline.getVisibility());

        // A third click leaves the plan paused for the checks that follow: the Resume text, the
        // resume and restart buttons shown, and the local row flagged paused.
        toggle.performClick();
        assertEquals("Resume", toggle.getText().toString());
        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.restart_plan_btn).getVisibility());
        assertTrue(store.getStateByStartedOn(started).is_paused);
        // The paused server row must keep the original started_on and carry a state_changed_on
        // later than the start.
        JsonObject paused = serverState("t");
        assertEquals("t", paused.get("is_paused").getAsString());
        assertEquals(started, paused.get("started_on").getAsLong());
        assertTrue(paused.get("state_changed_on").getAsLong() > started);

        // Here the resume button, not the toggle, undoes the pause; the toggle text, both views,
        // the local row and the server flag must all return to unpaused.
        resume.performClick();
        assertEquals("Pause", toggle.getText().toString());
        assertEquals(View.GONE, resume.getVisibility());
        assertEquals(View.VISIBLE, timeline.getVisibility());
        assertEquals(false, store.getStateByStartedOn(started).is_paused);
        assertEquals("f", serverState("f").get("is_paused").getAsString());
    }

    /**
     * Stores the second day's progress between the first upload's start and its handling, and
     * expects that row to reach the server with the next upload.
     */
    @Test
    public void progressRecordedWhileAnUploadIsOnItsWayIsSentByTheNextUpload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long started = System.currentTimeMillis() - 3 * 86400000L;
        PlanDataStore store = uploadPlanStartedAt(main, started);
        // the next day's progress is stored before the server has answered the first upload
        store.insertProgress(new PlanProgress(1, started, started + 86400000L, 2), false);
        // Waits up to 200 rounds of 50 ms until some progress row reads uploaded = 1, meaning the
        // first upload has been answered; the day-two row was inserted before that point.
        for (int i = 0; i < 200 && DatabaseUtils.longForQuery(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1")
                .getReadableDatabase(), "SELECT COUNT(*) FROM plan_progress WHERE uploaded = 1", null) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A second full upload now has to send the day-two row; the server must end with two
        // plan_progress rows, one for each day.
        store.uploadAllPlanData();
        for (int i = 0; i < 200 && server.rows("ann@example.com", "plan_progress").size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, server.rows("ann@example.com", "plan_progress").size());
    }

    @Test
    public void endOfPlanReportOpensAndStepsOnToItsFoodsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // six weeks of plan behind, with four food challenges and their results
        long started = System.currentTimeMillis() - 42 * 86400000L;
        // 42 days back is six weeks; the progress row is stamped now with 42 in its last field,
        // and the state row is unpaused.
        PlanDataStore store = new PlanDataStore(main);
        store.insertProgress(new PlanProgress(1, started, System.currentTimeMillis(), 42), false);
        store.insertState(new PlanState(1, started, started, false, false), false);
        String[] foods = {"Milk", "Apple", "Onion", "Bread"};
        for (int i = 0; i < foods.length; i++) {
            // Challenges fall on days 1 to 4 after the start. For example, i = 2 gives started + 3
            // days for Onion, and its result is recorded at the same timestamp.
            long on = started + (i + 1) * 86400000L;
            new ChallengeStore(main).insertChallenge(new Challenge(1, on, i + 1, foods[i], 1, "serving"));
            new ChallengeResultStore(main, 1).insertResult(new ChallengeResult(1, on, 20f));
        }

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The report button starts the summary activity; its intent is taken from the shadow and
        // used to build a fresh Robolectric activity.
        main.findViewById(R.id.btn_da_plan_summary_report).performClick();
        Intent toReport = shadowOf(main).getNextStartedActivity();
        EndOf6WDPSummaryActivity report = Robolectric.buildActivity(EndOf6WDPSummaryActivity.class, toReport).setup().get();
        ViewPager2 pager = report.findViewById(R.id.plan_end_overview_viewpager);
        View next = report.findViewById(R.id.end_of_plan_bottom_right_option);
        // the first page goes on with a tap, the others with the continue option; the foods page is the sixth
        for (int page = 0; page <= 5; page++) {
            View root = report.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
            // There are five clicks for pages 0 to 4; the sixth round only lays out page 5, so
            // that the foods list can be checked as shown.
            if (page < 5) {
                (page == 0 ? pager : next).performClick();
            }
        }
        assertEquals(5, pager.getCurrentItem());
        RecyclerView list = report.findViewById(R.id.food_search_recycler_view);
        assertTrue(list.isShown());
    }

    @Test
    public void theRemindersTutorialSavesTheMealTimesPickedOnItsTimesPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long started = System.currentTimeMillis() - 86400000L;
        PlanDataStore store = new PlanDataStore(main);
        store.insertProgress(new PlanProgress(1, started, started, 1), false);
        store.insertState(new PlanState(1, started, started, false, false), false);
        // the plan's meals include a snack
        new AnswerRepository(main).saveAnswer(new Answer(23, 1, started, "Breakfast, Lunch, Dinner, Snack"), true);

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) main.findViewById(R.id.tlTabs)).getTabAt(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 holds the tutorials; laying out the window binds the list so that a holder at
        // position 1 exists.
        layOut(main);
        RecyclerView tutorials = main.findViewById(R.id.tutorial_rv);
        View row = tutorials.findViewHolderForAdapterPosition(1).itemView;
        // Position 1 must be the reminders tutorial, whose start button launches
        // Reminders6WPActivity through the next started intent.
        assertEquals(main.getString(R.string.reminders_tutorial), ((TextView) row.findViewById(R.id.tutorial_title)).getText().toString());
        row.findViewById(R.id.tutorial_start_button).performClick();
        Reminders6WPActivity reminders = Robolectric.buildActivity(Reminders6WPActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = reminders.findViewById(R.id.container);
        View next = reminders.findViewById(R.id.btn_next);

        // the first page shows its text, not the time fields
        layOut(reminders);
        // The pager's children are its pages in creation order: child 0 is the intro page and
        // child 1 is the times page.
        assertTrue(pager.getChildAt(0).findViewById(R.id.reminders_screen1).isShown());
        assertFalse(pager.getChildAt(0).findViewById(R.id.breakfast_reminder_time).isShown());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(reminders);

        // the times page: a tap on breakfast's time opens a picker, 7:30 is picked; lunch, dinner and snack keep theirs
        View times = pager.getChildAt(1);
        EditText breakfast = times.findViewById(R.id.breakfast_reminder_time);
        assertTrue(breakfast.isShown());
        assertTrue(times.findViewById(R.id.snack_reminder).isShown());
        // A down and an up at (5, 5), 50 ms apart, open the time picker, which ShadowDialog then
        // returns as the latest dialog.
        breakfast.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        breakfast.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming 7:30 with the positive button writes "7:30 AM" into the field in 12-hour
        // form.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:30 AM", breakfast.getText().toString());
        // Leaving the times page stores the times in preferences and schedules the reminders,
        // which the following lines check.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7:30 AM", prefs.getString("breakfast reminder time for 6wp", ""));
        assertEquals("12:30 PM", prefs.getString("lunch reminder time for 6wp", ""));
        // Alarms are looked up by minute of day: 7 * 60 + 15 = 435 is 7:15 AM, a quarter hour
        // before the 7:30 breakfast, and 18 * 60 + 15 = 1095 is 6:15 PM.
        assertEquals(1, NotifyTests.alarmsAt(7 * 60 + 15).size());
        assertEquals(1, NotifyTests.alarmsAt(18 * 60 + 15).size());
        // the snack's 3:30 PM is reminded of at 3:15 PM as a FOOD reminder
        List<ScheduledAlarm> snack = NotifyTests.alarmsAt(15 * 60 + 15);
        assertEquals(1, snack.size());
        // The alarm's pending intent carries the notification id, which NotificationAdapter
        // resolves so that its type can be checked.
        int snackId = shadowOf(snack.get(0).operation).getSavedIntent().getIntExtra("notification id", -1);
        assertEquals(NotificationType.FOOD, new NotificationAdapter(reminders).getNotification(snackId).type);
        // the last page shows its text; its button closes the tutorial
        layOut(reminders);
        assertEquals(2, pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<container id>:<position>", so
        // position 2 finds the last page's fragment.
        View last = reminders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        assertTrue(last.findViewById(R.id.reminders_screen3).isShown());
        assertFalse(last.findViewById(R.id.breakfast_reminder_time).isShown());
        // On the last page the button finishes the activity instead of paging on.
        next.performClick();
        assertTrue(reminders.isFinishing());
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 800, then idles, so that lists and
     * pages get bound and isShown reflects a real layout.
     */
    private static void layOut(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plan's first day stored and uploaded, as the intro's START NOW does. */
    private static PlanDataStore uploadPlanStartedAt(MainActivity main, long started) {
        PlanDataStore store = new PlanDataStore(main);
        store.insertProgress(new PlanProgress(1, started, started, 1), false);
        store.insertState(new PlanState(1, started, started, false, false), false);
        // The upload starts only after both the progress row and the state row exist, so that one
        // upload carries both.
        store.uploadAllPlanData();
        return store;
    }
}
