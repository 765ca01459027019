/*
 * Reads and writes answer rows in the local SQLite tables q_answers and updated_answers, and
 * pushes unsent data to the server. New local answers are normally stored with uploaded = 0 and
 * later gathered by uploadPendingAnswersWithCallback, which posts them as JSON through
 * AnswerUploadTask. Answers saved as the last one, or downloaded from the server, are stored with
 * uploaded = 1. Edits made by updateAnswer change q_answers in place and queue a copy in
 * updated_answers; uploadUpdatedAnswers sends that queue and removes it only after the server
 * replies with code 'H'. Each query method opens a handle from the session's DatabaseHelper and
 * closes it before returning.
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
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.UpdateAnswer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.AnswerUploadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

/**
 * The BaseAdapter overrides at the end report an empty list, so the class is used through its data
 * methods.
 */
public class AnswerRepository extends BaseAdapter{

    private DatabaseHelper dbHelper;
    private HostActivity context;

    /**
     * The activity supplies the database helper and is kept to reach the application context for
     * preferences and to hand to AnswerUploadTask.
     */
    public AnswerRepository(HostActivity hostActivity){
        dbHelper = hostActivity.getSession();
        context = hostActivity;
    }

    /**
     * Collects every q_answers row still flagged uploaded = 0, for all users, in the order the
     * database returns them; an empty list means there is nothing to send.
     */
    private List<Answer> getPendingAnswers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(
                String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s",
                        "qid", "uid",
                        "answered_on_ms", "answer",
                        "q_answers",
                        "uploaded", 0), null);
        List<Answer> answers = new ArrayList<>();
        while (c.moveToNext()) {
            answers.add(new Answer(c.getInt(0), c.getInt(1), c.getLong(2), c.getString(3)));
        }
        c.close();
        db.close();
        return answers;
    }

    /**
     * Returns every queued edit, each carrying the question id, the answer's original timestamp
     * and the new answer text.
     */
    private List<UpdateAnswer> getUpdatedAnswers(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s",
                "qustion_id",
                "answered_ms_key",
                "answer_key", "updated_answers"), null);
        List<UpdateAnswer> updateAnswers = new ArrayList<>();
        while (c.moveToNext()){
            updateAnswers.add(new UpdateAnswer(c.getInt(0), c.getLong(1), c.getString(2)));
        }
        c.close();
        db.close();
        return updateAnswers;
    }


    /**
     * Queued edits are removed by timestamp key alone, so every queued row sharing that timestamp
     * goes, including several edits to the same answer.
     */
    private void deleteUpdatedAnswers(List<UpdateAnswer> updateAnswers){
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        for (UpdateAnswer update: updateAnswers){
            database.execSQL(String.format("DELETE FROM %s WHERE %s = %s", "updated_answers",
                    "answered_ms_key", update.getAnswered_on_key()));
        }
        database.close();
    }

    /**
     * Rows come oldest first and are keyed by qid, so a later answer to the same question replaces
     * the earlier value but keeps that question's first position. Example: qid 2 at 100 ms, qid 5
     * at 200 ms and qid 2 at 300 ms give {2: answer at 300, 5: answer at 200}, iterating 2 then 5.
     */
    public LinkedHashMap<Integer, Answer> getAnswersForUser(int user_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(
                String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                        "qid", "uid",
                        "answered_on_ms", "answer",
                        "q_answers", "uid", user_id,
                        "answered_on_ms"), null);

        LinkedHashMap<Integer, Answer> answers = new LinkedHashMap<>();
        while (c.moveToNext()) {
            answers.put(c.getInt(0), new Answer(c.getInt(0), c.getInt(1), c.getLong(2), c.getString(3)));
        }
        c.close();
        db.close();
        return answers;
    }

    /**
     * Rows are sorted newest first, so the first row is the latest answer to question 3; the
     * result is null when the user has none. Example: answers at 1000 and 2000 ms yield the one at
     * 2000.
     */
    public String getLatestAnswerQuestion3(int uid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %s ORDER BY %s DESC",
                "answer", "q_answers",
                "qid", 3, "uid",
                uid, "answered_on_ms"), null);

        String latestAnswer = null;
        if (c.moveToFirst()) {
            latestAnswer = c.getString(0);
        }
        c.close();
        db.close();
        return latestAnswer;
    }

    /**
     * Same lookup as for question 3 but for question 1; null when unanswered.
     */
    public String getLatestAnswerQuestion1(int uid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %s ORDER BY %s DESC",
                "answer", "q_answers",
                "qid", 1, "uid",
                uid, "answered_on_ms"), null);

        String answer_str = null;
        if (c.moveToFirst()) {
            answer_str = c.getString(0);
        }
        c.close();
        db.close();
        return answer_str;
    }

    /**
     * Returns at most five answers to questions numbered 15 or higher, newest first.
     */
    public List<Answer> getRecentAnswers(int userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(
                String.format("SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s >= %s AND %s = %s ORDER BY %s DESC LIMIT 5",
                        "qid", "uid",
                        "answered_on_ms", "answer",
                        "q_answers", "qid",
                        15, "uid", userId, "answered_on_ms"), null);

        List<Answer> answers = new ArrayList<>();
        while (c.moveToNext()) {
            answers.add(new Answer(c.getInt(0), c.getInt(1), c.getLong(2), c.getString(3)));
        }
        c.close();
        db.close();

        return answers;
    }

    /**
     * Returns the latest answer to one question for one user, or null. The uid column is not
     * selected, so the Answer is built with the userId argument.
     */
    public Answer getAnswerByQuestion(int userId, int questionId){
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(String.format(
                "SELECT DISTINCT %s, %s,%s FROM %s WHERE %s = %s AND %s = %s " +
                        "ORDER BY %s DESC", "qid", "answered_on_ms",
                "answer", "q_answers",
                "qid", questionId, "uid", userId,
                "answered_on_ms"), null);

        Answer mAnswer = null;
        if (cursor.moveToFirst()) {
            mAnswer = new Answer(cursor.getInt(0), userId, cursor.getLong(1), cursor.getString(2));
        }
        cursor.close();
        database.close();
        return mAnswer;
    }

    /**
     * Inserts one answer and returns the new row id, or -1 when SQLiteDatabase.insert fails.
     * Passing isLastAnswer true stores it as already uploaded, so getPendingAnswers will not pick
     * it up.
     */
    public long saveAnswer(Answer answer, boolean isLastAnswer) {
        ContentValues values = new ContentValues();
        values.put("qid", answer.qid);
        values.put("uid", answer.uid);
        values.put("answered_on_ms", answer.answered_on);
        values.put("answer", answer.answer);
        if (isLastAnswer)
            values.put("uploaded", 1);
        else
            values.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long result = db.insert("q_answers", null, values);
        db.close();
        return result;
    }

    public int insertDownloadedAnswers(List<Answer> answers){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // All inserts share one transaction and are committed together once
        // setTransactionSuccessful is reached.
        database.beginTransaction();
        int count = 0;
        boolean show_goal_q = false;
        for (Answer answer : answers){
            ContentValues values = new ContentValues();
            // Any downloaded answer to question 15 turns the goal flag on.
            if (answer.qid == 15){
                show_goal_q = true;
            }
            values.put("qid", answer.qid);
            values.put("uid", answer.uid);
            values.put("answered_on_ms", answer.answered_on);
            values.put("answer", answer.answer);
            values.put("uploaded", 1);
            database.insert("q_answers", null, values);
            // Every answer handed in is counted, so the result equals the list size.
            count++;
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();

        // The stored flag is overwritten on every call: a download without a question 15 answer
        // sets it back to false, and an empty list also writes false and returns 0.
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext())
                .edit().putBoolean("show user goal fragment", show_goal_q).apply();
        return count;
    }

    public void markAllUploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        // A null where clause marks every row, for every user, as uploaded.
        db.update("q_answers", values, null, null);
        db.close();
    }

    /**
     * answered_on is the row's current timestamp and selects it together with user_id; the new
     * timestamp, qid and text come from answer. If no row matches, q_answers is unchanged but the
     * edit is still queued.
     */
    public void updateAnswer(int user_id, long answered_on, Answer answer){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("answered_on_ms", answer.answered_on);
        values.put("qid", answer.qid);
        values.put("answer", answer.answer);

        String where = String.format("%s = ? AND %s = ?", "uid",
                "answered_on_ms");
        db.update("q_answers", values, where, new String[]{
                String.valueOf(user_id), String.valueOf(answered_on)});

        // Record the change so it can be sent to the server later
        ContentValues values1 = new ContentValues();
        values1.put("uid_key", user_id);
        // The queued edit keeps the original timestamp as its key, which deleteUpdatedAnswers
        // later matches on.
        values1.put("answered_ms_key", answered_on);
        values1.put("answer_key", answer.answer);
        values1.put("qustion_id", answer.qid);

        db.insert("updated_answers", null, values1);
        db.close();
    }

    /**
     * Sends all queued edits in one post; with none queued it returns without contacting the
     * server. A failed or rejected post leaves the queue intact, so the same edits are sent again
     * on the next call.
     */
    public void uploadUpdatedAnswers(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<UpdateAnswer> updateAnswers = getUpdatedAnswers();
        if (updateAnswers.size() == 0){
            return;
        }

        String post_data = new Gson().toJson(updateAnswers);
        Map<String, String> map = new LinkedHashMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        map.put("script_name", "update_answers.php");
        // Credentials come from default shared preferences and fall back to empty strings when
        // unset.
        map.put("user_email", preferences.getString("email", ""));
        map.put("user_password", preferences.getString("pwd", ""));
        map.put("post_data", post_data);

        new UpdateAnswersTask(updateAnswers).execute(map);
        db.close();
    }

    public void uploadPendingAnswers() {
        uploadPendingAnswersWithCallback(null);
    }

    /**
     * With nothing pending, the callback, if given, is told success at once and no request is
     * made. Otherwise the callback goes to AnswerUploadTask along with the JSON array of pending
     * answers.
     */
    public void uploadPendingAnswersWithCallback(UploadCallback uploadCallback) {
        List<Answer> pendingAnswers = getPendingAnswers();
        if (pendingAnswers.size() == 0) {
            if (uploadCallback != null){
                uploadCallback.onUploadFinished(true);
            }
            return;
        }
        Gson gson = new Gson();
        String post_data = gson.toJson(pendingAnswers);

        Map<String, String> map = new LinkedHashMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        map.put("script_name", "insert_answers.php");
        map.put("user_email", preferences.getString("email", ""));
        map.put("user_password", preferences.getString("pwd", ""));
        map.put("post_data", post_data);

        AnswerUploadTask uploadTask = new AnswerUploadTask(context, uploadCallback);
        uploadTask.execute(map);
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

    /**
     * Posts the queued edits in the background, then on the main thread clears the edits it sent
     * from the local queue, but only on a success code.
     */
    private class UpdateAnswersTask extends AsyncTask<Map<String, String>, Void, String> {

        /**
         * The edits read for this request; their timestamps drive the deletion after success.
         */
        private List<UpdateAnswer> pendingUpdates;

        public UpdateAnswersTask(List<UpdateAnswer> pendingUpdates) {
            this.pendingUpdates = pendingUpdates;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String, String> map = params[0];
            String response = "";
            try {
                response = AppUtils.post(map);
            } catch (IOException e) {
                Log.e("FM", " !!! HTTP POST to update answers failed !!!");
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means the post threw or the server sent nothing.
            if (result.length() > 0) {
                JsonResponses.DefaultJSON response = null;
                try {
                    response = new Gson()
                            .fromJson(result, JsonResponses.DefaultJSON.class);
                } catch (JsonParseException e) {
                    Log.e("FM", "Could not parse server response when updating answers");
                }
                // An unparsable reply is mapped to the zero char, which falls into the
                // invalid-response branch.
                char code = response == null ? '\0' : response.code;

                // 'H' is the only code that clears the queue; 'I' and any other code leave the
                // edits to be sent again.
                if (code == 'H'){
                    deleteUpdatedAnswers(pendingUpdates);
                    Log.d("FM", "Answer updated");
                }
                else if (code == 'I'){
                    Log.e("FM", "Server response indicates answer was not updated!");
                }
                else {
                    Log.e("FM", "☻ Invalid response from server when updating answers!");
                }
            } else {
                Log.e("FM", "☻ Blank response or Invalid JSON from server when updating answers, indicates server-side error!");
            }
        }
    }

    /**
     * Adapts SyncCallback to UploadCallback through a method reference to onComplete, so a sync
     * reports the outcome of the pending-answer upload; a null callback is passed on as null.
     */
    public void syncAll(SyncCallback callback) {
        uploadPendingAnswersWithCallback(callback == null ? null : callback::onComplete);
    }
}
