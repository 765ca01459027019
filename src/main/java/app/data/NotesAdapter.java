/*
 * Keeps user notes in the notes table of the session's SQLite database and sends the ones not yet
 * uploaded to the server. Each row has an uploaded flag: addNote writes 0, while
 * saveNotesAsUploaded and markAllUploaded write 1. uploadNotes reads the rows still at 0,
 * serialises them with Gson and passes them, with the stored credentials and the caller's
 * callback, to NotesUploadTask. loadNotes and groupNotesByDay read one user's notes by
 * pertains_to, and the latter splits them into day spans starting from the given start time. The
 * list-adapter overrides report an empty list.
 */
package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.ui2.HostActivity;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Note;
import com.google.gson.Gson;

import net.NotesUploadTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotesAdapter extends BaseAdapter {

    private HostActivity host;
    /**
     * Session helper taken from the host; each method opens its own database handle from it and
     * closes that handle.
     */
    private DatabaseHelper database;

    public NotesAdapter(HostActivity host) {
        super();
        this.database = host.getSession();
        this.host = host;
    }


    /**
     * Selects the pending rows of every user, because the query has no uid condition.
     */
    private List<Note> loadUnuploadedNotes() {
        SQLiteDatabase db = database.getWritableDatabase();

        final String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                "uid", "created_on", "pertains_to", "text",
                "notes",
                "uploaded");
        Cursor cursor = db.rawQuery(query, null);

        List<Note> notes = new ArrayList<>();
        while (cursor.moveToNext()) {
            Note n = new Note(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
            notes.add(n);
        }

        cursor.close();
        db.close();
        return notes;
    }


    // Notes of a user whose pertains_to lies between from and to, keyed by pertains_to
    public LinkedHashMap<Long, Note> loadNotes(int uid, long from, long to) {
        SQLiteDatabase db = database.getWritableDatabase();

        // Both bounds are inclusive and rows come back sorted ascending by pertains_to, an order
        // that groupNotesByDay relies on.
        final String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s",
                "uid", "created_on", "pertains_to", "text",
                "notes",
                "uid", uid,
                "pertains_to", from,
                "pertains_to", to,
                "pertains_to");
        Cursor cursor = db.rawQuery(query, null);

        LinkedHashMap<Long, Note> notes = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            Note n = new Note(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
            // Keyed by pertains_to, so two notes with the same instant collapse into one, and the
            // later row read wins.
            notes.put(cursor.getLong(2), n);
        }

        cursor.close();
        db.close();
        return notes;
    }


    /**
     * Buckets notes into consecutive spans, each ending where AppUtils.addDays(start, 1) lands,
     * and keys each span by its start as a Date; every span gets a list, even an empty one.
     * Example: from = day 1 08:00 and to = day 3 07:00 gives two spans, starting at day 1 08:00
     * and day 2 08:00; the second span runs up to day 3 08:00, so a note at to is still included.
     */
    public LinkedHashMap<Date, List<Note>> groupNotesByDay(int uid, long from, long to) {
        LinkedHashMap<Long, Note> aggregatedNotes = loadNotes(uid, from, to);
        LinkedHashMap<Date, List<Note>> grouped = new LinkedHashMap<>();

        List<Long> keys = new ArrayList<>(aggregatedNotes.keySet());
        List<Note> values = new ArrayList<>(aggregatedNotes.values());

        long mark = AppUtils.addDays(from, 1);
        int idx = 0;

        // for each entry check if it fits into current span...
        // yes, then add
        // no, create new key (get fresh list too)
        while (from <= to) {
            List<Note> subset = new ArrayList<>();

            // idx only moves forward and keys are ascending, so each note is placed in exactly one
            // span, the first whose mark lies past it.
            while (idx < keys.size() && keys.get(idx) < mark) {
                Note thisEntry = values.get(idx);
                subset.add(thisEntry);
                idx++;
            }

            Date thisKey = new Date(from);
            grouped.put(thisKey, subset);

            long nextMark = AppUtils.addDays(mark, 1);
            from = mark;
            mark = nextMark;
        }

        return grouped;
    }


    // Inserts a note that is not yet uploaded; returns the row id.
    public long addNote(int uid, long createdOn, long pertainsTo, String text) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("created_on", createdOn);
        cv.put("pertains_to", pertainsTo);
        cv.put("text", text);
        // 0 marks the note as pending, so the next loadUnuploadedNotes picks it up.
        cv.put("uploaded", 0);

        SQLiteDatabase db = database.getWritableDatabase();
        long rowId = db.insert("notes", null, cv);
        db.close();

        return rowId;
    }


    // Stores the given notes as already uploaded; returns how many were processed.
    public int saveNotesAsUploaded(List<Note> uploaded) {
        SQLiteDatabase db = database.getWritableDatabase();
        // All inserts commit together; an exception thrown before setTransactionSuccessful makes
        // endTransaction roll them all back.
        db.beginTransaction();

        int count = 0;
        for (Note n : uploaded) {
            ContentValues cv = new ContentValues();
            cv.put("uid", n.uid);
            cv.put("created_on", n.created_on);
            cv.put("pertains_to", n.pertains_to);
            cv.put("text", n.text);
            cv.put("uploaded", 1);

            // Adds new rows rather than updating existing ones; the result of insert is not
            // checked, so the returned count always equals the list size.
            db.insert("notes", null, cv);
            count++;
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count;
    }


    /**
     * Flags every row in the table, for all users, because no where clause is given.
     */
    public void markAllUploaded() {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);

        db.update("notes", cv, null, null);
        db.close();
    }


    // Uploads all pending notes in a single request
    public void uploadNotes(UploadCallback cb) {
        List<Note> toUpload = loadUnuploadedNotes();

        // With nothing pending, the callback hears success without any network request.
        if (toUpload.size() == 0) {
            if (cb != null)
                cb.onUploadFinished(true); // nothing to upload counts as success
            return;
        }

        String script_name = "insert_notes.php";
        String json_str;

        // convert to JSON string
        Gson gson = new Gson();
        json_str = gson.toJson(toUpload);

        // prepare for POST request
        Map<String, String> user = new LinkedHashMap<>();

        // Credentials come from the default shared preferences under the keys email and pwd, and
        // default to empty strings when missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        String email = prefs.getString("email", "");
        String password = prefs.getString("pwd", "");

        user.put("script_name", script_name);
        user.put("user_email", email);
        user.put("user_password", password);
        user.put("post_data", json_str);

        // NotesUploadTask reports to cb; cb may be null, as when it is called from
        // uploadPendingNotes.
        NotesUploadTask task = new NotesUploadTask(host, cb);
        task.execute(user);
    }

    public void uploadPendingNotes() {
        uploadNotes(null);
    }


    // Inserts a note on construction
    public NotesAdapter(HostActivity host, int uid, long createdOn, long pertainsTo, String noteText) {
        super();
        this.database = host.getSession();
        this.host = host;

        // Writes the note straight away, so building this adapter already inserts a pending row.
        addNote(uid, createdOn, pertainsTo, noteText);
    }

    // ADAPTER override methods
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

    public void syncAll(SyncCallback callback) {
        // Adapts a SyncCallback to UploadCallback through a method reference to onComplete, and
        // passes null through as null.
        uploadNotes(callback == null ? null : callback::onComplete);
    }
}
