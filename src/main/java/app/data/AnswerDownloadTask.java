/*
 * Fetches a user's answers from the server in the background and stores them locally.
 * doInBackground posts the given parameter map and returns the raw body, or an empty string when
 * the post throws. onPostExecute runs on the main thread: it parses the body as a JSON array of
 * Answer, inserts the rows through AnswerRepository, and notifies the listener only when at least
 * one row was inserted.
 */
package app.data;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Answer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

public class AnswerDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private DownloadListener answerStore;

    public AnswerDownloadTask (DownloadListener answerStore) {
        this.answerStore = answerStore;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is read, so execute must be given at least one.
        Map<String, String> postParams = params[0];
        String response = "";
        try {
            response = AppUtils.post(postParams);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download answer data failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty body, from a failed post or an empty server reply, and a null listener both
        // skip parsing and go to the error log.
        if (result.length() > 0 && answerStore != null) {
            Answer[] answerArray = null;
            try {
                answerArray = new Gson()
                        .fromJson(result, Answer[].class);
            } catch (JsonParseException e) {
                Log.e("FM", "Could not parse answer data from server: " + e.getMessage());
            }
            // Gson yields null for a body it reads as JSON null, and the catch above leaves the
            // array null, so both cases stop here.
            if (answerArray == null) {
                Log.e("FM", "Invalid JSON from server when downloading answers, indicates server-side error!");
                return;
            }

            List<Answer> answers = Arrays.asList(answerArray);
            // The listener is cast to HostActivity to build the repository, so it must be one or
            // this throws ClassCastException.
            int count = new AnswerRepository((HostActivity)answerStore).insertDownloadedAnswers(answers);
            if (count > 0){
                answerStore.onDownloadComplete();
            }
            Log.e("FM", "♥ Downloaded answers inserted (" + count + ")");

        }
        else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading answers, indicates server-side error!");
        }
    }

    public interface DownloadListener {
        void onDownloadComplete();
    }
}
