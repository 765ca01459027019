/*
 * Tests, under Robolectric, that challenge results kept on a local BackendServer reach the
 * challenge results list once MainActivity starts. setUp empties the local tables and starts a new
 * server. It stores the server's address in the preferences and signs an account up. It saves that
 * account's credentials as a logged-in user, then uploads two challenges, their results and seven
 * breath tests through AppUtils.postData. The test starts the app and waits until the result store
 * holds both foods. It then opens the results page and lays out its list by hand before checking
 * titles, the date, scores and the high-result link. tearDown stops the server, so each test
 * starts against a new one.
 */
package app.challenges.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.ChallengeResultStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChallengeResultsAdapter2Test {
    /**
     * Creation times in epoch milliseconds; the same value, sent as challenge_created_on, ties
     * each challenge to its result row and to its breath tests.
     */
    private static final long FRUCTOSE_ON = 1700049600000L;
    private static final long LACTOSE_ON = 1700654400000L;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Clears user1's tables so rows left by an earlier test cannot add a third label group or
        // extra rows to the list.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The address goes in before any post, so the signup and uploads below already reach this
        // test's server.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        // Signup comes first because every later upload sends the same email and password.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        // uid 1 matches the uid in each uploaded row, and the stored credentials let the app start
        // as this signed-in user.
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        // two challenges finished on another phone: their rows, results and breath tests are on the server
        upload("insert_challenges.php", "post_data", "[" + challenge(FRUCTOSE_ON, -10, "Fructose") + ","
                + challenge(LACTOSE_ON, -9, "Lactose") + "]");
        // Results are stored in tenths of the shown score: 47 is displayed as 4.7 and 6 as 0.6.
        upload("insert_challenge_results.php", "post_data", "[{\"uid\":1,\"challenge_created_on\":" + FRUCTOSE_ON
                + ",\"result\":47},{\"uid\":1,\"challenge_created_on\":" + LACTOSE_ON + ",\"result\":6}]");
        // Four fructose tests and three lactose tests, numbered from 0 so each is 30 minutes after
        // the one before.
        upload("insert_all_test_data.php", "tests", "[" + test(FRUCTOSE_ON, 0, 5) + "," + test(FRUCTOSE_ON, 1, 12) + ","
                + test(FRUCTOSE_ON, 2, 52) + "," + test(FRUCTOSE_ON, 3, 30) + "," + test(LACTOSE_ON, 0, 4) + ","
                + test(LACTOSE_ON, 1, 10) + "," + test(LACTOSE_ON, 2, 8) + "]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every script gets the account's credentials plus one JSON field whose name depends on the
     * script: post_data for challenges and results, tests for breath tests.
     */
    private static void upload(String script, String field, String json) throws Exception {
        AppUtils.postData(Map.of("script_name", script, "user_email", "ann@example.com", "user_password", "secret", field, json));
    }

    /**
     * Builds one challenge row by concatenation with a fixed 25.0 g amount; the label goes in
     * unescaped, so it must hold no quote or backslash.
     */
    private static String challenge(long createdOn, int foodId, String label) {
        return "{\"uid\":1,\"challenge_created_on\":" + createdOn + ",\"food_id\":" + foodId + ",\"label\":\"" + label
                + "\",\"amount\":25.0,\"units\":\"g\"}";
    }

    private static String test(long challengeOn, int n, float score) {
        // test_created_on is challengeOn + n × 1,800,000 ms, so n = 3 lands 5,400,000 ms (90
        // minutes) after the challenge; the float score is written like 52.0.
        return "{\"uid\":1,\"challenge_created_on\":" + challengeOn + ",\"test_created_on\":" + (challengeOn + n * 1800000L)
                + ",\"duration\":10,\"f_score\":" + score + ",\"title\":\"Breath test\"}";
    }

    /**
     * A RecyclerView has no child views until measured and laid out; 480 × 3000 is tall enough for
     * both rows even when expanded.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsDownloadedAtStartShowEachFoodsScoreFromItsBreathTests() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the downloads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the downloads at start run one after another: wait for the last of them, the results
        for (int i = 0; i < 200 && new ChallengeResultStore(main).getResultsGroupedByLabel().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.vpPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = laidOut(main.findViewById(R.id.challenge_results_rv));
        // The empty-state view hides because results exist.
        assertEquals(View.GONE, main.findViewById(R.id.challenge_results_empty).getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("Fructose", text(list.getChildAt(0), R.id.challenge_result_title));
        assertEquals("Lactose", text(list.getChildAt(1), R.id.challenge_result_title));
        assertEquals("15 Nov 2023", text(list.getChildAt(0), R.id.challenge_result_date_text));

        // Tapping each row expands it; the list is laid out again so the expanded views get sizes
        // before they are read.
        list.getChildAt(0).findViewById(R.id.challenge_result_layout).performClick();
        list.getChildAt(1).findViewById(R.id.challenge_result_layout).performClick();
        laidOut(list);
        View fructose = list.getChildAt(0);
        View lactose = list.getChildAt(1);
        // the latest peak less the lowest score before it, in tenths: 52 - 5 and 10 - 4
        assertEquals("4.7", text(fructose, R.id.test_results_numerator));
        assertEquals("0.6", text(lactose, R.id.test_results_numerator));
        // above 4.0 is a high result, with a link to the food's FODMAP information
        assertEquals(View.VISIBLE, fructose.findViewById(R.id.btn_sugar_chart_more_info).getVisibility());
        assertEquals(View.GONE, lactose.findViewById(R.id.btn_sugar_chart_more_info).getVisibility());
        assertEquals(true, text(fructose, R.id.chart_description).contains("rose a lot after fructose"));
        assertEquals(true, text(lactose, R.id.chart_description).contains("stayed low after lactose"));
    }
}
