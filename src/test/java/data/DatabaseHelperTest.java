/*
 * Opens a user's database through DatabaseHelper.getInstance and checks its schema version of 95.
 * It also checks the seeded row counts of four lookup tables and that meal_logs starts empty. The
 * plain Application in @Config keeps Robolectric from creating the app's own Application class.
 */
package data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseHelperTest {

    /**
     * COUNT(*) always returns one row, so moveToFirst has a row to read; try-with-resources closes
     * the cursor.
     */
    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void createsTablesWithSeededRows() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user7");
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(95, db.getVersion());
        assertEquals(5, count(db, "reminders"));
        assertEquals(13, count(db, "symptoms"));
        assertEquals(33, count(db, "units"));
        assertEquals(4, count(db, "reading_types"));
        assertEquals(0, count(db, "meal_logs"));
    }
}
