package data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.FermentationScore;
import com.prirovo.healthcare.DataTypes.Test;

import java.util.ArrayList;
import java.util.List;

import app.data.BreathTestRepository;
import app.ui2.HostActivity;

/**
 * The signed-in user's breath tests, for screens that are no HostActivity. Challenge queries go
 * through BreathTestRepository on the user's database.
 */
public class DataStore {

    public final HostActivity host = new HostActivity() {
        @Override
        public DatabaseHelper getSession() {
            return AppUtils.getDatabaseHelper(getApplicationContext());
        }

        @Override
        public Context getApplicationContext() {
            return CustomApplication.getAppContext();
        }

        @Override
        public int getUserId() {
            return AppUtils.getUserId();
        }
    };

    /**
     * Every test of the user that neither failed nor was cancelled, practice tests included,
     * newest first when newestFirst is set.
     */
    public List<Test> getTests(int uid, boolean newestFirst) {
        SQLiteDatabase db = host.getSession().getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT uid, c_ms, t_ms, sec, ctid, did, os, app_v, fw_v, title, desc, f_score,"
                + " is_practice, h2, h2_adj, sensor_conv_id FROM tests WHERE uid = ? AND is_failed = 0"
                + " AND is_cancelled = 0 ORDER BY t_ms " + (newestFirst ? "DESC" : "ASC"),
                new String[]{String.valueOf(uid)});
        List<Test> list = new ArrayList<>();
        while (cur.moveToNext()) {
            list.add(new Test(cur.getInt(0), cur.getLong(1), cur.getLong(2), cur.getFloat(3), cur.getInt(4),
                    cur.getInt(5), cur.getString(6), cur.getString(7), cur.getString(8), cur.getString(9),
                    cur.getString(10), cur.getFloat(11), cur.getInt(12), 0, 0, 0,
                    cur.getDouble(13), cur.getDouble(14), cur.getInt(15)));
        }
        cur.close();
        return list;
    }

    /**
     * The readings of the challenge started at challengeCreatedOn, oldest first unless
     * newestFirst is set.
     */
    public List<Test> getTests(int uid, long challengeCreatedOn, boolean newestFirst) {
        List<Test> list = new BreathTestRepository(host).getTestsByChallenge(uid, challengeCreatedOn);
        if (newestFirst) {
            java.util.Collections.reverse(list);
        }
        return list;
    }

    /**
     * Minutes from the first test to each test, 0 for the first; none without tests.
     */
    public List<Float> getTestTimes(List<Test> tests) {
        return tests.isEmpty() ? new ArrayList<>() : new BreathTestRepository(host).minutesSinceFirst(tests);
    }

    /**
     * One value per reading of the challenge: 2 is the H2 score out of 10.
     */
    public List<Float> getGasValues(int uid, long challengeCreatedOn, int gasType) {
        return new BreathTestRepository(host).getMetaValues(uid, challengeCreatedOn, gasType);
    }

    /**
     * The user's scores of tests taken between from and to, oldest first. The tests table keeps the total score
     * only: the hydrogen and methane parts are -1, unknown.
     */
    public List<FermentationScore> getScores(int uid, long from, long to) {
        List<FermentationScore> scores = new ArrayList<>();
        for (Test test : new BreathTestRepository(host).getTestsInRange(uid, from, to)) {
            scores.add(0, new FermentationScore(test.test_created_on, test.f_score, -1, -1));
        }
        return scores;
    }

    /**
     * Forgets when data was last synced with the server, so the next start syncs everything.
     */
    public void clearSyncCache(int deviceId) {
        PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext()).edit()
                .remove("Last Sync Time")
                .remove("Clinical Last Sync Time")
                .apply();
    }
}
