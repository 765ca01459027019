/*
 * Holds the app's one on-device SQLite database: it defines and seeds the schema, rebuilds it when
 * the schema version changes, empties user data on request and runs arbitrary SQL for callers.
 * getInstance hands out a single cached helper, and SQLiteOpenHelper calls onCreate when the
 * database is first opened, or onUpgrade when the stored version is lower than DATABASE_VERSION.
 * onUpgrade drops every table and reruns onCreate, so any version bump discards all stored rows.
 * onCreate ends by setting a "database empty" flag in the default shared preferences.
 * clearAllTables deletes user rows but keeps the seeded reference rows, then drops the cached
 * instance so the next getInstance builds a fresh helper.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.healthcare.DataTypes.NotificationType;

import java.util.ArrayList;

/**
 * Single-instance open helper; the whole schema lives in onCreate and is rebuilt, not migrated, by
 * onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file: a higher value
     * here runs onUpgrade on the next open, which wipes every table; a lower one runs onDowngrade,
     * whose default implementation throws.
     */
    private static final int DATABASE_VERSION = 95;
    /**
     * In the code shown, only the upgrade log line uses this tag; executeRawQuery logs under its
     * own tag.
     */
    private static final String TAG = "FM";
    /**
     * Set lazily by getInstance and reset to null by clearAllTables; every caller of getInstance
     * shares it until that reset.
     */
    private static DatabaseHelper instance = null;
    /**
     * Holds the application context when built through getInstance; markDatabaseEmpty uses it to
     * reach the default shared preferences.
     */
    public Context context;

    /**
     * Private, so construction goes through getInstance; name is passed to SQLiteOpenHelper as the
     * database file name, and a null cursor factory means the default cursors are used.
     */
    private DatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs as the last step of onCreate, so it is reached only after every CREATE TABLE and seed
     * INSERT has succeeded.
     */
    private void markDatabaseEmpty(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously; nothing here waits for that write.
        sharedPreferences.edit().putBoolean("database empty", true).apply();
    }

    /**
     * The email only matters on the first call, when it becomes the database file name. Later
     * calls return the cached helper whatever email they pass: getInstance(ctx, A) followed by
     * getInstance(ctx, B) gives both callers the helper on file A, until clearAllTables clears the
     * cache.
     */
    public static DatabaseHelper getInstance(Context context, String email) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the long-lived
            // instance keeps no reference to a shorter-lived component.
            instance = new DatabaseHelper(context.getApplicationContext(), email);
        }
        return instance;
    }

    // Runs a raw SQL command; index 0 holds the result cursor (if any rows), index 1 a status message cursor.
    public ArrayList<Cursor> executeRawQuery(String commandString){
        // Opening the database happens outside the try, so errors from opening, creating or
        // upgrading it reach the caller as exceptions instead of going into the status cursor.
        SQLiteDatabase db = this.getWritableDatabase();

        String[] columns = new String[] {"message"};
        Cursor c = null;
        // Both slots are filled with null first because ArrayList.set needs the index to exist
        // already; the returned list therefore always has exactly two entries.
        ArrayList<Cursor> resultList = new ArrayList<Cursor>(2);
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        resultList.add(null);
        resultList.add(null);
        try{
            // The whole command string goes to rawQuery with no bind arguments, so any values must
            // already be written into the SQL text.
            c = db.rawQuery(commandString, null);
            // The status row is added before getCount makes the statement run; if getCount then
            // throws, the catch adds the message as a second row after "Success".
            matrixCursor.addRow(new Object[] { "Success" });
            resultList.set(1, matrixCursor);
            // getCount steps through the statement. A cursor with rows is handed back in slot 0,
            // and the caller then owns it and must close it.
            if(c != null && c.getCount()>0) {

                resultList.set(0, c);
                // Moves to the first row so the caller can read columns without positioning the
                // cursor first.
                c.moveToFirst();

            } else if (c != null) {
                // An empty result is closed here and slot 0 stays null, so callers detect "no
                // rows" by a null at index 0; for example, a DELETE returns a null slot 0 and
                // "Success" in slot 1.
                c.close();
            }
            return resultList ;
        }catch (SQLException sqlEx){
            Log.d("printing exception", ""+sqlEx.getMessage());
            matrixCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
            resultList.set(1,matrixCursor);
            return resultList;
        }catch (Exception ex){
            Log.d("printing exception", ""+ex.getMessage());
            matrixCursor.addRow(new Object[] { ""+ex.getMessage() });
            resultList.set(1,matrixCursor);
            return resultList;
        }
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the database has no schema yet, and
     * onUpgrade also calls it after dropping everything. A table added here must also be dropped
     * in onUpgrade, or its CREATE TABLE fails there with "table already exists".
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE q_answers (_id integer primary key autoincrement, qid integer not null, uid integer not null, answered_on_ms integer not null, answer text,uploaded integer not null );");
        // ON CONFLICT IGNORE makes an insert with a challenge_created_on already present skip
        // silently and keep the existing row, so re-inserting the same record is harmless.
        db.execSQL("CREATE TABLE challenge_results (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, result numeric not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE challenges (_id integer primary key autoincrement, uid integer not null, challenge_created_on integer not null, food_id integer, label text not null, amount numeric not null, units text not null, uploaded integer not null, UNIQUE (challenge_created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE foods_custom (_id integer primary key autoincrement, f_created_ms integer not null, label text not null, sublabel text, quantity numeric not null, un_id integer not null, ean text, uploaded integer not null, UNIQUE (f_created_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE combos (c_created_ms integer not null, label text, sublabel text, recipe_svg_nu numeric, serving_size_nu numeric, nu_label text, uploaded integer not null, UNIQUE (c_created_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE combo_contents (c_created_ms integer not null, ing_combo_id integer, fid integer, quantity text, un_id text);");
        db.execSQL("CREATE TABLE combo_logs (m_consumed_ms integer not null, logged_ms integer not null, c_created_ms integer not null, amount numeric not null, uploaded integer not null );");
        db.execSQL("CREATE TABLE discovery_day_email (_id integer primary key autoincrement, scheduled_on integer not null, created_day integer not null, uid integer not null, is_final_day integer not null, is_uploaded integer not null, to_delete integer not null);");
        db.execSQL("CREATE TABLE deleted_meals (_id integer primary key autoincrement, uid integer not null, m_logged_ms integer not null, UNIQUE (uid, m_logged_ms) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_note (_id integer primary key autoincrement, uid integer not null, note_created_on_ms integer not null, UNIQUE (uid, note_created_on_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_symptom_log (_id integer primary key autoincrement, uid integer not null, sy_logged_ms integer not null, UNIQUE (uid, sy_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_period_log (_id integer primary key autoincrement, uid integer not null, period_created_on_ms integer not null, UNIQUE (uid, period_created_on_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE deleted_test (_id integer primary key autoincrement, uid integer not null, test_created_on integer not null, UNIQUE (uid, test_created_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE photos_not_logged (pid integer primary key autoincrement, uri text not null, p_ms integer not null, UNIQUE (uri)  ON CONFLICT IGNORE);");
        // ON CONFLICT REPLACE works the other way: inserting a second row with did 5 deletes the
        // stored did 5 row and adds the new one under a new _id, so the latest values win.
        db.execSQL("CREATE TABLE devices (_id integer primary key autoincrement, did integer not null, epoch_ms integer not null, cid integer not null, color_id integer not null, name text not null, uuid text not null, batch integer not null, version integer not null, s1_zero_gas numeric not null, s2_zero_gas numeric not null, s1_h2_10 numeric not null, s2_h2_10 numeric not null, s1_h2_50 numeric not null, s2_h2_50 numeric not null, s1_ch4_10 numeric not null, s2_ch4_10 numeric not null, s1_ch4_50 numeric not null, s2_ch4_50 numeric not null, s1_h2_100 numeric not null, UNIQUE (did) ON CONFLICT REPLACE);");
        // foods is also keyed by fid with REPLACE, so a newer copy of a food overwrites the stored
        // one instead of being dropped.
        db.execSQL("CREATE TABLE foods (_id integer primary key autoincrement, fid integer not null, epoch_ms integer not null, fgid integer not null, display integer not null, label text not null, sublabel text, nu_label text, svg_size numeric, svg_size_si numeric, svg_size_natural numeric, cals numeric, protein numeric, fat numeric, carbs numeric, xfruc numeric, lactose numeric, sorbitol numeric, mannitol numeric, inulin numeric, fos numeric, gos numeric, UNIQUE (fid) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE hide_symptom (_id integer primary key autoincrement, uid, label_created_on integer not null, should_hide integer not null, UNIQUE (uid, label_created_on) ON CONFLICT IGNORE);");
        // The unique key spans four columns: the same fid, quantity and un_id inside one meal
        // replaces the earlier row, while a different quantity for that food is kept as a separate
        // row.
        db.execSQL("CREATE TABLE meal_contents (_id integer primary key autoincrement, uid integer not null, m_created_ms integer not null, f_created_ms integer, fid integer, quantity text, un_id text,UNIQUE (m_created_ms, fid, quantity, un_id) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE meal_logs (_id integer primary key autoincrement, uid integer not null, m_consumed_ms integer not null, m_logged_ms integer not null, m_created_ms integer not null, photo text, thumb text, uploaded integer not null, UNIQUE (m_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE meals (_id integer primary key autoincrement, uid integer not null, m_created_ms integer not null, label text, sublabel text, uploaded integer not null, UNIQUE (m_created_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE meta_data (_id integer primary key autoincrement, uid integer not null, test_created_on integer not null, did numeric, base_T integer, base_H integer, base_value integer,  final_T integer,  final_H integer,  final_value integer,  elbow_val integer,  on_duration integer, reva integer, uploaded integer not null, UNIQUE (test_created_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE notes (_id integer primary key autoincrement, uid integer not null,  created_on integer not null, pertains_to integer not null, text text not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        // Rows inserted without repeat or reminder_id get 0 and -1 from the column defaults.
        db.execSQL("CREATE TABLE notifications (_id integer primary key autoincrement, type text not null, title text not null, text text not null, navigate_to text not null, expires_after_ms integer not null, fires_at_ms integer not null, repeat integer not null default 0, reminder_id integer default -1 );");
        db.execSQL("CREATE TABLE discovery_day_notifications (discovery_id integer not null default 0, notification_id integer not null default 0 );");
        db.execSQL("CREATE TABLE readings (_id integer primary key autoincrement, uid integer not null, c_ms integer not null, t_ms integer not null, r_ms integer not null, ctid integer not null, trid integer not null, secs_elapsed numeric not null, reading_type integer not null, reading_value numeric not null, UNIQUE (t_ms, r_ms) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE reading_types (_id integer primary key autoincrement, label text not null, comment text not null);");
        // reading_types ids 1 to 4 are the fixed seed rows; clearAllTables removes only ids above
        // 4, so these survive a clear.
        db.execSQL("INSERT INTO reading_types VALUES (1, 'H2', 'Hydrogen sensor reading (10 bit, i.e. range: 0-1023)');");
        db.execSQL("INSERT INTO reading_types VALUES (2, 'T', 'Temperature, degrees celsius');");
        db.execSQL("INSERT INTO reading_types VALUES (3, 'H', 'Relative humidity, %');");
        db.execSQL("INSERT INTO reading_types VALUES (4, 'CH4', 'Methane sensor reading (10 bit, i.e. range: 0-1023)');");
        db.execSQL("CREATE TABLE recipes (_id integer primary key autoincrement, c_created_ms integer not null, r_created_ms integer not null, title text not null, subtitle text , prep_time integer, cook_time integer, fact_tip text, image_url text, servings integer, UNIQUE (r_created_ms) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE recipe_content (_id integer primary key autoincrement, r_created_ms integer not null, label text not null, quantity numeric not null, units_id text);");
        db.execSQL("CREATE TABLE recipe_steps (_id integer primary key autoincrement, r_created_ms integer not null, c_created_ms integer not null, title text not null);");
        db.execSQL("CREATE TABLE recipe_tags (_id integer primary key autoincrement, rtid integer not null, t_created_ms integer not null, tag_text text not null);");
        db.execSQL("CREATE TABLE recipe_tag_map (_id integer primary key autoincrement, rtmid integer not null, created_on integer not null, rtid integer not null, recipe_created_on integer not null);");
        db.execSQL("CREATE TABLE reminders (_id integer primary key autoincrement, uid integer not null, epoch_ms integer not null, enabled integer not null, day integer not null, time integer not null, type integer not null, uploaded integer not null, UNIQUE (epoch_ms)  ON CONFLICT IGNORE);");
        // Each seed row gets a distinct epoch_ms, one apart, because that column is UNIQUE with
        // IGNORE and a duplicate would be dropped. The time is written as quoted text, but the
        // INTEGER column affinity stores '420' as the integer 420, the same as the bound values in
        // clearAllTables.
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (" + 0 + ", 1476835200000, 1, 1, '420', "+ NotificationType.SLEEP.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (" + 0 + ", 1476835200001, 1, 1, '450', "+ NotificationType.FOOD.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (" + 0 + ", 1476835200002, 1, 1, '750', "+ NotificationType.FOOD.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (" + 0 + ", 1476835200003, 1, 1, '1050', "+ NotificationType.FOOD.value+", 1);");
        db.execSQL("INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (" + 0 + ", 1476835200004, 1, 1, '1200', "+ NotificationType.STRESS.value+", 1);");
        db.execSQL("CREATE TABLE scheduled_challenges (_id integer primary key autoincrement, uid integer not null, created_on integer not null, scheduled_on integer not null, food_id integer, label text not null, amount numeric not null, units text not null, notification_id integer not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE sleep_scores (_id integer primary key autoincrement, uid integer not null, sl_logged_ms integer not null, sl_occurred_ms integer not null, score numeric not null, uploaded integer not null, UNIQUE (sl_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE stress_scores (_id integer primary key autoincrement, uid integer not null, st_logged_ms integer not null, st_occurred_ms integer not null, score numeric not null, uploaded integer not null, UNIQUE (st_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE period_log (_id integer primary key autoincrement, uid integer not null, period_logged_ms integer not null, period_occurred_ms integer not null, duration integer not null, uploaded integer not null, UNIQUE (period_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE plan_progress (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, active_on_ms integer not null, progress_count integer not null, uploaded integer not null );");
        db.execSQL("CREATE TABLE plan_state (_id integer primary key autoincrement, uid integer not null, started_on_ms integer not null, state_changed_on_ms integer not null, is_paused integer not null, is_completed integer not null, uploaded integer not null, update_uploaded integer not null );");
        db.execSQL("CREATE TABLE problem_foods (created_on integer not null, fid integer not null, meal_created_on integer not null, combo_created_on integer not null, custom_food_created_on integer not null, is_problem integer not null, uploaded integer not null, UNIQUE (created_on) ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE symptoms (_id integer primary key autoincrement, uid integer not null, sy_label_ms integer not null, label text not null, hidden integer not null, uploaded integer not null, UNIQUE (sy_label_ms)  ON CONFLICT IGNORE);");
        // Seed symptoms use uid 0 and clearAllTables deletes only rows with uid above 0, so this
        // list outlives a clear; 'Poop' is the one seeded with hidden set to 1.
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800000, 'Bloating', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800001, 'Abdominal pain', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800004, 'Flatulence', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800005, 'Poop', 1, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800006, 'Nausea', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800007, 'Belching', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800008, 'Headache', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800009, 'Dizziness', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800010, 'Distention', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800011, 'Fullness', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800012, 'Unable to finish meal', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800013, 'Reflux', 0, 1);");
        db.execSQL("INSERT INTO symptoms (uid, sy_label_ms, label, hidden, uploaded) VALUES (0, 946684800014, 'Bowel Urgency', 0, 1);");
        // Each log row points to a symptom through sy_label_ms, the same value that is unique in
        // symptoms.
        db.execSQL("CREATE TABLE symptom_log (_id integer primary key autoincrement, uid integer not null, sy_logged_ms integer not null, sy_occurred_ms integer not null, sy_label_ms integer not null, value integer not null, uploaded integer not null, UNIQUE (sy_logged_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE tests (_id integer primary key autoincrement, uid integer not null, c_ms integer, t_ms integer not null, sec numeric, ctid integer, did integer not null, os text, app_v text, fw_v text, title text, desc text, f_score numeric, is_practice integer not null, is_failed integer not null, is_suspected_failed integer not null, is_cancelled integer not null, h2 numeric, h2_adj numeric, sensor_conv_id integer, uploaded integer not null, UNIQUE (t_ms)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE test_trigger (_id integer primary key autoincrement, test_created_on integer not null, trigger numeric, trigger_criteria numeric, reading_type integer, uploaded integer not null, UNIQUE (test_created_on)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE units (_id integer primary key autoincrement, un_id integer not null, units text, label text not null);");
        // un_id 0 to 32 are the seeded units; clearAllTables removes only un_id above 32, so units
        // added later are cleared and these remain.
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (0, '', 'N/A')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (1, '', 'Units')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (2, 'g', 'Grams')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (3, 'ml', 'Milliliters')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (4, 'g/100g', 'Weight %')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (5, 'kcal/100g', 'Calories per 100g')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (6, 'kJ/100g', 'Kilo-joules per 100g')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (7, 'Oz', 'Ounces')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (8, '', 'Bag')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (9, '', 'Bar')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (10, '', 'Biscuit')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (11, '', 'Box')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (12, '', 'Bunch')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (13, '', 'Cup')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (14, '', 'Drumstick')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (15, '', 'Fillet')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (16, '', 'Glass')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (17, '', 'Large')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (18, '', 'Leaf')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (19, '', 'Leg')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (20, '', 'Link')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (21, '', 'Medium')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (22, '', 'Roll')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (23, '', 'Scoop')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (24, '', 'Slice')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (25, '', 'Small')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (26, '', 'Stalk')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (27, '', 'Stick')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (28, '', 'Tablespoon')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (29, '', 'Teaspoon')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (30, '', 'Tin')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (31, '', 'Tortilla')");
        db.execSQL("INSERT INTO units (un_id, units, label) VALUES (32, '', 'Wedge')");
        // The updated_* tables take IGNORE on their keys, so only the first pending change for a
        // key is kept until it is removed.
        db.execSQL("CREATE TABLE updated_answers (_id integer primary key autoincrement, uid_key integer not null, qustion_id integer not null, answered_ms_key integer not null, answer_key text not null, UNIQUE (uid_key, answered_ms_key)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE updated_meals (_id integer primary key autoincrement, uid integer not null, epoch_ms integer not null, label text, sublabel text, uid_key integer not null, created_on_key integer not null, UNIQUE (uid, epoch_ms, created_on_key)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE updated_symptom_log (_id integer primary key autoincrement, sy_occurred_ms integer not null, sy_label_ms integer not null, uid_key integer not null, sy_logged_ms_key integer not null, value_key integer not null, UNIQUE (uid_key, sy_logged_ms_key)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE updated_user_prefs (_id integer primary key autoincrement, uid_key integer not null, upqid integer not null, answered_ms_key integer not null, val text not null, UNIQUE (uid_key, answered_ms_key)  ON CONFLICT IGNORE);");
        db.execSQL("CREATE TABLE updated_period_log (_id integer primary key autoincrement, uid integer not null, period_logged_ms_key integer not null, period_occurred_ms integer not null, duration_key integer not null, UNIQUE (uid, period_logged_ms_key)  ON CONFLICT IGNORE);");
        // Unlike the other updated_* tables, this one uses REPLACE, so a second edit of the same
        // note (same uid and note_logged_ms_key) replaces the earlier pending row.
        db.execSQL("CREATE TABLE updated_note (_id integer primary key autoincrement, note_logged_ms_key integer not null, uid integer not null, note_pertains_to_ms integer not null, updated_text integer not null, UNIQUE (uid, note_logged_ms_key)  ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE user_pref_ans (_id integer primary key autoincrement, upqid integer not null, uid integer not null, answered_on_ms integer not null, val text,uploaded integer not null );");
        // Runs on fresh creation and after every upgrade, since onUpgrade ends by calling
        // onCreate.
        markDatabaseEmpty();
    }

    /**
     * oldVersion is only logged, never tested, so every upgrade, whether from 94 or from 10 to 95,
     * does the same thing: drop all tables and rebuild an empty, seeded schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Database being upgraded from " + oldVersion + " to " + newVersion);
        // IF EXISTS lets the drop pass even when an older schema never had the table.
        db.execSQL("DROP TABLE IF EXISTS q_answers");
        db.execSQL("DROP TABLE IF EXISTS challenge_results");
        db.execSQL("DROP TABLE IF EXISTS challenges");
        db.execSQL("DROP TABLE IF EXISTS foods_custom");
        db.execSQL("DROP TABLE IF EXISTS combos");
        db.execSQL("DROP TABLE IF EXISTS combo_contents");
        db.execSQL("DROP TABLE IF EXISTS combo_logs");
        db.execSQL("DROP TABLE IF EXISTS discovery_day_email");
        db.execSQL("DROP TABLE IF EXISTS deleted_meals");
        db.execSQL("DROP TABLE IF EXISTS deleted_note");
        db.execSQL("DROP TABLE IF EXISTS deleted_symptom_log");
        db.execSQL("DROP TABLE IF EXISTS deleted_period_log");
        db.execSQL("DROP TABLE IF EXISTS deleted_test");
        db.execSQL("DROP TABLE IF EXISTS devices");
        db.execSQL("DROP TABLE IF EXISTS discovery_day_notifications");
        db.execSQL("DROP TABLE IF EXISTS foods");
        db.execSQL("DROP TABLE IF EXISTS hide_symptom");
        db.execSQL("DROP TABLE IF EXISTS meal_contents");
        db.execSQL("DROP TABLE IF EXISTS meal_logs");
        db.execSQL("DROP TABLE IF EXISTS meals");
        db.execSQL("DROP TABLE IF EXISTS meta_data");
        db.execSQL("DROP TABLE IF EXISTS notes");
        db.execSQL("DROP TABLE IF EXISTS problem_foods");
        db.execSQL("DROP TABLE IF EXISTS photos_not_logged");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS readings");
        db.execSQL("DROP TABLE IF EXISTS reading_types");
        db.execSQL("DROP TABLE IF EXISTS recipes");
        db.execSQL("DROP TABLE IF EXISTS recipe_content");
        db.execSQL("DROP TABLE IF EXISTS recipe_steps");
        db.execSQL("DROP TABLE IF EXISTS recipe_tag_map");
        db.execSQL("DROP TABLE IF EXISTS recipe_tags");
        db.execSQL("DROP TABLE IF EXISTS reminders");
        db.execSQL("DROP TABLE IF EXISTS scheduled_challenges");
        db.execSQL("DROP TABLE IF EXISTS sleep_scores");
        db.execSQL("DROP TABLE IF EXISTS stress_scores");
        db.execSQL("DROP TABLE IF EXISTS period_log");
        db.execSQL("DROP TABLE IF EXISTS plan_progress");
        db.execSQL("DROP TABLE IF EXISTS plan_state");
        db.execSQL("DROP TABLE IF EXISTS symptoms");
        db.execSQL("DROP TABLE IF EXISTS symptom_log");
        db.execSQL("DROP TABLE IF EXISTS tests");
        db.execSQL("DROP TABLE IF EXISTS test_trigger");
        db.execSQL("DROP TABLE IF EXISTS units");
        db.execSQL("DROP TABLE IF EXISTS updated_answers");
        db.execSQL("DROP TABLE IF EXISTS updated_meals");
        db.execSQL("DROP TABLE IF EXISTS updated_symptom_log");
        db.execSQL("DROP TABLE IF EXISTS updated_period_log");
        db.execSQL("DROP TABLE IF EXISTS updated_note");
        db.execSQL("DROP TABLE IF EXISTS updated_user_prefs");
        db.execSQL("DROP TABLE IF EXISTS user_pref_ans");
        // Rebuilds the schema on the same handle inside the upgrade transaction, reseeding
        // reference rows and setting the "database empty" preference again.
        onCreate(db);
    }

    /**
     * Clears user data in place without dropping tables: most tables are emptied outright, while
     * reading_types, units and symptoms keep their seeded rows and reminders is refilled with its
     * defaults.
     */
    public void clearAllTables() {
        // Runs on whatever database the current helper has open, so the file cleared is the one
        // named by the email of the first getInstance call.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM q_answers");
        db.execSQL("DELETE FROM challenge_results");
        db.execSQL("DELETE FROM challenges");
        db.execSQL("DELETE FROM combos");
        db.execSQL("DELETE FROM combo_contents");
        db.execSQL("DELETE FROM combo_logs");
        db.execSQL("DELETE FROM foods_custom");
        db.execSQL("DELETE FROM discovery_day_email");
        db.execSQL("DELETE FROM deleted_meals");
        db.execSQL("DELETE FROM deleted_note");
        db.execSQL("DELETE FROM deleted_symptom_log");
        db.execSQL("DELETE FROM deleted_period_log");
        db.execSQL("DELETE FROM deleted_test");
        db.execSQL("DELETE FROM devices");
        db.execSQL("DELETE FROM discovery_day_notifications");
        db.execSQL("DELETE FROM foods");
        db.execSQL("DELETE FROM meal_contents");
        db.execSQL("DELETE FROM meal_logs");
        db.execSQL("DELETE FROM meals");
        db.execSQL("DELETE FROM meta_data");
        db.execSQL("DELETE FROM notes");
        db.execSQL("DELETE FROM plan_progress");
        db.execSQL("DELETE FROM problem_foods");
        db.execSQL("DELETE FROM photos_not_logged");
        db.execSQL("DELETE FROM notifications");
        db.execSQL("DELETE FROM readings");
        // Removes only types added beyond the four seeded in onCreate.
        db.execSQL("DELETE FROM reading_types WHERE _id > 4");
        db.execSQL("DELETE FROM recipes");
        db.execSQL("DELETE FROM recipe_content");
        db.execSQL("DELETE FROM recipe_steps");
        db.execSQL("DELETE FROM recipe_tags");
        db.execSQL("DELETE FROM recipe_tag_map");
        // Emptying reminders first matters: with UNIQUE(epoch_ms) ON CONFLICT IGNORE, inserting
        // the defaults over an edited row with the same epoch_ms would be skipped and the edited
        // values kept.
        db.execSQL("DELETE FROM reminders");
        // the default reminders, as onCreate seeds them
        String defaultReminder = "INSERT INTO reminders (uid, epoch_ms, enabled, day, time, type, uploaded) VALUES (0, ?, 1, 1, ?, ?, 1)";
        // Bound arguments replace the string concatenation used in onCreate; the epoch value is a
        // long literal because it exceeds the int range.
        db.execSQL(defaultReminder, new Object[]{1476835200000L, 420, NotificationType.SLEEP.value});
        db.execSQL(defaultReminder, new Object[]{1476835200001L, 450, NotificationType.FOOD.value});
        db.execSQL(defaultReminder, new Object[]{1476835200002L, 750, NotificationType.FOOD.value});
        db.execSQL(defaultReminder, new Object[]{1476835200003L, 1050, NotificationType.FOOD.value});
        db.execSQL(defaultReminder, new Object[]{1476835200004L, 1200, NotificationType.STRESS.value});
        db.execSQL("DELETE FROM scheduled_challenges");
        db.execSQL("DELETE FROM sleep_scores");
        db.execSQL("DELETE FROM stress_scores");
        db.execSQL("DELETE FROM period_log");
        db.execSQL("DELETE FROM plan_progress");
        db.execSQL("DELETE FROM plan_state");
        db.execSQL("DELETE FROM symptom_log");
        // Keeps the uid 0 seed symptoms and removes symptoms with a larger uid.
        db.execSQL("DELETE FROM symptoms WHERE uid > 0");
        db.execSQL("DELETE FROM tests");
        db.execSQL("DELETE FROM test_trigger");
        // Keeps units 0 to 32 from the onCreate seed.
        db.execSQL("DELETE FROM units WHERE un_id > 32");
        db.execSQL("DELETE FROM updated_answers");
        db.execSQL("DELETE FROM updated_meals");
        db.execSQL("DELETE FROM updated_symptom_log");
        db.execSQL("DELETE FROM updated_period_log");
        db.execSQL("DELETE FROM updated_note");
        db.execSQL("DELETE FROM updated_user_prefs");
        db.execSQL("DELETE FROM user_pref_ans");
        // The next getInstance builds a new helper, possibly on a different file if another email
        // is passed; callers still holding this object keep using it.
        instance = null;
        // System.gc only asks the runtime for a collection; nothing waits on it or depends on it
        // running.
        System.gc();
    }
}
