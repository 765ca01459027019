/*
 * Reads and writes a user's challenge results in the challenge_results table, joined to the
 * challenges table on challenge_created_on to get labels and food ids. The database comes either
 * from a HostActivity's session or from a per-user helper named "user" plus the id. insertResult
 * stores local results with uploaded = 0. uploadResults collects those rows, serialises them with
 * Gson and hands them, with stored credentials, to ChallengeResultUploadTask.
 * insertUploadedResults and markAllUploaded record rows as uploaded = 1 so they are not picked up
 * again.
 */
package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.google.gson.Gson;

import net.ChallengeResultUploadTask;

import app.ui2.HostActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ChallengeResultStore {
    private int userId;
    private Context context;
    private DatabaseHelper database;

    /**
     * Uses the application context and the activity's existing session helper rather than opening
     * a per-user database by name.
     */
    public ChallengeResultStore(HostActivity activity) {
        context = activity.getApplicationContext();
        userId = activity.getUserId();
        database = activity.getSession();
    }

    public ChallengeResultStore(Context context, int userId) {
        this.context = context;
        this.userId = userId;
        this.database = DatabaseHelper.getInstance(context, "user" + userId);
    }

    /**
     * Column order uid, challenge_created_on, result matches the ChallengeResult constructor's
     * argument order.
     */
    private List<ChallengeResult> getUploadableResults() {
        SQLiteDatabase db = database.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s FROM challenge_results WHERE uploaded = 0",
                "uid",
                "challenge_created_on",
                "result");
        Cursor cursor = db.rawQuery(sql, null);
        List<ChallengeResult> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            results.add(new ChallengeResult(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getFloat(2)
            ));
        }
        cursor.close();
        db.close();
        return results;
    }

    /**
     * Both sides of the join are filtered to this store's user. The TreeMap sorts labels by String
     * order. The query has no ORDER BY, so results within each label's list come in cursor order.
     */
    public SortedMap<String, List<ChallengeResult>> getResultsGroupedByLabel() {
        SQLiteDatabase db = database.getWritableDatabase();

        String sql = String.format("SELECT c.%s, %s, %s FROM (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS cr\n" +
                        "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s",
                "challenge_created_on",
                "result",
                "label",

                "uid",
                "challenge_created_on",
                "result",
                "challenge_results",
                "uid", userId,

                "uid",
                "challenge_created_on",
                "label",
                "challenges",
                "uid", userId,

                "challenge_created_on",
                "challenge_created_on");

        Cursor cursor = db.rawQuery(sql, null);
        SortedMap<String, List<ChallengeResult>> groups = new TreeMap<>();

        while (cursor.moveToNext()) {
            String key = cursor.getString(2);
            ChallengeResult result = new ChallengeResult(
                    userId,
                    cursor.getLong(0),
                    cursor.getFloat(1));

            if (groups.containsKey(key)) {
                groups.get(key).add(result);
            } else {
                List<ChallengeResult> list = new ArrayList<>();
                list.add(result);
                groups.put(key, list);
            }
        }

        cursor.close();
        db.close();
        return groups;
    }

    /**
     * BETWEEN includes both ends of the range. Rows come newest first and only the first row per
     * label is kept, so each label maps to its latest result. For example, a label with results at
     * times 100 and 200 keeps the one at 200.
     */
    public Map<String, ChallengeResult> getResultsInRange(long timeFrom, long timeTo) {
        SQLiteDatabase db = database.getWritableDatabase();

        String sql = String.format("SELECT c.%s, %s, %s FROM (SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s BETWEEN %s AND %s) AS cr\n" +
                        "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s ORDER BY c.%s DESC",
                "challenge_created_on",
                "result",
                "label",

                "uid",
                "challenge_created_on",
                "result",
                "challenge_results",
                "uid", userId,
                "challenge_created_on", timeFrom, timeTo,

                "uid",
                "challenge_created_on",
                "label",
                "challenges",
                "uid", userId,

                "challenge_created_on",
                "challenge_created_on",
                "challenge_created_on");

        Cursor cursor = db.rawQuery(sql, null);
        Map<String, ChallengeResult> groups = new HashMap<>();

        while (cursor.moveToNext()) {
            String key = cursor.getString(2);
            ChallengeResult result = new ChallengeResult(
                    userId,
                    cursor.getLong(0),
                    cursor.getFloat(1));

            if (!groups.containsKey(key)) {
                groups.put(key, result);
            }
        }

        cursor.close();
        db.close();
        return groups;
    }

    /**
     * The "< 0" condition applies to food_id, so only negative food ids are returned. Rows are
     * ordered by creation time, and a later row for the same food overwrites the value. The
     * LinkedHashMap keeps the key where it was first inserted.
     */
    public LinkedHashMap<Integer, Float> getFoodResults() {
        DatabaseHelper dbHelper = database;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %d AND %s < 0 " +
                        "ORDER BY %s",
                "food_id", "result",
                "challenge_results",
                "challenges", "challenge_created_on",
                "challenge_results", "uid", userId,
                "food_id",
                "challenge_created_on");
        Cursor cursor = db.rawQuery(sql, null);
        LinkedHashMap<Integer, Float> data = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getFloat(1));
        }
        cursor.close();
        return data;
    }

    public String getLatestLabel() {

        // Returns the label of the most recent joined challenge for this user. It returns an empty
        // string when there is none, and LIMIT 1 means the loop reads at most one row.
        String sql = String.format("SELECT c.%s, %s, %s FROM (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS cr\n" +
                        "    JOIN (SELECT %s, %s, %s FROM %s WHERE %s = %s) AS c ON c.%s=cr.%s\n" +
                        "    ORDER BY c.%s DESC LIMIT 1",
                "challenge_created_on",
                "label",
                "result",

                "challenge_created_on",
                "uid",
                "result",
                "challenge_results",
                "uid", userId,

                "challenge_created_on",
                "label",
                "uid",
                "challenges",
                "uid", userId,

                "challenge_created_on",
                "challenge_created_on",
                "challenge_created_on");

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        String label = "";
        while (cursor.moveToNext()) {
            label = cursor.getString(1);
        }
        cursor.close();
        return label;
    }

    /**
     * The row is tagged with this store's userId, not result.uid. uploaded = 0 queues it for the
     * next uploadResults.
     */
    public void insertResult(ChallengeResult result) {
        DatabaseHelper dbHelper = database;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uid", userId);
        cv.put("challenge_created_on", result.challenge_created_on);
        cv.put("result", result.result);
        cv.put("uploaded", 0);
        db.insert("challenge_results", null, cv);
        db.close();
        Log.d("FM", "Inserted challenge result with result = " + result.result);
    }

    /**
     * Rows are tagged with each result's own uid and uploaded = 1, and all inserts commit together
     * at the end of one transaction.
     */
    public void insertUploadedResults(List<ChallengeResult> results) {
        DatabaseHelper dbHelper = database;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (ChallengeResult result : results) {
            ContentValues cv = new ContentValues();
            cv.put("uid", result.uid);
            cv.put("challenge_created_on", result.challenge_created_on);
            cv.put("result", result.result);
            cv.put("uploaded", 1);
            db.insert("challenge_results", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * With no WHERE clause, every row in the table is marked uploaded, whatever its uid.
     */
    public void markAllUploaded() {
        DatabaseHelper dbHelper = database;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        db.update("challenge_results", cv, null, null);
        db.close();
    }

    public void uploadResults() {
        uploadResults(null);
    }

    /**
     * With nothing pending, the callback gets true at once and no task starts. Credentials come
     * from the default preferences under "email" and "pwd", falling back to empty strings. The
     * callback is passed to the task, and the task receives the parameters in insertion order.
     */
    public void uploadResults(UploadCallback callback) {
        List<ChallengeResult> results = getUploadableResults();
        if (results.size() == 0) {
            if (callback != null) callback.onUploadFinished(true);
            return;
        }
        Gson gson = new Gson();
        String postData = gson.toJson(results);
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        params.put("script_name", "insert_challenge_results.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", postData);

        ChallengeResultUploadTask task = new ChallengeResultUploadTask(context, userId, callback);
        task.execute(params);
    }

    /**
     * Adapts a SyncCallback to an UploadCallback through onComplete. A null callback stays null.
     */
    public void syncAll(SyncCallback callback) {
        uploadResults(callback == null ? null : callback::onComplete);
    }
}
