package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;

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
        long started = System.currentTimeMillis() - 2 * 86400000L;
        PlanDataStore store = new PlanDataStore(main);
        store.insertProgressAndStates(List.of(new PlanProgress(1, started, System.currentTimeMillis(), 3)),
                List.of(new PlanState(1, started, started, false, false)));

        main.displayFragment(new YourPlanFragment(), "YourPlanFragment", true);
        shadowOf(Looper.getMainLooper()).idle();
        CheckedTextView toggle = main.findViewById(R.id.plan_state_ctv);
        assertEquals("Pause", toggle.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.plan_not_started_card).getVisibility());

        toggle.performClick();
        assertEquals("Resume", toggle.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.resume_plan_btn).getVisibility());
        assertTrue(store.getStateByStartedOn(started).is_paused);
    }
}
