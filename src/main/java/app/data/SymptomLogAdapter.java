/*
 * Edits symptom log rows locally and queues each edit for the server. updateEntry changes the
 * symptom_log row matching the user id and logged time, then inserts the new values with that key
 * into updated_symptom_log. uploadUpdatedEntries posts every queued row as a separate request, and
 * each SymptomLogUpdateTask deletes its queue rows only when the server answers 'H'. Rows whose
 * upload fails stay queued and are sent again on the next call. The adapter overrides report an
 * empty list.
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

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SymptomLogAdapter extends BaseAdapter {

    private DatabaseHelper database;
    private MainActivity activity;

    public SymptomLogAdapter(MainActivity activity) {
        this.database = activity.getSession();
        this.activity = activity;
    }


    /**
     * The pair (uid, sy_logged_ms) selects the row and is itself left unchanged; if no row
     * matches, nothing is updated but the edit is still queued.
     */
    public void updateEntry(int uid, long sy_logged_on_ms, SymptomLogEntry newEntry) {
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("sy_occurred_ms", newEntry.pertains_to);
        cv.put("sy_label_ms", newEntry.symptom_label_created_on);
        cv.put("value", newEntry.symptom_score);

        final String where = String.format("%s = ? AND %s = ?", "uid", "sy_logged_ms");
        db.update("symptom_log", cv, where, new String[]{String.valueOf(uid), String.valueOf(sy_logged_on_ms)});

        ContentValues cvUpd = new ContentValues();
        cvUpd.put("sy_occurred_ms", newEntry.pertains_to);
        cvUpd.put("sy_label_ms", newEntry.symptom_label_created_on);
        cvUpd.put("uid_key", uid);
        cvUpd.put("sy_logged_ms_key", sy_logged_on_ms);
        cvUpd.put("value_key", newEntry.symptom_score);

        // The queue row keeps the original key so the server can find the entry and
        // deleteUpdatedEntry can remove the row after a successful upload.
        db.insert("updated_symptom_log", null, cvUpd);

        db.close();
    }


    public void uploadUpdatedEntries() {
        final String script_name = "update_symptom_entry.php";
        String json_str;

        SQLiteDatabase db = database.getReadableDatabase();
        String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s",
                "sy_occurred_ms",
                "sy_label_ms",
                "sy_logged_ms_key",
                "uid_key",
                "value_key",
                "updated_symptom_log");
        Cursor c = db.rawQuery(query, null);

        // Starts one task per queued row while the cursor is still open; each task posts and
        // handles its own reply.
        while (c.moveToNext()) {
            long sy_logged_on_key = c.getLong(2);
            int uid_value = c.getInt(3);

            Map<String, String> jsonMap = new HashMap<>();
            jsonMap.put("pertains_to", String.valueOf(c.getLong(0)));
            jsonMap.put("symptom_created_on", String.valueOf(c.getLong(1)));
            jsonMap.put("created_on_key", String.valueOf(sy_logged_on_key));
            jsonMap.put("uid_key", String.valueOf(uid_value));
            // The score is sent as float text, so a stored 3 goes out as "3.0".
            jsonMap.put("value_key", String.valueOf(c.getFloat(4)));

            // convert to JSON string
            Gson gson = new Gson();
            json_str = gson.toJson(jsonMap);

            // prepare for POST request
            Map<String, String> user = new HashMap<>();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            String email = prefs.getString("email", "");
            String password = prefs.getString("pwd", "");

            user.put("script_name", script_name);
            user.put("user_email", email);
            user.put("user_password", password);
            user.put("post_data", json_str);

            // The task carries the key so that a successful reply removes the matching queue row.
            SymptomLogUpdateTask task = new SymptomLogUpdateTask(uid_value, sy_logged_on_key);
            task.execute(user);
        }

        c.close();
        db.close();
    }


    private class SymptomLogUpdateTask extends AsyncTask<Map<String, String>, Void, String> {
        private int uid;
        private long loggedMs;

        public SymptomLogUpdateTask(int uid, long loggedMs) {
            super();
            this.loggedMs = loggedMs;
            this.uid = uid;
        }

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            Map<String, String> map = maps[0];
            String jsonStr = "";

            try {
                jsonStr = AppUtils.httpPost(map);
            }
            catch(IOException io) {
                // On failure the empty string flows into the blank-response branch, and the row
                // stays queued.
                Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response.length() > 0) {
                Gson gson = new Gson();
                JsonResponses.DefaultJSON json;
                try {
                    json = gson.fromJson(response, JsonResponses.DefaultJSON.class);
                }
                catch (JsonParseException e) {
                    Log.e("FM", "\u263B Invalid JSON from server when updating symptom log!");
                    return;
                }

                // Only 'H' clears the queue; on 'I' or any other code the row is kept for the next
                // upload.
                if (json.code == 'H') {
                    deleteUpdatedEntry(uid, loggedMs);
                    Log.d("FM", "Symptom log updated");
                }
                else if (json.code == 'I')
                    Log.e("FM", "Server response indicates symptom log was not updated!");
                else
                    Log.e("FM", "\u263B Invalid response from server when updating symptom labels list!");
            }
            else {
                Log.e("FM", "\u263B Blank response or Invalid JSON from server when updating symptom log, indicates server-side error!");
            }
        }
    }


    /**
     * Removes every queue row with this key, so one successful reply also clears any other queued
     * edits of the same entry.
     */
    private void deleteUpdatedEntry(int uid, long loggedMs) {
        SQLiteDatabase db = database.getReadableDatabase();
        String query = String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
                "updated_symptom_log",
                "uid_key",
                uid,
                "sy_logged_ms_key",
                loggedMs);
        db.execSQL(query);
        db.close();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }
}
