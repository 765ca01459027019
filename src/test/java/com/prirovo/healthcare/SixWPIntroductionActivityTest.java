/*
 * Follows a logged-in user from the main screen's plan tab through the plan questionnaire and the
 * introduction pages, then checks what starting the plan leaves behind. It checks that the next
 * screen is the meal-logging intro, that the "Plan active" preference is set, that one local
 * progress row has a count of 1, and that the backend received one progress row and one plan
 * state. setUp clears the shared database, starts the backend, points the app at it, signs the
 * user up and stores the matching login in preferences. Each tap is followed by idling the main
 * looper, so work the tap posted runs before the next view lookup.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;
import data.DatabaseHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.DataTypes.PlanProgress;

import app.data.PlanDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SixWPIntroductionActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // the database helper is a process-wide singleton: start from an empty database
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        // The server starts on port 0, and its address is read back from the server below rather
        // than fixed.
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This is committed before the signup request that follows and before any activity is
        // built.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        // Creates the account on the server with the same email and password that the preferences
        // below claim as logged in.
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com", "user_password", "secret"));
        // a logged-in user who finished the questionnaire (its "setup complete" screen leaves it on page 14)
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").putInt("current page", 14).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startingThePlanFromThePlanTabStoresAndUploadsDayOne() throws Exception {
        // setup() takes the activity through create, start, resume and visible in one call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl6WDP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_start_plan).performClick();

        // Robolectric records a started activity but does not run it, so each screen change is
        // made by taking the recorded intent and launching it by hand.
        Activity questions = StartApp.launch(QuestionnaireActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        questions.findViewById(R.id.question_6WP_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        questions.findViewById(R.id.onboarding_6WP_btn).performClick();

        Activity intro = StartApp.launch(SixWPIntroductionActivity.class, shadowOf(questions).getNextStartedActivity());
        // After five taps on btn_next, the check below expects the button to read "START NOW"; the
        // sixth tap starts the plan.
        for (int page = 0; page < 5; page++) {
            intro.findViewById(R.id.btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("START NOW", ((android.widget.Button) intro.findViewById(R.id.btn_next)).getText().toString());
        intro.findViewById(R.id.btn_next).performClick();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LogMeal6WPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs.getBoolean("Plan active", false));
        List<PlanProgress> stored = new PlanDataStore((SixWPIntroductionActivity) intro).getAllProgress();
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).progress_count);

        // The upload finishes outside the test thread, so this polls up to 200 times, 50 ms apart
        // (about 10 s). It idles the looper each time so callbacks posted back to the main thread
        // can run.
        List<JsonObject> states = server.rows("ann@example.com", "plan_state");
        for (int i = 0; i < 200 && states.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            states = server.rows("ann@example.com", "plan_state");
        }
        // Progress is read once, after the loop has waited only for a plan_state row.
        List<JsonObject> progress = server.rows("ann@example.com", "plan_progress");
        assertEquals(1, progress.size());
        assertEquals(1, progress.get(0).get("progress_count").getAsInt());
        // The server's row carries the same start time as the locally stored day-one row.
        assertEquals(stored.get(0).started_on, progress.get(0).get("started_on").getAsLong());
        assertEquals(1, states.size());
        // The server returns the paused and completed flags as the strings "f", not as JSON
        // booleans.
        assertEquals("f", states.get(0).get("is_paused").getAsString());
        assertEquals("f", states.get(0).get("is_completed").getAsString());
    }
}
