/*
 * Checks that, once a plan's first week has passed, the home screen's "Weekly" card opens that
 * week's report with the right date range and breath-test figures, and marks the report as shown.
 * setUp prepares the ground. It starts a local BackendServer, points the app at it, creates and
 * stores an account, and uploads two breath tests dated inside the plan's first week. The test
 * then starts MainActivity once so its start-up downloads pull those tests into the local
 * database. After that it writes the plan rows and starts MainActivity again, so the second start
 * reads the plan and shows the weekly card.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.PlanDataStore;

import app.data.BreathTestRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeeklyReportFragmentTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to place tests and plan rows at
     * whole-day offsets from the plan start.
     */
    private static final long DAY = 86400000L;
    private BackendServer server;
    private SharedPreferences prefs;
    private long started;

    @Before
    public void setUp() throws Exception {
        // Tables left by an earlier test in the same process would add scores or plan rows to this
        // week's report, so they are emptied first.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        // start(0) lets the server take any free port, and the address saved in
        // SERVER_ADDRESS_PREF is what AppUtils.postData and the app's own requests are sent to.
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        // With the uid, email, password and hmac in the default prefs, the app treats the account
        // created just above as logged in.
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        // two breath tests in the plan's first week, taken with this account on another phone
        started = System.currentTimeMillis() - 9 * DAY;
        // The tests fall at started + 1 day (score 20) and started + 3 days (score 70), both
        // inside the first week, which runs from started to started + 6 days.
        AppUtils.postData(Map.of("script_name", "insert_all_test_data.php", "user_email", "ann@example.com",
                "user_password", "secret", "tests", "[" + test(started + DAY, 20) + "," + test(started + 3 * DAY, 70) + "]"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one test row as a JSON object for insert_all_test_data.php; string concatenation
     * turns the float score into text such as 20.0.
     */
    private static String test(long takenOn, float score) {
        return "{\"uid\":1,\"challenge_created_on\":0,\"test_created_on\":" + takenOn
                + ",\"duration\":10,\"f_score\":" + score + ",\"title\":\"Breath test\"}";
    }

    /**
     * Reads the text of the first view with that id under the given view; a view that is not a
     * TextView raises a ClassCastException.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void afterTheFirstWeekTheHomeCardOpensThatWeeksReportOnce() throws Exception {
        // This first activity exists only to run the start-up downloads; the plan rows are written
        // after them, and a second activity reads the plan.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the downloads at start run one after another: wait for the tests
        for (int i = 0; i < 200 && new BreathTestRepository(first).getScoreSeries(1, started, started + 4 * DAY).size() < 2; i++) {
            // The loop runs at most 200 rounds of 50 ms, about 10 s. idle runs callbacks posted to
            // the main thread, while the sleep gives the background downloads time to finish,
            // until both tests appear in the range started to started + 4 days.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // day 9 of a running plan: one progress row a day
        PlanDataStore store = new PlanDataStore(first);
        store.insertState(new PlanState(1, started, started, false, false), false);
        // For n = 1 to 9 the rows fall at offsets of 0 to 8 days from started, one per day up to
        // the day before now.
        for (int n = 1; n <= 9; n++) {
            store.insertProgress(new PlanProgress(1, started, started + (n - 1) * DAY, n), false);
        }

        // Built after the plan rows exist, so its home screen is built from the plan's ninth day.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        // Measuring and laying out the list at 480 × 3000 makes the RecyclerView bind and place
        // its card views, so findViewById finds them and getHeight is non-zero.
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 3000);
        assertEquals("Weekly", text(cards, R.id.tv_quick_log_title));
        View weekly = cards.findViewById(R.id.rl_quick_log_container);
        assertTrue(weekly.getHeight() > 0);
        weekly.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment report = main.getSupportFragmentManager().findFragmentByTag("WeeklyReportFragment");
        // The first week's last day is started + 6 days; the report's date label must end with " -
        // " followed by that day's day-of-month and short weekday in US format.
        long weekEnd = started + 6 * DAY;
        assertTrue(text(report.getView(), R.id.weekly_report_date_under)
                .endsWith(" - " + new SimpleDateFormat("d EEE", Locale.US).format(weekEnd)));
        View pager = report.getView().findViewById(R.id.viewPager);
        // "android:switcher:<pager id>:<position>" is the tag a FragmentPagerAdapter gives its
        // pages, so this finds the pager's first page, the breath page.
        View breathPage = report.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0").getView();
        // the week's tests average 45 (a medium score) and peak at 70 (high)
        assertEquals("4.5", text(breathPage, R.id.average_result_label_number));
        assertEquals("-  Medium", text(breathPage, R.id.average_result_label_text));
        assertEquals("7.0", text(breathPage, R.id.highest_label_number));
        assertEquals(" High", text(breathPage, R.id.highest_label_text));

        // The flag for week 1 is what makes the card open this report only once; week 2 has not
        // been reached, so its flag stays unset.
        assertTrue(prefs.getBoolean("Weekly report for week 1 has been shown", false));
        assertFalse(prefs.getBoolean("Weekly report for week 2 has been shown", false));
        assertNotEquals(19, main.getNextDigestiveTipId());
    }
}
