/*
 * Keeps a user's preference answers in user_pref_ans and syncs them with the server. Answers carry
 * an uploaded flag: uploadPrefs posts every row still at 0 through InsertUserPrefsTask and passes
 * along an optional callback, and syncAll makes the same call adapted to a SyncCallback. Edits to
 * an existing answer go through recordUpdate, which rewrites the row in place and queues a copy in
 * updated_user_prefs. uploadUpdatedPrefs posts that queue, and its UpdateUserPrefsTask deletes the
 * sent entries only when the server replies with code 'H'. Each database method opens and closes
 * its own handle from the host activity's DatabaseHelper.
 */
package app.data;

import data.SyncCallback;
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
import com.prirovo.healthcare.DataTypes.UpdateUserPref;
import com.prirovo.healthcare.DataTypes.UserPref;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.ui2.HostActivity;
import net.InsertUserPrefsTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserPrefAdapter extends BaseAdapter {

    private DatabaseHelper dbHelper;
    private HostActivity app;

    public UserPrefAdapter(HostActivity activity) {
        this.dbHelper = activity.getSession();
        app = activity;
    }

    /**
     * Returns pending answers of every user, since the query filters on the uploaded flag only.
     */
    private List<UserPref> getUnuploadedPrefs() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                "upqid", "uid", "answered_on_ms", "val",
                "user_pref_ans", "uploaded", 0);
        Cursor cursor = db.rawQuery(query, null);

        List<UserPref> prefs = new ArrayList<>();
        while (cursor.moveToNext()) {
            prefs.add(new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)));
        }

        cursor.close();
        db.close();
        return prefs;
    }

    /**
     * Returns the whole edit queue, which recordUpdate fills and deleteUpdatedPrefs drains.
     */
    private List<UpdateUserPref> getUpdatedPrefs() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = String.format("SELECT %s, %s, %s FROM %s",
                "upqid", "answered_ms_key", "val",
                "updated_user_prefs");
        Cursor cursor = db.rawQuery(query, null);

        List<UpdateUserPref> prefs = new ArrayList<>();
        while (cursor.moveToNext()) {
            prefs.add(new UpdateUserPref(cursor.getInt(0), cursor.getLong(1), cursor.getString(2)));
        }

        cursor.close();
        db.close();
        return prefs;
    }

    /**
     * Negative when p1 should come first; for example, upqid 2 against 5 gives -3, so sorting with
     * it orders answers by ascending upqid.
     */
    private static int compareByUpqid(UserPref p1, UserPref p2) {
        return p1.upqid - p2.upqid;
    }

    /**
     * Entries are matched on answered_ms_key alone, so every queued row that shares a sent entry's
     * key is removed.
     */
    private void deleteUpdatedPrefs(List<UpdateUserPref> updates) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        for (UpdateUserPref p : updates) {
            String query = String.format("DELETE FROM %s WHERE %s = %s",
                    "updated_user_prefs", "answered_ms_key", p.getAnswered_on_key());
            db.execSQL(query);
        }
        db.close();
    }

    public long getAnsweredOn(int upqid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // There is no uid filter; when several rows match, the value from the last row the cursor
        // returns is kept, and 0 means no answer exists.
        String query = String.format("SELECT %s FROM %s WHERE %s = %s",
                "answered_on_ms", "user_pref_ans",
                "upqid", upqid);
        Cursor cursor = db.rawQuery(query, null);

        long val = 0;
        while (cursor.moveToNext()) {
            val = cursor.getLong(0);
        }

        cursor.close();
        db.close();
        return val;
    }

    public UserPref findPref(int uid, int upqid) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Rows arrive sorted by ascending answered_on_ms and the loop keeps overwriting entry, so
        // the newest answer wins; null means the user never answered this question.
        String query = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s  ORDER BY %s",
                "upqid", "uid", "answered_on_ms", "val",
                "user_pref_ans", "uid", uid, "upqid", upqid,
                "answered_on_ms");
        Cursor cursor = db.rawQuery(query, null);

        UserPref entry = null;
        while (cursor.moveToNext()) {
            entry = new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3));
        }

        cursor.close();
        db.close();

        return entry;
    }

    /**
     * Looks up the current user's answer for each id in turn, skips ids with no answer, and sorts
     * the result by upqid; for example, ids {5, 2, 9} with no answer for 9 yield the answers for 2
     * and then 5.
     */
    public List<UserPref> getPrefsByIds(int[] ids) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<UserPref> prefs = new ArrayList<>();

        Cursor cursor = null;
        for (int id : ids) {
            String query = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                    "upqid", "uid", "answered_on_ms", "val",
                    "user_pref_ans", "uid", app.getUserId(), "upqid", id);

            cursor = db.rawQuery(query, null);

            UserPref relevant = null;
            // Keeps the last row the cursor returns for this id.
            while (cursor.moveToNext()) {
                relevant = new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3));
            }

            if (relevant != null) {
                prefs.add(relevant);
            }
            cursor.close();
        }

        if(cursor != null) {
            cursor.close();
        }
        Collections.sort(prefs, (prefA, prefB) -> compareByUpqid(prefA, prefB));

        return prefs;
    }

    public LinkedHashMap<Integer, UserPref> getPrefsMap(int uid) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                "upqid", "uid", "answered_on_ms",
                "val",
                "user_pref_ans", "uid", uid,
                "answered_on_ms");
        Cursor cursor = db.rawQuery(query, null);

        LinkedHashMap<Integer, UserPref> map = new LinkedHashMap<>();
        // Ascending answered_on_ms lets later answers overwrite earlier ones under the same upqid,
        // so each key maps to its newest answer; a LinkedHashMap keeps a key at the position of
        // its first put, so keys are ordered by each question's earliest answer.
        while (cursor.moveToNext()) {
            map.put(cursor.getInt(0), new UserPref(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)));
        }

        cursor.close();
        db.close();
        return map;
    }

    /**
     * All rows are written in one transaction and flagged as uploaded; the count is the number of
     * rows attempted, because SQLiteDatabase.insert signals failure by returning -1 rather than
     * throwing, and that result is not checked here.
     */
    public int saveUploadedPrefs(List<UserPref> prefs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int count = 0;
        for (UserPref p : prefs) {
            ContentValues cv = new ContentValues();
            cv.put("upqid", p.upqid);
            cv.put("uid", p.uid);
            cv.put("answered_on_ms", p.answered_on);
            cv.put("val", p.val);
            cv.put("uploaded", 1);

            db.insert("user_pref_ans", null, cv);
            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count;
    }

    /**
     * Works like saveUploadedPrefs, but rows are flagged 0, so the next uploadPrefs sends them.
     */
    public int savePendingPrefs(List<UserPref> prefs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int count = 0;
        for (UserPref p : prefs) {
            ContentValues cv = new ContentValues();
            cv.put("upqid", p.upqid);
            cv.put("uid", p.uid);
            cv.put("answered_on_ms", p.answered_on);
            cv.put("val", p.val);
            cv.put("uploaded", 0);

            db.insert("user_pref_ans", null, cv);
            count++;
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertPref(UserPref pref, boolean isUploaded) {

        ContentValues cv = new ContentValues();
        cv.put("upqid", pref.upqid);
        cv.put("uid", pref.uid);
        cv.put("answered_on_ms", pref.answered_on);
        cv.put("val", pref.val);

        if (isUploaded) {
            cv.put("uploaded", 1);
        } else {
            cv.put("uploaded", 0);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = db.insert("user_pref_ans", null, cv);
        db.close();
        return result;
    }

    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);

        // A null where clause flags every row of every user as uploaded.
        db.update("user_pref_ans", cv, null, null);
        db.close();
    }

    public void addDefaultPrefs() {
        List<UserPref> prefs = new ArrayList<>();
        int uid = app.getUserId();
        // Defaults to 0 when this preference has never been stored.
        int pref_no = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).getInt("digestive assistant fact number", 0);

        // The offsets +1, +2 and +3 keep the three answered_on_ms values apart, which matters
        // because that timestamp is what recordUpdate matches on and what the edit queue stores as
        // answered_ms_key.
        prefs.add(new UserPref(1, uid, System.currentTimeMillis() + 1, "t"));
        prefs.add(new UserPref(2, uid, System.currentTimeMillis() + 2, Locale.getDefault().getLanguage()));//app language
        prefs.add(new UserPref(3, uid, System.currentTimeMillis() + 3, String.valueOf(pref_no)));
        savePendingPrefs(prefs);
        // Posts the three new rows together with any other pending ones, with no callback.
        uploadPrefs(null);
    }

    /**
     * answered_ms_key must be the answered_on_ms the row currently has; the row matching it and
     * pref.upqid receives the new timestamp and value, while the queued entry records the old key
     * beside the new value. uid is written only to the queue, and the update itself matches rows
     * of any uid.
     */
    public void recordUpdate(int uid, long answered_ms_key, UserPref pref) {
        SQLiteDatabase readableDatabase = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("answered_on_ms", pref.answered_on);
        cv.put("upqid", pref.upqid);
        cv.put("val", pref.val);

        //update the user_pref_ans record
        String where = String.format("%s = ? AND %s = ?", "upqid", "answered_on_ms");
        String[] whereArgs = new String[]{String.valueOf(pref.upqid), String.valueOf(answered_ms_key)};
        readableDatabase.update("user_pref_ans", cv, where, whereArgs);

        cv = new ContentValues();
        cv.put("uid_key", uid);
        cv.put("answered_ms_key", answered_ms_key);
        cv.put("val", pref.val);
        cv.put("upqid", pref.upqid);

        //insert in the table of updated user prefs
        readableDatabase.insert("updated_user_prefs", null, cv);
        readableDatabase.close();
    }

    public void uploadUpdatedPrefs() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<UpdateUserPref> prefs = getUpdatedPrefs();
        // When the queue is empty, nothing is posted.
        if (prefs.size() == 0) {
            return;
        }

        Gson gson = new Gson();
        String prefsString = gson.toJson(prefs);

        Map<String, String> postParams = new LinkedHashMap<>();
        SharedPreferences toRead = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        postParams.put("script_name", "update_user_prefs.php");
        postParams.put("user_email",               toRead.getString("email", ""));
        postParams.put("user_password",            toRead.getString("pwd",   ""));
        postParams.put("post_data", prefsString);

        // The task receives the same list that was serialized, so on success it deletes the
        // entries that were sent; edits queued after this point stay for a later call.
        new UpdateUserPrefsTask(prefs).execute(postParams);
        db.close();
    }

    public void uploadPrefs(UploadCallback callback) {

        List<UserPref> prefs = getUnuploadedPrefs();
        if (prefs.size() == 0) {
            // With nothing pending, the callback still fires with true, so a caller waiting on it
            // gets an answer.
            if(callback != null) {
                callback.onUploadFinished(true);
            }
            return;
        }

        Gson gson = new Gson();
        String prefsString = gson.toJson(prefs);

        Map<String, String> postParams = new LinkedHashMap<>();
        SharedPreferences toRead = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        postParams.put("script_name", "insert_user_prefs.php");
        postParams.put("user_email",               toRead.getString("email", ""));
        postParams.put("user_password",            toRead.getString("pwd",   ""));
        postParams.put("post_data", prefsString);

        // InsertUserPrefsTask runs asynchronously and is the one that receives the callback.
        new InsertUserPrefsTask(app, callback).execute(postParams);
    }

    /**
     * Posts queued edits and then either clears them from the queue or leaves them for a later
     * uploadUpdatedPrefs, depending on the server's one-letter code.
     */
    private class UpdateUserPrefsTask extends AsyncTask<Map<String, String>, Void, String> {

        private List<UpdateUserPref> updates;

        public UpdateUserPrefsTask(List<UpdateUserPref> updates) {
            this.updates = updates;
        }

        @Override
        protected String doInBackground(Map<String, String>... postData) {
            String doResponse;
            try {
                doResponse = AppUtils.httpPost(postData[0]);
            } catch (IOException e) {
                doResponse = "";//needed so that the execution proceeds
                Log.e("FM", " !!! HTTP POST to update user prefs failed !!!");
            }
            return doResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty string here means the request failed in doInBackground.
            if (response.length() > 0) {

                Gson declaredGson = new Gson();
                JsonResponses.DefaultJSON jsonReturned;
                try {
                    jsonReturned = declaredGson.fromJson(response, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "☻ Invalid JSON from server when updating user pref!");
                    return;
                }

                char responseCode = jsonReturned.code;

                //If server returns {"code" : "H"} the update was stored
                if (responseCode == 'H') {
                    deleteUpdatedPrefs(updates);
                    Log.d("FM", "User Pref updated");
                } else if (responseCode == 'I') {//{"code" : "I"}
                    // On 'I', the entries stay queued and are sent again by the next
                    // uploadUpdatedPrefs.
                    Log.e("FM", "Server response indicates user pref was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating user pref!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating answers, indicates server-side error!");
            }
        }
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

    public void syncAll(SyncCallback callback) {
        // The null check is needed because creating a method reference on a null receiver throws
        // NullPointerException; otherwise onComplete serves as the UploadCallback, and a null
        // callback is simply skipped by uploadPrefs.
        uploadPrefs(callback == null ? null : callback::onComplete);
    }
}
