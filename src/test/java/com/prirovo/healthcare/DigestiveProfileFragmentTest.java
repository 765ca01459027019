/*
 * Checks the digestive profile screen against challenge results that exist only on a local test
 * server. setUp clears the user's local tables and starts a BackendServer. It then points the app
 * at that server through the server address pref, signs up a user and posts two challenges with
 * their results. The test launches MainActivity, waits until those results are stored in
 * ChallengeResultStore, and opens the profile from the bottom bar. press turns offsets from the
 * pie chart's centre into touches, so each slice is chosen by geometry.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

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
public class DigestiveProfileFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Local tables are cleared first, so rows left by an earlier test in the same process
        // cannot count toward the two results the test waits for.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The server's address goes into the app's preferences before any request below is posted.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        // These preferences name the account just signed up, with uid 1, as the logged-in user
        // before any activity starts.
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
        // fructose and lactose were tested on another phone
        AppUtils.postData(Map.of("script_name", "insert_challenges.php", "user_email", "ann@example.com",
                "user_password", "secret", "post_data",
                "[{\"uid\":1,\"challenge_created_on\":1700049600000,\"food_id\":-10,\"label\":\"Fructose\",\"amount\":25,\"units\":\"g\"},"
                        + "{\"uid\":1,\"challenge_created_on\":1700654400000,\"food_id\":-9,\"label\":\"Lactose\",\"amount\":25,\"units\":\"g\"}]"));
        // Each result is matched to its challenge by uid and challenge_created_on. Result 47
        // belongs to Fructose and 6 to Lactose, and the profile later shows them as 4.7 (HIGH) and
        // 0.6 (LOW).
        AppUtils.postData(Map.of("script_name", "insert_challenge_results.php", "user_email", "ann@example.com",
                "user_password", "secret", "post_data",
                "[{\"uid\":1,\"challenge_created_on\":1700049600000,\"result\":47},"
                        + "{\"uid\":1,\"challenge_created_on\":1700654400000,\"result\":6}]"));
    }

    @After
    public void tearDown() {
        // setUp starts a new server for every test, so each one is stopped here.
        server.stop();
    }

    /** A press on the chart, drawn as an 800 px square, at x/y from its centre. */
    private static void press(View pie, float x, float y) {
        // The chart is measured and laid out at exactly 800 by 800 px, which puts its centre at
        // (400, 400). It is also drawn once to a bitmap before the touch.
        pie.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pie.layout(0, 0, 800, 800);
        pie.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
        // Only an ACTION_DOWN is sent, at the centre plus the offset. For example, (-250, 20)
        // becomes the point (150, 420).
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400 + x, 400 + y, 0);
        pie.dispatchTouchEvent(down);
        down.recycle();
        // Runs whatever the touch posted to the main looper before the caller checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileShowsEachTestedFodmapsLevelAndAnUntestedOneLeadsToScheduling() throws Exception {
        // setup() creates, starts and resumes the activity. The loop below polls at most 200 times
        // with 50 ms sleeps, about ten seconds, until both food results are stored, and then goes
        // on either way.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the downloads at start run one after another: wait for the results
        for (int i = 0; i < 200 && new ChallengeResultStore(main).getFoodResults().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 4 of the bottom bar is selected and the digestive profile row is tapped on it. An
        // idle after each step lets the resulting view changes run.
        main.findViewById(R.id.rlDigestiveProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Two of the four FODMAPs have results, so the main text must be the one for some
        // challenges done.
        assertEquals(main.getString(R.string.digestive_profile_main_text_some_challenge),
                ((TextView) main.findViewById(R.id.tvMainText)).getText().toString());
        View pie = main.findViewById(R.id.variable_radius_pie_chart);
        View detail = main.findViewById(R.id.rl_fodmap_detail);
        TextView title = main.findViewById(R.id.fodmap_title);
        TextView text = main.findViewById(R.id.fodmap_text);
        // The detail panel stays hidden until a slice is pressed.
        assertEquals(View.GONE, detail.getVisibility());

        // slices clockwise from 45 degrees (below right): inulin, fructose, lactose, sorbitol
        press(pie, -250, 20);
        // With screen y pointing down, (-250, 20) lies about 175 degrees clockwise from the
        // right-hand axis. If the four slices take a quarter each from 45 degrees, that point
        // falls in the second slice, fructose.
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Fructose", title.getText().toString());
        assertTrue(text.getText().toString().contains("4.7 (HIGH)"));
        // (-20, -250) is above the centre, about 265 degrees clockwise, which is the third slice:
        // lactose.
        press(pie, -20, -250);
        assertEquals("Lactose", title.getText().toString());
        assertTrue(text.getText().toString().contains("0.6 (LOW)"));

        // (10, 250) is just below the centre, about 88 degrees clockwise, in the first slice:
        // inulin, which has no result. Pressing an untested slice leads to scheduling instead of
        // the detail text.
        press(pie, 10, 250);
        shadowOf(Looper.getMainLooper()).idle();
        // The reschedule fragment is found by its tag, and the activity's current challenge now
        // carries food_id -7.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RescheduleFragment"));
        assertEquals(-7, main.getChallenge().food_id);
    }
}
