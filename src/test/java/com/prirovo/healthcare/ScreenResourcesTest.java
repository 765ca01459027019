package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import backend.BackendServer;
import data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** Screens whose layouts and texts must fit what their code does with them, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("alias", "Ann").putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("database empty", false)
                .putLong("Last Sync Time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tapTab(MainActivity main, int position) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        idle();
    }

    /** The text from the span's start to its end, for a text that holds one bold span. */
    private static String bold(CharSequence text) {
        Spanned spanned = (Spanned) text;
        StyleSpan[] spans = spanned.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        return text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void notNowOnThePlanQuestionLeadsIntoTheApp() {
        prefs.edit().putInt("current page", 14).commit();
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, new Intent());
        idle();
        tapTab(main, 4);
        main.findViewById(R.id.rl6WDP).performClick();
        idle();
        main.findViewById(R.id.btn_start_plan).performClick();
        Activity questions = StartApp.launch(QuestionnaireActivity.class, shadowOf(main).getNextStartedActivity());
        idle();
        questions.findViewById(R.id.question_6WP_no).performClick();
        idle();

        TextView notNow = questions.findViewById(R.id.onboarding_6WP_btn2);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        assertEquals("Not now", notNow.getText().toString());
        notNow.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(questions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void daySummariesShowTheBreakfastReminderTimeInBold() {
        prefs.edit().putString("breakfast reminder time for 6wp", "8:30am").putBoolean("tutorial flow boolean", true).commit();
        // day 1: the end of the symptom tutorial leads to its summary
        Activity linking = StartApp.launch(LinkingScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LinkingScreenActivity.class).putExtra("linking screen to load", "Finished log symptom tutorial 6wp"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Activity day1 = StartApp.launch(SummaryDay16WPActivity.class, shadowOf(linking).getNextStartedActivity());
        assertEquals("8:30am", bold(((TextView) day1.findViewById(R.id.reminder_time_txt)).getText()));

        // day 2: the stress walkthrough's last step leads to its summary
        prefs.edit().putInt("6wp walkthrough steps", 3).commit();
        Activity stress = StartApp.launch(LogStress6WPActivity.class, new Intent());
        stress.findViewById(R.id.btn_next).performClick();
        Activity day2 = StartApp.launch(SummaryDay26WPActivity.class, shadowOf(stress).getNextStartedActivity());
        idle();
        assertEquals("8:30am", bold(((TextView) day2.findViewById(R.id.summary_reminder)).getText()));
    }
}
