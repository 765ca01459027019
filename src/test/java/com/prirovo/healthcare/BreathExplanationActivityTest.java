/*
 * Robolectric test of the first-generation breath explanation screen, opened the way the breath
 * list opens it. setUp clears the database singleton, starts a backend, registers the Picasso
 * provider and points the server-address preference at the backend. It then signs up an account
 * and stores that user's session values in the default preferences. The single test checks that
 * the score bands and the hour choose the titles and texts, and that closing the screen sends the
 * user to the protection guide only the first time.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.ui2.HomeFragment;
import app.ui2.ProtectionGuidelinesFragment;
import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BreathExplanationActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Setting the static "instance" field to null makes DatabaseHelper build a new helper for
        // this test's application instead of reusing one left over from an earlier test.
        java.lang.reflect.Field instance = data.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        // Picasso gets its context from this provider, so it must be registered before any screen
        // loads images.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The address is committed before postData so the signup request reaches this test's
        // server.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "jo@example.com",
                "user_password", "pw", "user_alias", "Jo"));
        prefs.edit().putInt("uid", 1).putString("alias", "Jo").putString("email", "jo@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the explanation as the breath list does for a test of the given score taken today at the hour. */
    private static AppCompatActivity explain(float fScore, int hour) {
        Calendar taken = Calendar.getInstance();
        taken.set(Calendar.HOUR_OF_DAY, hour);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BreathExplanationActivity.class)
                .putExtra("breath score", fScore / 10.0f).putExtra("breath date", taken.getTimeInMillis())
                .putExtra("Previous destination", "BreathListFragment");
        return (AppCompatActivity) StartApp.launch(BreathExplanationActivity.class, intent);
    }

    private static String title(AppCompatActivity explanation) {
        // String.valueOf turns a null title into "null", so the assertEquals fails instead of
        // throwing.
        return String.valueOf(explanation.getSupportActionBar().getTitle());
    }

    @Test
    public void theScoreBandAndHourChooseTheTextsAndClosingShowsTheProtectionGuideOnce() {
        // Scores 33 and 34 sit on either side of the low/medium boundary, and 67 falls in the high
        // band.
        AppCompatActivity low = explain(33, 14);
        assertEquals("3.3 " + low.getString(R.string.indicator_text_low), title(low));
        AppCompatActivity medium = explain(34, 14);
        assertEquals("3.4 " + medium.getString(R.string.indicator_text_medium), title(medium));
        assertEquals(medium.getString(R.string.medium_score_no_meal_what_this_mean),
                ((TextView) medium.findViewById(R.id.tv_what_this_mean)).getText().toString());
        AppCompatActivity high = explain(67, 14);
        assertEquals("6.7 " + high.getString(R.string.indicator_text_high), title(high));

        // before 10 in the morning, with no meal logged, the texts ask for last night's meal and link to it
        AppCompatActivity morning = explain(80, 8);
        assertEquals(morning.getString(R.string.high_score_no_meal_morning_what_this_mean),
                ((TextView) morning.findViewById(R.id.tv_what_this_mean)).getText().toString());
        CharSequence whatToDo = ((TextView) morning.findViewById(R.id.tv_what_i_do)).getText();
        // The what-to-do text holds two clickable links.
        assertEquals(2, ((Spanned) whatToDo).getSpans(0, whatToDo.length(), ClickableSpan.class).length);

        morning.findViewById(R.id.button).performClick();
        Intent home = shadowOf(morning).getNextStartedActivity();
        assertEquals("ProtectionGuidelinesFragment", home.getStringExtra("frag to load"));
        MainActivity main = (MainActivity) StartApp.launch(MainActivity.class, home);
        // Idling the looper lets the fragment transaction for "frag to load" commit before the
        // content frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment guide = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(guide instanceof ProtectionGuidelinesFragment);
        guide.getView().findViewById(R.id.protection_guide_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        // This loop empties the queue of recorded activity starts, so the next intent read is the
        // one started by the low screen's button.
        while (shadowOf(low).getNextStartedActivity() != null) {
            // what the home screen started
        }
        low.findViewById(R.id.button).performClick();
        Intent homeAgain = shadowOf(low).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), homeAgain.getComponent().getClassName());
        // With no "frag to load" extra, the protection guide is not shown again after it has been
        // confirmed once.
        assertFalse(homeAgain.hasExtra("frag to load"));
    }
}
