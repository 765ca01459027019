/*
 * Keeps plan progress and plan state rows in local SQLite, syncs them with a server, and derives a
 * "Plan active" preference from them. Each row carries an uploaded flag, and state rows also carry
 * update_uploaded. uploadAllPlanData posts rows with uploaded = 0, and uploadPlanStates posts
 * state rows with update_uploaded = 0. Each upload runs on an AsyncTask and sets the flags to 1 on
 * the rows it sent, but only when the server's response code is 'G'. The "latest plan" is the
 * progress row with the highest active_on_ms, and its state row is found by matching
 * started_on_ms. Every database method opens the database from the helper and closes it before
 * returning.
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

import app.notification.NotificationScheduler;
import app.notification.ScheduledNotification;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;
import app.ui2.ReminderArrayMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public
class PlanDataStore
      extends BaseAdapter
{
    /**
     * Taken from host.getSession(); every query and write below opens a database from it.
     */
    private DatabaseHelper databaseHelper;
    private HostActivity         host;


    public
    PlanDataStore(HostActivity host)
    {
        this.databaseHelper = host.getSession();
        this.host = host;
    }

    //==============  plan progress operations  ============

    private
    List<PlanProgress> getUnuploadedProgress()
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // Selects progress rows not yet sent by uploadAllPlanData. The column order 0–3 must match
        // the PlanProgress constructor arguments read below.
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                                   "uid",
                                   "started_on_ms",
                                   "active_on_ms",
                                   "progress_count",
                                   "plan_progress",
                                   "uploaded",
                                   0);
        Cursor cursor = db.rawQuery(sql, null);

        List<PlanProgress> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new PlanProgress(cursor.getInt(0),
                                       cursor.getLong(1),
                                       cursor.getLong(2),
                                       cursor.getInt(3)));
        }
        cursor.close();
        db.close();
        return items;
    }

    private
    List<PlanState> getUnuploadedStates()
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // Selects state rows not yet sent by the insert upload. is_paused and is_completed are
        // stored as integers, and only 1 is read back as true.
        String sql = String.format("SELECT %s, %s, %s, %s , %s FROM %s WHERE %s = %s",
                                   "uid",
                                   "started_on_ms",
                                   "state_changed_on_ms",
                                   "is_paused",
                                   "is_completed",
                                   "plan_state",
                                   "uploaded",
                                   0);
        Cursor cursor = db.rawQuery(sql, null);

        List<PlanState> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            PlanState item;
            item = new PlanState(cursor.getInt(0),
                                 cursor.getLong(1),
                                 cursor.getLong(2),
                                 cursor.getInt(3) == 1,
                                 cursor.getInt(4) == 1);
            items.add(item);
        }
        cursor.close();
        db.close();
        return items;
    }

    private
    List<PlanState> getPendingUpdateStates()
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // Selects state rows whose latest change has not been confirmed by the server. These are
        // rows set to update_uploaded = 0 by updateStateByStartedOn or resetPlan.
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s"
                                         + "  WHERE %s = %s ",
                                   "uid",
                                   "started_on_ms",
                                   "state_changed_on_ms",
                                   "is_paused",
                                   "is_completed",
                                   "plan_state",
                                   "update_uploaded",
                                   0);
        Cursor cursor = db.rawQuery(sql, null);

        List<PlanState> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            PlanState item;
            item = new PlanState(cursor.getInt(0),
                                 cursor.getLong(1),
                                 cursor.getLong(2),
                                 cursor.getInt(3) == 1,
                                 cursor.getInt(4) == 1);
            items.add(item);
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Builds one JSON object per state, writing the booleans as "t" or "f" strings. For example, a
     * paused, unfinished plan gives is_paused "t" and is_completed "f".
     */
    private static
    JsonElement buildStateJson(PlanState planState,
                       Type type,
                       JsonSerializationContext context)
    {
        JsonObject b = new JsonObject();
        b.addProperty("uid", planState.uid);
        b.addProperty("started_on", planState.started_on);
        b.addProperty("state_changed_on", planState.state_changed_on);
        b.addProperty("is_paused", planState.is_paused ? "t" : "f");
        b.addProperty("is_completed", !planState.is_completed ? "f" : "t");
        return b;
    }

    /**
     * Produces the same fields and encoding as buildStateJson; this one is registered for the
     * insert upload in uploadAllPlanData.
     */
    private static
    JsonElement buildStateJsonForInsert(PlanState planState,
                                Type type,
                                JsonSerializationContext context)
    {
        JsonObject b = new JsonObject();
        b.addProperty("uid", planState.uid);
        b.addProperty("started_on", planState.started_on);
        b.addProperty("state_changed_on", planState.state_changed_on);
        b.addProperty("is_paused", planState.is_paused ? "t" : "f");
        b.addProperty("is_completed", !planState.is_completed ? "f" : "t");

        return b;
    }

    /**
     * Sets uploaded = 1 on every progress and state row, not just on rows that were actually sent.
     */
    private
    void markAllUploaded()
    {
        markProgressUploaded();
        markStatesUploaded();
    }

    private
    void markStatesPendingUpdate2()
    {
        markStatesPendingUpdate();
    }

    /**
     * Rows are matched on the exact values that were sent rather than on a row id. A row changed
     * again after its upload was built no longer matches, so it keeps update_uploaded = 0 and goes
     * out with the next uploadPlanStates. The booleans are compared as "1" and "0" because that is
     * how they are stored.
     */
    private
    void markStatesUpdateUploaded(List<PlanState> states)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("update_uploaded", 1);
        for (PlanState s : states) {
            db.update("plan_state",
                      values,
                      "started_on_ms = ? AND state_changed_on_ms = ? AND is_paused = ? AND is_completed = ?",
                      new String[]{String.valueOf(s.started_on),
                                   String.valueOf(s.state_changed_on),
                                   s.is_paused ? "1" : "0",
                                   s.is_completed ? "1" : "0"});
        }
        db.close();
    }

    /**
     * Progress rows are matched on all three sent values. State rows are matched only on
     * started_on_ms, so every state row sharing that start time is marked uploaded.
     */
    private
    void markSentDataUploaded(List<PlanProgress> progresses, List<PlanState> states)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        for (PlanProgress p : progresses) {
            db.update("plan_progress",
                      values,
                      "started_on_ms = ? AND active_on_ms = ? AND progress_count = ?",
                      new String[]{String.valueOf(p.started_on),
                                   String.valueOf(p.active_on),
                                   String.valueOf(p.progress_count)});
        }
        for (PlanState s : states) {
            db.update("plan_state",
                      values,
                      String.format("%s = ?", "started_on_ms"),
                      new String[]{String.valueOf(s.started_on)});
        }
        db.close();
    }

    public
    void updatePlanActiveFlag()
    {

        // The preference becomes true only when the newest progress row has a state row that is
        // neither paused nor completed. No progress rows, or no matching state row, both give
        // false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext());
        //get all local plan progress data
        List<PlanProgress> allProgress = getAllProgress();
        // getAllProgress returns an empty list rather than null when the table is empty; the empty
        // check covers that case.
        if (allProgress == null || allProgress.size() == 0) {
            sharedPref.edit().putBoolean("Plan active", false).apply();
        } else {
            //get the latest plan state
            PlanProgress latestProgress = allProgress.get(0);
            PlanState latestState = getStateByStartedOn(latestProgress.started_on);
            if (latestState == null) {
                sharedPref.edit().putBoolean("Plan active", false).apply();
            } else {
                if (!latestState.is_paused && !latestState.is_completed) {
                    sharedPref.edit().putBoolean("Plan active", true).apply();
                } else sharedPref.edit().putBoolean("Plan active", false).apply();
            }
        }
    }

    //=====================  plan progress  =============

    public
    List<PlanProgress> getAllProgress()
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // The descending sort on active_on_ms is what lets callers treat element 0 as the current
        // plan.
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s"
                                         + " ORDER BY %s DESC",
                                   "uid",
                                   "started_on_ms",
                                   "active_on_ms",
                                   "progress_count",
                                   "plan_progress",
                                   "active_on_ms");
        Cursor cursor = db.rawQuery(sql, null);

        List<PlanProgress> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new PlanProgress(cursor.getInt(0),
                                       cursor.getLong(1),
                                       cursor.getLong(2),
                                       cursor.getInt(3)));
        }
        cursor.close();
        db.close();
        return items;
    }


    //=====================  plan state  ================

    public
    PlanState getStateByStartedOn(long started_on)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // started_on is formatted into the SQL as a plain number. The loop below keeps overwriting
        // item, so if several rows share the start time the last one read is returned, and null is
        // returned when none match.
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s "
                                         + "WHERE %s = %s ",
                                   "uid",
                                   "started_on_ms",
                                   "state_changed_on_ms",
                                   "is_paused",
                                   "is_completed",
                                   "plan_state",
                                   "started_on_ms",
                                   started_on);
        Cursor cursor = db.rawQuery(sql, null);
        PlanState item = null;
        while (cursor.moveToNext()) {
            item = new PlanState(cursor.getInt(0),
                                 cursor.getLong(1),
                                 cursor.getLong(2),
                                 cursor.getInt(3) == 1,
                                 cursor.getInt(4) == 1);
        }
        cursor.close();
        db.close();
        return item;
    }

    public
    PlanProgress getLatestProgressByCount(int count)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // Descending by active_on_ms with LIMIT 1 yields the most recent row having exactly this
        // progress_count, or null if none exists.
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s"
                                         + " WHERE %s = %s"
                                         + " ORDER BY %s DESC LIMIT 1 ",
                                   "uid",
                                   "started_on_ms",
                                   "active_on_ms",
                                   "progress_count",
                                   "plan_progress",
                                   "progress_count",
                                   count,
                                   "active_on_ms");
        Cursor cursor = db.rawQuery(sql, null);

        PlanProgress item = null;
        while (cursor.moveToNext()) {
            item = new PlanProgress(cursor.getInt(0),
                                    cursor.getLong(1),
                                    cursor.getLong(2),
                                    cursor.getInt(3));
        }
        cursor.close();
        db.close();
        return item;
    }

    public
    long insertProgress(PlanProgress data, boolean doHeavyLifting)
    {
        ContentValues values = new ContentValues();
        values.put("uid", data.uid);
        values.put("started_on_ms", data.started_on);
        values.put("active_on_ms", data.active_on);
        values.put("progress_count", data.progress_count);
        // Stored with uploaded = 0, so the next uploadAllPlanData sends the row.
        values.put("uploaded", 0);

        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        // Inserting Row
        long id = db.insert("plan_progress",
                            null,
                            values);

        db.close();
        // Notifications are rescheduled after every progress insert. The returned id is the new
        // row id, or -1 if SQLite rejected the row.
        NotificationScheduler.refreshNotifications(this.host);

        return id;
    }

    //==================== plan state operations  ==========
    public
    long insertState(PlanState data, boolean doHeavyLifting)
    {
        ContentValues values = new ContentValues();
        values.put("uid", data.uid);
        values.put("started_on_ms", data.started_on);
        values.put("state_changed_on_ms", data.state_changed_on);
        // SQLite stores the booleans as 1 or 0, which the readers above compare with == 1.
        values.put("is_paused", data.is_paused);
        values.put("is_completed", data.is_completed);
        // uploaded = 0 queues the new row for the insert upload. update_uploaded = 1 keeps
        // uploadPlanStates from also sending it as an update, since the insert already carries its
        // current values.
        values.put("uploaded", 0);
        values.put("update_uploaded", 1);

        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        // Inserting Row
        long id = db.insert("plan_state",
                            null,
                            values);

        db.close();

        return id;
    }

    /**
     * Writes both lists inside one transaction with uploaded and update_uploaded both set to 1, so
     * neither upload path sends these rows again. The return counts insert calls, not successful
     * rows. For example, three progress items and two states return 5 even if an insert returned
     * -1.
     */
    public
    int insertProgressAndStates(List<PlanProgress> allProgress, List<PlanState> allStates)
    {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

        db.beginTransaction();
        int count = 0;
        ContentValues pvalues;
        for (PlanProgress p : allProgress) {
            pvalues = new ContentValues();
            pvalues.put("uid", p.uid);
            pvalues.put("started_on_ms", p.started_on);
            pvalues.put("active_on_ms", p.active_on);
            pvalues.put("progress_count", p.progress_count);
            pvalues.put("uploaded", 1);

            // Inserting Row
            db.insert("plan_progress",
                      null,
                      pvalues);

            count++;
        }

        ContentValues svalues;
        for (PlanState s : allStates) {
            svalues = new ContentValues();
            // State rows take their uid from host.getUserId() rather than from the PlanState
            // object.
            svalues.put("uid", host.getUserId());
            svalues.put("started_on_ms", s.started_on);
            svalues.put("state_changed_on_ms", s.state_changed_on);
            svalues.put("is_paused", s.is_paused);
            svalues.put("is_completed", s.is_completed);
            svalues.put("uploaded", 1);
            svalues.put("update_uploaded", 1);

            // Inserting Row
            db.insert("plan_state",
                      null,
                      svalues);

            count++;
        }
        // Marking the transaction successful before endTransaction is what commits the inserts;
        // without that call they would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        NotificationScheduler.refreshNotifications(this.host);
        return count;
    }

    /**
     * Sets update_uploaded = 1 on every state row. That empties what getPendingUpdateStates
     * returns, so uploadPlanStates will send nothing until a later change resets a row to 0.
     */
    public
    void markStatesPendingUpdate()
    {
        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("update_uploaded", 1);
        db.update("plan_state",
                  values,
                  null,
                  null);
        db.close();
    }

    //===================  updates  ==============================

    public
    void updatePlanActiveFlagWithDialog()
    {

        // Follows the same rule as updatePlanActiveFlag, and in the active case also records "seen
        // the discovery plan dialog" as true.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext());
        //get all local plan progress data
        List<PlanProgress> allProgress = getAllProgress();
        if (allProgress == null || allProgress.size() == 0) {
            sharedPref.edit().putBoolean("Plan active", false).apply();
        } else {
            //get the latest plan state
            PlanProgress latestProgress = allProgress.get(0);
            PlanState latestState = getStateByStartedOn(latestProgress.started_on);
            if (latestState == null) {
                sharedPref.edit().putBoolean("Plan active", false).apply();
            } else {
                if (!latestState.is_paused && !latestState.is_completed) {
                    sharedPref.edit().putBoolean("Plan active", true).apply();
                    sharedPref.edit().putBoolean("seen the discovery plan dialog", true).apply();
                } else sharedPref.edit().putBoolean("Plan active", false).apply();
            }
        }
    }

    /**
     * Marks the latest Plan as completed, uploads the change and
     * clears the Plan reminders and scheduled notifications
     */
    public
    void resetPlan()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext());
        //get all local plan progress data
        List<PlanProgress> allProgress = getAllProgress();
        if (allProgress == null || allProgress.size() == 0) {
            sharedPref.edit().putBoolean("Plan active", false).apply();
        } else {
            //get the latest plan state
            PlanProgress latestProgress = allProgress.get(0);
            PlanState latestState = getStateByStartedOn(latestProgress.started_on);
            // Marks the latest plan's state row completed and sets update_uploaded = 0, so the
            // uploadPlanStates call below includes it.
            if (latestState != null) {
                SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
                String sql = String.format("UPDATE %s SET "
                                                 + " %s = %s, %s = %s"
                                                 + " WHERE %s = %s",
                                           "plan_state",
                                           "is_completed",
                                           1,
                                           "update_uploaded",
                                           0,
                                           "started_on_ms",
                                           latestState.started_on);
                db.execSQL(sql);
            }
            // "Plan active" is cleared even when no state row was found for the newest progress.
            sharedPref.edit().putBoolean("Plan active", false).apply();

            // Sends every state row with update_uploaded = 0, not just the one changed above. On a
            // 'G' response those rows are flagged as confirmed.
            uploadPlanStates();
            // Each known reminder setting is overwritten with "-1", and reminder 18 gets the same
            // value below.
            for (int reminderId : ReminderArrayMap.reminderIds) {
                AppUtils.saveReminderSetting(this.host,
                                             reminderId,
                                             "-1");
            }
            AppUtils.saveReminderSetting(this.host,
                                         18,
                                         "-1");
            // Cancel the scheduled Plan notifications
            NotificationAdapter na = new NotificationAdapter(this.databaseHelper.context);
            List<Integer> ids = na.getIdsByType(NotificationType.SIX_WDP_BASELINE);
            ids.addAll(na.getIdsByType(NotificationType.SIX_WDP_RESET));
            ids.addAll(na.getIdsByType(NotificationType.SIX_WDP_DISCOVERY));
            for (Integer i : ids) {
                ScheduledNotification.cancel(this.databaseHelper.context, i);
            }
        }
    }

    public
    void markProgressUploaded()
    {
        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        // Whole-table update with no WHERE clause: every progress row is flagged uploaded.
        db.update("plan_progress",
                  values,
                  null,
                  null);
        db.close();
    }

    public
    void markStatesUploaded()
    {
        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        // Whole-table update with no WHERE clause: every state row is flagged uploaded.
        db.update("plan_state",
                  values,
                  null,
                  null);
        db.close();
    }

    public
    void updateStateByStartedOn(PlanState s)
    {
        SQLiteDatabase db = this.databaseHelper
              .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("state_changed_on_ms", s.state_changed_on);
        values.put("is_paused", s.is_paused);
        values.put("is_completed", s.is_completed);
        // update_uploaded = 0 queues the change for uploadPlanStates. The uploaded flag is left as
        // it was, and the row is matched only by started_on_ms.
        values.put("update_uploaded", 0);

        // update row
        db.update("plan_state",
                  values,
                  String.format("%s = ?", "started_on_ms"),
                  new String[]{String.valueOf(s.started_on)});
        db.close();
    }

    /**
     * Holds the exact states that were posted, so a successful response marks only those rows.
     */
    private
    class UpdatePlanStateTask
          extends AsyncTask<Map<String, String>, Void, String>
    {
        private List<PlanState> states;

        public
        UpdatePlanStateTask(List<PlanState> states)
        {
            this.states = states;
        }

        @Override
        protected
        String doInBackground(Map<String, String>... params)
        {
            // An IOException leaves the empty string, which onPostExecute logs as a blank
            // response.
            String responseJson = "";
            try {
                responseJson = AppUtils.postToServer(params[0]);
            } catch (IOException ex) {
                Log.e("FM",
                      " !!! HTTP POST to update plan state failed !!!");
            }
            return responseJson;
        }


        @Override
        protected
        void onPostExecute(String json)
        {
            // A non-empty reply is parsed as DefaultJSON. Only code 'G' marks the states, while
            // 'I', any other code, or unparsable JSON just log and leave the rows pending for a
            // later upload.
            if (json.length() > 0) {
                JsonResponses.DefaultJSON response = null;
                try {
                    response = new Gson().fromJson(json,
                                                   JsonResponses.DefaultJSON.class);
                } catch (JsonParseException ex) {
                    response = null;
                }

                if (response == null) {
                    Log.e("FM",
                          "☻ Invalid JSON from server when updating plan state!");
                } else if (response.code == 'G') {
                    // Runs in onPostExecute after the request, so rows changed in the meantime
                    // fail the value match in markStatesUpdateUploaded and stay pending.
                    PlanDataStore.this.markStatesUpdateUploaded(this.states);
                    Log.d("FM", "Plan state updated");

                } else if (response.code == 'I') {
                    Log.e("FM",
                          "Server response indicates plan state was not updated!");
                } else {
                    Log.e("FM",
                          "☻ Invalid response from server when updating plan state!");
                }
            } else {
                Log.e("FM",
                      "☻ Blank response or Invalid JSON from server when updating plan state, indicates server-side error!");
            }
        }


    }

    public
    void uploadPlanStates()
    {
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        List<PlanState> updates = getPendingUpdateStates();
        // Nothing is posted when no state rows are pending.
        if (updates.size() == 0) return;

        // custom serializer for PlanState
        JsonSerializer<PlanState> jsonBuilder = (src, typeOfSrc, context) -> PlanDataStore.buildStateJson(src,
                                                                                               typeOfSrc,
                                                                                               context);

        // Serializes the list as a JSON array of objects built by buildStateJson. For example, one
        // pending row gives a single-element array with "t"/"f" flags.
        String sData = new GsonBuilder().serializeNulls()
                                        .registerTypeAdapter(PlanState.class,
                                                             jsonBuilder)
                                        .create()
                                        .toJson(updates);

        // LinkedHashMap keeps the post fields in the order they are put.
        Map<String, String> postData = new LinkedHashMap<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext());

        postData.put("script_name",
                     "update_plan_progress.php");
        // Account email and password come from the default shared preferences; a missing entry is
        // sent as an empty string.
        postData.put("user_email",
                     sharedPref.getString("email",
                                          ""));
        postData.put("user_password",
                     sharedPref.getString("pwd",
                                          ""));

        postData.put("plan_state",
                     sData);
        // The task gets the same list that was serialized, so success marks exactly what the
        // server received.
        UpdatePlanStateTask uploadTask = new UpdatePlanStateTask(updates);
        uploadTask.execute(postData);

        db.close();
    }

    /**
     * Holds the progress and state lists that were posted, so a successful response marks exactly
     * those rows uploaded.
     */
    private
    class InsertPlanDataTask
          extends AsyncTask<Map<String, String>, Void, String>
    {
        private List<PlanProgress> progresses;
        private List<PlanState>    states;

        public
        InsertPlanDataTask(List<PlanProgress> progress, List<PlanState> states)
        {
            this.progresses = progress;
            this.states = states;
        }

        @Override
        protected
        String doInBackground(Map<String, String>... params)
        {
            // An IOException leaves the empty string, which onPostExecute logs as a blank
            // response.
            String responseJson = "";
            try {
                responseJson = AppUtils.postToServer(params[0]);
            } catch (IOException ex) {
                Log.e("FM",
                      " !!! HTTP POST to insert plan progress and state failed !!!");
            }
            return responseJson;
        }


        @Override
        protected
        void onPostExecute(String json)
        {
            // Same response handling as the state update task. Only 'G' flags the sent rows;
            // anything else leaves them with uploaded = 0 to be retried on the next call.
            if (json.length() > 0) {
                JsonResponses.DefaultJSON response = null;
                try {
                    response = new Gson().fromJson(json,
                                                   JsonResponses.DefaultJSON.class);
                } catch (JsonParseException ex) {
                    response = null;
                }

                if (response == null) {
                    Log.e("FM",
                          "☻ Invalid JSON from server when inserting plan progress and state!");
                } else if (response.code == 'G') {
                    PlanDataStore.this.markSentDataUploaded(this.progresses, this.states);
                    Log.d("FM", "Plan progress and state inserted");

                } else if (response.code == 'I') {
                    Log.e("FM",
                          "Server response indicates plan progress or state was not updated!");
                } else {
                    Log.e("FM",
                          "☻ Invalid response from server when inserting plan progress and state!");
                }
            } else {
                Log.e("FM",
                      "☻ Blank response or Invalid JSON from server when inserting plan progress and state, " +
                            "indicates server-side error!");
            }
        }
    }

    public
    void uploadAllPlanData()
    {
        List<PlanProgress> allProgress = getUnuploadedProgress();
        List<PlanState> allState = getUnuploadedStates();

        // Returns only when both lists are empty. If just one is empty, it is still posted, as the
        // JSON array "[]".
        if (allProgress.size() == 0 && allState.size() == 0) return;

        // custom serializer for PlanState
        JsonSerializer<PlanState> sStateJsonBuilder = (src, typeOfSrc, context) -> PlanDataStore.buildStateJsonForInsert(src,
                                                                                                              typeOfSrc,
                                                                                                              context);

        // Only PlanState gets the custom serializer; PlanProgress objects are written with Gson's
        // default field serialization.
        Gson gson = new GsonBuilder().serializeNulls()
                                     .registerTypeAdapter(PlanState.class,
                                                          sStateJsonBuilder)
                                     .create();
        String progressData = gson.toJson(allProgress);
        String stateData = gson.toJson(allState);

        Map<String, String> postData = new LinkedHashMap<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext());

        postData.put("script_name",
                     "insert_plan_progress.php");
        postData.put("user_email",
                     sharedPref.getString("email",
                                          ""));
        postData.put("user_password",
                     sharedPref.getString("pwd",
                                          ""));
        postData.put("plan_progress",
                     progressData);
        postData.put("plan_state",
                     stateData);

        // The task keeps both lists so markSentDataUploaded flags the same rows after a 'G' reply.
        InsertPlanDataTask uploadTask = new InsertPlanDataTask(allProgress, allState);
        uploadTask.execute(postData);
    }

    @Override
    public
    int getCount()
    {
        // As a list adapter it reports no rows; getItem, getItemId and getView return placeholder
        // values.
        return 0;
    }

    @Override
    public
    Object getItem(int position)
    {
        return null;
    }

    @Override
    public
    long getItemId(int position)
    {
        return 0;
    }

    @Override
    public
    View getView(int position, View convertView, ViewGroup parent)
    {
        return null;
    }
}
