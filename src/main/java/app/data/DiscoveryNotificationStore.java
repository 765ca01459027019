/*
 * Keeps groups of notification ids in the per-user table discovery_day_notifications, each group
 * numbered by a discovery_id. saveNotifications takes the highest existing discovery_id plus one,
 * inserts one row per notification id under it and returns that number. getNotificationIds and
 * deleteNotifications then read or remove a group by that number. Both constructors build their
 * helper the same way from a user id.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.ui2.HostActivity;

public class DiscoveryNotificationStore
{
	private final DatabaseHelper dbHelper;
	private int userId;

	public DiscoveryNotificationStore(HostActivity a)
	{
		userId = a.getUserId();
		// The helper is requested under the name "user" followed by the id, for example "user7"
		// for user 7, so different users are requested under different names.
		dbHelper = DatabaseHelper.getInstance(
                a.getApplicationContext(), "user" + userId);
	}

	public void deleteNotifications( int id )
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String delSql = String.format("DELETE FROM %s WHERE %s = %s",
									  "discovery_day_notifications",
									  "discovery_id",
									  id);
		db.execSQL(delSql);
	}
	
	public List< Integer > getNotificationIds( int id )
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List< Integer > r = new ArrayList< Integer >();
		
		String selSql = String.format("SELECT %s FROM %s WHERE %s = %s",
									  "notification_id",
									  "discovery_day_notifications",
									  "discovery_id",
									  id);
		Cursor c = db.rawQuery(selSql, null);
		while( c.moveToNext() )
		{
			r.add( c.getInt(0) );
		}
		c.close();
		
		return r;
	}

	/**
	 * Sorting discovery_id descending puts the largest value first, so only the first row is read;
	 * an empty table leaves the result at 0.
	 */
	public int getLastDiscoveryId()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selSql = String.format("SELECT %s FROM %s ORDER BY %s DESC",
									  "discovery_id",
									  "discovery_day_notifications",
									  "discovery_id");
		Cursor c = db.rawQuery( selSql, null );
		int id = 0;
		if( c.moveToFirst() )
			id = c.getInt(0);
		c.close();
		
		return id;
	}
	
	public int saveNotifications( List< Integer > notificationIds )
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Existing ids 1, 2 and 3 give 4 here, and an empty table gives 1. An empty list writes no
		// row, so the next call returns the same id again.
		int newId = getLastDiscoveryId() + 1;
		
		db.beginTransaction();
		for( Integer id : notificationIds )
		{
			ContentValues vals = new ContentValues();
			vals.put( "discovery_id", newId );
			vals.put( "notification_id", id );
			db.insert("discovery_day_notifications", null, vals);
		}
		// Marking the transaction successful before ending it commits all inserts together; ending
		// without the mark rolls every one of them back.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return newId;
	}

    public DiscoveryNotificationStore( Context ctx, int user_id )
    {
        userId = user_id;
        dbHelper = DatabaseHelper.getInstance( ctx, "user"  + userId );
    }
}
