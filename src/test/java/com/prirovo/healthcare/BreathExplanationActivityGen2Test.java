/*
 * Robolectric tests for the second-generation breath feedback screen, which is launched with its
 * scores passed as intent extras and then checked through its views. Each test starts from empty
 * database tables for "user1", a freshly started backend and a logged-in session, and stops the
 * backend afterwards. One test stores two breath tests an hour apart to check the score line and
 * the trend. The other test toggles the score breakdown open and closed.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.data.BreathTestRepository;
import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.DataTypes.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreathExplanationActivityGen2Test {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        // Logging in talks to the server started on the line above, so this call has to come after
        // the start.
        NotifyTests.logIn(server);
    }

    @After
    public void tearDown() {
        // Each test stops its server so the next setUp can start a fresh one.
        server.stop();
    }

    @org.junit.Test
    public void theFeedbackShowsTheSavedTestsScoreAndItsTrend() {
        long now = System.currentTimeMillis();
        BreathTestRepository tests = new BreathTestRepository(Robolectric.buildActivity(MainActivity.class).setup().get());
        // This earlier test was taken 3601000 ms, one hour and one second, before now and scored
        // 20, so the saved score of 52 reads as "Going up" and the trend text says "1 hour ago".
        tests.insertTest(new Test(1, 0, now - 3601000L, 10, 0, 0, "Android", "1", "1", "Breath test", "", 20, 0, 0, 0, 0));
        Test saved = new Test(1, 0, now - 1000L, 10, 0, 0, "Android", "1", "1", "Breath test", "", 52, 0, 0, 0, 0);
        tests.insertTest(saved);

        // as the Kotlin breath screen starts it for a second-generation sensor
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BreathExplanationActivityGen2.class);
        intent.putExtra("breath score", saved.f_score);
        intent.putExtra("hydrogen score", 40f);
        intent.putExtra("methane score", 12f);
        intent.putExtra("Previous destination", "BreathActivity");
        Activity feedback = StartApp.launch(BreathExplanationActivityGen2.class, intent);

        String score = ((TextView) feedback.findViewById(R.id.gen_2_f_score)).getText().toString();
        // A stored score of 52 is shown as "5.2 ", so the screen shows the score divided by ten.
        // The score is passed as the assertion message so a failure shows the actual text.
        assertTrue(score, score.startsWith("5.2 "));
        assertTrue(score.endsWith(feedback.getString(R.string.indicator_text_medium)));
        assertEquals("Going up", ((TextView) feedback.findViewById(R.id.trends_title)).getText().toString());
        assertTrue(((TextView) feedback.findViewById(R.id.trends_text)).getText().toString().contains("1 hour ago"));
    }

    @org.junit.Test
    public void showMoreOpensTheScoresBreakdownAndShowLessClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BreathExplanationActivityGen2.class);
        intent.putExtra("breath score", 52f);
        intent.putExtra("hydrogen score", 40f);
        intent.putExtra("methane score", 12f);
        intent.putExtra("Previous destination", "BreathActivity");
        Activity feedback = StartApp.launch(BreathExplanationActivityGen2.class, intent);
        // Runs the work posted to the main looper so the views are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView showMore = feedback.findViewById(R.id.tv_f_score_show_more);
        View breakdown = feedback.findViewById(R.id.rl_fermentation_score_breakdown);
        assertFalse(breakdown.isShown());
        StartApp.tap(showMore);
        assertTrue(breakdown.isShown());
        // The same divide-by-ten scaling applies here: hydrogen 40 shows as "4.0 " and methane 12
        // shows as "1.2 ".
        assertEquals("4.0 ", ((TextView) feedback.findViewById(R.id.hydrogen_breakdown_score)).getText().toString());
        assertEquals("1.2 ", ((TextView) feedback.findViewById(R.id.methane_breakdown_score)).getText().toString());
        StartApp.tap(showMore);
        // A second tap closes the breakdown and puts the label back to its first text.
        assertEquals("Show more", showMore.getText().toString());
        assertFalse(breakdown.isShown());
    }
}
