/*
 * Robolectric tests of syncing between the per-user SQLite database and the backend. Rows are
 * written through the app's adapters and DAOs and pushed with their upload calls; the tests then
 * check the server's rows with rows(email, family) and the local tables through COUNT queries on
 * the session's database. setUp first drops the DatabaseHelper singleton and deletes the user1
 * file, then starts a server, signs the account up and stores the preferences a logged-in user
 * has. Because uploads and downloads finish off the main thread, await polls a condition while
 * idling the main looper.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.prirovo.healthcare.DataTypes.Note;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.data.NoteDeleteAdapter;
import app.data.NoteUpdater;
import app.data.NotesAdapter;
import app.data.PeriodLogAdapter;
import app.data.SleepScoreAdapter;
import app.data.StressScoreAdapter;
import app.data.SymptomDao;
import data.DatabaseHelper;

/** The app's uploads, first-login downloads, edits and deletes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySyncTest {
    /**
     * One address serves the signup, the stored email preference and the server row lookups, so
     * all three refer to the same account.
     */
    private static final String EMAIL = "ann@example.com";
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // This runs before the server starts, so every test's activity opens an empty database.
        freshDatabase();
        server = startServer();
        // These preferences match a completed login; the email and password are the ones signed up
        // in startServer.
        prefs.edit().putInt("uid", 1).putString("email", EMAIL).putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new install: the helper singleton forgets the old file, which is removed. */
    private static void freshDatabase() throws Exception {
        // Reflection clears the private static instance, so the next getInstance builds a new
        // helper instead of returning one tied to the deleted file.
        java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("user1");
    }

    /**
     * Along with starting a server, this reloads prefs, rewrites the server address and signs
     * EMAIL up. aFailedUploadLeavesTheRowPendingUntilTheNextSync relies on that when it restarts
     * the server, which may have a new address.
     */
    private BackendServer startServer() throws Exception {
        BackendServer backend = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, backend.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", EMAIL, "user_password", "secret"));
        return backend;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, for up to 100 rounds of 50 ms. A condition
        // that is never met does not fail here; the caller's assertions do.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs callbacks posted by the reply that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(MainActivity main, String sql) {
        // The query must return at least one row whose first column is an integer, as COUNT(*)
        // does; try-with-resources closes the cursor.
        try (Cursor c = main.getSession().getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Idling after setup() lets tasks posted during startup run before the test adds data.
     */
    private MainActivity start(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private List<JsonObject> rows(String family, int atLeast) throws InterruptedException {
        // Waits for at least atLeast rows, then fetches them again; the callers assert the exact
        // size.
        await(() -> server.rows(EMAIL, family).size() >= atLeast);
        return server.rows(EMAIL, family);
    }

    @Test
    public void uploadedLogsComeBackOnAFreshInstallsFirstLogin() throws Exception {
        // A plain intent; the first-login extra is only passed after the reinstall below.
        MainActivity main = start(new Intent());
        long now = System.currentTimeMillis();
        // The sleep score is dated the day before via addDays(day, -1), while the stress and
        // period entries use today's start.
        long day = AppUtils.startOfDay(now);
        NotesAdapter notes = new NotesAdapter(main);
        notes.addNote(1, now, now, "Felt fine");
        notes.uploadPendingNotes();
        new SleepScoreAdapter(main, 1, now, AppUtils.addDays(day, -1), 6.5f).uploadAll();
        new StressScoreAdapter(main, 1, now, day, 2f).uploadPending();
        new PeriodLogAdapter(main, 1, now, day, 4).uploadPeriods();
        SymptomDao symptoms = new SymptomDao(main);
        symptoms.insertEntry(new SymptomLogEntry(1, now, now, 946684800001L, 5f), false);
        symptoms.uploadPending();
        // Each family is awaited on its own, because the five uploads may land in any order.
        assertEquals(1, rows("notes", 1).size());
        assertEquals(1, rows("sleep_scores", 1).size());
        assertEquals(1, rows("stress_scores", 1).size());
        assertEquals(1, rows("period_logs", 1).size());
        assertEquals(1, rows("symptom_entries", 1).size());

        // The local file is gone, but the server keeps its rows and the preferences keep the
        // login: this is the state after a reinstall.
        freshDatabase();
        // This launch passes the "just logged in" extra; the wait below is for downloads to refill
        // the tables.
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("just logged in", true))
                .setup().get();
        // All five tables must have at least one row, since each download lands separately.
        await(() -> count(again, "SELECT COUNT(*) FROM symptom_log") > 0 && count(again, "SELECT COUNT(*) FROM notes") > 0
                && count(again, "SELECT COUNT(*) FROM period_log") > 0 && count(again, "SELECT COUNT(*) FROM sleep_scores") > 0
                && count(again, "SELECT COUNT(*) FROM stress_scores") > 0);

        // Downloaded rows are expected with uploaded = 1, and the note text matches the one
        // uploaded before.
        assertEquals(1, count(again, "SELECT COUNT(*) FROM notes WHERE text = 'Felt fine' AND uploaded = 1"));
        assertEquals(1, count(again, "SELECT COUNT(*) FROM sleep_scores WHERE score = 6.5 AND uploaded = 1"));
        assertEquals(1, count(again, "SELECT COUNT(*) FROM stress_scores WHERE uploaded = 1"));
        assertEquals(1, count(again, "SELECT COUNT(*) FROM period_log WHERE uploaded = 1"));
        assertEquals(1, count(again, "SELECT COUNT(*) FROM symptom_log WHERE value = 5 AND uploaded = 1"));
    }

    @Test
    public void noteEditAndDeleteReachTheServer() throws Exception {
        MainActivity main = start(new Intent());
        long now = System.currentTimeMillis();
        NotesAdapter notes = new NotesAdapter(main);
        notes.addNote(1, now, now, "Bloated after lunch");
        notes.uploadPendingNotes();
        assertEquals(1, rows("notes", 1).size());

        // The test expects updateNote to queue a row in updated_note and commit() to send it. The
        // table emptying is the sign that the upload finished.
        NoteUpdater updater = new NoteUpdater(main);
        updater.updateNote(1, now, new Note(1, now, now, "Bloated after dinner"));
        updater.commit();
        await(() -> count(main, "SELECT COUNT(*) FROM updated_note") == 0);
        assertEquals(0, count(main, "SELECT COUNT(*) FROM updated_note"));
        // Only one note exists on the server, so get(0) is that note, now holding the edited text.
        assertEquals("Bloated after dinner", server.rows(EMAIL, "notes").get(0).get("text").getAsString());

        NoteDeleteAdapter deleter = new NoteDeleteAdapter(main);
        // deleteNote records the deletion locally, and syncDeletedNotes sends it.
        deleter.deleteNote(1, now);
        deleter.syncDeletedNotes(0);
        // There are two waits because the server removal and the local deleted_note cleanup can
        // finish at different times.
        await(() -> server.rows(EMAIL, "notes").isEmpty());
        await(() -> count(main, "SELECT COUNT(*) FROM deleted_note") == 0);
        assertTrue(server.rows(EMAIL, "notes").isEmpty());
        assertEquals(0, count(main, "SELECT COUNT(*) FROM deleted_note"));
        // The note row itself is gone from the local notes table as well.
        assertEquals(0, count(main, "SELECT COUNT(*) FROM notes"));
    }

    @Test
    public void aFailedUploadLeavesTheRowPendingUntilTheNextSync() throws Exception {
        MainActivity main = start(new Intent());
        // With the server stopped before anything is sent, the sync's requests cannot succeed.
        server.stop();
        long now = System.currentTimeMillis();
        new NotesAdapter(main).addNote(1, now, now, "Offline note");
        // The reference starts as null, so await can tell "no result yet" from a false result.
        AtomicReference<Boolean> result = new AtomicReference<>();
        main.syncAllData(result::set);
        await(() -> result.get() != null);
        assertFalse(result.get());
        // After the failed sync, the note is still marked uploaded = 0.
        assertEquals(1, count(main, "SELECT COUNT(*) FROM notes WHERE uploaded = 0"));

        // A new server is started, and startServer points the preferences at its address and signs
        // the account up on it.
        server = startServer();
        // The reference is reset so the next await waits for this sync's own result, not the
        // earlier false one.
        result.set(null);
        main.syncAllData(result::set);
        await(() -> result.get() != null);
        assertTrue(result.get());
        assertEquals(0, count(main, "SELECT COUNT(*) FROM notes WHERE uploaded = 0"));
        assertEquals("Offline note", server.rows(EMAIL, "notes").get(0).get("text").getAsString());
    }
}
