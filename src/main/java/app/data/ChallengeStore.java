/*
 * Keeps the "challenges" SQLite table through a DatabaseHelper and sends rows whose uploaded flag
 * is 0 to a server. insertChallenge stores local rows with uploaded 0, while insertAllUploaded
 * stores a batch with uploaded 1 so those rows are never picked up for sending. syncChallenges
 * gathers the uploaded 0 rows with listUnuploaded, turns them into JSON with Gson and passes them,
 * with the stored email and password, to ChallengeUploadTask. markAllUploaded then sets the flag
 * on every row. The BaseAdapter overrides report no items, so nothing is shown through the adapter
 * interface.
 */
package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.google.gson.Gson;

import app.ui2.HostActivity;
import net.ChallengeUploadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChallengeStore extends BaseAdapter {

    /**
     * Only the HostActivity constructor sets this, and syncChallenges reads the application
     * context through it, so sync needs that constructor.
     */
    private HostActivity container;
    private DatabaseHelper database;


    public ChallengeStore(HostActivity container) {
        this.database = container.getSession();
        this.container = container;
    }

    /**
     * Sets only the database, which is enough for the query and insert methods that use nothing
     * else.
     */
    public ChallengeStore(DatabaseHelper session) {
        this.database = session;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return null;
    }

    /**
     * Returns the first row whose challenge_created_on equals the given timestamp, or null when no
     * row matches. The timestamp is written straight into the SQL text, and the try-with-resources
     * closes the database when the block exits.
     */
    public Challenge findChallenge(long challenge_created_on) {
        Challenge challenge = null;
        try (SQLiteDatabase db = database.getReadableDatabase()) {

            String sql = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s" +
                            " WHERE %s = %s",
                    "uid",
                    "challenge_created_on",
                    "food_id",
                    "label",
                    "amount",
                    "units",
                    "challenges",

                    "challenge_created_on", challenge_created_on
                    );

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // The cursor columns follow the SELECT order, which matches the Challenge
                // constructor: uid, created-on, food_id, label, amount, units.
                challenge = new Challenge(
                        cursor.getInt(0),
                        cursor.getLong(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getFloat(4),
                        cursor.getString(5)
                );
            }
            cursor.close();
        }
        return challenge;
    }


    /**
     * Returns the user's challenge timestamps that have no row with the same timestamp and uid in
     * challenge_results, meaning challenges that still lack a result. EXCEPT also removes
     * duplicates, so each timestamp appears once. For example, challenges {100, 200} and results
     * {100} give [200].
     */
    public List<Long> listPendingCreatedOn(int uid) {

        SQLiteDatabase db = database.getWritableDatabase();

        String sql = String.format ("SELECT %s FROM %s" +
                " WHERE %s = %s" +
                " EXCEPT SELECT %s FROM %s" +
                " WHERE %s = %s",
                "challenge_created_on",
                "challenges",

                "uid", uid,

                "challenge_created_on",
                "challenge_results",

                "uid", uid
        );
        Cursor cursor = db.rawQuery(sql,null);

        List<Long> pending = new ArrayList<>();

        while (cursor.moveToNext()){
            pending.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();

        return pending;
    }

    /**
     * Returns every challenge with uploaded = 0, whatever its uid, and these rows make up the
     * payload for syncChallenges.
     */
    public List<Challenge> listUnuploaded() {
        SQLiteDatabase db = database.getWritableDatabase();

        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s" +
                        " WHERE %s = 0",
            "uid",
            "challenge_created_on",
            "food_id",
            "label",
            "amount",
            "units",
            "challenges",

            "uploaded"
        );

        Cursor cursor = db.rawQuery(sql, null);

        List<Challenge> unuploaded = new ArrayList<>();
        while (cursor.moveToNext()) {
            unuploaded.add(new Challenge(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2),
                    cursor.getString(3),
                    cursor.getFloat(4),
                    cursor.getString(5)
                    ));
        }
        cursor.close();
        db.close();
        return unuploaded;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. The row is
     * flagged uploaded 0, so the next syncChallenges sends it.
     */
    public long insertChallenge(Challenge challenge) {

        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("uid", challenge.uid);
        values.put("challenge_created_on", challenge.challenge_created_on);
        values.put("food_id", challenge.food_id);
        values.put("label", challenge.label);
        values.put("amount", challenge.amount);
        values.put("units", challenge.units);
        values.put("uploaded", 0);

        long result = db.insert("challenges", null, values);

        db.close();
        return result;
    }

    /**
     * Every insert runs inside one transaction, so the batch commits as one unit.
     * SQLiteDatabase.insert returns -1 on a failed row instead of throwing, so a single bad row
     * does not stop the rest.
     */
    public void insertAllUploaded(List<Challenge> challenges) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        for (Challenge challenge: challenges) {

            ContentValues values = new ContentValues();

            values.put("uid", challenge.uid);
            values.put("challenge_created_on", challenge.challenge_created_on);
            values.put("food_id", challenge.food_id);
            values.put("label", challenge.label);
            values.put("amount", challenge.amount);
            values.put("units", challenge.units);
            values.put("uploaded", 1);

            db.insert("challenges", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void markAllUploaded (){
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("uploaded", 1);

        // A null where clause updates every row in the table, not only the rows that were sent in
        // the last upload.
        db.update("challenges", values, null, null);

        db.close();
    }

    public void syncChallenges() {
        syncChallenges(null);
    }

    /**
     * With nothing to send, the callback gets true at once and no network task starts. Otherwise
     * the callback goes to ChallengeUploadTask, which does the reporting.
     */
    public void syncChallenges(final UploadCallback callback) {
        final List<Challenge> unuploaded = listUnuploaded();

        if (unuploaded.size() == 0) {
            if (callback != null) {
                callback.onUploadFinished(true);
            }
            return;
        }

        String jsonData = new Gson().toJson(unuploaded);

        Map<String, String> params = new LinkedHashMap<>();

        // Reads the credentials from the default shared preferences under "email" and "pwd". Each
        // one falls back to an empty string when it is missing.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(container.getApplicationContext());

        params.put("script_name", "insert_challenges.php");
        params.put("user_email", sharedPrefs.getString("email", ""));
        params.put("user_password", sharedPrefs.getString("pwd", ""));
        params.put("post_data", jsonData);

        new ChallengeUploadTask(container, callback).execute(params);

    }

    public void syncAll(SyncCallback callback) {
        // Converts the SyncCallback into an UploadCallback through a method reference. A null
        // callback stays null, so syncChallenges skips the notification.
        syncChallenges(callback == null ? null : callback::onComplete);
    }
}
