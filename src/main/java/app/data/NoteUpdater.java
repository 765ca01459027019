/*
 * Saves note edits locally and syncs them to the server. updateNote overwrites the text and
 * pertains_to of the notes row matched by uid and created_on, then appends a row to the
 * updated_note queue. commit reads every queued row and starts one UpdateNoteTask for each,
 * posting a JSON list that holds that single edit. Only a server code of 'H' removes queued rows.
 * Any other outcome leaves the row in place to be sent again by the next commit.
 */
package app.data;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.Note;
import com.prirovo.healthcare.DataTypes.UpdateNote;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;
import data.DatabaseHelper;

/**
 * Edits a saved note. The row keeps its created_on key; its text and pertains_to change, and the
 * edit is queued in updated_note until the server has stored it.
 */
public class NoteUpdater {
    private HostActivity host;
    private DatabaseHelper dbHelper;

    public NoteUpdater(HostActivity host) {
        this.host = host;
        // All database access in this class goes through the helper from the host session. Each
        // method opens and closes its own database.
        this.dbHelper = host.getSession();
    }

    public void updateNote(int uid, long createdOnKey, Note note) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues vals = new ContentValues();
        vals.put("pertains_to", note.pertains_to);
        vals.put("text", note.text);
        // Matches on both uid and created_on, so a key that matches no row updates nothing, but
        // the edit is still queued below.
        db.update("notes", vals, "uid = ? AND created_on = ?",
                new String[]{String.valueOf(uid), String.valueOf(createdOnKey)});

        ContentValues queued = new ContentValues();
        queued.put("uid", uid);
        queued.put("note_logged_ms_key", createdOnKey);
        queued.put("note_pertains_to_ms", note.pertains_to);
        queued.put("updated_text", note.text);
        // Every call adds a new queue row, so two edits of one note before a commit are sent as
        // two requests.
        db.insert("updated_note", null, queued);

        db.close();
    }

    /**
     * Sends every queued note edit, one request each.
     */
    public void commit() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT uid, note_logged_ms_key, note_pertains_to_ms, updated_text FROM updated_note", null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext());
        while (c.moveToNext()) {
            int uid = c.getInt(0);
            long key = c.getLong(1);
            List<UpdateNote> l = new ArrayList<>();
            // The UpdateNote fields are the created_on key, the pertains_to time and the new text,
            // all sent as strings.
            l.add(new UpdateNote(String.valueOf(key), String.valueOf(c.getLong(2)), c.getString(3)));

            Map<String, String> pairs = new LinkedHashMap<>();
            pairs.put("script_name", "update_notes.php");
            // Credentials come from default preferences under "email" and "pwd", and an empty
            // string is sent when either is missing.
            pairs.put("user_email", sp.getString("email", ""));
            pairs.put("user_password", sp.getString("pwd", ""));
            pairs.put("post_data", new Gson().toJson(l));
            new UpdateNoteTask(uid, key).execute(pairs);
        }
        c.close();
        // The database can be closed here because each task later opens its own database in
        // deleteQueued.
        db.close();
    }

    private void deleteQueued(int uid, long key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes every queue row with this uid and key, not only the one this task sent.
        db.delete("updated_note", "uid = ? AND note_logged_ms_key = ?",
                new String[]{String.valueOf(uid), String.valueOf(key)});
        db.close();
    }

    private class UpdateNoteTask extends AsyncTask<Map<String, String>, Void, String> {
        private int uid;
        private long key;

        UpdateNoteTask(int uid, long key) {
            this.uid = uid;
            this.key = key;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            String result = "";
            try {
                // On an IOException the result stays "", which onPostExecute treats as a blank
                // response.
                result = AppUtils.postData(params[0]);
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to update note failed !!!");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String msg) {
            // msg is never null here, since doInBackground starts from "" and replaces it only
            // with the post result.
            if (msg.length() > 0) {
                JsonResponses.DefaultJSON response = null;
                try {
                    response = new Gson().fromJson(msg, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "☻ Invalid JSON from server when updating note!");
                }
                // 'H': the update was stored, 'I': the server did not store it
                if (response == null) {
                    Log.e("FM", "☻ Invalid response from server when updating note!");
                } else if (response.code == 'H') {
                    deleteQueued(uid, key);
                    Log.d("FM", "Note updated");
                } else if (response.code == 'I') {
                    Log.e("FM", "Server response indicates note was not updated!");
                } else {
                    Log.e("FM", "☻ Invalid response from server when updating note!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating note, indicates server-side error!");
            }
        }
    }
}
