/*
 * Records meal-log deletions locally and then reports them to a server in the background.
 * deleteMealLog removes the row from meal_logs and leaves a marker row in deleted_meals.
 * syncDeletedMeals later gathers the timestamps of every marker into one JSON array and posts it
 * through a MealLogDeleteTask. When the reply's code is 'H', the whole deleted_meals table is
 * emptied. The cancelled flag is shared with the task: it can stop the post after the delay and
 * silences the blank-response error. The BaseAdapter overrides report an empty list.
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
import com.prirovo.healthcare.DataTypes.MealLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

public class MealLogAdapter2 extends BaseAdapter {

    /**
     * Supplies the database helper in the constructor and the application context that
     * syncDeletedMeals uses for the preference lookup.
     */
    private HostActivity host ;

    private DatabaseHelper dbHelper;
    /**
     * volatile because cancel writes it on the caller's thread while doInBackground reads it on a
     * worker thread.
     */
    private volatile boolean cancelled = false;

    public MealLogAdapter2(HostActivity host)
    {
        this.dbHelper = host.getSession() ;
        this.host = host ;
    }


    /**
     * Has no uid or timestamp filter, so every marker row is removed, not just the ones sent in
     * the last request.
     */
    private void clearDeletedMeals(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        db.execSQL(String.format("DELETE FROM %s",
                "deleted_meals"
        ));
        db.close();
    }

    public void cancel() {
        this.cancelled = true;
    }


    /**
     * Returns the number of meal_logs rows deleted. The marker row is inserted even when that
     * count is 0, so the deletion is still queued for the server.
     */
    public long deleteMealLog(int uid, long logged_ms){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        long rows = db.delete("meal_logs", String.format("%s = ? AND %s = ?", "uid", "m_logged_ms"), new String[]{String.valueOf(uid), String.valueOf(logged_ms)});

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("m_logged_ms", logged_ms);

        db.insert("deleted_meals", null, values);
        db.close();

        return rows;
    }



    /**
     * Only m_logged_ms is read, so uid is not part of post_data. For example, two marker rows
     * become a JSON array of two MealLog objects sent in a single request. If the table is empty,
     * no task is started.
     */
    public void syncDeletedMeals(int delay){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery(String.format("SELECT %s FROM %s", "m_logged_ms", "deleted_meals"), null);

        List<MealLog> logs = new ArrayList<>();

        while (c.moveToNext()) {
            long logged_ms = c.getLong(0);
            logs.add(new MealLog(logged_ms));
        }
        c.close();

        if (logs.size() > 0) {
            String post_data = new Gson().toJson(logs);

            Map<String, String> params = new HashMap<>();

            // Missing email or pwd entries fall back to empty strings and are sent as they are.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getApplicationContext());
            params.put("script_name", "delete_meal_logs.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("post_data", post_data);

            // delay is in milliseconds and is slept on the task's worker thread, not on the
            // caller's.
            MealLogDeleteTask task = new MealLogDeleteTask(delay);
            task.execute(params);
        }

        db.close();
    }


    /**
     * Reporting zero items means any list bound to this adapter never asks getView for a row.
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


    private class MealLogDeleteTask extends AsyncTask<Map<String, String>, Void, String> {


        private int delay ;

        public MealLogDeleteTask(int delayMs){
            super();
            this.delay = delayMs;
        }

        @Override
        protected String doInBackground(Map<String, String>... args) {

            // Starts empty, so a failed post, a cancellation or an interrupt all hand "" to
            // onPostExecute.
            String response = "";
            Map<String, String> params = args[0];

            try {
                if(this.delay > 0)
                    Thread.sleep(this.delay) ;

                // Checked only after the sleep. A cancel during the delay stops the post, but a
                // cancel after the post has started does not.
                if(!cancelled) {
                    response = AppUtils.postRequest(params);
                } else {
                    Log.d("FM", "Delete meal log task cancelled");
                }
            } catch (IOException e1) {
                Log.e("FM", " !!! HTTP POST to delete meal logs failed !!!");
            } catch (InterruptedException e2){
                e2.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The empty-result branch logs only when the task was not cancelled, so a cancelled
            // run stays quiet.
            if(result.length() > 0) {
                JsonResponses.DefaultJSON model;
                try {
                    model = new Gson().fromJson(result, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "\u263b Blank response or Invalid JSON from server when updating meal log, indicates server-side error!");
                    return;
                }

                // Only 'H' clears the markers. Any other code leaves them in place for the next
                // syncDeletedMeals call.
                if (model.code == 'H') {
                    clearDeletedMeals();
                    Log.d("FM", "Meal log deleted");
                } else if (model.code == 'I') {
                    Log.e("FM", "Server response indicates meal log was not updated!");
                } else {
                    Log.e("FM", "\u263b Invalid response from server when updating meal log!");
                }
            } else if(!cancelled) {
                Log.e("FM", "\u263b Blank response or Invalid JSON from server when updating meal log, indicates server-side error!");
            }
        }

    }

}
