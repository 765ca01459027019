/*
 * Stores breath tests, their sensor meta data and trigger values in local SQLite tables, reads
 * them back as Test, MetaData and TestTrigger objects, and sends rows not yet uploaded to a
 * server. Each query method gets a database from the helper, runs a raw SQL query, maps cursor
 * columns by position into constructor arguments, then closes the cursor and the database before
 * returning. Local inserts write uploaded = 0, and the insertUploaded methods write 1;
 * getUnuploaded methods select on that flag. uploadAllData collects the pending rows plus pending
 * readings from ReadingStore, turns them into JSON and hands them with the stored credentials to
 * UploadTask. markAllUploaded then sets the flag on every row. Chart helpers turn score rows into
 * time series and per-day groups.
 */
package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.MetaData;
import com.prirovo.healthcare.DataTypes.Reading;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.DataTypes.TestTrigger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui2.HostActivity;
import net.UploadTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

/**
 * Extends BaseAdapter, but its four adapter overrides report an empty list; the real work is the
 * database and upload methods below.
 */
public class BreathTestRepository extends BaseAdapter {
    /**
     * Helper taken from the host's session. Every method asks it for a database and closes that
     * database before returning, so no connection is kept between calls.
     */
    private DatabaseHelper dbHelper;
    /**
     * Host activity, used to read shared preferences and to build ReadingStore and UploadTask
     * during an upload.
     */
    private HostActivity app;
    /**
     * Builds the JSON object for one Test, replacing -1 sentinels with JSON null. Keys such as
     * challenge_created_on and test_created_on are the upload's field names, not the c_ms and t_ms
     * table columns. The builder in uploadAllData calls serializeNulls, so the null members are
     * written out instead of dropped.
     */
    private static JsonElement serializeTest(Test test, Type type, JsonSerializationContext context) {
        JsonObject jb = new JsonObject();
        jb.addProperty("uid",  test.uid);
        //-1 marks an unset value and is sent as null
        if (test.challenge_created_on == -1){
            jb.add("challenge_created_on", null);
        }else{
            jb.addProperty("challenge_created_on", test.challenge_created_on);
        }
        jb.addProperty("test_created_on",  test.test_created_on );

        if (test.duration == -1.0F){
            jb.add("duration", null);
        }else
        {
            jb.addProperty("duration",test.duration);
        }

        if (test.ctid == -1){
            jb.add("ctid",null);
        }else{
            jb.addProperty("ctid",test.ctid);
        }

        if (test.did == -1){
            jb.add("did",null);
        }else
        {
            jb.addProperty("did",test.did);
        }
        jb.addProperty("phone_OS",test.phone_OS);
        jb.addProperty("app_version",test.app_version);
        jb.addProperty("FW_version",test.FW_version);
        jb.addProperty("title",test.title);
        jb.addProperty("description",test.description);
        jb.addProperty("f_score",test.f_score);

        // Gson's default writer rejects NaN and infinite numbers, and the builder in uploadAllData
        // does not enable them. Sending null for those values, as well as for the -1 sentinel,
        // keeps one bad hydrogen reading from failing the whole upload.
        if (test.h2_ppm_no_abc == -1.0F || Double.isInfinite(test.h2_ppm_no_abc) || Double.isNaN(test.h2_ppm_no_abc)){
            jb.add("h2_ppm_no_abc",null);
        }else{
            jb.addProperty("h2_ppm_no_abc",test.h2_ppm_no_abc);
        }
        if (test.h2_ppm_with_abc == -1.0F || Double.isInfinite(test.h2_ppm_with_abc) || Double.isNaN(test.h2_ppm_with_abc)){
            jb.add("h2_ppm_with_abc",null);
        }else{
            jb.addProperty("h2_ppm_with_abc",test.h2_ppm_with_abc);
        }
        // The flag fields are written as stored. The read methods other than getUnuploadedTests
        // pass 0 for all four flags, so only tests loaded by that method carry their real flag
        // values here.
        jb.addProperty("is_practice",test.is_practice);
        jb.addProperty("is_failed",test.is_failed);
        jb.addProperty("is_suspected_failed",test.is_suspected_failed);
        jb.addProperty("is_cancelled",test.is_cancelled);
        jb.addProperty("sensor_conv_id",test.sensor_conv_id);

        // The type and context arguments are not used, because every property is added by hand.
        return jb;
    }

    /**
     * Reports zero rows, so an adapter view bound to this object never calls getItem, getItemId or
     * getView.
     */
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
     * Only the helper and the host are kept, and no database is opened until a query method runs.
     */
    public BreathTestRepository(HostActivity app) {
        dbHelper = app.getSession();
        this.app = app;
    }

