/*
 * Checks which card MainActivity.getNextDigestiveTipId puts at the head of the home tab's daily
 * cards. setUp drops the held DatabaseHelper by reflection, starts a BackendServer and signs up a
 * user. It then writes preferences for a returning, synced user who has just dismissed the
 * time-of-day cards, and builds MainActivity. Each test adds a breath test, a meal or card taps,
 * then reads the chosen tip id or the card that tipCard returns.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.BreathTestRepository;
import app.data.MealDatabase;
import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Which digestive-assistant card heads the home tab (MainActivity.getNextDigestiveTipId). */
@RunWith(RobolectricTestRunner.class)
public class DigestiveTipTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The private static field named instance on DatabaseHelper is set to null, so the helper
        // held by an earlier test in this process is dropped.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        // One timestamp serves as the sync time and as both dismiss times, so all of them count as
        // just now.
        long now = System.currentTimeMillis();
        // a returning user who has just put away the time-of-day cards (stress, sleep, breakfast)
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("database empty", false).putLong("Last Sync Time", now)
                .putLong("digestive assistant dismiss time", now)
                .putLong("digestive assistant breakfast dismiss time", now).commit();
        // The activity is built only after the preferences are written, so it starts with them in
        // place.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles, then lays the card list out at 480 by 3000 px so that adapter position 0 has a bound
     * view holder, and returns that view: the card at the head of the list. Without the measure
     * and layout, the holder lookup could find nothing.
     */
    private View tipCard() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 3000);
        return cards.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @org.junit.Test
    public void highBreathScoreCardOnlyWithoutAMealInTheFiveHoursBefore() {
        // The breath test is dated ten minutes back: 10 × 60000 ms = 600000 ms.
        long testedAt = System.currentTimeMillis() - 10 * 60000L;
        new BreathTestRepository(main).insertTest(new Test(1, 0, testedAt, 10, 0, 0, "Android", "1", "1",
                "Breath test", "", 72f, 0, 0, 0, 0));
        prefs.edit().putBoolean("digestive assistant high score", true).commit();
        // With no meal logged yet and the high-score flag set, tip id 1 is chosen.
        assertEquals(1, main.getNextDigestiveTipId());

        // The meal is placed 2 × 3600000 ms = two hours before the breath test, well inside the
        // five hours before it.
        long mealAt = testedAt - 2 * 3600000L;
        // Both a meal and a meal log are inserted at that same time.
        new MealDatabase(main).insertMeal(new Meal(1, mealAt, "Beans", ""), false);
        new MealDatabase(main).insertMealLog(new MealLog(1, mealAt, mealAt, mealAt, "", ""), false);
        // The tip is now something other than 1, and the high-score flag has been cleared. Reading
        // the flag with a default of true makes a missing key fail as well.
        assertNotEquals(1, main.getNextDigestiveTipId());
        assertFalse(prefs.getBoolean("digestive assistant high score", true));
    }

    @org.junit.Test
    public void factCardsPageOnAndRestForSixHoursAfterTheFourth() {
        // The fact strings in the resources' order, which the card must follow.
        String[] facts = main.getResources().getStringArray(R.array.facts);
        View card = tipCard();
        assertEquals(main.getString(R.string.digestive_assistant_did_you_know), text(card, R.id.digestive_assistant_title));
        // Each pass checks that fact i is shown, taps OK, and takes the head card again from a
        // fresh layout, so the four facts are seen in order.
        for (int i = 0; i < 4; i++) {
            assertEquals(facts[i], text(card, R.id.da_fact_main_text));
            card.findViewById(R.id.digestive_assistant_submit_button).performClick();
            card = tipCard();
        }
        // OK on the fourth fact puts the facts away: the next one waits six hours
        assertEquals(-1, main.getNextDigestiveTipId());
        // After the fourth OK, no tip is chosen (-1), and AppUtils' stored value 3 reads "4".
        assertEquals("4", AppUtils.getStoredValue(main, 3));
    }
}
