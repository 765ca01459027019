/*
 * Stores scheduled challenges for one user in that user's own database and keeps the related
 * discovery-day emails in step. insertChallenge writes a row and then calls
 * rescheduleNotifications. When the plan is active, that method may replace the email of the
 * previously latest challenge, then adds and uploads an email for the new one. deleteChallenge
 * finds the row by notification id, deletes it, and pushes an email update for its created_on. The
 * find methods scan the full getChallenges list, so each lookup opens and closes the database
 * once.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prirovo.healthcare.DataTypes.DiscoveryDayEmail;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ScheduledChallengeStore {

    private final Context context;
    private final DatabaseHelper dbHelper;
    /**
     * Selects the per-user database and is passed to the email and result stores. getChallenges
     * also takes a uid of its own.
     */
    private final int uid;

    public ScheduledChallengeStore(Context context, int uid) {
        this.context = context;
        this.uid = uid;
        // The database name is "user" followed by the uid, so each user's rows live in a separate
        // database.
        this.dbHelper = DatabaseHelper.getInstance(context, "user" + uid);
    }

    private void rescheduleNotifications(long created_on, long scheduled_on){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Without the "Plan active" preference, no email is inserted or uploaded for the new
        // challenge.
        if(!prefs.getBoolean("Plan active", false)){
            //  No active plan, don't re-schedule notifications.
            return;
        }

        DiscoveryDayEmailStore emailStore = new DiscoveryDayEmailStore(this.context, this.uid);
        // The new challenge is already inserted when this runs, so countScheduled includes it. For
        // example, 1 tested plus 3 scheduled gives total 4.
        int countTested = new ChallengeResultStore(this.context, this.uid).getFoodResults().size() ;
        int countScheduled = getChallenges(this.uid).size() ;

        // This stays 0 unless total is exactly 4, so the final flag passed to insertEmail is then
        // true only when scheduled_on is 0.
        long latestScheduledId = 0 ;
        int total = countTested + countScheduled ;

        // The latest-challenge search runs only at a total of exactly 4. Any other total skips
        // straight to the insert.
        if(total == 4){
            //  Find the latest scheduled food item.
            for(ScheduledChallenge sc_ : getChallenges(this.uid)){
                if(sc_.scheduled_on > latestScheduledId) {
                    latestScheduledId = sc_.scheduled_on;
                }
            }

            if(latestScheduledId != scheduled_on){
                //  current challenge is not the latest, need to update prev.

                DiscoveryDayEmail prev = emailStore.findByScheduledOn(latestScheduledId) ;

                // Replaces the email only if one exists for that latest time and is not already
                // marked final.
                if(prev != null && !prev.is_final)
                    emailStore.replaceEmail(prev, true);
            }
        }

        // The third argument marks the new email as final when the new challenge is the latest
        // scheduled one.
        emailStore.insertEmail(
            created_on,
            scheduled_on,
            latestScheduledId == scheduled_on
        );


        emailStore.uploadPending(created_on);
    }

    public void deleteChallenge(int notificationId) {
        // Looked up before the delete so that its created_on is still available once the row is
        // gone.
        ScheduledChallenge sc = this.findByNotificationId(notificationId) ;

        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            db.execSQL(String.format("DELETE FROM %s WHERE %s = %s",
                    "scheduled_challenges",
                    "notification_id",
                    String.valueOf(notificationId)
            ));
        } finally {
            if (db != null) db.close();
        }

        // When no row has that notification id, the delete affects nothing and no email update is
        // pushed.
        if (sc != null) {
            DiscoveryDayEmailStore emailStore = new DiscoveryDayEmailStore(this.context, this.uid);
            emailStore.pushUpdate(sc.created_on);
        }
    }

    public ArrayList<ScheduledChallenge> getChallenges(int uid) {
        final String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s",
                "uid",
                "created_on",
                "scheduled_on",
                "food_id",
                "label",
                "amount",
                "units",
                "notification_id",

                "scheduled_challenges",

                "uid",
                String.valueOf(uid)
        ) ;

        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        try{
            Cursor c = db.rawQuery(query, null) ;
            ArrayList<ScheduledChallenge> challenges = new ArrayList<>() ;

            // Cursor indexes follow the SELECT column order, and ScheduledChallenge takes its
            // arguments in that same order.
            while(c.moveToNext()){
                challenges.add(
                    new ScheduledChallenge(
                        c.getInt(0),
                        c.getLong(1),
                        c.getLong(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getFloat(5),
                        c.getString(6),
                        c.getInt(7)
                    )
                ) ;
            }
            c.close();
            return challenges ;
        } finally {
            if(db != null) db.close();
        }
    }

    /**
     * Keyed by food_id in query order. A repeated food_id keeps its first position but takes the
     * later row's scheduled_on.
     */
    public LinkedHashMap<Integer, Long> getScheduledTimes(int uid){
        final String query = String.format("SELECT %s, %s FROM %s WHERE %s = %s",
                "food_id",
                "scheduled_on",
                "scheduled_challenges",
                "uid",
                String.valueOf(uid)
        ) ;

        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        try{
            Cursor c = db.rawQuery(query, null) ;
            LinkedHashMap<Integer, Long> challenges = new LinkedHashMap<>() ;

            while(c.moveToNext()){
                challenges.put(
                        c.getInt(0),
                        c.getLong(1)
                ) ;
            }
            c.close();
            return challenges ;
        } finally {
            if(db != null) db.close();
        }
    }

    /**
     * Returns the first match or null. Every call rereads all of this store's rows.
     */
    public ScheduledChallenge findByNotificationId(int notificationId){
        for(ScheduledChallenge sc : getChallenges(this.uid)){
            if(sc.notification_id == notificationId)
                return sc ;
        }
        return null ;
    }

    public ScheduledChallenge findByFoodId(int foodId){
        for(ScheduledChallenge sc : getChallenges(this.uid)){
            if(sc.food_id == foodId)
                return sc ;
        }
        return null ;
    }

    /**
     * Returns the new row id cast to int. SQLiteDatabase.insert reports a failed insert as -1.
     */
    public int insertChallenge(ScheduledChallenge challenge){
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("uid", challenge.uid);
            values.put("created_on", challenge.created_on);
            values.put("scheduled_on", challenge.scheduled_on);
            values.put("food_id", challenge.food_id);
            values.put("label", challenge.label);
            values.put("amount", challenge.amount);
            values.put("units", challenge.units);
            values.put("notification_id", challenge.notification_id);
            // New rows always start with uploaded set to 0.
            values.put("uploaded", 0);

            int id = (int) db.insert("scheduled_challenges", null, values);

            // Runs after the insert so the new row is counted and can be found as the latest
            // challenge.
            rescheduleNotifications(challenge.created_on, challenge.scheduled_on);

            return id ;
        } finally {
            if(db != null) db.close();
        }
    }

}