    /**
     * Returns test time to f_score for one user between fromDay and toDay inclusive, leaving out
     * practice, failed and cancelled tests. The map keeps the ascending t_ms order from ORDER BY,
     * and groupScoresByDay depends on that order.
     */
    public LinkedHashMap<Long, Float> getScoreSeries(int uid, long fromDay, long toDay) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Values are formatted straight into the SQL text, so uid, fromDay and toDay appear as
        // plain numbers in the statement.
        String q = String.format("SELECT %s, %s FROM %s WHERE %s = %s AND %s = 0 AND %s = 0 AND %s = 0 AND %s >= %s AND %s <= %s ORDER BY %s",
                "t_ms",
                "f_score",
                "tests",
                "uid",
                uid,
                "is_practice",
                "is_failed",
                "is_cancelled",
                "t_ms",
                fromDay,
                "t_ms",
                toDay,
                "t_ms"
        );
        Cursor cur = db.rawQuery(q, null);
        LinkedHashMap<Long, Float> result = new LinkedHashMap<>();
        while (cur.moveToNext()) {
            long t = cur.getLong(0);
            float f = cur.getFloat(1);

            // Two tests with the same t_ms share one key, so the later row overwrites the earlier
            // one.
            result.put(t, f);
        }
        cur.close();
        db.close();

