/*
 * Saves test readings to the "readings" table and reads back the readings that belong to tests not
 * yet uploaded. getUnuploadedReadings joins readings to tests on t_ms and keeps rows where
 * tests.uploaded is 0. saveReadings inserts a batch in a single transaction. The BaseAdapter
 * overrides report no items, so nothing is shown through the adapter interface.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.Reading;

import app.ui2.HostActivity;

import java.util.ArrayList;
import java.util.List;

public class ReadingStore extends BaseAdapter {

    private HostActivity container;
    private DatabaseHelper database;

    public ReadingStore(HostActivity container) {
        this.container = container;
        this.database = container.getSession();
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
     * A reading comes back once for each tests row that shares its t_ms. The nine columns follow
     * the order of the Reading constructor arguments.
     */
    public List<Reading> getUnuploadedReadings() {
        SQLiteDatabase db = database.getWritableDatabase();

        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s " +
                "  JOIN %s USING (%s)" +
                "   WHERE %s = 0",
                "readings.uid",
                "readings.c_ms",
                "readings.t_ms",
                "readings.r_ms",
                "readings.ctid",
                "trid",
                "secs_elapsed",
                "reading_type",
                "reading_value",

                "readings",
                "tests",
                "t_ms",

                "tests.uploaded"
        );

        Cursor cursor = db.rawQuery(sql, null);

        List<Reading> unuploaded = new ArrayList<>();
        while (cursor.moveToNext()) {
            unuploaded.add(new Reading(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getFloat(6),
                    cursor.getInt(7),
                    cursor.getFloat(8)
            ));
        }
        cursor.close();
        db.close();
        return unuploaded;

    }

    /**
     * endTransaction in the finally block rolls the whole batch back when an exception escapes
     * before setTransactionSuccessful. A failed single insert returns -1 instead of throwing.
     */
    public void saveReadings(List<Reading> readings) {
        try (SQLiteDatabase db = database.getWritableDatabase()) {

            db.beginTransaction();
            try {
                for (Reading reading : readings) {
                    ContentValues values = new ContentValues();

                    values.put("uid", reading.uid);
                    // c_ms, t_ms and r_ms store the creation times of the challenge, the test and
                    // the reading. t_ms is the key that getUnuploadedReadings joins on.
                    values.put("c_ms", reading.challenge_created_on);
                    values.put("t_ms", reading.test_created_on);
                    values.put("r_ms", reading.reading_created_on);
                    values.put("ctid", reading.ctid);
                    values.put("trid", reading.trid);
                    values.put("secs_elapsed", reading.secs_elapsed);
                    values.put("reading_type", reading.reading_type);
                    values.put("reading_value", reading.reading_value);

                    db.insert("readings", null, values);

                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }


    }
}
