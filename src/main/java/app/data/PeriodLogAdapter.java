/*
 * Stores logged periods in the local period_log table and syncs them. Each method opens its own
 * database handle from the host activity's DatabaseHelper and closes it before returning. New
 * entries are inserted with uploaded = 0; uploadPeriods gathers those rows, serializes them to
 * JSON and posts them with the stored email and password through PeriodLogUploadTask.
 * markAllUploaded sets the flag on every row, and saveUploadedPeriods inserts rows that are
 * already flagged as uploaded. The BaseAdapter list methods report no rows, so an attached list
 * view shows nothing.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.Period;
import com.google.gson.Gson;

import net.PeriodLogUploadTask;

import app.ui2.HostActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeriodLogAdapter extends BaseAdapter {
    private DatabaseHelper dbHelper;
    private HostActivity app;

    public PeriodLogAdapter(HostActivity activity) {
        this.dbHelper = activity.getSession();
        app = activity;
    }

    /**
     * Builds the adapter and immediately inserts one period; the arguments mean the same as in
     * insertPeriod.
     */
    public PeriodLogAdapter(HostActivity activity, int uid, long created_on, long pertains_to, int duration) {
        this.dbHelper = activity.getSession();
        app = activity;

        insertPeriod(uid, created_on, pertains_to, duration);
    }

    public List<Period> getPeriodsInRange(int uid, long start, long end) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Both bounds are inclusive on period_occurred_ms; for example, start 1000 and end 2000
        // return that uid's periods that occurred at 1000, 1500 or 2000, in whatever order the
        // database yields them.
        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s",
                "uid", "period_logged_ms", "period_occurred_ms", "duration",
                "period_log", "uid", uid, "period_occurred_ms", start,
                "period_occurred_ms", end);
        Cursor cursor = db.rawQuery(query, null);

        List<Period> periods = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column indexes follow the SELECT list: uid, logged time, occurred time, duration.
            periods.add(new Period(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3)));
        }

        cursor.close();
        db.close();

        return periods;
    }

    public Period getLatestPeriod(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Sorting by newest occurrence first with LIMIT 1 leaves at most one row.
        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s DESC LIMIT 1",
                "uid", "period_logged_ms", "period_occurred_ms", "duration",
                "period_log", "uid", uid, "period_occurred_ms");
        Cursor cursor = db.rawQuery(query, null);

        // When the uid has no rows, the result is this all-zero Period rather than null, so
        // callers check for zero fields.
        Period period = new Period(0, 0, 0, 0);
        while (cursor.moveToNext()) {
            period = new Period(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3));
        }

        cursor.close();
        db.close();

        return period;
    }

    public List<Period> getUnuploadedPeriods() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // There is no uid filter, so pending rows of every user on the device are returned.
        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "period_logged_ms", "period_occurred_ms", "duration",
                "period_log", "uploaded");
        Cursor cursor = db.rawQuery(query, null);

        List<Period> periods = new ArrayList<>();
        while (cursor.moveToNext()) {
            periods.add(new Period(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3)));
        }

        cursor.close();
        db.close();
        return periods;
    }

    public void insertPeriod(int uid, long created_on, long pertains_to, int duration) {

        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("period_logged_ms", created_on);
        cv.put("period_occurred_ms", pertains_to);
        cv.put("duration", duration);
        // New entries start as pending, so getUnuploadedPeriods picks them up for the next upload.
        cv.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert("period_log", null, cv);
        db.close();
    }

    /**
     * All inserts share one transaction and are committed together at setTransactionSuccessful;
     * rows are written with uploaded = 1, so uploadPeriods will not send them again.
     */
    public void saveUploadedPeriods(List<Period> periods) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        for (Period p : periods) {
            ContentValues cv = new ContentValues();
            cv.put("uid", p.uid);
            cv.put("period_logged_ms", p.created_on);
            cv.put("period_occurred_ms", p.pertains_to);
            cv.put("duration", p.duration);
            cv.put("uploaded", 1);

            db.insert("period_log", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);

        // A null where clause updates every row in period_log, whatever its uid.
        db.update("period_log", cv, null, null);
        db.close();
    }

    public void uploadPeriods() {
        List<Period> periods = getUnuploadedPeriods();
        // Nothing is posted when no row is pending.
        if (periods.size() == 0) {
            return;
        }

        Gson gson = new Gson();
        String periodStr = gson.toJson(periods);

        Map<String, String> postParams = new LinkedHashMap<>();
        SharedPreferences toRead = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        postParams.put("script_name", "insert_period_logs.php");
        postParams.put("user_email",               toRead.getString("email", ""));
        postParams.put("user_password",            toRead.getString("pwd",   ""));
        postParams.put("post_data", periodStr);

        // The upload runs asynchronously, so this method returns before the server answers, and it
        // leaves the uploaded flags unchanged itself.
        new PeriodLogUploadTask(app).execute(postParams);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        return null;
    }
}
