/*
 * Drives the main screen's log menu and a day card under Robolectric against a local
 * BackendServer, then checks what reached the server and the local database. Each test builds
 * MainActivity, acts through views, and idles the main looper after each click so that work posted
 * there runs. Uploads reply on other threads, so results are read through loops that poll and
 * sleep between checks. setUp points the app's server address pref at a freshly started server,
 * signs the account up, and then stores that account's uid, email and password prefs.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.PeriodTrackingDialog;
import app.ui.list.SymptomAdapter;
import backend.BackendServer;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import data.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LogMenuSheetTest {
    /**
     * One account shared by the signup, the stored prefs and every server query, so all of them
     * must use the same value.
     */
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // the database helper is a process singleton: each test starts on its own application's files
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // AppUtils.postData takes no address, so the server address pref must be stored before the
        // signup post.
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").putBoolean("track period", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the server for up to 100 rounds of 50 ms until the account holds at least count rows
     * of the family. Each round idles the main looper so replies posted there are handled. When
     * time runs out it returns whatever is there, so a short list fails in the caller's assertion.
     */
    private List<JsonObject> serverRows(String family, int count) throws InterruptedException {
        List<JsonObject> rows = server.rows(EMAIL, family);
        for (int i = 0; i < 100 && rows.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            rows = server.rows(EMAIL, family);
        }
        // Runs any callbacks posted by the reply that satisfied the count before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    /**
     * Expanding the floating menu adds the sheet under the tag MenuFragment; the idle lets that
     * transaction finish before the lookup.
     */
    private LogMenuSheet openMenu(MainActivity main) {
        main.fabMenu.expand();
        shadowOf(Looper.getMainLooper()).idle();
        LogMenuSheet menu = (LogMenuSheet) main.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        assertNotNull(menu);
        return menu;
    }

    /**
     * The button selects the score kind, progress sets the seek bar, and save stores the score.
     * The assertions below expect half the progress, e.g. 14 gives a sleep score of 7.0. A fresh
     * menu is opened for each call.
     */
    private void logScore(MainActivity main, int button, int progress) {
        LogMenuSheet menu = openMenu(main);
        menu.getView().findViewById(button).performClick();
        ((SeekBar) menu.getView().findViewById(R.id.log_menu_seekbar)).setProgress(progress);
        menu.getView().findViewById(R.id.log_menu_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachKindLoggedFromTheMenuAndTheDayCardIsSavedAndUploaded() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        logScore(main, R.id.log_menu_sleep, 14);
        logScore(main, R.id.stress_layout, 6);
        // The poop score is checked in symptom_entries rather than in a score table: progress 9 is
        // expected there as 4.5.
        logScore(main, R.id.log_menu_poop, 9);
        LogMenuSheet menu = openMenu(main);
        menu.getView().findViewById(R.id.log_menu_note_button).performClick();
        ((EditText) menu.getView().findViewById(R.id.log_menu_note)).setText("Coffee at noon");
        menu.getView().findViewById(R.id.log_menu_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // symptoms: the menu shows the symptom log inside the sheet; the first symptom is moved to 3.0
        menu = openMenu(main);
        menu.getView().findViewById(R.id.log_menu_symptoms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // shown counts the listed symptoms; each one is expected as a symptom entry, plus one
        // entry for poop.
        RecyclerView symptoms = menu.getView().findViewById(R.id.rv);
        int shown = symptoms.getAdapter().getItemCount();
        SeekBar first = symptoms.getChildAt(0).findViewById(R.id.seekbar);
        // Six right-key presses on the first symptom's bar are expected to give 3.0, and only that
        // entry may carry 3.0.
        for (int i = 0; i < 6; i++) {
            first.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        menu.getView().findViewById(R.id.symptom_log_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a period: the day card's period button opens the period dialog
        RecyclerView cards = main.findViewById(R.id.rv_daily_cards);
        // Position 1 is scrolled into view so that a card holding period_button is laid out before
        // the lookup.
        cards.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.period_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PeriodTrackingDialog period = (PeriodTrackingDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) period.getView().findViewById(R.id.period_duration_et)).setText("5");
        period.getView().findViewById(R.id.period_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, serverRows("period_logs", 1).get(0).get("duration").getAsInt());
        assertEquals(7.0, serverRows("sleep_scores", 1).get(0).get("sleep_score").getAsDouble(), 0.01);
        assertEquals(3.0, serverRows("stress_scores", 1).get(0).get("stress_score").getAsDouble(), 0.01);
        List<JsonObject> entries = serverRows("symptom_entries", 1 + shown);
        assertEquals(1 + shown, entries.size());
        // The poop entry is picked out by its symptom_label_created_on value.
        JsonObject poop = entries.stream().filter(e -> e.get("symptom_label_created_on").getAsLong() == 946684800005L)
                .findFirst().get();
        assertEquals(1, entries.stream().filter(e -> e.get("symptom_score").getAsDouble() == 3.0).count());
        assertEquals(4.5, poop.get("symptom_score").getAsDouble(), 0.01);
        assertEquals("Coffee at noon", serverRows("notes", 1).get(0).get("text").getAsString());

        // each reply marks the local rows uploaded
        String[] tables = {"sleep_scores", "stress_scores", "symptom_log", "notes", "period_log"};
        // Starting at -1 makes the loop run at least once; -1 also marks a round that has to be
        // retried.
        int pending = -1;
        for (int i = 0; i < 100 && pending != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // the stores close the shared database after each use: open it again each round
            SQLiteDatabase db = main.getSession().getReadableDatabase();
            pending = 0;
            try {
                for (String table : tables) {
                    // COUNT(*) checks that each kind was stored once, with symptom_log holding one
                    // row per listed symptom plus poop. SUM(uploaded = 0) adds the rows still not
                    // marked by a reply.
                    try (Cursor c = db.rawQuery("SELECT COUNT(*), SUM(uploaded = 0) FROM " + table, null)) {
                        c.moveToFirst();
                        assertEquals(table, table.equals("symptom_log") ? 1 + shown : 1, c.getInt(0));
                        pending += c.getInt(1);
                    }
                }
            } catch (IllegalStateException closedByAStoreMeanwhile) {
                pending = -1;
            }
        }
        // Fails if a row is still unmarked after 100 rounds, or if every round found the database
        // closed.
        assertEquals(0, pending);
    }

    @Test
    public void nauseaPickedInAboutMeIsListedOnceUnderItsDefaultLabel() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation);
        // Tab 4 leads to personal settings and the About Me symptom editor; nausea is picked and
        // saved there before returning to tab 0.
        tabs.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rlPersonalSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvAddSymptoms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.answer_nausea).performClick();
        main.findViewById(R.id.btn_update_answer).performClick();
        tabs.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        LogMenuSheet menu = openMenu(main);
        menu.getView().findViewById(R.id.log_menu_symptoms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Symptom> listed = ((SymptomAdapter) ((RecyclerView) menu.getView().findViewById(R.id.rv)).getAdapter()).getSymptoms();
        // Exactly one symptom is listed, under the key Symptom.NAUSEA, so the About Me answer
        // gives no second copy.
        assertEquals(1, listed.size());
        assertEquals(Symptom.NAUSEA, listed.get(0).symptom_created_on);
    }
}
