/*
 * Removes symptom log entries locally and reports each removal to the server after a delay during
 * which the upload can be called off. markDeleted takes the entry out of symptom_log and stores
 * its uid and time in deleted_symptom_log, the queue of unconfirmed deletions. uploadDeletions
 * starts one SymptomDeleteTask per queued row. A task waits for the delay, skips its POST if
 * cancel has been called on this instance, and clears its queued row only when the server answers
 * with code 'H'. The BaseAdapter overrides expose no items.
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

import androidx.annotation.Nullable;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SymptomLogDeleter extends BaseAdapter
{
    private MainActivity activity;
    private DatabaseHelper dbHelper;
    /**
     * One flag for all tasks from this instance. cancel sets it and nothing clears it.
     */
    private boolean cancelled = false;
    
    public SymptomLogDeleter(MainActivity activity)
    {
        dbHelper = activity.getSession();
        this.activity = activity;
    }
    
    
    /**
     * Runs from onPostExecute on the main thread once the server confirms a deletion, so the row
     * is not uploaded again.
     */
    private void deleteFromDeletedLog(int uid, long loggedMs)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
            "deleted_symptom_log", "uid", uid, "sy_logged_ms", loggedMs);
        db.execSQL(query);
        db.close();
    }


    /**
     * Only tasks still in their delay see this. A POST already under way is not stopped.
     */
    public void cancel()
    {
        cancelled = true;
    }
    
    
    /**
     * Both steps use the same uid and sy_logged_ms pair. That pair later identifies the request
     * and the queued row to clear.
     */
    public void markDeleted(int uid, long loggedMs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = String.format("%s = ? AND %s = ?",  "uid", "sy_logged_ms");
        db.delete("symptom_log", where, new String[] { String.valueOf(uid), String.valueOf(loggedMs) });
        
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("sy_logged_ms", loggedMs);
        db.insert("deleted_symptom_log", null, cv);
        db.close();
    }
    
    
    /**
     * Reads every queued row, so deletions left over from earlier failed or cancelled uploads are
     * sent again along with the new one.
     */
    public void uploadDeletions(int delay)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = String.format("SELECT %s, %s FROM %s", "sy_logged_ms", "uid", "deleted_symptom_log");
        Cursor cursor = db.rawQuery(query, null);
        
        while (cursor.moveToNext())
        {
            long createdOnMs = cursor.getLong(0);
            int uid = cursor.getInt(1);
            
            // Unlike period deletions, the body is one JSON object whose created_on field holds
            // the time as a string.
            Map<String, String> entry = new HashMap<>();
            entry.put("created_on", String.valueOf(createdOnMs));
            String jsonData = new Gson().toJson(entry);
            
            Map<String, String> queryData = new HashMap<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            queryData.put("script_name", "delete_symptom_entry.php");
            queryData.put("user_email", prefs.getString("email", ""));
            queryData.put("user_password", prefs.getString("pwd", ""));
            queryData.put("post_data", jsonData);
            
            SymptomDeleteTask sdt = new SymptomDeleteTask(uid, createdOnMs, delay);
            // Tasks started with execute run one after another on AsyncTask's serial executor, so
            // with several queued rows each task waits its full delay in turn.
            sdt.execute(queryData);
        }

        cursor.close();
        db.close();
    }
    
    
    
    
    private class SymptomDeleteTask extends AsyncTask<Map<String, String>, Void, String>
    {
        private long loggedOnMs;
        private int uid;
        private int delayMs;
        
        
        public SymptomDeleteTask(int uid, long loggedOnMs, int delayMs)
        {
            this.loggedOnMs = loggedOnMs;
            this.uid = uid;
            this.delayMs = delayMs;
        }


        @Override
        protected String doInBackground(Map<String, String>[] data)
        {
            Map<String, String> dataMap = data[0];
            String response = "";
    
            try
            {
                if (delayMs > 0)
                {
                    Thread.sleep(delayMs);
                }
    
                if (cancelled)
                {
                    Log.d("FM", "Delete symptom log task cancelled");
                }
                else
                {
                    response = AppUtils.httpPost(dataMap);
                }
            }
    
            catch (IOException x_x)
            {
                Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            // Empty when cancelled, interrupted or when the POST threw IOException.
            return response;
        }
        
        
        @Override
        protected void onPostExecute(String result)
        {
            // remove from deleted symptom log table & log result
    
            if (result.length() > 0)
            {
                Gson gson = new Gson();
                JsonResponses.DefaultJSON json;
                try
                {
                    // A syntax error sets json to null, which is logged without touching the
                    // queue.
                    json = gson.fromJson(result, JsonResponses.DefaultJSON.class);
                }
                catch (JsonSyntaxException e)
                {
                    json = null;
                }
                if (json == null)
                {
                    Log.e("FM", "\u263B Invalid JSON from server when updating symptom log!");
                    return;
                }
    
                // Only 'H' clears the queued row. 'I' or any other code leaves it for the next
                // uploadDeletions call.
                switch (json.code)
                {
                    case 'H':
                    {
                        deleteFromDeletedLog(uid, loggedOnMs);
                        Log.d("FM", "Symptom log deleted");
                    }
                    break;
        
                    case 'I':
                    {
                        Log.e("FM", "Server response indicates symptom log was not updated!");
                    }
                    break;
        
                    default:
                    {
                        Log.e("FM", "\u263B Invalid response from server when updating symptom log!");
                    }
                }
            }
            else if (!cancelled) // cancelled prematurely, skip the check
            {
                // An empty result after cancel is expected and not logged. Otherwise the POST
                // failed or returned nothing.
                Log.e("FM", "\u263B Blank response or Invalid JSON from server when updating symptom log, indicates server-side error!");
            }
        }
    }


    /**
     * With zero items, an AdapterView using this adapter never calls getView.
     */
    @Override
    public int getCount()
    {
        return 0;
    }


    @Nullable
    @Override
    public Object getItem(int i)
    {
        return null;
    }


    @Override
    public long getItemId(int i)
    {
        return 0;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        return null;
    }
}
