/*
 * Stores per-user sleep scores in sleep_scores with an uploaded flag and sends pending scores to a
 * server. insertScore adds rows flagged 0, while insertScores adds rows flagged 1. uploadScores
 * gathers every 0-flagged row into one JSON array, which SleepScoreUploadTask posts, and reports
 * to an optional callback. The query methods read scores by user and occurred-time range: a
 * history map, the latest score for a day, and counts. Every method that opens the database closes
 * it before returning.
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

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.SleepScore;
import com.google.gson.Gson;

import net.SleepScoreUploadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

public class SleepScoreAdapter extends BaseAdapter
{
	private HostActivity activity;
	private DatabaseHelper dbHelper;

    /**
     * Reads rows flagged uploaded = 0 for all users, with no uid filter, into SleepScore objects
     * built from uid, logged time, occurred time and score.
     */
    private List<SleepScore> loadUnuploadedScores()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sel_sql = String.format
                    ("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
                        "uid",
                        "sl_logged_ms",
                        "sl_occurred_ms",
                        "score",
                        "sleep_scores",
                        "uploaded");

        Cursor c = db.rawQuery( sel_sql, null );

        ArrayList< SleepScore > to_be_uploaded = new ArrayList< SleepScore >();
        while( c.moveToNext() )
        {
            to_be_uploaded.add( new SleepScore( c.getInt(0), c.getLong(1), c.getLong(2), c.getFloat(3) ) );
        }
        c.close();

        db.close();

        return to_be_uploaded;
    }

	public SleepScoreAdapter( HostActivity hostActivity )
	{
		dbHelper = hostActivity.getSession();
		activity = hostActivity;
	}

    /**
     * Both bounds are inclusive and rows come back by ascending occurred time. If two rows share
     * an occurred time, the later value replaces the earlier one but keeps its first place in the
     * map.
     */
    public LinkedHashMap< Date, Float > getScoreHistory( int uid, long bMs, long eMs )
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sel_sql = String.format
                ("SELECT %s, %s, %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s ORDER BY %s ASC",
                        "uid",
                        "sl_occurred_ms",
                        "score",
                        "sleep_scores",
                        "uid", uid,
                        "sl_occurred_ms", bMs,
                        "sl_occurred_ms", eMs,
                        "sl_occurred_ms" );

        Cursor c = db.rawQuery(sel_sql, null);

        LinkedHashMap< Date, Float > start_end_scores = new LinkedHashMap< Date, Float >();
        while( c.moveToNext() )
        {
            Date when = new Date( c.getLong(1) );
            start_end_scores.put( when, c.getFloat(2) );
        }
        c.close();

        db.close();

        return start_end_scores;
    }

    /**
     * Searches between AppUtils' start and end of the given day, inclusive. Of the matching rows,
     * only the one with the latest sl_logged_ms is kept. For example, scores logged at 08:00 and
     * 09:00 for the same night return the 09:00 one, and no match returns default_value.
     */
    public float getScoreForDay( int user_id, Calendar day, float default_value )
    {
        long start_ms = AppUtils.getDayStartMs( day );
        long end_ms = AppUtils.getDayEnd( day );
        String select_sql = String.format("SELECT %s FROM %s WHERE %s = %s AND %s >= %s AND %s <= %s" +
                        " ORDER BY %s desc LIMIT 1",
                "score",
                "sleep_scores",
                "uid",
                user_id,
                "sl_occurred_ms", start_ms,
                "sl_occurred_ms", end_ms,
                "sl_logged_ms" );

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        float value_to_return = default_value;
        Cursor c = db.rawQuery( select_sql, null );
        if( c.moveToNext() )
            value_to_return = c.getFloat( 0 );
        c.close();
        db.close();

        return value_to_return;
    }


    /**
     * Inserts one row flagged as not uploaded and returns SQLiteDatabase.insert's row id, which is
     * -1 when the insert fails.
     */
    public long insertScore( int user_id, long at_ms, long for_ms, float score )
    {
        ContentValues vals = new ContentValues();
        vals.put("uid", user_id);
        vals.put("uid", user_id);
        vals.put("sl_logged_ms", at_ms);
        vals.put("sl_occurred_ms", for_ms);
        vals.put("score", score);
        vals.put("uploaded", 0);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long id = db.insert( "sleep_scores", null, vals );

        db.close();

        return id;
    }

    /**
     * Rows added here are flagged uploaded = 1, so loadUnuploadedScores and uploadScores skip
     * them. All inserts commit together in one transaction.
     */
    public void insertScores( List< SleepScore > scores )
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for( SleepScore s : scores )
        {
            ContentValues vals = new ContentValues();
            vals.put( "uid", s.uid );
            vals.put( "sl_logged_ms", s.created_on );
            vals.put( "sl_occurred_ms", s.pertains_to );
            vals.put( "score", s.sleep_score );
            vals.put( "uploaded", 1 );

            db.insert( "sleep_scores", null, vals );
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Besides setting up the helper, this constructor inserts the given score at once, flagged as
     * not uploaded.
     */
    public SleepScoreAdapter( HostActivity a, int user_id, long at_ms, long for_ms, float score )
    {
        dbHelper = a.getSession();
        activity = a;

        insertScore( user_id, at_ms, for_ms, score );

        List< SleepScore > to_be_uploaded = loadUnuploadedScores();
        Gson gson = new Gson();
        gson.toJson( to_be_uploaded );
    }

    /**
     * With distinct_only, GROUP BY counts each distinct sl_occurred_ms value once. Otherwise every
     * row counts. For example, rows at times t1, t1 and t2 give 2 or 3. BETWEEN includes both
     * bounds.
     */
    public int countDays( int user_id, long start_ms, long end_ms, boolean distinct_only )
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = null;
        if( distinct_only )
        {
            sql = String.format("SELECT COUNT(*) FROM (" +
                            "SELECT %s FROM %s WHERE %s BETWEEN %s AND %s " +
                            "AND %s = %s " +
                            "GROUP BY %s" +
                            ") AS data_days",
                                "sl_occurred_ms",
                                "sleep_scores",
                                "sl_occurred_ms", start_ms, end_ms,
                                "uid", user_id,
                                "sl_occurred_ms" );
        }
        else
        {
            sql = String.format("SELECT COUNT(*) FROM %s WHERE %s BETWEEN %s AND %s " +
                            "AND %s = %s",
                                "sleep_scores",
                                "sl_occurred_ms", start_ms, end_ms,
                                "uid", user_id );
        }

        Cursor c = db.rawQuery( sql, null );
        int count_to_return = 0;
        if( c.moveToFirst() )
            count_to_return = c.getInt( 0 );
        c.close();


        db.close();

        return count_to_return;
    }

    /**
     * Sets the uploaded flag on every row of every user, not only the rows sent by the last
     * upload.
     */
    public void markAllUploaded()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put( "uploaded", 1 );
        db.update( "sleep_scores", vals, null, null );
        db.close();
    }

    public void uploadAll()
    {
        uploadScores( null );
    }

    /**
     * With nothing pending, the callback, if any, gets true at once and no request is made.
     * Otherwise all pending rows go in a single post, and this method does not change their flags.
     */
    public void uploadScores( UploadCallback callback )
    {
        List< SleepScore > to_be_uploaded = loadUnuploadedScores();
        if( to_be_uploaded.size() == 0 )
        {
            if( callback != null )
                callback.onUploadFinished( true );
            return;
        }

        Gson gson = new Gson();
        String array_str = gson.toJson( to_be_uploaded );

        Map<String, String> pairs = new LinkedHashMap<String, String>();

        // Preferences are read through the application context, so the call does not rely on the
        // stored activity.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        pairs.put("script_name", "insert_sleep_scores.php");
        pairs.put("user_email", sp.getString("email", ""));
        pairs.put("user_password", sp.getString("pwd", ""));
        pairs.put("post_data", array_str);

        SleepScoreUploadTask task = new SleepScoreUploadTask( activity, callback );
        task.execute(pairs);
    }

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

    public void syncAll(SyncCallback callback) {
        // Adapts a SyncCallback to an UploadCallback through its onComplete method; a null
        // callback stays null.
        uploadScores(callback == null ? null : callback::onComplete);
    }
}
