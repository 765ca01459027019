/*
 * Posts the caller's parameters on a background thread. Back on the main thread, it parses the
 * reply as a JSON array of notes and saves them through NotesAdapter. The listener also serves as
 * the HostActivity the adapter needs, so it must be both. It is notified only when at least one
 * note was saved.
 */
package sync;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Note;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.data.NotesAdapter;
import app.ui2.HostActivity;

/**
 * Downloads the user's notes (get_notes) and stores them as uploaded.
 */
public class NotesDownloadTask extends AsyncTask<Map<String, String>, Void, String> {

    private Listener listener;

    public NotesDownloadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Stays empty if the POST throws, and onPostExecute then reports it the same way as a
        // blank reply.
        String response = "";
        try {
            response = AppUtils.postData(params[0]);
        } catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to download notes failed !!!");
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        Note[] parsed = null;
        try {
            // An empty body is never parsed and leaves parsed null. Malformed JSON also ends as
            // null through the catch, and a literal JSON null parses to null.
            if (result.length() > 0) parsed = new Gson().fromJson(result, Note[].class);
        } catch (JsonParseException e) {
            parsed = null;
        }
        if (parsed != null && listener != null) {
            List<Note> notes = Arrays.asList(parsed);
            // Throws ClassCastException if the listener is not also a HostActivity.
            int count = new NotesAdapter((HostActivity) listener).saveNotesAsUploaded(notes);
            if (count > 0) {
                listener.onDataChanged();
            }
            Log.e("FM", "♥ Downloaded notes inserted (" + count + ")");
        } else {
            Log.e("FM", "☻ Blank response or Invalid JSON from server when downloading notes, indicates server-side error!");
        }
    }

    public interface Listener {
        void onDataChanged();
    }
}
