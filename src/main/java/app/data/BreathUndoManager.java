/*
 * Keeps a local queue of deleted tests and pushes each deletion to the server. markTestDeleted
 * removes a row from the tests table and queues its uid and timestamp in deleted_test;
 * syncDeletedTests later reads every queued row and starts one DeleteTestTask per row. Each task
 * optionally waits, posts the request, and removes its queued row only when the reply carries code
 * 'H'. The cancelled flag, set by cancel(), is shared by all tasks and stops any task that has not
 * yet posted. The adapter methods report no items.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BreathUndoManager extends BaseAdapter {
    private MainActivity activity;
    /**
     * Written by cancel() and read on the worker thread in doInBackground and again in
     * onPostExecute; volatile lets the worker see the change. Nothing here resets it, so once set,
     * every later task from this instance skips its post.
     */
    private volatile boolean cancelled = false;
    private DatabaseHelper dbHelper;

    /**
     * One task per queued row; it keeps uid and testCreatedOn so it can remove exactly that
     * deleted_test row after the server accepts the deletion.
     */
    private class DeleteTestTask extends AsyncTask<Map<String, String>, Void, String> {
        private int delayMs;
        private long testCreatedOn;
        private int uid;

        public DeleteTestTask(int uid, long testCreatedOn, int delayMs) {
            this.testCreatedOn = testCreatedOn;
            this.uid = uid;
            this.delayMs = delayMs;
        }

        /**
         * Returns an empty string when cancelled, interrupted or on an IOException, and
         * onPostExecute treats an empty string as a failed call. The flag is checked after the
         * sleep, so a cancel() during the delay still prevents the post.
         */
        protected String doInBackground(Map<String, String>... args) {
            String response = "";
            Map<String, String> params = args[0];
            try {
                if (this.delayMs > 0) {
                    Thread.sleep((long) this.delayMs);
                }
                if (!BreathUndoManager.this.cancelled) {
                    response = AppUtils.postData(params);
                } else {
                    Log.d("FM", "Delete test task cancelled");
                }
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to delete test failed !!!");
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            return response;
        }

        /**
         * Any outcome other than code 'H' leaves the queued row in place, so the same deletion is
         * sent again on the next syncDeletedTests.
         */
        protected void onPostExecute(String s) {
            if (s.length() > 0) {
                JsonResponses.DefaultJSON r = null;
                try {
                    r = new Gson().fromJson(s, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "☻ Invalid response from server when updating test!");
                    return;
                }
                if (r == null) {
                    Log.e("FM", "☻ Invalid response from server when updating test!");
                    return;
                }
                if (r.code == 'H') {
                    BreathUndoManager.this.removeDeletedTest(this.uid, this.testCreatedOn);
                    Log.d("FM", "Test deleted");
                    return;
                } else if (r.code == 'I') {
                    Log.e("FM", "Server response indicates test was not updated!");
                    return;
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating test!");
                    return;
                }
            }
            // A blank reply is logged only when not cancelled, so a cancelled task ends without an
            // error message.
            if (!BreathUndoManager.this.cancelled) {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating test, indicates server-side error!");
            }
        }
    }

    public BreathUndoManager(MainActivity owner) {
        this.dbHelper = owner.getSession();
        this.activity = owner;
    }

    /**
     * The uid and timestamp are numbers formatted straight into the DELETE statement, matching the
     * two columns written by markTestDeleted.
     */
    private void removeDeletedTest(int uid, long testCreatedOn) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s = %s AND %s = %s", new Object[]{"deleted_test", "uid", Integer.valueOf(uid), "test_created_on", Long.valueOf(testCreatedOn)}));
        db.close();
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Two separate steps without a transaction: the local test row is deleted by uid and t_ms,
     * then the same uid and timestamp are queued in deleted_test for syncDeletedTests to send.
     */
    public void markTestDeleted(int uid, long testCreatedOn) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete("tests", String.format("%s = ? AND %s = ?", new Object[]{"uid", "t_ms"}), new String[]{String.valueOf(uid), String.valueOf(testCreatedOn)});
        ContentValues cv = new ContentValues();
        cv.put("uid", Integer.valueOf(uid));
        cv.put("test_created_on", Long.valueOf(testCreatedOn));
        db.insert("deleted_test", null, cv);
        db.close();
    }

    /**
     * retryDelay becomes every task's delay; zero or less posts at once. The request's post_data
     * holds only the timestamp, e.g. testCreatedOn 123 gives {"test_created_on":"123"}; uid stays
     * local for the cleanup step.
     */
    public void syncDeletedTests(int retryDelay) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor curResults = db.rawQuery(String.format("SELECT %s, %s FROM %s", new Object[]{"test_created_on", "uid", "deleted_test"}), null);
        while (curResults.moveToNext()) {
            long testCreatedOn = curResults.getLong(0);
            int uid = curResults.getInt(1);
            Map<String, String> testMap = new HashMap();
            testMap.put("test_created_on", String.valueOf(testCreatedOn));
            String json = new Gson().toJson(testMap);
            Map<String, String> params = new HashMap();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
            params.put("script_name", "delete_test.php");
            // Credentials come from the default preferences under "email" and "pwd", falling back
            // to empty strings when absent.
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("post_data", json);
            new DeleteTestTask(uid, testCreatedOn, retryDelay).execute(new Map[]{params});
        }
        curResults.close();
        db.close();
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

    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }
}