        return result;
    }
    /**
     * Same series as getScoreSeries, but only failed tests are left out. Practice and cancelled
     * tests are included.
     */
    public LinkedHashMap<Long, Float> getScoreSeriesWithPractice(int uid, long fromDay, long toDay) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String q = String.format("SELECT %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s AND %s = 0 ORDER BY %s",
                "t_ms",
                "f_score",
                "tests",
                "uid",
                uid,
                "t_ms",
                fromDay,
                "t_ms",
                toDay,
                "is_failed",
                "t_ms"
        );
        Cursor cur = db.rawQuery(q, null);
        LinkedHashMap<Long, Float> result = new LinkedHashMap<>();
        while (cur.moveToNext()) {
            long t = cur.getLong(0);
            float f = cur.getFloat(1);

            result.put(t, f);
        }
        cur.close();
        db.close();

        return result;
    }

    /**
     * Returns test_created_on of the last element, which is the newest test only when the list is
     * sorted ascending. An empty list gives 0.
     */
    public long lastTestTime(List<Test> list) {
        long temp = 0;
        for (int m = 0; m < list.size(); m++) {
            temp = list.get(m).test_created_on;
        }
        return temp;
    }

    /**
     * Gives each test's offset in minutes from the first test, with the first entry always 0. The
     * list must not be empty, because list.get(0) throws on an empty list.
     */
    public List<Float> minutesSinceFirst(List<Test> list ) {
        List<Float> result = new ArrayList<>();
        result.add(0f);
        long d1 = list.get(0).test_created_on;
        for (int m = 1; m < list.size(); m++) {
            long d2 = list.get(m).test_created_on;
            // Divides by a float so fractions are kept: a test taken 90,000 ms after the first
            // gives 90000 / 60000 = 1.5 minutes.
            float minsPassed = (d2 - d1) / (60 * 1000f);
            result.add(minsPassed);
        }
        return result;
    }

    /**
     * Reads tests of one challenge through getTestsByChallenge, in ascending t_ms order, and picks
     * one value per test. 1 selects duration and 2 selects the score divided by ten. Any other
     * code adds -1 for each test and logs an error each time.
     */
    public List<Float> getMetaValues(int uid, long c_ms, int value2Retrieve){
        List<Test> list = getTestsByChallenge(uid,c_ms);
        List<Float> result = new ArrayList<>();
        for (int m = 0; m < list.size(); m++) {
            switch(value2Retrieve) {
                case 1:
                    result.add(list.get(m).duration);
                    break;
                case 2:
                    // Divides by ten, so a stored f_score of 85 becomes 8.5.
                    result.add(list.get(m).f_score / 10f);
                    break;
                default:
                    result.add(-1f);
                    Log.e("FM", "\u2660 Invalid meta data type!");
            }
        }
        return result;
    }

    /**
     * Splits the score series into one entry per day from fromDay through toDay. Each day maps
     * AppUtils.minuteOfDay of a test's time to the pair (time, score). Days without tests still
     * get an empty map, so the result has one key for every day in the range.
     */
    public LinkedHashMap<Date, LinkedHashMap<Float, Pair<Long, Float>>> groupScoresByDay(int uid, long fromDay, long toDay) {
        LinkedHashMap<Long, Float> scores = getScoreSeries(uid, fromDay, toDay);
        LinkedHashMap<Date, LinkedHashMap<Float, Pair<Long, Float>>> result = new LinkedHashMap<>();

        List<Long> times = new ArrayList<>(scores.keySet());
        List<Float> list = new ArrayList<>(scores.values());
        int iter = 0;
        // Walks the days with a single cursor (iter) into the ascending times. Each score is taken
        // once, by the first day whose next-day boundary lies beyond it. Example: with fromDay at
        // a midnight and tests at 10:00 that day and 08:00 the next, day one collects the first
        // test and day two the second.
        long today = fromDay;
        long nextDay = AppUtils.addDays(today, 1);
        while (today <= toDay) {
            LinkedHashMap<Float, Pair<Long, Float>> todayScores = new LinkedHashMap<>();
            // Times equal to nextDay belong to the following day. Two tests giving the same
            // minuteOfDay key on one day overwrite each other.
            while (iter < times.size() && times.get(iter) < nextDay) {
                todayScores.put(AppUtils.minuteOfDay(times.get(iter)), new Pair<>(times.get(iter), list.get(iter)));
                iter++;
            }
            // The Date key is the start of the walked day, derived from fromDay and
            // AppUtils.addDays, not from the tests' own times.
            result.put(new Date(today), todayScores);
            today = nextDay;
            nextDay = AppUtils.addDays(nextDay, 1);
        }

        return result;
    }


    /**
     * Loads every test row with uploaded = 0, including practice, failed and cancelled ones, with
     * their real flag values, for uploadAllData.
     */
    public List<Test> getUnuploadedTests() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String FIELD_TEST_CREATED = "t_ms";
        final String FIELD_BREATH_TIME = "sec";
        final String FIELD_CHALLENGE_ID = "ctid";
        final String FIELD_DEVICE_ID = "did";
        final String FIELD_OS = "os";
        final String FIELD_APP_VERSION = "app_v";
        final String FIELD_FW_VERSION = "fw_v";
        final String FIELD_TITLE = "title";
        final String FIELD_DESCRIPTION = "desc";
        final String FIELD_C_CREATED = "c_ms";
        final String FIELD_UID = "uid";
        final String FIELD_FSCORE = "f_score";
        final String FIELD_H2_WITHOUT_ABC = "h2";
        final String FIELD_H2_WITH_ABC = "h2_adj";
        final String FIELD_SENSOR_CONV_ID = "sensor_conv_id";
        final String FIELD_IS_PRACTICE = "is_practice";
        final String FIELD_IS_FAILED = "is_failed";
        final String FIELD_IS_SUSPECTED_FAILED = "is_suspected_failed";
        final String FIELD_IS_CANCELED = "is_cancelled";
        final String TABLE_TESTS = "tests";
        final String FIELD_UPLOADED = "uploaded";

        // The nineteen selected columns are in the exact order of the Test constructor parameters.
        // Adding or moving a column means changing both this list and the cursor indexes below.
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s,%s, %s, %s, %s, %s, %s, %s, %s, %s" +
                        " FROM %s WHERE %s = 0", FIELD_UID, FIELD_C_CREATED, FIELD_TEST_CREATED, FIELD_BREATH_TIME, FIELD_CHALLENGE_ID, FIELD_DEVICE_ID, FIELD_OS, FIELD_APP_VERSION,
                        FIELD_FW_VERSION, FIELD_TITLE, FIELD_DESCRIPTION, FIELD_FSCORE,FIELD_IS_PRACTICE,FIELD_IS_FAILED,FIELD_IS_SUSPECTED_FAILED,FIELD_IS_CANCELED,
                FIELD_H2_WITHOUT_ABC,FIELD_H2_WITH_ABC,FIELD_SENSOR_CONV_ID, TABLE_TESTS, FIELD_UPLOADED), null);

        List<Test> list = new ArrayList<>();
        while (cursor.moveToNext()) {

            // The column indexes follow the SELECT list: 0 uid, 1 c_ms, 2 t_ms, through 18
            // sensor_conv_id. h2 and h2_adj are read as double.
            Test metaData = new Test(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getFloat(3), cursor.getInt(4), cursor.getInt(5),
                    cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10),cursor.getFloat(11),
                    cursor.getInt(12),cursor.getInt(13),cursor.getInt(14),cursor.getInt(15),cursor.getDouble(16),cursor.getDouble(17),cursor.getInt(18));


            list.add(metaData);
        }
        cursor.close();
        db.close();

        return list;

    }


    /**
     * Loads meta data rows with uploaded = 0 and keeps only those whose measured values are usable
     * for upload.
     */
    public List<MetaData> getUnuploadedMetaData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String FIELD_UID = "uid";
        final String FIELD_TEST_CREATED = "test_created_on";
        final String FIELD_DID = "did";
        final String FIELD_BASE_T = "base_T";
        final String FIELD_BASE_H = "base_H";
        final String FIELD_BASE_VALUE = "base_value";
        final String FIELD_FINAL_T = "final_T";
        final String FIELD_FINAL_H = "final_H";
        final String FIELD_FINAL_VALUE = "final_value";
        final String FIELD_ELBOW_VAL = "elbow_val";
        final String FIELD_ON_DURATION = "on_duration";
        final String FIELD_REVA = "reva";
        final String FIELD_UPLOADED = "uploaded";
        final String TABLE_META_DATA = "meta_data";

        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s" +
                        " FROM %s WHERE %s = 0", FIELD_UID, FIELD_TEST_CREATED, FIELD_DID, FIELD_BASE_T, FIELD_BASE_H, FIELD_BASE_VALUE, FIELD_FINAL_T, FIELD_FINAL_H,
                FIELD_FINAL_VALUE, FIELD_ELBOW_VAL, FIELD_ON_DURATION, FIELD_REVA, FIELD_UPLOADED, TABLE_META_DATA, FIELD_UPLOADED), null);

        List<MetaData> list = new ArrayList<>();
        while (cursor.moveToNext()) {

            // A row is kept only when none of the nine measured values is infinite or
            // Float.MAX_VALUE, and when elbow_val, on_duration and reva are also not null. A
            // rejected row stays at uploaded = 0 in the table, but markAllUploaded flags it anyway
            // after a sync.
            MetaData metaData = new MetaData(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2),
                    cursor.getFloat(3), cursor.getFloat(4), cursor.getFloat(5),
                    cursor.getFloat(6), cursor.getFloat(7),
                    cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getFloat(11));

            //need to check valid numbers, invalid rows are skipped
            if ((!Float.isInfinite(metaData.base_temperature)) && (metaData.base_temperature != Float.MAX_VALUE)) {
                if ((!Float.isInfinite(metaData.base_humidity)) && (metaData.base_humidity != Float.MAX_VALUE)) {
                    if ((!Float.isInfinite(metaData.base_value)) && (metaData.base_value != Float.MAX_VALUE)) {
                        if ((!Float.isInfinite(metaData.final_temperature)) && (metaData.final_temperature != Float.MAX_VALUE)) {
                            if ((!Float.isInfinite(metaData.final_humidity)) && (metaData.final_humidity != Float.MAX_VALUE)) {
                                if ((!Float.isInfinite(metaData.final_value)) && (metaData.final_value != Float.MAX_VALUE)) {
                                    if((!(metaData.elbow_val == null) && (!Float.isInfinite(metaData.elbow_val)) && (metaData.elbow_val != Float.MAX_VALUE))) {
                                        if((!(metaData.on_duration == null) && (!Float.isInfinite(metaData.on_duration)) && (metaData.on_duration != Float.MAX_VALUE))) {
                                            if((!(metaData.reva == null) && (!Float.isInfinite(metaData.reva)) && (metaData.reva != Float.MAX_VALUE))) {
                                                list.add(metaData);//everything is fine, add the metaData back
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        cursor.close();
        db.close();

        return list;
    }

    /**
     * Loads trigger rows with uploaded = 0. The columns come out in the TestTrigger constructor
     * order: time, trigger, criteria, reading type.
     */
    public List<TestTrigger> getUnuploadedTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String FIELD_TRIGGER = "trigger";
        final String FIELD_TEST_CREATED = "test_created_on";
        final String FIELD_TRIGGER_CRITERIA = "trigger_criteria";
        final String FIELD_READING_TYPE = "reading_type";
        final String FIELD_UPLOADED = "uploaded";
        final String TABLE_TEST_TRIGGER = "test_trigger";
        Cursor cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                FIELD_TEST_CREATED, FIELD_TRIGGER,  FIELD_TRIGGER_CRITERIA,FIELD_READING_TYPE, TABLE_TEST_TRIGGER, FIELD_UPLOADED), null);

        List<TestTrigger> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            TestTrigger triggers = new TestTrigger (cursor.getLong(0), cursor.getFloat(1),cursor.getFloat(2),cursor.getInt(3));
            list.add(triggers);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Finds one counted test of a user by its exact t_ms value. It returns null when there is no
     * such test or when the row is practice, failed or cancelled. If several rows match, only the
     * first is used.
     */
    public Test getTest(int uid, long timeStamp) {
        Test test = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String FIELD_TEST_CREATED = "t_ms";
        final String FIELD_BREATH_TIME = "sec";
        final String FIELD_CHALLENGE_ID = "ctid";
        final String FIELD_DEVICE_ID = "did";
        final String FIELD_OS = "os";
        final String FIELD_APP_VERSION = "app_v";
        final String FIELD_FW_VERSION = "fw_v";
        final String FIELD_TITLE = "title";
        final String FIELD_DESCRIPTION = "desc";
        final String FIELD_C_CREATED = "c_ms";
        final String FIELD_UID = "uid";
        final String FIELD_FSCORE = "f_score";
        final String FIELD_H2_WITHOUT_ABC = "h2";
        final String FIELD_H2_WITH_ABC = "h2_adj";
        final String FIELD_SENSOR_CONV_ID = "sensor_conv_id";
        final String FIELD_IS_PRACTICE = "is_practice";
        final String FIELD_IS_FAILED = "is_failed";
        final String FIELD_IS_CANCELED = "is_cancelled";
        final String TABLE_TESTS = "tests";
        Cursor cur = db.rawQuery(String.format("SELECT %s, %s, %s, " +
                        "%s, %s, %s, %s, %s, %s, %s,%s,%s,%s,%s" +
                        " FROM %s WHERE %s = %s AND %s = %s AND %s = 0 AND %s = 0 AND %s = 0 ",
                FIELD_C_CREATED, FIELD_TEST_CREATED, FIELD_BREATH_TIME, FIELD_CHALLENGE_ID, FIELD_DEVICE_ID,  FIELD_OS, FIELD_APP_VERSION,
                FIELD_FW_VERSION, FIELD_TITLE, FIELD_DESCRIPTION, FIELD_FSCORE, FIELD_H2_WITHOUT_ABC,FIELD_H2_WITH_ABC,FIELD_SENSOR_CONV_ID, TABLE_TESTS,
                FIELD_UID, uid,FIELD_TEST_CREATED, timeStamp,FIELD_IS_PRACTICE, FIELD_IS_FAILED,FIELD_IS_CANCELED ), null);

        if (cur.moveToFirst()) {
            // uid comes from the argument rather than the cursor, so every column index is one
            // lower than in the other loaders. The four flags are passed as 0 because the query
            // has already excluded flagged rows.
            test = new Test(uid, cur.getLong(0), cur.getLong(1), cur.getFloat(2),
                    cur.getInt(3),cur.getInt(4),
                    cur.getString(5), cur.getString(6),
                    cur.getString(7), cur.getString(8), cur.getString(9),
                    cur.getFloat(10), 0,0,0,0, cur.getDouble(11), cur.getDouble(12),cur.getInt(13));
        }
        cur.close();
        db.close();

        return test;
    }

    /**
     * Returns one user's counted tests whose challenge time c_ms equals timeStamp, oldest first by
     * t_ms. getMetaValues and its chart callers rely on this order.
     */
    public List<Test> getTestsByChallenge(int uid, long timeStamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final String FIELD_TEST_CREATED = "t_ms";
        final String FIELD_BREATH_TIME = "sec";
        final String FIELD_CHALLENGE_ID = "ctid";
        final String FIELD_DEVICE_ID = "did";
        final String FIELD_OS = "os";
        final String FIELD_APP_VERSION = "app_v";
        final String FIELD_FW_VERSION = "fw_v";
        final String FIELD_TITLE = "title";
        final String FIELD_DESCRIPTION = "desc";
        final String FIELD_C_CREATED = "c_ms";
        final String FIELD_UID = "uid";
        final String FIELD_FSCORE = "f_score";
        final String FIELD_H2_WITHOUT_ABC = "h2";
        final String FIELD_H2_WITH_ABC = "h2_adj";
        final String FIELD_SENSOR_CONV_ID = "sensor_conv_id";
        final String FIELD_IS_PRACTICE = "is_practice";
        final String FIELD_IS_FAILED = "is_failed";
        final String FIELD_IS_CANCELED = "is_cancelled";
        final String TABLE_TESTS = "tests";
        // Fifteen columns are read, matching indexes 0 to 14 below, with uid selected first as in
        // getUnuploadedTests.
        Cursor cur = db.rawQuery(String.format("SELECT %s, %s, %s, " +
                        "%s, %s, %s, %s, %s, %s, %s,%s,%s,%s,%s,%s" +
                        " FROM %s WHERE %s = %s AND %s = %s AND %s = 0 AND %s = 0 AND %s = 0  ORDER BY %s",
                FIELD_UID, FIELD_C_CREATED, FIELD_TEST_CREATED, FIELD_BREATH_TIME, FIELD_CHALLENGE_ID, FIELD_DEVICE_ID,  FIELD_OS, FIELD_APP_VERSION,
                FIELD_FW_VERSION, FIELD_TITLE, FIELD_DESCRIPTION, FIELD_FSCORE, FIELD_H2_WITHOUT_ABC,FIELD_H2_WITH_ABC,FIELD_SENSOR_CONV_ID, TABLE_TESTS,
                FIELD_UID, uid,FIELD_C_CREATED, timeStamp,FIELD_IS_PRACTICE, FIELD_IS_FAILED,FIELD_IS_CANCELED,FIELD_TEST_CREATED ), null);
        List<Test> list = new ArrayList<>();

        while (cur.moveToNext()) {
            Test test = new Test(cur.getInt(0), cur.getLong(1), cur.getLong(2), cur.getFloat(3), cur.getInt(4), cur.getInt(5),
                    cur.getString(6), cur.getString(7),
                    cur.getString(8), cur.getString(9), cur.getString(10), cur.getFloat(11),
                    0,0,0,0,cur.getDouble(12),cur.getDouble(13),cur.getInt(14));
            list.add(test);
        }
        cur.close();
        db.close();

        return list;
    }

    /**
     * Returns a user's counted tests with t_ms between fromDay and toDay inclusive, newest first
     * because of ORDER BY DESC.
     */
    public List<Test> getTestsInRange(int uid, long fromDay, long toDay) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String FIELD_TEST_CREATED = "t_ms";
        final String FIELD_BREATH_TIME = "sec";
        final String FIELD_CHALLENGE_ID = "ctid";
        final String FIELD_DEVICE_ID = "did";
        final String FIELD_OS = "os";
        final String FIELD_APP_VERSION = "app_v";
        final String FIELD_FW_VERSION = "fw_v";
        final String FIELD_TITLE = "title";
        final String FIELD_DESCRIPTION = "desc";
        final String FIELD_C_CREATED = "c_ms";
        final String FIELD_UID = "uid";
        final String FIELD_FSCORE = "f_score";
        final String FIELD_H2_WITHOUT_ABC = "h2";
        final String FIELD_H2_WITH_ABC = "h2_adj";
        final String FIELD_SENSOR_CONV_ID = "sensor_conv_id";
        final String FIELD_IS_PRACTICE = "is_practice";
        final String FIELD_IS_FAILED = "is_failed";
        final String FIELD_IS_CANCELED = "is_cancelled";
        final String TABLE_TESTS = "tests";

        Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT %s, %s, %s, " + "%s, %s, %s, %s, %s, %s, %s,%s,%s,%s,%s,%s" +
                        " FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s AND %s = 0 AND %s = 0 AND %s = 0 ORDER BY %s DESC", FIELD_UID, FIELD_C_CREATED, FIELD_TEST_CREATED,
                FIELD_BREATH_TIME, FIELD_CHALLENGE_ID, FIELD_DEVICE_ID,  FIELD_OS, FIELD_APP_VERSION, FIELD_FW_VERSION,
                FIELD_TITLE, FIELD_DESCRIPTION, FIELD_FSCORE, FIELD_H2_WITHOUT_ABC,FIELD_H2_WITH_ABC,FIELD_SENSOR_CONV_ID, TABLE_TESTS, FIELD_UID, uid,
                FIELD_TEST_CREATED, fromDay, FIELD_TEST_CREATED, toDay,FIELD_IS_PRACTICE, FIELD_IS_FAILED,FIELD_IS_CANCELED, FIELD_TEST_CREATED), null);
        List<Test> result = new ArrayList<>();

        while (cur.moveToNext()) {
            Test test = new Test(cur.getInt(0), cur.getLong(1), cur.getLong(2), cur.getFloat(3), cur.getInt(4), cur.getInt(5),
                    cur.getString(6), cur.getString(7),
                    cur.getString(8), cur.getString(9), cur.getString(10), cur.getFloat(11),
                    0,0,0,0,cur.getDouble(12),cur.getDouble(13),cur.getInt(14));
            result.add(test);
        }
        cur.close();
        db.close();
        return result;
    }


    /**
     * Returns the number of meta data rows used and the sum of their base_value. It uses at most
     * the seven most recent rows of the user in the inclusive range, so a caller can divide the
     * sum by the count for an average. Example: rows 1.0, 2.0 and 3.5 give (3, 6.5). No rows give
     * (0, 0.0).
     */
    public Pair<Integer, Float> sumBaseValues(int uid,long fromDay, long toDay) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s order by %s desc LIMIT 7",
                "base_value",
                "meta_data",
                "test_created_on",
                fromDay,
                toDay,
                "uid",
                uid,
                "test_created_on"
        ), null);

        float res = 0;
        int count = 0;
        while (cur.moveToNext()) {
            res += cur.getFloat(0);
            count++;
        }
        Pair<Integer, Float> result = new Pair<>(count, res);
        cur.close();
        db.close();

        return result;
    }

    /**
     * Writes meta data already flagged as uploaded, all inside one transaction so the batch
     * commits once.
     */
    public void insertUploadedMetaData(List<MetaData> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        for (MetaData metaData : list) {
            ContentValues cv = new ContentValues();
            cv.put("uid", metaData.uid);
            cv.put("test_created_on", metaData.test_created_on);
            cv.put("did", metaData.did);
            cv.put("base_T", metaData.base_temperature);
            cv.put("base_H", metaData.base_humidity);
            cv.put("base_value", metaData.base_value);
            cv.put("final_T", metaData.final_temperature);
            cv.put("final_H", metaData.final_humidity);
            cv.put("final_value", metaData.final_value);
            cv.put("elbow_val", metaData.elbow_val);
            cv.put("on_duration", metaData.on_duration);
            cv.put("reva", metaData.reva);
            cv.put("uploaded", 1);
            // insert returns -1 for a failed row instead of throwing, so the transaction is still
            // marked successful and the other rows commit.
            db.insert("meta_data", null, cv);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Stores one locally produced meta data row as pending upload. It returns the new row id, or
     * -1 if the insert fails.
     */
    public long insertMetaData(MetaData metaData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uid", metaData.uid);
        cv.put("test_created_on", metaData.test_created_on);
        cv.put("did", metaData.did);
        cv.put("base_T", metaData.base_temperature);
        cv.put("base_H", metaData.base_humidity);
        cv.put("base_value", metaData.base_value);
        cv.put("final_T", metaData.final_temperature);
        cv.put("final_H", metaData.final_humidity);
        cv.put("final_value", metaData.final_value);
        cv.put("elbow_val", metaData.elbow_val);
        cv.put("on_duration", metaData.on_duration);
        cv.put("reva", metaData.reva);
        cv.put("uploaded", 0);
        long result = db.insert("meta_data", null, cv);
        db.close();

        return result;
    }

    /**
     * Stores one test as pending upload, writing every Test field including its flags. It returns
     * the row id, or -1 if the insert fails.
     */
    public long insertTest(Test test) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uid", test.uid);
        cv.put("c_ms", test.challenge_created_on);
        cv.put("t_ms", test.test_created_on);
        cv.put("sec", test.duration);
        cv.put("ctid", test.ctid);
        cv.put("did", test.did);
        cv.put("os", test.phone_OS);
        cv.put("app_v", test.app_version);
        cv.put("fw_v", test.FW_version);
        cv.put("title", test.title);
        cv.put("desc", test.description);
        cv.put("f_score", test.f_score);
        cv.put("h2", test.h2_ppm_no_abc);
        cv.put("h2_adj", test.h2_ppm_with_abc);
        cv.put("sensor_conv_id", test.sensor_conv_id);
        cv.put("is_practice", test.is_practice);
        cv.put("is_failed", test.is_failed);
        cv.put("is_suspected_failed", test.is_suspected_failed);
        cv.put("is_cancelled", test.is_cancelled);
        cv.put("uploaded", 0);
        long result = db.insert("tests", null, cv);
        db.close();

        return result;
    }

    /**
     * Stores one trigger record as pending upload. It is linked to its test only by
     * test_created_on.
     */
    public long insertTrigger(TestTrigger trigger) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("test_created_on", trigger.test_created_on);
        cv.put("trigger", trigger.actual_trigger);
        cv.put("trigger_criteria", trigger.trigger_criteria);
        cv.put("reading_type", trigger.reading_type);
        cv.put("uploaded", 0);
        long result = db.insert("test_trigger", null, cv);
        db.close();

        return result;
    }

    /**
     * Writes tests already flagged as uploaded in one transaction. Failed inserts return -1 and do
     * not stop the commit.
     */
    public void insertUploadedTests(List<Test> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (Test test : list) {
            ContentValues cv = new ContentValues();
            cv.put("uid", test.uid);
            cv.put("c_ms", test.challenge_created_on);
            cv.put("t_ms", test.test_created_on);
            cv.put("sec", test.duration);
            cv.put("ctid", test.ctid);
            cv.put("did", test.did);
            cv.put("os", test.phone_OS);
            cv.put("app_v", test.app_version);
            cv.put("fw_v", test.FW_version);
            cv.put("title", test.title);
            cv.put("desc", test.description);
            cv.put("f_score", test.f_score);
            cv.put("h2", test.h2_ppm_no_abc);
            cv.put("h2_adj", test.h2_ppm_with_abc);
            // Practice, failed and cancelled are forced to 0 whatever the Test holds, so these
            // rows are counted by the score and range queries.
            cv.put("is_practice", 0);
            cv.put("is_failed", 0);
            cv.put("is_suspected_failed", test.is_suspected_failed);
            cv.put("is_cancelled", 0);
            cv.put("uploaded", 1);
            db.insert("tests", null, cv);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Counts every non-failed, non-cancelled test of the user by using a range from 0 to a
     * far-future millisecond value. The count is of tests, not days.
     */
    public int countAllTests(int uid) {
        final long FAR_PAST = 0;
        final long FAR_FUTURE = 999999999999999L;

        return countTestsInRange(uid, FAR_PAST, FAR_FUTURE, false);
    }

    /**
     * Counts a user's tests with t_ms between fromDay and toDay inclusive, leaving out failed and
     * cancelled tests but including practice tests. When countDays is true it counts distinct
     * calendar days that have such a test instead.
     */
    public int countTestsInRange(int uid, long fromDay, long toDay, boolean countDays) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sqlStatement;
        if (countDays) {
            // t_ms / 1000 turns milliseconds into seconds for SQLite's 'unixepoch', and without a
            // 'localtime' modifier the days are UTC dates. Example: tests at 09:00 and 18:00 UTC
            // on one day and one on the next give 2 here and 3 in the other branch.
            sqlStatement = String.format("SELECT COUNT(*) FROM " +
                            "(SELECT DATE(%s / 1000, 'unixepoch') FROM %s WHERE %s BETWEEN %s AND %s AND %s = %s AND %s = 0 AND %s = 0 " +
                            "GROUP BY DATE(%s / 1000, 'unixepoch')) AS data_days",
                    "t_ms",
                    "tests",
                    "t_ms",
                    fromDay,
                    toDay,
                    "uid",
                    uid,
                    "is_failed",
                    "is_cancelled",
                    "t_ms"
            );
        } else {
            sqlStatement = String.format("SELECT COUNT(*) FROM %s WHERE %s = %s AND %s BETWEEN %s AND %s AND %s = 0 AND %s = 0",
                    "tests",
                    "uid",
                    uid,
                    "t_ms",
                    fromDay,
                    toDay,
                    "is_failed",
                    "is_cancelled"
            );
        }
        Cursor cur = db.rawQuery(sqlStatement, null);

        int result = 0;

        // COUNT(*) always returns one row, so result stays 0 only when nothing matches.
        if (cur.moveToFirst()) {
            result = cur.getInt(0);
        }
        cur.close();
        db.close();

        return result;
    }

    /**
     * Sets uploaded = 1 on every row of the three tables, for every user. This includes rows that
     * getUnuploadedMetaData filtered out and rows added after the upload data was read. Readings
     * are not touched here.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);

        db.update("tests", cv, null, null);
        db.update("meta_data", cv, null, null);
        db.update("test_trigger", cv, null, null);

        db.close();
    }

    /**
     * Runs the same upload with no caller notified of the result.
     */
    public void upload() {

        uploadAllData(null);
    }

    /**
     * Collects all pending tests, meta data, triggers and readings, serializes each list to JSON,
     * and passes them with the saved credentials to UploadTask. This method never changes the
     * uploaded flags itself.
     */
    public void uploadAllData(UploadCallback cb) {
        List<Test> Tests = getUnuploadedTests();
        List<MetaData> MetaDatas = getUnuploadedMetaData();
        List<TestTrigger> testTriggers = getUnuploadedTriggers();
        ReadingStore readingsDB = new ReadingStore(app);
        List<Reading> readings = readingsDB.getUnuploadedReadings();
        //nothing to upload when there are no tests and no readings
        if (Tests.size() == 0 && readings.size() == 0) {
            // The early exit looks only at tests and readings. Pending meta data or triggers alone
            // are not sent, and the callback still receives true.
            if (cb != null) {
                cb.onUploadFinished(true);
            }
            return;
        }

        JsonSerializer<Test> serializer = (Test test, Type type, JsonSerializationContext context) -> serializeTest(test,type,context);
        // Only Test gets the custom serializer. MetaData, Reading and TestTrigger are written by
        // Gson's default field reflection, with nulls kept.
        Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(Test.class, serializer).create();

        String testsJson =  gson.toJson(Tests);
        String MetaDatasJson = gson.toJson(MetaDatas);
        String readingsJson =  gson.toJson(readings);
        String testTriggersJson = gson.toJson(testTriggers);

        // LinkedHashMap keeps the form fields in insertion order, starting with the server script
        // name.
        Map<String, String> map = new LinkedHashMap<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

        map.put("script_name", "insert_all_test_data.php");
        // Missing preferences give empty strings, so the request is still built and sent without
        // saved credentials.
        map.put("user_email", sharedPreferences.getString("email", ""));
        map.put("user_password", sharedPreferences.getString("pwd", ""));
        map.put("tests",testsJson);
        map.put("meta_data", MetaDatasJson);
        map.put("readings", readingsJson);
        map.put("test_triggers",testTriggersJson);

        // The callback, possibly null, goes to UploadTask, which is responsible for reporting the
        // outcome.
        new UploadTask(app, cb).execute(map);
    }

    public void syncAll(SyncCallback callback) {
        // A null callback is passed on as null, because a method reference on a null object throws
        // NullPointerException as soon as it is created.
        uploadAllData(callback == null ? null : callback::onComplete);
    }
}
