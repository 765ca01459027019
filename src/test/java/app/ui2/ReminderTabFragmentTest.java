/*
 * Opens the reminders list in the main activity under Robolectric and checks how its rows behave.
 * The default rows must show correctly, and switching, adding and retiming reminders must change
 * the alarms, the local reminders table and a local BackendServer as expected. Scrolling must
 * change none of them. Alarms are inspected through NotifyTests by minute of day, and uploads by
 * polling the server, since those complete off the main thread.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ReminderAdapter;
import backend.BackendServer;
import data.DatabaseHelper;

import com.google.gson.JsonObject;
import com.prirovo.healthcare.NotifyTests;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTabFragmentTest {
    /**
     * Local backend on a free port, handed to NotifyTests.logIn before each test and stopped after
     * it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        NotifyTests.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 100 rounds of 50 ms, about 5 s, for at least count reminder rows on the server,
     * idling the main looper each round. It returns whatever is there, so a caller that expects
     * none waits the full time.
     */
    private List<JsonObject> uploaded(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.rows("ann@example.com", "reminders").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return server.rows("ann@example.com", "reminders");
    }

    @Test
    public void remindersFromSettingsShowTheDefaultsAndSaveScheduleAndUploadChanges() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Six scheduled alarms are awaited before navigating, so the alarm checks below start from
        // the default set.
        NotifyTests.awaitAlarms(6);
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 4 of the bottom bar is the fifth tab; flReminders on it opens the fragment tagged
        // "ReminderTabFragment".
        main.findViewById(R.id.flReminders).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getSupportFragmentManager().findFragmentByTag("ReminderTabFragment").getView();
        RecyclerView list = screen.findViewById(R.id.reminders_rv);
        // There are five default rows, the first being a 07:00 sleep reminder.
        assertEquals(5, list.getAdapter().getItemCount());
        View sleep = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("07:00", ((EditText) sleep.findViewById(R.id.time_edit_text)).getText().toString());
        assertEquals(main.getString(R.string.reminder_spinner_sleep), ((Spinner) sleep.findViewById(R.id.what_picker)).getSelectedItem());
        // Showing the rows, also those scrolled to, writes nothing back.
        list.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Binding rows must not mark anything as changed: no reminder may be left with uploaded =
        // 0.
        Cursor pending = DatabaseHelper.getInstance(main, "user1").getReadableDatabase()
                .rawQuery("SELECT _id FROM reminders WHERE uploaded = 0", null);
        assertEquals(0, pending.getCount());
        pending.close();

        // Switching the 7:00 sleep reminder off cancels its alarm and sends it.
        ((SwitchCompat) sleep.findViewById(R.id.enable_switch)).performClick();
        // 7 * 60 = 420 minutes is 7:00; no alarm may remain there, and the uploaded row carries
        // that same 420 with enabled false.
        assertTrue(NotifyTests.alarmsAt(7 * 60).isEmpty());
        List<JsonObject> rows = uploaded(1);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).get("enabled").getAsBoolean());
        assertEquals(420, rows.get(0).get("time").getAsInt());
        // The saved toast is polled for up to 5 s, in the same way as the uploads.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(main.getString(R.string.toast_reminders_saved), ShadowToast.getTextOfLatestToast());

        // A new reminder is a meal reminder for every day at the current time, stored, armed, and sent
        // when the screen is left.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.add_reminder_button).performClick();
        // A freshly built ReminderAdapter for uid 1 also counts six, so the new row is stored and
        // not only shown.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(6, new ReminderAdapter(main, 1).getItemCount());
        // Pausing the activity leaves the screen, and that is what must send the new row.
        controller.pause();
        rows = uploaded(2);
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(1).get("type").getAsString());
        int minutes = rows.get(1).get("time").getAsInt();
        // The stored time is compared with the minute of day taken just before the click, with a
        // tolerance of one minute for a minute boundary passed in between.
        assertEquals(AppUtils.toMinutesOfDay(before), minutes, 1);
        assertEquals(1, NotifyTests.alarmsAt(minutes).size());
        // 24 * 60 * 60 * 1000 ms is one day, so the alarm repeats daily.
        assertEquals(24 * 60 * 60 * 1000L, NotifyTests.alarmsAt(minutes).get(0).getIntervalMs());
        assertTrue(rows.get(1).get("enabled").getAsBoolean());
    }

    @Test
    public void aTimePickedForAReminderMovesItsAlarm() throws Exception {
        RecyclerView list = openReminderList();

        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.time_edit_text).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:15 replaces 7:00: nothing stays at minute 420, one alarm sits at 8 * 60 + 15 = 495,
        // and the uploaded row carries 495.
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(NotifyTests.alarmsAt(7 * 60).isEmpty());
        assertEquals(1, NotifyTests.alarmsAt(8 * 60 + 15).size());
        assertEquals(8 * 60 + 15, uploaded(1).get(0).get("time").getAsInt());
    }

    @Test
    public void scrollingTheRemindersSavesNothing() throws Exception {
        RecyclerView list = openReminderList();
        // Before scrolling, no holder exists for position 1.
        assertTrue(list.findViewHolderForAdapterPosition(1) == null);

        // A drag from y = 180 to 0 in 20 px steps scrolls far enough to bind row 1.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 180, 0));
        for (int y = 160; y >= 0; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.findViewHolderForAdapterPosition(1) != null);
        // No row may reach the server; uploaded(1) waits its full 5 s to show that.
        assertTrue(uploaded(1).isEmpty());
    }

    /** The reminder list, opened on the started app once its default reminders are scheduled. */
    private static RecyclerView openReminderList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotifyTests.awaitAlarms(6);
        // The fragment is shown directly under the tag that the tests look up, without going
        // through the settings tab.
        main.displayFragment(new ReminderTabFragment(), "ReminderTabFragment", true);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("ReminderTabFragment").getView()
                .findViewById(R.id.reminders_rv);
    }
}
