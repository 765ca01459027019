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
import android.widget.ArrayAdapter;

import com.prirovo.healthcare.DataTypes.JsonResponses;
import com.prirovo.healthcare.DataTypes.Symptom;
import com.prirovo.healthcare.DataTypes.UpdateSymptom;
import com.prirovo.healthcare.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

/**
 * Adapter for the user's symptom labels, which are stored in the local
 * database and synced with the server.
 */
public class SymptomAdapter extends ArrayAdapter<Symptom> {

	private DatabaseHelper dbHelper;
	private HostActivity activity;
	/**
	 * The default lists build their sy_label_ms values as offsets from it, so it must stay the
	 * Nausea label's sy_label_ms.
	 */
	private long MIN_SUBMIT_TIME = 946684800006L;

	public SymptomAdapter(HostActivity context, int rid) {
		super(context.getApplicationContext(), rid);
		this.activity = context;
		dbHelper = activity.getSession();
		// a resource id of -1 leaves the adapter empty
		if (rid == -1) return;
		List<Symptom> symptoms;
		symptoms = getSymptomsForUser();
		addAll(symptoms);
	}

	/**
	 * @return the symptoms in the local database that have not yet been
	 * uploaded to the server.
	 */
	private List<Symptom> getUnuploadedSymptoms() {
		List<Symptom> syms;
		// Each query opens and closes its own database, so the returned list is detached from it.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only insertSymptom writes uploaded = 0. saveSymptoms and markAllUploaded write 1.
		String queryString = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
				"uid",
				"sy_label_ms",
				"label",
				"hidden",
				"symptoms",
				"uploaded");
		Cursor c = db.rawQuery(queryString , null);
		syms = new ArrayList<>();
		while(c.moveToNext()) {
			// The hidden column holds an integer, and only 1 counts as hidden.
			Symptom s = new Symptom(c.getInt(0), c.getLong(1), c.getString(2), c.getInt(3) == 1);
			syms.add(s);
		}
		c.close();
		db.close();
		return syms;
	}

	/**
	 * Clears the local queue of hide/show records once they have been
	 * handled by the server.
	 */
	private void clearHideQueue() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String queryString = String.format("DELETE FROM %s", "hide_symptom");
		db.execSQL(queryString);
		db.close();
	}

	private void clearHideQueueUpTo(long maxRowId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("hide_symptom", "rowid <= ?", new String[]{String.valueOf(maxRowId)});
		db.close();
	}

	/**
	 * @return the default symptom labels and the user's own labels created
	 * after 1579176497260, whether hidden or not.
	 */
	public List<Symptom> getPendingSymptoms() {
		List<Symptom> syms;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int id = activity.getUserId();
		// The user id is formatted straight into the SQL. With id 42 the filter reads (uid = 0 AND
		// sy_label_ms < 1579176497260) OR (uid = 42 AND sy_label_ms > 1579176497260). DISTINCT
		// folds rows that are equal in all four columns.
		String queryFormat = "SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE (%s = 0 AND %s < 1579176497260) " +
				"OR (%s = %s AND %s > 1579176497260) ORDER BY %s";
		String queryString = String.format(queryFormat,
				"uid",
				"sy_label_ms",
				"label",
				"hidden",
				"symptoms",
				"uid",
				"sy_label_ms",
				"uid",
				id,
				"sy_label_ms",
				"sy_label_ms");
		Cursor c = db.rawQuery(queryString , null);
		syms = new ArrayList<>();
		while(c.moveToNext()) {
			Symptom s = new Symptom(c.getInt(0), c.getLong(1), c.getString(2), c.getInt(3) == 1);
			syms.add(s);
		}
		c.close();
		db.close();
		return syms;
	}

	/**
	 * Provides a default list of symptoms, depending on the selected study.
	 *
	 * @return a list of default symptoms for the study
	 */
	public List<Symptom> getDefaultSymptomsForStudy() {
		List<Symptom> syms = new ArrayList<>();
		// The match is exact and case-sensitive, and any other name gets the default list.
		// getStudyName must not return null here.
		String studyName = AppUtils.getStudyName();
		if(studyName.equals("Johns Hopkins Medicine")) {
			// The same label keeps the same offset in every study list: Nausea +0, Bloating -6,
			// Abdominal Pain -5, Flatulence -2. Together with uid 0, sy_label_ms identifies the
			// row, so offsets must stay stable.
			syms.add(new Symptom(0, MIN_SUBMIT_TIME, "Nausea", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 6L, "Bloating", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 4L, "Distention", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 5L, "Fullness", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 6L, "Unable to finish meal", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 5L, "Abdominal Pain", false));
		} else if(studyName.equals("GASSI Study")) {
			syms.add(new Symptom(0, MIN_SUBMIT_TIME, "Nausea", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 7, "Reflux", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 6L, "Bloating", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 5L, "Abdominal Pain", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 2L, "Flatulence", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 8L, "Bowel Urgency", false));
		} else {
			//default symptom labels
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 6L, "Bloating", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 5L, "Abdominal Pain", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME - 2L, "Flatulence", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME, "Nausea", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 1L, "Belching", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 2L, "Headache", false));
			syms.add(new Symptom(0, MIN_SUBMIT_TIME + 3L, "Dizziness", false));
		}
		return syms;
	}
	
	public List<Symptom> getSymptomsForUser() {
		List<Symptom> syms;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Hidden labels are included, ordered by sy_label_ms.
		String queryString = String.format(
				"SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s ORDER BY %s",
				"uid",
				"sy_label_ms",
				"label",
				"hidden",
				"symptoms",
				"uid",
				activity.getUserId(),
				"sy_label_ms");
		Cursor c = db.rawQuery(queryString , null);
		syms = new ArrayList<>();
		while(c.moveToNext()) {
			Symptom s = new Symptom(c.getInt(0), c.getLong(1), c.getString(2), c.getInt(3) == 1);
			syms.add(s);
		}
		c.close();
		db.close();
		return syms;
	}
	
	public float getSymptomValue(long label, long endTime, long startTime) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Both time bounds are exclusive, so a log at exactly startTime or endTime is skipped.
		// Rows come newest first, so the first row is the latest value in the window. With no row
		// the result is 0, the same as a logged 0.
		String queryString = String.format("SELECT %s FROM %s WHERE %s = %s AND %s < %s AND %s > %s ORDER BY %s DESC",
			"value",
			"symptom_log",
			"sy_label_ms",
			label,
			"sy_occurred_ms",
			endTime,
			"sy_occurred_ms",
			startTime,
			"sy_occurred_ms"
			);
		Cursor c = db.rawQuery(queryString, null);
		float val = 0f;
		if(c.moveToFirst()) {
			val = c.getFloat(0);
		}
		c.close();
		db.close();
		return val;
	}

	/**
	 * Determines which symptom labels to show:
	 * <ul>
	 *     <li>default labels (uid 0) created before 1579176497260 that are
	 *     not hidden, and</li>
	 *     <li>the user's own labels created from 1579176497260 on that are
	 *     not hidden.</li>
	 * </ul>
	 *
	 * @return the list of symptom labels that will be shown to the user
	 */
	public List<Symptom> getDisplaySymptoms() {
		List<Symptom> syms = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		//default labels that are not hidden, then the user's own labels that are not hidden
		String piCreatedQueryFormat = "SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = 0 AND %s < %s AND %s = 0 " +
				"ORDER BY %s";
		String piCreatedQueryString = String.format(piCreatedQueryFormat,
				"uid",
				"sy_label_ms",
				"label",
				"hidden",
				"symptoms",
				"uid",
				"sy_label_ms",
				1579176497260L,
				"hidden",
				"sy_label_ms");
		Cursor piCreatedCursor = db.rawQuery(piCreatedQueryString, null);
		while(piCreatedCursor.moveToNext()) {
			Symptom s = new Symptom(piCreatedCursor.getInt(0),
					piCreatedCursor.getLong(1),
					piCreatedCursor.getString(2),
					piCreatedCursor.getInt(3) == 1);
			syms.add(s);
		}
		piCreatedCursor.close();
		String userCreatedQueryFormat = "SELECT DISTINCT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = 0 " +
				"AND %s >= 1579176497260 ORDER BY %s";
		String userCreatedQueryString = String.format(userCreatedQueryFormat,
				"uid",
				"sy_label_ms",
				"label",
				"hidden",
				"symptoms",
				"uid",
				activity.getUserId(),
				"hidden",
				"sy_label_ms",
				"sy_label_ms");
		Cursor userCreatedCursor = db.rawQuery(userCreatedQueryString, null);
		while(userCreatedCursor.moveToNext()) {
			Symptom s = new Symptom(userCreatedCursor.getInt(0),
					userCreatedCursor.getLong(1),
					userCreatedCursor.getString(2),
					userCreatedCursor.getInt(3) == 1);
			syms.add(s);
		}
		userCreatedCursor.close();
		db.close();
		return syms;
	}

	public void saveSymptoms(List<Symptom> l) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction commits all rows together. Each row is marked uploaded, so
		// getUnuploadedSymptoms never sends these back.
		db.beginTransaction();
		for(Symptom s : l) {
			ContentValues cv = new ContentValues();
			cv.put("uid", s.uid);
			cv.put("sy_label_ms", s.symptom_created_on);
			cv.put("label", s.label);
			cv.put("hidden", s.hidden);
			cv.put("uploaded", 1);
			db.insert("symptoms", null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * uid and sy_label_ms together identify the label, as setSymptomHidden matches on both.
	 * SQLiteDatabase.insert returns -1 when the row is not added.
	 */
	public long insertSymptom(int userId, long label, String value) {
	    ContentValues values = new ContentValues();
	    values.put("uid", userId);
	    values.put("sy_label_ms", label);
	    values.put("label", value);
	    values.put("hidden", 0);
	    values.put("uploaded", 0);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int lastId = (int)db.insert("symptoms", null, values);
		db.close();
		return lastId;
	}

	public void recordHideSymptom(int uid, long labelCreatedOn, boolean shouldShow) {
		// Default labels (uid 0) get no hide record, so only their local hidden flag changes.
		if(uid == 0) return;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("label_created_on", labelCreatedOn);
		// should_hide is the inverse of shouldShow: 1 means hidden.
		values.put("should_hide", !shouldShow ? 1 : 0);
		db.insert("hide_symptom", null, values);
		db.close();
	}

	/**
	 * This marks every row as uploaded, whatever its user.
	 */
	public void markAllUploaded() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("uploaded", 1);
		db.update("symptoms", cv, null, null);
		db.close();
	}
	
	/**
	 * The flag means shouldShow, so false hides the label. The local row is updated first, then a
	 * hide record is queued for upload.
	 */
	public void setSymptomHidden(int uid, long label, boolean shouldShow) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String where = String.format("%s = ? AND %s = ?", 
				"uid", "sy_label_ms");
		ContentValues cv = new ContentValues();
		cv.put("hidden", !shouldShow ? 1 : 0);
		db.update("symptoms", cv, where, new String[]{String.valueOf(uid), String.valueOf(label)});
		db.close();
		recordHideSymptom(uid, label, shouldShow);
	}

	/**
	 * Updates the local list of symptom labels from the list downloaded from
	 * the server. Local labels missing from the list are hidden, listed labels
	 * are shown, and labels that only exist on the server are inserted.
	 * Afterwards the unuploaded symptoms and the hide records are uploaded.
	 *
	 * @param validLabels the list of symptom labels downloaded from the server
	 */
	public void syncSymptomLabels(List<String> validLabels) {
		// The pending list includes hidden rows, so a label that appears on the server again can
		// be shown again. Every matched label is removed from validLabels, so the caller's list is
		// changed and must be mutable. If two local rows share a label and the server lists it
		// once, the second row is hidden.
		for(Symptom s : getPendingSymptoms()) {
			if(!validLabels.contains(s.label)) {
				//Symptom does not exist on server.
				if(!s.hidden) {
					setSymptomHidden(s.uid, s.symptom_created_on, false);
				}
			} else {
				//Symptom label exists both locally and on server.
				if(s.hidden) {
					setSymptomHidden(s.uid, s.symptom_created_on, true);
				}
				validLabels.remove(s.label);
			}
		}
		//labels that only exist on the server are added locally
		for(String label : validLabels) {
			// Server-only labels are inserted with uploaded = 0 and the current time as
			// sy_label_ms. This makes uploadSymptoms below send them.
			insertSymptom(activity.getUserId(), System.currentTimeMillis(), label);
		}
		// The uploads must come after the loop, because they read the rows and hide records the
		// loop just wrote.
		uploadSymptoms();
		uploadHideRecords();
	}

	public void uploadHideRecords() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String hideQuery = String.format("SELECT %s, %s, %s FROM %s",
				"label_created_on",
				"should_hide",
				"rowid",
				"hide_symptom");
		Cursor c = db.rawQuery(hideQuery , null);
		List<UpdateSymptom> hideSymptomSubmits = new ArrayList<>();
		long maxRowId = 0;
		while(c.moveToNext()) {
			maxRowId = Math.max(maxRowId, c.getLong(2));
			// Only the label's creation time and a "t"/"f" hide flag are sent per record.
			String stringEpochTime = String.valueOf(c.getLong(0));
			String status;
			if(c.getInt(1) == 1) {
				status = "t";
			} else {
				status = "f";
			}
			UpdateSymptom m = new UpdateSymptom(stringEpochTime, status);
			hideSymptomSubmits.add(m);
		}
		c.close();

		// With an empty queue, nothing is posted.
		if(hideSymptomSubmits.size() == 0) {
			db.close();
			clearHideQueue();
			return;
		} else {
			String content = new Gson().toJson(hideSymptomSubmits);
			Map<String, String> hashMap = new HashMap<String, String>();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

			hashMap.put("script_name", "update_symptoms.php");
			hashMap.put("user_email", preferences.getString("email", ""));
			hashMap.put("user_password", preferences.getString("pwd", ""));
			hashMap.put("post_data", content);

			SymptomUploadTask uploadTask = new SymptomUploadTask(maxRowId);
			uploadTask.execute(hashMap);

		}
		db.close();
	}

	/**
	 * The sent hide records are cleared only when the server answers 'H'. After a failed post or any other
	 * code, the records stay and are sent again on the next call.
	 */
	private class SymptomUploadTask extends AsyncTask<Map<String,String>, Void, String> {

		private final long maxRowId;

		SymptomUploadTask(long maxRowId) {
			this.maxRowId = maxRowId;
		}

		@Override
		protected String doInBackground(Map<String, String>... maps) {
			Map<String, String> map = maps[0];
			// An empty body stands for a failed post, and onPostExecute returns on it without
			// parsing.
			String httpResponseBody = "";

			try {
				//posts the hide/show updates to the server
				httpResponseBody = AppUtils.postRequest(map);
			} catch (IOException e) {
				Log.e("FM", " !!! HTTP POST to update symptom failed !!!");
			}

			return httpResponseBody;
		}

		@Override
		protected void onPostExecute(String s) {
			if (s.length() <= 0)
				return;

			Gson gson = new Gson();
			JsonResponses.DefaultJSON json;
			try {
				json = gson.fromJson(s, JsonResponses.DefaultJSON.class);
			} catch (JsonParseException e) {
				Log.e("FM", "Invalid response from server when updating symptom label list!");
				return;
			}
			if (json == null)
				return;
			char resultCode = json.code;

			if (resultCode == 'H') {
				Log.d("FM", "Symptom log hidden");
				clearHideQueueUpTo(maxRowId);
			} else if (resultCode == 'I') {
				Log.e("FM", "Server response indicates symptom log was not updated!");
			} else {
				Log.e("FM", "☻ Invalid response from server when updating symptom label list!");
			}
		}

	}
	
	/**
	 * Contacts the server to upload the user's symptoms that have
	 * been cached.
	 */
	public void uploadSymptoms() {
		uploadSymptomsWithCallback(null);
	}

	/**
	 * See {@link SymptomAdapter#uploadSymptoms()}, update function
	 * takes a {@link UploadCallback} to be called when the upload
	 * process has completed, see {@link UploadCallback#onUploadFinished(boolean)}
	 *
	 * @param cback - completion callback to execute, may be null
	 */
	public void uploadSymptomsWithCallback(UploadCallback cback) {
		// When nothing is pending, the callback gets true at once. Otherwise it is handed to
		// net.SymptomUploadTask.
		List<Symptom> symptoms = getUnuploadedSymptoms();
		if(symptoms.size() == 0) {
			if(cback != null) cback.onUploadFinished(true);
			return;
		}
		String jsonString = new Gson().toJson(symptoms);
		Map<String, String> postRequest = new LinkedHashMap<>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		postRequest.put("script_name", "insert_symptoms.php");
		postRequest.put("user_email", sp.getString("email", ""));
		postRequest.put("user_password", sp.getString("pwd", ""));
		postRequest.put("post_data", jsonString);
		net.SymptomUploadTask task = new net.SymptomUploadTask(this.activity, cback);
		task.execute(postRequest);
	}

	public void syncAll(SyncCallback callback) {
		uploadSymptomsWithCallback(callback == null ? null : callback::onComplete);
	}
}
