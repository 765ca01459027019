/*
 * Checks what LinkingScreenActivity, built from a screen name extra, opens next and when. With the
 * Choreographer paused, the tests move Robolectric's clock by set amounts and use startedAfter to
 * see which activity, if any, was started in that time. open adds the can cancel retake extra only
 * for the high baseline screen. The tests cover timed hand-overs, a two-minute lock after a
 * practice breath, the fifteen-minute wait after a high baseline and a screen rebuilt after a
 * turn.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.ExhalationEndDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LinkingScreenActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // the screens' progress bars animate over their wait: frames run as the clock moves, as on a phone
        ShadowChoreographer.setPaused(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The logged-in user's preferences are written before any screen opens.
        prefs.edit().putInt("uid", 1).putString("alias", "Hal").putString("email", "hal@example.com")
                .putString("pwd", "pw").putString("intercom_hmac", "h").commit();
    }

    /** Opens a linking screen as the app's screens do. */
    private static Activity open(String screen, boolean canCancelRetake) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkingScreenActivity.class)
                .putExtra("linking screen to load", screen);
        // Only the high baseline screen gets the retake extra; other screens are opened without
        // it.
        if (screen.equals("challenge high baseline reading")) {
            intent.putExtra("can cancel retake", canCancelRetake);
        }
        Activity shown = StartApp.launch(LinkingScreenActivity.class, intent);
        // After launch the clock moves 100 ms, so the screen's first posted work runs before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shown;
    }

    private static String startedAfter(Activity screen, Duration wait) {
        // Moves the clock by the given wait first. getNextStartedActivity removes the intent it
        // returns, so each call reports only starts not yet seen, and null means nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void timedScreensHandOverToTheNextStepOnlyWhenTheirTimeIsUp() {
        // end of the 6WP symptom tutorial: 6 s, then home, or the day 1 summary when a tutorial flow runs
        Activity symptoms = open("Finished log symptom tutorial 6wp", false);
        CharSequence body = ((TextView) symptoms.findViewById(R.id.linking_screen_text2)).getText();
        // The body text must hold exactly one bold span.
        assertEquals(1, ((Spanned) body).getSpans(0, body.length(), StyleSpan.class).length);
        // Opening this screen has set the walkthrough steps pref to -1.
        assertEquals(-1, prefs.getInt("6wp walkthrough steps", 0));
        // Five seconds in, nothing has opened. One more second makes six, and MainActivity opens.
        assertNull(startedAfter(symptoms, Duration.ofSeconds(5)));
        assertEquals(MainActivity.class.getName(), startedAfter(symptoms, Duration.ofSeconds(1)));
        prefs.edit().putBoolean("tutorial flow boolean", true).commit();
        // With the tutorial flow flag set, a fresh screen hands over to the day 1 summary after
        // its six seconds instead.
        assertEquals(SummaryDay16WPActivity.class.getName(),
                startedAfter(open("Finished log symptom tutorial 6wp", false), Duration.ofSeconds(6)));

        // after a practice breath the next breath is locked for two minutes
        prefs.edit().putBoolean("practice breath is in progress", true).commit();
        Activity practiced = open("practice breath complete", false);
        // Opening the practice-complete screen clears the practice flag.
        assertFalse(prefs.getBoolean("practice breath is in progress", true));
        Button record = practiced.findViewById(R.id.linking_screen_btn);
        assertFalse(record.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 s of the 120 s lock, 59 s or just under remain, so the label starts with "00:5"
        // and the button stays disabled.
        assertTrue(record.getText().toString().startsWith("00:5"));
        assertFalse(record.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A further 61 s makes 122 s, past the lock, so the button is enabled and shows the record
        // label.
        assertTrue(record.isEnabled());
        assertEquals(practiced.getString(R.string.breath_guide_btn_record_breath), record.getText().toString());
        record.performClick();
        // Tapping record starts BreathActivity.
        assertEquals(BreathActivity.class.getName(), shadowOf(practiced).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHighBaselineWaitsFifteenMinutesToRestartTheChallengeUnlessTheRetakeIsCancelled() {
        Activity firstHigh = open("challenge high baseline reading", false);
        // The first high reading hides the cancel button and sets the restart challenge flag.
        assertEquals(View.GONE, firstHigh.findViewById(R.id.linking_screen_btn2).getVisibility());
        assertTrue(prefs.getBoolean("restart challenge", false));
        assertNull(startedAfter(firstHigh, Duration.ofMinutes(14)));
        // At 14 minutes, plus the 100 ms from open, nothing has started. 15 min − 14 min 0.1 s =
        // 59.9 s, shown in whole seconds as "0m 59s".
        assertEquals("0m 59s", ((TextView) firstHigh.findViewById(R.id.tv_time_left)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One more minute passes the fifteen, and MainActivity is started with the restart
        // challenge extra set to true.
        Intent restart = shadowOf(firstHigh).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restart challenge", false));

        Activity againHigh = open("challenge high baseline reading", true);
        View cancel = againHigh.findViewById(R.id.linking_screen_btn2);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancelling the retake clears the restart flag and shows an ExhalationEndDialog.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(prefs.getBoolean("restart challenge", true));
        assertTrue(((AppCompatActivity) againHigh).getSupportFragmentManager().findFragmentByTag("dialog")
                instanceof ExhalationEndDialog);
        // Even sixteen minutes on, no restart is started.
        assertNull(startedAfter(againHigh, Duration.ofMinutes(16)));
    }

    @Test
    public void aScreenTurnedDuringItsWaitOpensTheNextStepOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkingScreenActivity.class)
                .putExtra("linking screen to load", "great to meet you");
        ActivityController<LinkingScreenActivity> screen = Robolectric.buildActivity(LinkingScreenActivity.class, intent).setup();
        // Two seconds of the screen's wait pass before the turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the phone is turned: the screen is made anew from its saved state and starts its wait again
        Bundle state = new Bundle();
        // The first screen is paused, saves its state into the bundle, and is then stopped and
        // destroyed, as on a turn.
        screen.pause().saveInstanceState(state).stop().destroy();
        // A new screen is built from the same intent and the saved state.
        Activity turned = Robolectric.buildActivity(LinkingScreenActivity.class, intent).setup(state).get();
        // Five seconds after the rebuild, QuestionnaireActivity has been started.
        assertEquals(QuestionnaireActivity.class.getName(), startedAfter(turned, Duration.ofSeconds(5)));
        // A second lookup finds no further start, so the next step was opened just once.
        assertNull(shadowOf(turned).getNextStartedActivity());
    }
}
