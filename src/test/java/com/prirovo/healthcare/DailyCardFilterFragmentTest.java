/*
 * Checks that the home tab's breath filter hides day cards outside the chosen score range, and
 * that clearing the filter brings them back. setUp resets the database helper, points the app at a
 * fresh local backend and restores a returning user's preferences before MainActivity starts.
 * logBreath adds readings and layOut gives views a size so rows and touch positions exist.
 * cardTitles reads the titles of the day cards, and drag moves a range thumb with one touch
 * sequence.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.data.BreathTestRepository;
import app.ui2.DailyCardViewHolder;
import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.DataTypes.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DailyCardFilterFragmentTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Sets the helper's static instance field to null through reflection, so this test gets a
        // new helper instead of one left by an earlier test in the process.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // postData sends its requests to the address in this preference, so the signup reaches
        // this test's backend.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        // a returning user who signed up three days ago, restored and synced today
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putLong("user created on", AppUtils.dayStart(-3))
                .putBoolean("database empty", false).putLong("Last Sync Time", System.currentTimeMillis()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void logBreath(long at, float score) {
        new BreathTestRepository(main).insertTest(new Test(1, 0, at, 10, 0, 0, "Android", "1", "1",
                "Breath test", "", score, 0, 0, 0, 0));
    }

    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // A fixed 480 px width and the given height; a RecyclerView only has children for the rows
        // that fit, so cardTitles asks for 20000 to get every day card laid out at once.
        view.layout(0, 0, 480, height);
    }

    /** Titles of the day cards the home tab shows. */
    private List<String> cardTitles() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        layOut(cards, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(i));
            // Other row types are skipped, so only the titles of day cards are returned.
            if (holder instanceof DailyCardViewHolder) {
                titles.add(((DailyCardViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }

    private static void drag(View bar, float fromX, float toX) {
        // Down, move and up, all at y 24, at times 0, 10 and 20 ms; only the x values move the
        // thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 24, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 24, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 24, 0));
    }

    @org.junit.Test
    public void breathRangeFromTheFilterScreenHidesDaysOutsideIt() {
        // Noon of yesterday, 12 × 3,600,000 ms past its day start, with a score of 80; the day
        // before gets a score of 30.
        logBreath(AppUtils.dayStart(-1) + 12 * 3600000L, 80f);
        logBreath(AppUtils.dayStart(-2) + 12 * 3600000L, 30f);
        main.refreshCurrentFragment();
        assertTrue(cardTitles().contains("Yesterday"));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View filter = main.getSupportFragmentManager().findFragmentByTag("DailyCardFilterFragment").getView();
        layOut(filter, 3000);
        filter.findViewById(R.id.rcv_breath).performClick();
        // the average score's range bar runs 0-10: its upper thumb goes from 10 down to 6
        View bar = filter.findViewById(R.id.breath_range_bar);
        // r is a quarter of the bar's height and is the inset the drag uses at each end of the
        // track. The drag starts at width − r and ends 60% along the track between the insets. For
        // a bar 400 wide and 40 high, r = 10 and the thumb goes from 390 to 10 + 0.6 × 380 = 238.
        float r = bar.getHeight() / 4f;
        drag(bar, bar.getWidth() - r, r + 0.6f * (bar.getWidth() - 2 * r));
        assertEquals("6.0", ((TextView) filter.findViewById(R.id.tv_breath_range_max)).getText().toString());
        filter.findViewById(R.id.btn_apply_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // only the day whose breath score lies in 0-6 is left; days without a test are hidden too
        assertEquals("1 filters applied: Breath",
                ((TextView) main.findViewById(R.id.tv_filter_indicator)).getText().toString());
        List<String> titles = cardTitles();
        assertEquals(1, titles.size());
        // The one card left is for two days ago, the day with the 30 reading, and its title is the
        // formatted date rather than a relative name.
        assertEquals(new java.text.SimpleDateFormat("EEE MMM d").format(AppUtils.dayStart(-2)), titles.get(0));

        // clearing the filter brings every day back
        View home = (View) main.findViewById(R.id.rv_daily_cards).getParent();
        // The home view is laid out at 800 px so the clear-filter hitbox has a position that
        // tapShown can hit.
        layOut(home, 800);
        app.ui2.HomeFragmentTest.tapShown(home, home.findViewById(R.id.hitbox_clear_filter));
        assertTrue(cardTitles().containsAll(List.of("Today", "Yesterday")));
    }
}
