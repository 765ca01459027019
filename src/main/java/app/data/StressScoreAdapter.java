/*
 * Keeps per-user stress scores in the local stress_scores table, each row holding user id, logged
 * time, occurred time, score and an uploaded flag. Local inserts start with the flag at 0 and
 * downloaded rows with 1. The upload path reads every row still at 0, serializes them with Gson
 * and hands them to StressScoreUploadTask along with credentials from default shared preferences.
 * Range queries filter by user and an inclusive millisecond range on the occurred time. Each query
 * and write method opens the writable database from the host's DatabaseHelper and closes it before
 * returning.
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

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.StressScore;
import com.google.gson.Gson;

import app.ui2.HostActivity;

import net.StressScoreUploadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StressScoreAdapter extends BaseAdapter {
    private DatabaseHelper database;
    private HostActivity session;

    public StressScoreAdapter(HostActivity session) {
        this.database = session.getSession();
        this.session = session;
    }

    /**
     * Inserts the given score right away as a row not yet uploaded.
     */
    public StressScoreAdapter(HostActivity session, int uid, long createdOn, long pertainsTo, float score) {
        this.database = session.getSession();
        this.session = session;
        this.insertScore(uid, createdOn, pertainsTo, score);

        final List<StressScore> data = this.loadUnuploadedScores();
        final String json = new Gson().toJson(data);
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
     * Returns rows of every user still flagged 0, in no declared order; column positions 0 to 3
     * match the StressScore constructor arguments.
     */
    private List<StressScore> loadUnuploadedScores() {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        final Cursor c = db.rawQuery(String.format(
                "SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid",
                "st_logged_ms",
                "st_occurred_ms",
                "score",
                "stress_scores",
                "uploaded"), null);

        final List<StressScore> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(new StressScore(
                    c.getInt(0),
                    c.getLong(1),
                    c.getLong(2),
                    c.getFloat(3)));
        }
        c.close();
        db.close();
        return out;
    }

    /**
     * Both bounds are inclusive and rows come in ascending occurred time. Keys are Dates built
     * from that time, so two rows with the same millisecond leave one entry holding the later
     * row's score. The uid column is selected but not read.
     */
    public LinkedHashMap<Date, Float> getScoresByRange(int userId, long startMs, long endMs) {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        final Cursor c = db.rawQuery(String.format(
                "SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s ASC",
                "uid",
                "st_occurred_ms",
                "score",
                "stress_scores",
                "uid", userId,
                "st_occurred_ms", startMs,
                "st_occurred_ms", endMs,
                "st_occurred_ms"), null);

        final LinkedHashMap<Date, Float> out = new LinkedHashMap<>();
        while (c.moveToNext()) { out.put(new Date(c.getLong(1)), c.getFloat(2)); }
        c.close();
        db.close();
        return out;
    }

    /**
     * Among scores whose occurred time falls within the day bounds from AppUtils, returns the one
     * with the latest logged time. With no such row it returns fallback unchanged.
     */
    public float getLatestScore(int userId, Calendar day, float fallback) {
        final long dayStart = AppUtils.startOfDayMillis(day);
        final long dayEnd = AppUtils.getDayEnd(day);
        final String sql = String.format(
                "SELECT %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s desc LIMIT 1",
                "score",
                "stress_scores",
                "uid", userId,
                "st_occurred_ms", dayStart,
                "st_occurred_ms", dayEnd,
                "st_logged_ms");

        final SQLiteDatabase db = this.database.getWritableDatabase();
        final Cursor c = db.rawQuery(sql, null);
        float out = fallback;
        if (c.moveToNext()) { out = c.getFloat(0); }
        c.close();
        db.close();
        return out;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insertScore(int userId, long dateLogged, long datePertainsTo, float score) {
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("st_logged_ms", dateLogged);
        values.put("st_occurred_ms", datePertainsTo);
        values.put("score", score);
        values.put("uploaded", 0);

        final SQLiteDatabase db = this.database.getWritableDatabase();
        final long out = db.insert("stress_scores", null, values);
        db.close();
        return out;
    }

    /**
     * All rows go in one transaction and are flagged 1, so loadUnuploadedScores never returns
     * them; an empty list commits an empty transaction.
     */
    public void saveDownloadedScores(List<StressScore> scores) {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        db.beginTransaction();
        for (StressScore s : scores) {
            ContentValues values = new ContentValues();
            values.put("uid", s.uid);
            values.put("st_logged_ms", s.created_on);
            values.put("st_occurred_ms", s.pertains_to);
            values.put("score", s.stress_score);
            values.put("uploaded", 1);
            db.insert("stress_scores", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * With distinct, rows are grouped by their exact occurred millisecond, so it counts distinct
     * timestamps: occurred times t1, t1, t2 give 2, against 3 without distinct. BETWEEN includes
     * both ends.
     */
    public int countDays(int userId, long rangeStart, long rangeEnd, boolean distinct) {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        String sql;
        if (distinct) {
            sql = String.format(
                    "SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s GROUP BY %s) AS data_days",
                    "st_occurred_ms", "stress_scores",
                    "st_occurred_ms", rangeStart, rangeEnd,
                    "uid", userId,
                    "st_occurred_ms");
        } else {
            sql = String.format(
                    "SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s",
                    "stress_scores",
                    "st_occurred_ms", rangeStart, rangeEnd,
                    "uid", userId);
        }
        final Cursor c = db.rawQuery(sql, null);
        int out = 0;
        if (c.moveToFirst()) out = c.getInt(0);
        c.close();
        db.close();
        return out;
    }

    /**
     * No where clause is given, so every row for every user is flagged as uploaded.
     */
    public void markAllUploaded() {
        final SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("stress_scores", values, null, null);
        db.close();
    }

    public void uploadPending() {
        this.uploadPendingWithCallback(null);
    }

    /**
     * With nothing pending, the callback gets true at once and no task starts; a null callback is
     * accepted on both paths. Missing email or password preferences are sent as empty strings.
     */
    public void uploadPendingWithCallback(UploadCallback callback) {
        final List<StressScore> data = this.loadUnuploadedScores();
        if (data.size() == 0) {
            if (callback != null) callback.onUploadFinished(true);
            return;
        }
        final String json = new Gson().toJson(data);
        final Map<String, String> params = new LinkedHashMap<>();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        params.put("script_name", "insert_stress_scores.php");
        params.put("user_email", pref.getString("email", ""));
        params.put("user_password", pref.getString("pwd", ""));
        params.put("post_data", json);
        new StressScoreUploadTask(this.session, callback).execute(new Map[]{params});
    }

    public void syncAll(SyncCallback callback) {
        // Passes the sync callback's onComplete as the upload callback, and a null callback stays
        // null.
        uploadPendingWithCallback(callback == null ? null : callback::onComplete);
    }
}
