/*
 * Stores device records, each with calibration readings for two sensors, in a local SQLite table
 * named devices and reads them back by numeric id or by uuid. Every database method opens a
 * writable database from the helper supplied by the host screen, does its work and closes it
 * again, so calls share no open connection. Writes go through insertDevice, which first rejects a
 * device whose calibration is incomplete. insertAll runs it for many devices inside one
 * transaction, and insert runs it for a single device.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.Device;

import java.util.List;

import app.ui2.HostActivity;
import data.DataStore;

public class DeviceStore extends BaseAdapter {

    /**
     * Set once by a constructor from the host screen's session; every database method depends on
     * it.
     */
    private DatabaseHelper dbHelper;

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
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    /**
     * Returns false both when the calibration check rejects the device and when SQLite reports a
     * failed write; the caller owns the open database and closes it.
     */
    private boolean insertDevice(SQLiteDatabase db, Device d) {

        if (isCalibrationIncomplete(d)) {
            Log.e("FM", " \u2660 Incomplete calibration data for " + d.name + ", data not inserted.");
            return false;
        }

        ContentValues packet = new ContentValues();
        packet.put("did", d.device_id);
        packet.put("epoch_ms", d.created_on);
        packet.put("cid", d.customer_id);
        packet.put("color_id", d.color_id);
        packet.put("name", d.name);
        packet.put("uuid", d.uuid);
        packet.put("batch", d.batch);
        packet.put("version", d.version);
        packet.put("s1_zero_gas", d.s1_zero_gas);
        packet.put("s2_zero_gas", d.s2_zero_gas);
        packet.put("s1_h2_10", d.s1_h2_10);
        packet.put("s2_h2_10", d.s2_h2_10);
        packet.put("s1_h2_50", d.s1_h2_50);
        packet.put("s2_h2_50", d.s2_h2_50);
        packet.put("s1_ch4_10", d.s1_ch4_10);
        packet.put("s2_ch4_10", d.s2_ch4_10);
        packet.put("s1_ch4_50", d.s1_ch4_50);
        packet.put("s2_ch4_50", d.s2_ch4_50);
        packet.put("s1_h2_100", d.s1_h2_100);

        // replace is SQLite's INSERT OR REPLACE, so a row that clashes on a unique key is
        // overwritten rather than duplicated; it returns the new row id, or -1 on error.
        long result = db.replace("devices", null, packet);
        return !(result == -1);

    }

    /**
     * A value of -1.0f counts as not measured. The device is incomplete when the first sensor's
     * zero-gas reading is missing, or when both its H2 50 and H2 100 readings are missing; for
     * example s1_zero_gas 0.4, s1_h2_50 -1.0 and s1_h2_100 2.1 is complete, because one H2 point
     * is present.
     */
    public boolean isCalibrationIncomplete(Device d) {
        return (d.s1_zero_gas == -1.0f || (d.s1_h2_50 == -1.0f && d.s1_h2_100 == -1.0f));
    }

    public void clear() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row in one statement; the table itself stays.
        db.execSQL(String.format("DELETE FROM %s", "devices"));
        db.close();

    }

    public Device getDevice(int device_id) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The id itself is not selected, since the caller already has it; the order of the names
        // here fixes the cursor indexes 0 to 17 read below, so adding or moving a column means
        // changing both.
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, " +
                        "%s, %s, %s, %s, %s, %s, " +
                        "%s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                                "epoch_ms",
                                "cid",
                                "color_id",
                                "name",
                                "uuid",
                                "batch",
                                "version",
                                "s1_zero_gas",
                                "s2_zero_gas",
                                "s1_h2_10",
                                "s2_h2_10",
                                "s1_h2_50",
                                "s2_h2_50",
                                "s1_ch4_10",
                                "s2_ch4_10",
                                "s1_ch4_50",
                                "s2_ch4_50",
                                "s1_h2_100",
                                "devices",
                                "did", device_id);

        Cursor c = db.rawQuery(query, null);
        Device d = null;

        // Only the first matching row is read; with no match the method returns null.
        if (c.moveToFirst()) {
            d = new Device(device_id,
                        c.getLong(0),
                        c.getInt(1),
                        c.getInt(2),
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5),
                        c.getInt(6),
                        c.getFloat(7),
                        c.getFloat(8),
                        c.getFloat(9),
                        c.getFloat(10),
                        c.getFloat(11),
                        c.getFloat(12),
                        c.getFloat(13),
                        c.getFloat(14),
                        c.getFloat(15),
                        c.getFloat(16),
                        c.getFloat(17));


        }

        c.close();
        db.close();
        return d;


    }

    public int getDeviceIdByUuid(String device_uuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = String.format("SELECT %s FROM %s WHERE %s = ?",
                "did",
                "devices",
                "uuid");

        Cursor c = db.rawQuery(query, new String[]{String.valueOf(device_uuid)});
        // -1 is returned when no row carries the uuid; the uuid is passed as a bound argument
        // rather than formatted into the SQL.
        int did = -1;
        if (c.moveToFirst()) {
            did = c.getInt(0);
        }
        c.close();
        db.close();

        return did;
    }

    public void insertAll(List<Device> devices) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All rows are written in one transaction, so they become visible together. A device
        // rejected by insertDevice is skipped without any report and the rest still commit.
        db.beginTransaction();

        for(Device d : devices) {
            insertDevice(db, d);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    public boolean insert(Device d) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = insertDevice(db, d);
        db.close();
        return result;
    }

    /** The signed-in user's devices, for code that is no screen. */
    public DeviceStore() {
        // Delegates to the screen constructor, using the host held by a new DataStore.
        this(new DataStore().host);
    }

    public DeviceStore(HostActivity hostActivity) {
        dbHelper = hostActivity.getSession();
    }

}
