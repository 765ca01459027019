/*
 * Reads and writes symptom log rows in local SQLite and uploads rows not yet sent. Most queries
 * join symptom_log to symptoms on sy_label_ms to get a label, filter by uid and an inclusive
 * sy_occurred_ms window, and split rows whose label time equals Symptom.POOP from all others. Rows
 * inserted with uploaded=0 are found by loadUnuploadedEntries inside uploadPendingWithCallback,
 * serialized to JSON and posted through SymptomLogUploadTask; markAllUploaded sets the flag on
 * every row. Each method gets its own database handle from the helper. The adapter methods report
 * no items.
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

import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.DataTypes.SymptomLogFullEntry;
import com.google.gson.Gson;

import app.ui2.HostActivity;
import net.SymptomLogUploadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SymptomDao extends BaseAdapter {
    private DatabaseHelper dbHelper;
    private HostActivity appComponent;

    /**
     * The owner supplies the database helper and is kept as the context for preferences and the
     * upload task.
     */
    public SymptomDao(HostActivity owner) {
        this.dbHelper = owner.getSession();
        this.appComponent = owner;
    }

    /**
     * Column order matches the SymptomLogEntry constructor: uid, logged time, occurred time, label
     * time, value. Only rows with uploaded = 0 are returned, in no set order.
     */
    private List<SymptomLogEntry> loadUnuploadedEntries() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s", "uid", "sy_logged_ms", "sy_occurred_ms", "sy_label_ms", "value", "symptom_log", "uploaded", 0);
        Cursor curResults = db.rawQuery(sql, null);
        List<SymptomLogEntry> entries = new ArrayList();
        while (curResults.moveToNext()) {
            entries.add(new SymptomLogEntry(curResults.getInt(0), curResults.getLong(1), curResults.getLong(2), curResults.getLong(3), curResults.getFloat(4)));
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * Averages the value column for one label name, bound as the ? parameter, excluding POOP rows.
     * Example: values 2, 3 and 7 give 12 / 3 = 4.0. With no rows it returns 0.0 instead of
     * dividing by zero.
     */
    public float averageScore(int uid, String symptomName, long startDate, long endDate) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s != %s AND %s.%s=? ORDER BY %s", "sy_occurred_ms", "label", "value", "sy_label_ms", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startDate), "sy_occurred_ms", Long.valueOf(endDate), "sy_label_ms", Long.valueOf(Symptom.POOP), "symptoms", "label", "sy_occurred_ms");
        Cursor curResults = db.rawQuery(sql, new String[]{String.valueOf(symptomName)});
        List<Float> scores = new ArrayList();
        while (curResults.moveToNext()) {
            scores.add(Float.valueOf(curResults.getFloat(2)));
        }
        float total = 0.0f;
        for (Float f : scores) {
            total += f.floatValue();
        }
        curResults.close();
        if (scores.size() == 0) {
            return 0.0f;
        }
        return total / ((float) scores.size());
    }

    /**
     * The map key is sy_label_ms when useCreationTime is true, otherwise sy_occurred_ms. Rows
     * arrive in occurrence order and a duplicate key overwrites the value while keeping its first
     * position, so with label-time keys only the latest-occurring row per label remains.
     */
    public LinkedHashMap<Long, Symptom> getSymptomsMap(int uid, long startInclusive, long endInclusive, boolean useCreationTime) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s != %s ORDER BY %s", "sy_occurred_ms", "label", "value", "sy_label_ms", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive), "sy_label_ms", Long.valueOf(Symptom.POOP), "sy_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        LinkedHashMap<Long, Symptom> entries = new LinkedHashMap();
        while (curResults.moveToNext()) {
            Symptom symptom = new Symptom(curResults.getString(1), curResults.getFloat(2));
            if (useCreationTime) {
                entries.put(Long.valueOf(curResults.getLong(3)), symptom);
            } else {
                entries.put(Long.valueOf(curResults.getLong(0)), symptom);
            }
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * Counts rows per label text and returns up to max labels, most frequent first. Exclusion here
     * is by the label 'Poop', not by label time. Example: counts A=5, B=2, C=2, D=1 with max 3
     * give A, then B and C in whatever order SQLite returns ties.
     */
    public ArrayList<String> getTopLabels(int uid, long startInclusive, long endInclusive, int max) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, COUNT(*) as count FROM %s JOIN %s USING (%s) WHERE %s != 'Poop' AND %s.%s = %s AND %s >= %s AND %s <= %s GROUP BY %s ORDER BY count DESC LIMIT %s", "label", "symptom_log", "symptoms", "sy_label_ms", "label", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive), "label", Integer.valueOf(max));
        Cursor curResults = db.rawQuery(sql, null);
        ArrayList<String> labels = new ArrayList();
        while (curResults.moveToNext()) {
            labels.add(curResults.getString(0));
        }
        curResults.close();
        db.close();
        return labels;
    }

    /**
     * No label filter, so POOP rows are included, and no ORDER BY, so order follows SQLite. The
     * uid in each entry comes from the argument, not the row.
     */
    public List<SymptomLogFullEntry> getFullEntries(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s", "sy_logged_ms", "sy_occurred_ms", "sy_label_ms", "label", "value", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive));
        Cursor curResults = db.rawQuery(sql, null);
        List<SymptomLogFullEntry> entries = new ArrayList();
        while (curResults.moveToNext()) {
            entries.add(new SymptomLogFullEntry(uid, curResults.getLong(0), curResults.getLong(1), curResults.getLong(2), curResults.getString(3), Float.valueOf(curResults.getFloat(4))));
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * Returns the first row logged at exactly logTimeMs for this user, or null when none matches.
     */
    public SymptomLogFullEntry getEntryByLoggedMs(int uid, long logTimeMs) {
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s.%s = %s", "sy_logged_ms", "sy_occurred_ms", "sy_label_ms", "label", "value", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "symptom_log", "sy_logged_ms", Long.valueOf(logTimeMs));
        Cursor curResults = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
        SymptomLogFullEntry slfe = null;
        if (curResults.moveToNext()) {
            slfe = new SymptomLogFullEntry(uid, curResults.getLong(0), curResults.getLong(1), curResults.getLong(2), curResults.getString(3), Float.valueOf(curResults.getFloat(4)));
        }
        curResults.close();
        return slfe;
    }

    /**
     * Newest POOP value by occurrence time; returns 5.0 when the user has no such row.
     */
    public Float getLatestScore(int uid) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s = %s ORDER BY %s DESC LIMIT 1", "sy_occurred_ms", "label", "value", "sy_label_ms", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_label_ms", Long.valueOf(Symptom.POOP), "sy_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        Float score = Float.valueOf(5.0f);
        if (curResults.moveToFirst()) {
            score = Float.valueOf(curResults.getFloat(2));
        }
        curResults.close();
        db.close();
        return score;
    }

    /**
     * Only POOP rows, read from symptom_log alone without the join, in ascending occurrence order.
     */
    public List<SymptomLogEntry> getEntries(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s AND %s = %s ORDER BY %s", "uid", "sy_logged_ms", "sy_occurred_ms", "sy_label_ms", "value", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive), "sy_label_ms", Long.valueOf(Symptom.POOP), "sy_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        List<SymptomLogEntry> entries = new ArrayList();
        while (curResults.moveToNext()) {
            entries.add(new SymptomLogEntry(curResults.getInt(0), curResults.getLong(1), curResults.getLong(2), curResults.getLong(3), curResults.getFloat(4)));
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * Keys are the exact sy_occurred_ms values; no grouping into days happens here, and two rows
     * at the same millisecond keep only the later value.
     */
    public LinkedHashMap<Long, Float> getScoresByDay(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s = %s ORDER BY %s", "sy_occurred_ms", "label", "value", "sy_label_ms", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive), "sy_label_ms", Long.valueOf(Symptom.POOP), "sy_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        LinkedHashMap<Long, Float> entries = new LinkedHashMap();
        while (curResults.moveToNext()) {
            entries.put(Long.valueOf(curResults.getLong(0)), Float.valueOf(curResults.getFloat(2)));
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * Rows whose label time equals labelTime within the window, in no set order.
     */
    public List<SymptomLogFullEntry> getEntriesForLabelTime(int uid, long startInclusive, long endInclusive, long labelTime) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s AND %s = %s", "sy_logged_ms", "sy_occurred_ms", "sy_label_ms", "label", "value", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive), "sy_label_ms", Long.valueOf(labelTime));
        Cursor curResults = db.rawQuery(sql, null);
        List<SymptomLogFullEntry> entries = new ArrayList();
        while (curResults.moveToNext()) {
            SymptomLogFullEntry slfe = new SymptomLogFullEntry(uid, curResults.getLong(0), curResults.getLong(1), curResults.getLong(2), curResults.getString(3), Float.valueOf(curResults.getFloat(4)));
            entries.add(slfe);
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * DISTINCT on label time and label yields one entry per symptom type seen in the window.
     * Fields not selected are filled with 0 for both times and 0.0 for the value.
     */
    public List<SymptomLogFullEntry> getDistinctEntries(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT DISTINCT %s, %s FROM %s JOIN %s USING (%s) WHERE %s.%s = %s AND %s >= %s AND %s <= %s", "sy_label_ms", "label", "symptom_log", "symptoms", "sy_label_ms", "symptom_log", "uid", Integer.valueOf(uid), "sy_occurred_ms", Long.valueOf(startInclusive), "sy_occurred_ms", Long.valueOf(endInclusive));
        Cursor curResults = db.rawQuery(sql, null);
        List<SymptomLogFullEntry> entries = new ArrayList();
        while (curResults.moveToNext()) {
            SymptomLogFullEntry slfe = new SymptomLogFullEntry(uid, 0, 0, curResults.getLong(0), curResults.getString(1), Float.valueOf(0.0f));
            entries.add(slfe);
        }
        curResults.close();
        db.close();
        return entries;
    }

    /**
     * All rows go into one transaction and are marked uploaded=1, so uploadPending will not send
     * them. db.insert returns -1 rather than throwing on a failed row, so the transaction still
     * commits with that row skipped.
     */
    public void insertAll(List<SymptomLogEntry> entries) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (SymptomLogEntry entry : entries) {
            ContentValues cv = new ContentValues();
            cv.put("uid", Integer.valueOf(entry.uid));
            cv.put("sy_logged_ms", Long.valueOf(entry.created_on));
            cv.put("sy_occurred_ms", Long.valueOf(entry.pertains_to));
            cv.put("sy_label_ms", Long.valueOf(entry.symptom_label_created_on));
            cv.put("value", Float.valueOf(entry.symptom_score));
            cv.put("uploaded", Integer.valueOf(1));
            db.insert("symptom_log", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * isNew true stores uploaded=1; false stores 0, which queues the row for uploadPending.
     * Returns the new row id, or -1 if the insert failed.
     */
    public long insertEntry(SymptomLogEntry entry, boolean isNew) {
        ContentValues cv = new ContentValues();
        cv.put("uid", Integer.valueOf(entry.uid));
        cv.put("sy_logged_ms", Long.valueOf(entry.created_on));
        cv.put("sy_occurred_ms", Long.valueOf(entry.pertains_to));
        cv.put("sy_label_ms", Long.valueOf(entry.symptom_label_created_on));
        cv.put("value", Float.valueOf(entry.symptom_score));
        if (isNew) {
            cv.put("uploaded", Integer.valueOf(1));
        } else {
            cv.put("uploaded", Integer.valueOf(0));
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId = db.insert("symptom_log", null, cv);
        db.close();
        return rowId;
    }

    /**
     * Both branches count only POOP rows, with BETWEEN inclusive at both ends. The distinct branch
     * groups by exact sy_occurred_ms, so it counts distinct timestamps, not calendar days.
     * Example: rows at 100, 100 and 200 give 2 when distinct and 3 otherwise.
     */
    public int countDays(int uid, long startInclusive, long endInclusive, boolean distinct) {
        int count = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String sql;
        Cursor curResults;
        if (distinct) {
            sql = String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s AND %s = %s GROUP BY %s) AS data_days", "sy_occurred_ms", "symptom_log", "sy_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "uid", Integer.valueOf(uid), "sy_label_ms", Long.valueOf(Symptom.POOP), "sy_occurred_ms");
            curResults = db.rawQuery(sql, null);
            if (curResults.moveToFirst()) {
                count = curResults.getInt(0);
            }
        } else {
            sql = String.format("SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s AND %s = %s", "symptom_log", "sy_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "uid", Integer.valueOf(uid), "sy_label_ms", Long.valueOf(Symptom.POOP));
            curResults = db.rawQuery(sql, null);
            if (curResults.moveToFirst()) {
                count = curResults.getInt(0);
            }
        }
        curResults.close();
        db.close();
        return count;
    }

    /**
     * No WHERE clause: every row of every user is marked uploaded.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", Integer.valueOf(1));
        db.update("symptom_log", cv, null, null);
        db.close();
    }

    /**
     * Groups each table by UTC calendar day of its timestamp (ms / 1000 as unixepoch), taking the
     * highest symptom value of any label, POOP included, and the highest sleep score. The inner
     * join keeps only days present in both. Example: symptom values 3 and 6 and sleep 70 on one
     * day give the pair 6 and 70. Index 0 holds symptom scores and index 1 sleep scores, aligned
     * by position.
     */
    public List<List<Float>> getSymptomAndSleepScores(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT s.d, s.symptom, sl.sleep FROM (select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as symptom from %s where %s = %s AND %s IS NOT NULL AND %s BETWEEN %s AND %s GROUP BY DATE(%s / 1000, 'unixepoch')) AS s JOIN (select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as sleep from %s where %s = %s AND %s IS NOT NULL AND %s BETWEEN %s AND %s GROUP BY DATE(%s / 1000, 'unixepoch')) as sl ON s.d=sl.d", "sy_occurred_ms", "value", "symptom_log", "uid", Integer.valueOf(uid), "value", "sy_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "sy_occurred_ms", "sl_occurred_ms", "score", "sleep_scores", "uid", Integer.valueOf(uid), "score", "sl_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "sl_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        List<Float> symptom_scores = new ArrayList();
        List<Float> sleep_scores = new ArrayList();
        while (curResults.moveToNext()) {
            Float symptom_score = Float.valueOf(curResults.getFloat(1));
            Float sleep_score = Float.valueOf(curResults.getFloat(2));
            symptom_scores.add(symptom_score);
            sleep_scores.add(sleep_score);
        }
        curResults.close();
        List<List<Float>> scores = new ArrayList();
        scores.add(symptom_scores);
        scores.add(sleep_scores);
        return scores;
    }

    /**
     * Same day-by-day pairing as getSymptomAndSleepScores, using stress_scores and st_occurred_ms;
     * index 0 holds symptom scores and index 1 stress scores.
     */
    public List<List<Float>> getSymptomAndStressScores(int uid, long startInclusive, long endInclusive) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String sql = String.format("SELECT s.d, s.symptom, st.stress FROM (select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as symptom from %s where %s = %s AND %s IS NOT NULL AND %s BETWEEN %s AND %s GROUP BY DATE(%s / 1000, 'unixepoch')) AS s JOIN (select MAX(DATE(%s / 1000, 'unixepoch')) as d, MAX(%s) as stress from %s where %s = %s AND %s IS NOT NULL AND %s BETWEEN %s AND %s GROUP BY DATE(%s / 1000, 'unixepoch')) as st ON s.d=st.d", "sy_occurred_ms", "value", "symptom_log", "uid", Integer.valueOf(uid), "value", "sy_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "sy_occurred_ms", "st_occurred_ms", "score", "stress_scores", "uid", Integer.valueOf(uid), "score", "st_occurred_ms", Long.valueOf(startInclusive), Long.valueOf(endInclusive), "st_occurred_ms");
        Cursor curResults = db.rawQuery(sql, null);
        List<Float> symptom_scores = new ArrayList();
        List<Float> stress_scores = new ArrayList();
        while (curResults.moveToNext()) {
            Float symptom_score = Float.valueOf(curResults.getFloat(1));
            Float stress_score = Float.valueOf(curResults.getFloat(2));
            symptom_scores.add(symptom_score);
            stress_scores.add(stress_score);
        }
        curResults.close();
        List<List<Float>> scores = new ArrayList();
        scores.add(symptom_scores);
        scores.add(stress_scores);
        return scores;
    }

    /**
     * Same upload with no callback to notify.
     */
    public void uploadPending() {
        uploadPendingWithCallback(null);
    }

    /**
     * With nothing pending, the callback gets true at once and no request is made. Otherwise the
     * whole pending list becomes post_data, and the callback is handed to SymptomLogUploadTask;
     * rows are not marked uploaded in this method.
     */
    public void uploadPendingWithCallback(UploadCallback callback) {
        List<SymptomLogEntry> entries = loadUnuploadedEntries();
        if (entries.size() == 0) {
            if (callback != null) {
                callback.onUploadFinished(true);
                return;
            }
            return;
        }
        String json = new Gson().toJson(entries);
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> params = new LinkedHashMap();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appComponent.getApplicationContext());
        params.put("script_name", "insert_symptom_entries.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", json);
        SymptomLogUploadTask task = new SymptomLogUploadTask(this.appComponent, callback);
        task.execute(new Map[]{params});
    }

    /**
     * Reports an empty adapter: no rows and no views.
     */
    public int getCount() {
        return 0;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup parent) {
        return null;
    }

    public interface Listener {
        void onUpdate();
    }

    /**
     * Adapts a SyncCallback to the upload callback through a method reference to onComplete; a
     * null callback stays null, so the empty-queue case notifies no one.
     */
    public void syncAll(SyncCallback callback) {
        uploadPendingWithCallback(callback == null ? null : callback::onComplete);
    }
}
