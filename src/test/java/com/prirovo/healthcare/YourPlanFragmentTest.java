/*
 * Writes a plan started two days ago to the local store, shows YourPlanFragment in the main
 * activity and checks the running view. It expects a Pause toggle, a visible timeline, hidden
 * not-started card and start button, and three stage rows. In those rows, baseline is in progress
 * with a description that collapses on tap, and the next stage has not started. Tapping the toggle
 * then pauses the plan: it checks the toggle label, the timeline and resume button, the stored
 * paused flag, and the stage rows' badges and details. setUp empties the shared database and logs
 * a user in against a fresh backend.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import data.DatabaseHelper;

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;

import app.data.PlanDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YourPlanFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRunningPlanShowsItsTimelineAndPausesOnTheToggle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 86,400,000 ms is one day, so the plan started two days before now.
        long started = System.currentTimeMillis() - 2 * 86400000L;
        PlanDataStore store = new PlanDataStore(main);
        // Both rows carry the same start time, which getStateByStartedOn later uses to find the
        // state.
        store.insertProgressAndStates(List.of(new PlanProgress(1, started, System.currentTimeMillis(), 3)),
                List.of(new PlanState(1, started, started, false, false)));

        main.displayFragment(new YourPlanFragment(), "YourPlanFragment", true);
        shadowOf(Looper.getMainLooper()).idle();
        CheckedTextView toggle = main.findViewById(R.id.plan_state_ctv);
        assertEquals("Pause", toggle.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.plan_not_started_card).getVisibility());
        assertFalse(main.findViewById(R.id.btn_start_plan).isShown());
        // the stage list, laid out: baseline runs with its details, reset has not started
        RecyclerView stages = layOut(main.findViewById(R.id.plan_progress_rv));
        // The 3000 px height leaves room for all three rows; a shorter height could lay out fewer
        // children.
        assertEquals(3, stages.getChildCount());
        View baseline = stages.getChildAt(0);
        assertEquals("Baseline", ((TextView) baseline.findViewById(R.id.stage_title)).getText().toString());
        TextView badge = baseline.findViewById(R.id.plan_state_ctv_in_progress);
        assertTrue(badge.isShown());
        assertEquals("In progress", badge.getText().toString());
        assertEquals(View.GONE, baseline.findViewById(R.id.plan_state_ctv_not_started).getVisibility());
        assertTrue(stages.getChildAt(1).findViewById(R.id.plan_state_ctv_not_started).isShown());
        View description = baseline.findViewById(R.id.stage_description);
        assertTrue(description.isShown());
        // A tap on the summary collapses the row, turning the description from shown to GONE.
        baseline.findViewById(R.id.stage_summary_layout).performClick();
        assertEquals(View.GONE, description.getVisibility());

        // No looper idle follows this click, so the label, visibility and stored-state checks
        // below hold right after it returns.
        toggle.performClick();
        assertEquals("Resume", toggle.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.resume_plan_btn).getVisibility());
        assertTrue(store.getStateByStartedOn(started).is_paused);
        // paused, the stages show their state without details
        layOut(stages);
        // When paused, the baseline's state appears in the plan_state_ctv_not_started view, which
        // then reads "In progress".
        TextView state = stages.getChildAt(0).findViewById(R.id.plan_state_ctv_not_started);
        assertTrue(state.isShown());
        assertEquals("In progress", state.getText().toString());
        assertEquals(View.GONE, stages.getChildAt(0).findViewById(R.id.stage_description).getVisibility());
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Exact 480x3000 specs make the size independent of the screen the fragment sits in.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }
}
