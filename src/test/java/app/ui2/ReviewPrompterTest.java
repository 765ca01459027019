/*
 * Checks the review prompt kept in shared preferences: each logged meal raises a satisfaction
 * score, and passing fifty sets the ask flag, at most once every two weeks. The test starts
 * MainActivity with the extra a food reminder uses and takes the meal-log intent it launches. It
 * then feeds results back through receiveResult and reads the preference keys after each one.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.MealLogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReviewPrompterTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Starts from an empty database, with the server address stored before the signup post,
        // and then the logged-in keys.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loggedMealsAskForAReviewOnceTheScorePassesFiftyAndAtMostEveryTwoWeeks() {
        // Starting at 49, the first logged meal brings the score to 50, which does not pass fifty,
        // and the second brings it to 51, which triggers the ask.
        prefs.edit().putInt("app satisfaction score", 49).commit();
        // the food reminder's notification opens the meal log from the home screen
        Intent fromReminder = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("frag to load", "FoodLogFragment");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromReminder).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMealLog = shadowOf(main).getNextStartedActivity();
        // Skips any other started activities until the meal-log one; its intent is the request
        // that the results below answer.
        while (toMealLog != null && !toMealLog.getComponent().getClassName().equals(MealLogActivity.class.getName())) {
            toMealLog = shadowOf(main).getNextStartedActivity();
        }
        Intent logged = new Intent().putExtra("is_food_logged", true);

        shadowOf(main).receiveResult(toMealLog, Activity.RESULT_OK, logged);
        assertEquals(50, prefs.getInt("app satisfaction score", 0));
        assertFalse(prefs.getBoolean("ask for review", false));

        shadowOf(main).receiveResult(toMealLog, Activity.RESULT_OK, logged);
        assertTrue(prefs.getBoolean("ask for review", false));
        // Once the prompt is asked, the satisfaction score resets to 0, while the usage score
        // keeps counting and reads two after two logged meals.
        assertEquals(0, prefs.getInt("app satisfaction score", -1));
        assertEquals(2, prefs.getInt("app usage score", 0));

        // a cancelled meal log counts for nothing
        shadowOf(main).receiveResult(toMealLog, Activity.RESULT_CANCELED, null);
        assertEquals(2, prefs.getInt("app usage score", 0));

        // asked less than two weeks ago: not again
        prefs.edit().putBoolean("ask for review", false).putInt("app satisfaction score", 60).commit();
        // 60 plus one gives 61, which is past fifty, but the last ask is under two weeks old, so
        // the flag stays off while the score still rises.
        shadowOf(main).receiveResult(toMealLog, Activity.RESULT_OK, logged);
        assertFalse(prefs.getBoolean("ask for review", false));
        assertEquals(61, prefs.getInt("app satisfaction score", 0));

        long fifteenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15);
        // Moving the previous ask time 15 days back clears the two-week wait, so the next logged
        // meal asks again.
        prefs.edit().putLong("ask for review previous time", fifteenDaysAgo).commit();
        shadowOf(main).receiveResult(toMealLog, Activity.RESULT_OK, logged);
        assertTrue(prefs.getBoolean("ask for review", false));
    }
}
