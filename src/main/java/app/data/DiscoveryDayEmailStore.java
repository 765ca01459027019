/*
 * Keeps a local table of discovery-day email records for one user and mirrors it to a server. A
 * row carries created_day, which serves as its key, scheduled_on, an is_final_day flag and two
 * status flags, is_uploaded and to_delete. New rows are inserted locally and then posted as
 * inserts; a replaced row is marked to_delete, its change is posted, and the row is deleted once
 * the server answers 'G'. Each request runs on an EmailUploadTask whose result updates the flags
 * on the main thread, so local state changes only after a server reply, and uploadAll retries
 * whatever is still unconfirmed.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.DiscoveryDayEmail;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

public class DiscoveryDayEmailStore {

    /**
     * Posts one request in the background and applies the server's answer to the row identified by
     * createdOn. deleteOnSuccess chooses the follow-up: false marks the row uploaded, true deletes
     * it if it is still marked to_delete.
     */
    private class EmailUploadTask extends AsyncTask<Map<String, String>, Void, String> {

        private final int uid;
        private final long createdOn;
        private final boolean deleteOnSuccess;

        public EmailUploadTask(int uid, long createdOn, boolean deleteOnSuccess) {
            super();
            this.createdOn = createdOn;
            this.uid = uid;
            this.deleteOnSuccess = deleteOnSuccess;
        }

        @SafeVarargs
        @Override
        protected final String doInBackground(Map<String, String>... data) {
            // Only the first map is sent; on an IOException the empty string is returned, which
            // onPostExecute reports as a blank response.
            Map<String, String> params = data[0];
            String response = "";
            try {
                response = AppUtils.httpPost(params);
            } catch (final IOException e) {
                Log.e("FM", " !!! HTTP POST to insert discovery day emails failed !!!");
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // onPostExecute runs on the main thread after doInBackground; an empty body and
            // unparsable JSON are handled alike, leaving the row's flags unchanged so uploadAll
            // can send it again.
            if (response.length() > 0) {
                Gson gson = new Gson();
                JsonResponses.DefaultJSON resq;
                try {
                    resq = gson.fromJson(response, JsonResponses.DefaultJSON.class);
                } catch (JsonSyntaxException e) {
                    resq = null;
                }
                if (resq == null) {
                    Log.e("FM", "☻ Blank response or Invalid JSON from server when updating discovery day email, indicates server-side error!");
                    return;
                }
                // 'G' is the only code that changes local state; 'I' and any other code only log.
                if(resq.code == 'G') {
                    if(!deleteOnSuccess) {
                        markUploaded(this.uid, this.createdOn);
                        Log.d("FM", "Discovery day email updated");
                    } else {
                        deleteMarked(this.createdOn);
                    }
                } else if (resq.code == 'I') {
                    Log.e("FM", "Server response indicates discovery day email was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating discovery day email!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating discovery day email, indicates server-side error!");
            }
        }
    }

    private final DatabaseHelper dbHelper;
    private final Context context;
    private final int userId;

    public DiscoveryDayEmailStore(HostActivity hostActivity) {
        this.context = hostActivity.getApplicationContext();
        this.userId = hostActivity.getUserId();
        this.dbHelper = hostActivity.getSession();
    }

    public DiscoveryDayEmailStore(Context context, int uid) {
        this.context = context;
        this.userId = uid;
        // Opens the per-user database by name, so user 42 reads and writes the database called
        // user42.
        this.dbHelper = DatabaseHelper.getInstance(context, "user" + userId);
    }

    /**
     * Flags the row for deletion and clears is_uploaded, so uploadAll resends it as an update
     * until the server confirms. It then demotes any remaining final-day row: replaceEmail copies
     * it as a non-final row and marks it through pushUpdate, which comes back here. The recursion
     * stops once getFinalDayEmail finds no unmarked final-day row, since each pass marks one and
     * the copies are inserted as non-final.
     */
    private void markForReupload(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String updateStatement = String.format("UPDATE %s SET %s=1, %s=0 WHERE %s=%s",
                "discovery_day_email",
                "to_delete",
                "is_uploaded",
                "created_day", createdOn);

        db.execSQL(updateStatement);
        DiscoveryDayEmail lastEmail = getFinalDayEmail();
        if(lastEmail != null) {
            replaceEmail(lastEmail, false);
        }
    }

    /**
     * Matches on both uid and created_day, so a reply for one user's row does not flag another
     * user's row with the same timestamp.
     */
    private void markUploaded(int uid, long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String updateStatement = String.format("UPDATE %s SET %s=1 WHERE %s=%s AND %s=%s",
                "discovery_day_email",
                "is_uploaded",
                "uid", uid,
                "created_day", createdOn);

        db.execSQL(updateStatement);

    }

    /**
     * Deletes only rows still flagged to_delete, so an unmarked row with the same created_day
     * survives.
     */
    public void deleteMarked(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String deleteStatement = String.format("DELETE FROM %s WHERE %s=%s AND %s=1",
                "discovery_day_email",
                "created_day", createdOn,
                "to_delete");

        db.execSQL(deleteStatement);

    }



    /**
     * Returns the first final-day row not marked for deletion, or null; uploaded rows count too.
     */
    public DiscoveryDayEmail getFinalDayEmail() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s " +
                        "WHERE %s=1 AND %s=0",
                "uid",
                "created_day",
                "scheduled_on",
                "is_final_day",
                "is_uploaded",
                "discovery_day_email",
                "is_final_day",
                "to_delete");

        Cursor c = db.rawQuery(query, null);

        DiscoveryDayEmail record = null;

        if(c.moveToNext()) {
            record = new DiscoveryDayEmail(c.getInt(0),
                    c.getLong(1),
                    c.getLong(2),
                    c.getInt(3) == 1,
                    c.getInt(4) == 1);
        }
        c.close();
        return record;
    }

    /**
     * Finds a row by its scheduled time, ignoring rows flagged to_delete but not uploaded ones;
     * returns null when none match.
     */
    public DiscoveryDayEmail findByScheduledOn(long scheduledOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=%s AND %s=0",
                "uid",
                "created_day",
                "scheduled_on",
                "is_final_day",
                "is_uploaded",
                "discovery_day_email",
                "scheduled_on",
                scheduledOn,
                "to_delete");

        Cursor c = db.rawQuery(query, null);
        DiscoveryDayEmail record = null;

        if(c.moveToNext()) {
            record = new DiscoveryDayEmail(c.getInt(0),
                    c.getLong(1),
                    c.getLong(2),
                    c.getInt(3) == 1,
                    c.getInt(4) == 1);
        }

        c.close();
        return record;
    }

    public void insertEmail(long createdOn, long scheduledOn, boolean isFinalDay) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues record = new ContentValues();

        record.put("uid", this.userId);
        record.put("created_day", createdOn);
        record.put("scheduled_on", scheduledOn);
        record.put("is_final_day", isFinalDay ? 1 : 0);
        record.put("is_uploaded", 0);
        record.put("to_delete", 0);

        db.insert("discovery_day_email", null, record);

    }

    /**
     * Sends each row with this created_day that is neither uploaded nor marked, one request per
     * row, as a JSON array holding a single object with created_on, scheduled_on and is_final_day.
     */
    public void uploadPending(long createdOn) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s=%s AND %s=0 AND %s=0",
                "uid",
                "created_day",
                "scheduled_on",
                "is_final_day",
                "discovery_day_email",
                "created_day", createdOn,
                "is_uploaded",
                "to_delete");

        Cursor c = db.rawQuery(query, null);

        String is_final_day;

        while(c.moveToNext()) {
            long cCreatedOn = c.getLong(1);
            int cUid = c.getInt(0);

            try {
                // The flag is read as text and sent as "t" or "f": "0" gives "f", any other
                // integer such as "1" gives "t", and text that is not an integer falls back to
                // "f".
                is_final_day = Integer.parseInt(c.getString(3)) == 0 ? "f" : "t";
            } catch (NumberFormatException nfe) {
                Log.e("FM", "Error parsing `is_final_day` value");
                is_final_day = "f";
            }

            List<Map<String, String>> record = new ArrayList<>();
            Map<String, String> singleRecord = new HashMap<>();
            singleRecord.put("created_on", String.valueOf(cCreatedOn));
            singleRecord.put("scheduled_on", c.getString(2));
            singleRecord.put("is_final_day", is_final_day);
            record.add(singleRecord);

            Gson gson = new Gson();
            String json = gson.toJson(record);

            // The request carries the account email and password kept in default preferences; an
            // absent entry is sent as an empty string.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("script_name", "insert_discovery_days.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("discovery_days", json);

            // One task is started per row, and a row is marked uploaded only when its own reply
            // arrives.
            new EmailUploadTask(cUid, cCreatedOn, false).execute(params);
        }

        c.close();

    }

    /**
     * Retires the old row and creates a new one with the same scheduled time, a fresh created_day
     * from the current clock and the given final-day flag, then uploads it. pushUpdate runs first,
     * so every earlier final-day row is demoted before the insert; with isFinalDay true the new
     * row becomes the only unmarked final-day row.
     */
    public void replaceEmail(DiscoveryDayEmail existingDiscoveryEmail, boolean isFinalDay) {
        this.pushUpdate(existingDiscoveryEmail.created_on);
        long createdOn = System.currentTimeMillis();
        this.insertEmail(createdOn, existingDiscoveryEmail.scheduled_on, isFinalDay);
        uploadPending(createdOn);
    }

    /**
     * Marks the row first, then posts an update naming only its created_on; the task is built with
     * deleteOnSuccess true, so a 'G' reply removes the marked row locally. The request uses this
     * store's userId, not a uid read from the row.
     */
    public void pushUpdate(long createdOn) {
        markForReupload(createdOn);

        List<Map<String, String>> record = new ArrayList<>();
        Map<String, String> singleRecord = new HashMap<>();

        singleRecord.put("created_on", String.valueOf(createdOn));
        record.add(singleRecord);

        Gson gson = new Gson();
        String json = gson.toJson(record);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("script_name", "update_discovery_days.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("discovery_day_updates", json);

        new EmailUploadTask(this.userId, createdOn, true).execute(params);
    }

    /**
     * Retries every row not yet uploaded. Rows marked to_delete go back through pushUpdate as
     * updates and skip the insert path; the rest are posted as inserts in the same way as in
     * uploadPending.
     */
    public void uploadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=0",
                "uid",
                "created_day",
                "scheduled_on",
                "is_final_day",
                "to_delete",
                "discovery_day_email",
                "is_uploaded");

        Cursor c = db.rawQuery(query, null);

        String is_final_day;

        while(c.moveToNext()) {
            long cCreatedOn = c.getLong(1);
            int cUid = c.getInt(0);

            try {
                is_final_day = Integer.parseInt(c.getString(3)) == 0 ? "f" : "t";
            } catch (NumberFormatException nfe) {
                Log.e("FM", "Error parsing `is_final_day` value");
                is_final_day = "f";
            }

            // to_delete is the fifth selected column; a value of 1 means the server has not yet
            // confirmed the update.
            boolean deleteOnSuccess = c.getInt(4) == 1;

            if(deleteOnSuccess) {
                pushUpdate(cCreatedOn);
                continue;
            }

            List<Map<String, String>> record = new ArrayList<>();
            Map<String, String> singleRecord = new HashMap<>();
            singleRecord.put("created_on", String.valueOf(cCreatedOn));
            singleRecord.put("scheduled_on", c.getString(2));
            singleRecord.put("is_final_day", is_final_day);
            record.add(singleRecord);

            Gson gson = new Gson();
            String json = gson.toJson(record);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, String> params = new HashMap<>();
            params.put("script_name", "insert_discovery_days.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("discovery_days", json);

            new EmailUploadTask(cUid, cCreatedOn, false).execute(params);
        }

        c.close();

    }

}
