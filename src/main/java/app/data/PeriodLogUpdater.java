/*
 * Records edits to a logged period and sends them to a server. savePeriod overwrites the matching
 * period_log row, marks it not uploaded and queues a copy in updated_period_log.
 * uploadUpdatedPeriods reads every queued row and starts one background post per row. When a
 * post's reply carries code 'H', UploadPeriodTask deletes the queued row. Any other result keeps
 * the row, so a later call sends it again.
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
import com.prirovo.healthcare.DataTypes.Period;
import com.prirovo.healthcare.DataTypes.UpdatePeriod;
import com.prirovo.healthcare.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodLogUpdater extends BaseAdapter
{
	private MainActivity activity;
	private DatabaseHelper dbHelper;

	public PeriodLogUpdater( MainActivity a )
	{
		// The activity's session serves as the database helper for every read and write here.
		dbHelper = a.getSession();
		activity = a;
	}

	public void savePeriod( int user_id, long log_ms, Period p )
	{
		ContentValues vals = new ContentValues();
		vals.put( "uid", user_id );
		vals.put( "period_logged_ms", log_ms );
		vals.put( "period_occurred_ms", p.pertains_to );
		vals.put( "duration", p.duration );
		vals.put( "uploaded", 0 );

		// The row is matched on user and logged time, and period_logged_ms is rewritten with the
		// same value, so the key stays the same. If no row matches, period_log is unchanged but
		// the queue row below is still inserted.
		String whereClause = String.format("%s = ? AND %s = ?",
		                                   "uid",
				                           "period_logged_ms" );
		String[] whereArgs = new String[] { String.valueOf( user_id ), String.valueOf( log_ms ) };

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update( "period_log", vals, whereClause, whereArgs );

		// The queue table names its columns period_logged_ms_key and duration_key.
		// uploadUpdatedPeriods and deleteUpdatedPeriod read and match rows by these names.
		ContentValues updatedVals = new ContentValues();
		updatedVals.put( "uid", user_id );
		updatedVals.put( "period_logged_ms_key", log_ms );
		updatedVals.put( "period_occurred_ms", p.pertains_to );
		updatedVals.put( "duration_key", p.duration );
		db.insert( "updated_period_log", null, updatedVals );

		db.close();
	}

	public void uploadUpdatedPeriods()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selSql = String.format("SELECT %s, %s, %s, %s FROM %s",
									  "uid",
									  "period_logged_ms_key",
									  "period_occurred_ms",
									  "duration_key",
									  "updated_period_log");
		Cursor c = db.rawQuery(selSql, null);

		int user_id;
		long loggedMs;
		long occurredMs;
		int duration;
		String postDataJson;

		// Each queued row becomes its own request holding a one-element JSON array, so one failed
		// row does not hold back the others.
		while( c.moveToNext() )
		{
			user_id = c.getInt(0);
			loggedMs = c.getLong(1);
			occurredMs = c.getLong(2);
			duration = c.getInt(3);

			UpdatePeriod updatePeriod = new UpdatePeriod(
					String.valueOf(loggedMs),
					String.valueOf(occurredMs),
					String.valueOf(duration));

			List<UpdatePeriod> l = new ArrayList< UpdatePeriod >();
			l.add( updatePeriod );
			postDataJson = new Gson().toJson( l );

			Map<String, String> pairs = new HashMap<String, String>();

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

			pairs.put("script_name", "update_period_logs.php");
			// Credentials come from default shared preferences, with an empty string sent when a
			// key is missing.
			pairs.put("user_email", sp.getString("email", ""));
			pairs.put("user_password", sp.getString("pwd", ""));
			pairs.put("post_data", postDataJson);

			// The task keeps the row's user id and logged time so that a success removes exactly
			// that queued row.
			UploadPeriodTask task = new UploadPeriodTask(user_id, loggedMs);
			task.execute(pairs);
		}

		c.close();
		// execute returns at once, so the database is closed here before the posts finish;
		// deleteUpdatedPeriod opens it again when a reply arrives.
		db.close();

	}

	/**
	 * Deletes the queued rows whose uid and period_logged_ms_key match the values written into the
	 * SQL string.
	 */
	private void deleteUpdatedPeriod( int id, long loggedMs )
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String deleteSql = String.format("DELETE FROM %s WHERE %s = %s AND %s = %s",
										 "updated_period_log",
										 "uid", id,
										 "period_logged_ms_key", loggedMs);
		db.execSQL(deleteSql);
		db.close();
	}

	/**
	 * The adapter methods report an empty list: no items, null views and zero ids.
	 */
	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public Object getItem( int arg0 )
	{
		return null;
	}

	@Override
	public long getItemId( int arg0 )
	{
		return 0;
	}

	@Override
	public View getView( int arg0, View arg1, ViewGroup arg2 )
	{
		return null;
	}

	/**
	 * Runs one HTTP post off the main thread and handles the server's reply on the main thread.
	 */
	private class UploadPeriodTask extends AsyncTask<Map<String, String>, Void, String>
	{
		private int userId;
		private long loggedMs;

		public UploadPeriodTask(
				int userId,
				long loggedMs)
		{
			this.loggedMs = loggedMs;
			this.userId = userId;
		}

		@Override
		protected String doInBackground(Map<String, String>... params)
		{
			// An IOException leaves the result empty, which onPostExecute treats as a blank reply.
			String result = "";

			try
			{
				Map<String, String> pairs = params[0];
				result = AppUtils.httpPost(pairs);
			}
			catch( IOException e )
			{
				Log.e("FM", " !!! HTTP POST to insert tests failed !!!");
			}

			return result;
		}

		@Override
		protected void onPostExecute(String resStr)
		{
			if( resStr.length() > 0 )
			{
				Gson gson = new Gson();
				JsonResponses.DefaultJSON response = null;
				try
				{
					response = gson.fromJson(resStr, JsonResponses.DefaultJSON.class);
				}
				catch( JsonParseException e )
				{
					// A reply that is not valid JSON becomes null so it falls into the
					// invalid-JSON branch below.
					response = null;
				}

				// 'H': the update was stored, 'I': the server did not store it
				if( response == null )
				{
					Log.e("FM", "☻ Invalid JSON from server when updating period log!");
				}
				else if( response.code == 'H' )
				{
					deleteUpdatedPeriod(userId, loggedMs);
					Log.d("FM", "Period log updated");
				}
				else if( response.code == 'I' )
				{
					Log.e("FM", "Server response indicates period log was not updated!");
				}
				else
				{
					Log.e("FM", "☻ Invalid response from server when updating period list!");
				}
			}
			else
			{
				Log.e("FM", "☻ Blank response or Invalid JSON from server when updating period" +
						" log, indicates server-side error!");
			}

		}
	}
}
