/*
 * Records note deletions locally and sends each one to a server separately. deleteNote removes the
 * row from notes and inserts a marker row in deleted_note. syncDeletedNotes starts one
 * NoteDeleteTask per marker. Each task carries its own uid and timestamp, so an 'H' reply removes
 * only its matching marker through removeDeletedNote. A shared volatile cancelled flag can stop
 * posts that have not yet started and silences the blank-response error. The BaseAdapter overrides
 * report an empty list.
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
import com.prirovo.healthcare.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NoteDeleteAdapter extends BaseAdapter {

    /**
     * Supplies the database helper and the application context used when reading the stored email
     * and pwd.
     */
    private MainActivity activity;

    private DatabaseHelper dbHelper;
    /**
     * Written by cancel on the caller's thread and read by each task's worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled = false;

    public NoteDeleteAdapter(MainActivity mainActivity)
    {
        this.dbHelper = mainActivity.getSession();
        this.activity = mainActivity;
    }

    /**
     * Deletes only the marker whose uid and note_created_on_ms both match. The values are
     * formatted into the SQL text as numbers.
     */
    private void removeDeletedNote(int uid, long created_on){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        db.execSQL(String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
                "deleted_note",
                "uid", uid,
                "note_created_on_ms", created_on
        ));

        db.close();
    }


    public void cancel() {
        this.cancelled = true;
    }

    /**
     * The marker row is inserted whether or not a notes row matched, so the server request is
     * queued either way.
     */
    public void deleteNote(int uid, long created_on){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        db.delete(
            "notes",
            String.format("%s = ? AND %s = ?",
                "uid",
                "created_on"
            ),
            new String[]{
                String.valueOf(uid),
                String.valueOf(created_on)
            }
        );

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("note_created_on_ms", created_on);

        db.insert("deleted_note", null, values);

        db.close();
    }


    /**
     * Starts one task per marker row. Three markers give three separate requests, each sleeping
     * the same delay before posting.
     */
    public void syncDeletedNotes(int delay){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery(String.format("SELECT %s, %s FROM %s",
                "note_created_on_ms",
                "uid",
                "deleted_note"
            ), null
        );

        while(c.moveToNext()) {
            // Column indexes follow the SELECT order: index 0 is note_created_on_ms and index 1 is
            // uid.
            long created_on = c.getLong(0);
            int uid = c.getInt(1);

            // post_data holds only the timestamp, as a string value. For example, 1234 becomes
            // {"created_on":"1234"}, and uid is not sent.
            HashMap<String, String> map = new HashMap<>();
            map.put("created_on", String.valueOf(created_on));

            String post_data = new Gson().toJson(map);

            Map<String, String> params = new HashMap<>();

            // Reread on every loop pass, so each request uses the values stored at the moment it
            // is built.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());

            params.put("script_name", "delete_note_entry.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("post_data", post_data);

            NoteDeleteTask task = new NoteDeleteTask(uid, created_on, delay);
            task.execute(params);
            
        }

        // Closed only after all tasks have been started. The tasks use their own copied fields,
        // not the cursor.
        c.close();
        db.close();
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
     * Keeps uid and created_on so that a successful reply can find and remove the exact marker row
     * it was sent for.
     */
    private class NoteDeleteTask extends AsyncTask<Map<String, String>, Void, String> {


        private long created_on;
        private int uid;
        private int delay ;

        public NoteDeleteTask(int uid, long created_on, int delay){
            super();
            this.created_on = created_on;
            this.uid = uid;
            this.delay = delay;
        }

        @Override
        protected String doInBackground(Map<String, String>... args) {

            // Stays "" on cancellation, IOException or interrupt, and onPostExecute treats "" as
            // no reply.
            String response = "";
            Map<String, String> params = args[0];

            try {
                if(this.delay > 0)
                    Thread.sleep(this.delay) ;

                // Cancellation is checked after the sleep, so cancel still prevents a post that is
                // waiting out its delay.
                if(!cancelled) {
                    response = AppUtils.postRequest(params);
                } else {
                    Log.d("FM", "Delete note task cancelled");
                }
            } catch (IOException e1) {
                Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
            } catch (InterruptedException e2){
                e2.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result is logged as an error only when the task was not cancelled.
            if(result.length() > 0) {
                JsonResponses.DefaultJSON model;
                try {
                    model = new Gson().fromJson(result, JsonResponses.DefaultJSON.class);
                } catch (JsonSyntaxException e) {
                    Log.e("FM", "\u263b Blank response or Invalid JSON from server when updating note log, indicates server-side error!");
                    return;
                }
                // On any code other than 'H', the marker stays, so the next syncDeletedNotes sends
                // it again.
                if (model.code == 'H') {
                    removeDeletedNote(this.uid, this.created_on);

                    Log.d("FM", "Note deleted");
                } else if (model.code == 'I') {
                    Log.e("FM", "Server response indicates note log was not updated!");
                } else {
                    Log.e("FM", "\u263b Invalid response from server when updating note log!");
                }
            } else if(!cancelled) {
                Log.e("FM", "\u263b Blank response or Invalid JSON from server when updating note log, indicates server-side error!");
            }
        }

    }

}
