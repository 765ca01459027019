package app.data;

import data.SyncCallback;
import data.DatabaseHelper;
import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prirovo.healthcare.DataTypes.ComboLog;
import com.prirovo.healthcare.DataTypes.CustomFood;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.DataTypes.Photo;
import com.prirovo.healthcare.AppUtils;
import com.google.gson.Gson;

import net.TestUploadTask;

import app.chart.NutritionCalculator;
import app.chart.NutritionCalculator.NutritionTotals;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui2.HostActivity;

/**
 * Reads and writes meals, meal contents, meal logs, combo logs and unlogged photos
 * in the local database, and uploads the data not yet uploaded.
 */
public class MealDatabase extends BaseAdapter {
	private DatabaseHelper helper; //Database helper
	private HostActivity context; //UI Context
	
	public MealDatabase(HostActivity context) {
		helper = context.getSession();
		this.context = context;
	} ///////// CONSTRUCT METHOD

	


	
	/**
	 * Groups the user's meal logs consumed between from and to by day.
	 * Each day maps the consumed time (as float) of its logs to the nutrition totals of the meal.
	 * @param uid
	 * @param from first day start in milliseconds
	 * @param to last time in milliseconds
	 * @return {LinkedHashMap<Date, LinkedHashMap<Float, NutritionTotals>>}
	 */
	public LinkedHashMap<Date, LinkedHashMap<Float, NutritionTotals>> groupLogsByDay(int uid, long from, long to) {
		LinkedHashMap<Long, MealLog> meals = queryMealLogs(uid, from, to);
		
		LinkedHashMap<Date, LinkedHashMap<Float, NutritionTotals>> days = new LinkedHashMap<Date, LinkedHashMap<Float, NutritionTotals>>();
		
		List<Long> mealsList = new ArrayList<Long>(meals.keySet());
		List<MealLog> meals2ist = new ArrayList<MealLog>(meals.values());
		
		long start=from;
		long nextDay = AppUtils.addDays(from, 1);
		
		int ind = 0;
		while (start <= to) {
			LinkedHashMap<Float, NutritionTotals> mealsPerDay = new LinkedHashMap<Float, NutritionTotals>();
			//logs are ordered by consumed time, so take them until the next day begins
			while (ind < mealsList.size() && mealsList.get(ind) < nextDay) {
				mealsPerDay.put(AppUtils.minuteOfDay(mealsList.get(ind)),new NutritionCalculator().buildMealTotals(meals2ist.get(ind).logged_on, context, uid));
				//next meal
				ind++;
			}

			days.put(new Date(start), mealsPerDay);
			
			//next day
			start = nextDay;
			nextDay = AppUtils.addDays(nextDay, 1);
		}
		
		return days;
	} ///////// GROUP LOGS BY DAY METHOD
	
	
	
	/**
	 * String getFoodLabel(int fid) returns the label from the foods table
	 * @param fid number associated to each food
	 * @return {String} of food label, or null if not found
	 */
	public String getFoodLabel(int fid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s",
				                                           "label",
				                                           "foods",
				                                           "fid", fid), null);
		String label = null;
		if (c.moveToFirst()) {
			label = c.getString(0);
		}
		
		c.close();
		
		return label;
	} ///////// GET FOOD LABEL METHOD
	
	/**
	 * String getFoodSublabel(final int fid) returns the sublabel from the foods table
	 * @param fid number associated to each food
	 * @return {String} of food sublabel, or null if not found
	 */
	public String getFoodSublabel(final int fid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s",
				                                           "sublabel",
				                                           "foods",
				                                           "fid", fid), null);
		String label = null;
		if (c.moveToFirst()) {
			label = c.getString(0);
		}
		
		c.close();

		
		return label;
	} ///////// GET FOOD SUBLABEL METHOD
	
	
	
	
	
	
	
	/**
	 * Returns the user's meal logs (with the meal label) consumed between from and to,
	 * ordered by consumed time and keyed by it.
	 * @param uid
	 * @param from
	 * @param to
	 * @return {LinkedHashMap<Long, MealLog>}
	 */
	public LinkedHashMap<Long, MealLog> queryMealLogs(int uid, long from, long to) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) " +
				                                        "WHERE %s.%s = %s AND %s >= %s AND %s <= %s ORDER BY %s",
				                                           "m_consumed_ms", "m_logged_ms", "m_created_ms",
				                                           "photo", "thumb", "label",
				                                           "meal_logs", "meals", "m_created_ms",
				                                           "meals", "uid", uid, "m_consumed_ms", from, "m_consumed_ms", to, "m_consumed_ms"), null);
		
		LinkedHashMap<Long, MealLog> meals = new LinkedHashMap<Long, MealLog>();
		while (c.moveToNext()) {
			long consumed = c.getLong(0);
			c.getString(1);
			meals.put(consumed, new MealLog(uid, consumed, c.getLong(1), c.getLong(2), c.getString(3), c.getString(4), c.getString(5)));
		}
		
		c.close();
		db.close();
		
		return meals; 
	} ///////// QUERY MEAL LOGS METHOD
	
	
	
	/**
	 * 
	 * @param created_on created milliseconds
	 * @param uid
	 * @return {Meal}
	 */
	public Meal getMeal(final long created_on, int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s = %s AND %s = %s",
				                                           "label", "sublabel",
				                                           "meals",
				                                           "m_created_ms", created_on,
				                                           "uid", uid), null);
		Meal meal = null;
		if (c.moveToFirst()) {
			meal = new Meal(uid, created_on, c.getString(0), c.getString(1));
		}
		
		c.close();
		
		return meal;
	} ///////// GET MEAL METHOD
	
	
	
	/** get the meal of the meal log logged at the given time (logged on -> created on -> meal)
	 * @param consumedAt logged time of the meal log in milliseconds
	 * @param uid
	 * @return {Meal}
	 */
	public Meal getMealByLogTime(long consumedAt, int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s AND %s = %s",
				                                           "m_created_ms",
				                                           "meal_logs",
				                                           "m_logged_ms", consumedAt,
				                                           "uid", uid), null);
		Meal meal = null;
		if (c.moveToFirst()) {
			long created = c.getLong(0);
			c.close();
			
			c = db.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s = %s AND %s = %s",
                    "label",
                    "sublabel",
                    "meals",
                    "m_created_ms", created,
                    "uid", uid), null);
			
			
			if (c.moveToFirst()) {
				meal = new Meal(uid, created, c.getString(0), c.getString(1));
			}
		}
		
		c.close();
		
		return meal;
	} ///////// GET MEAL BY LOG TIME METHOD
	
	
	
	
	/** get meal contents from table meal_contents; rows without fid are custom foods
	 * @param uid
	 * @param meal_created_on
	 * @return {List<MealContent>}
	 */
	public List<MealContent> getMealContents(long meal_created_on, int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
				                                           "fid", "quantity", "un_id",
				                                           "f_created_ms", "meal_contents",
				                                           "m_created_ms", meal_created_on,
				                                           "uid", uid), null);
		List<MealContent> contents = new ArrayList<MealContent>();
		while (c.moveToNext()) {
			
			int fid = c.getInt(0);
			if (fid != 0) {
				contents.add(new MealContent(uid, meal_created_on, fid, getFoodLabel(fid), getFoodSublabel(fid), c.getFloat(1), c.getInt(2)));
			} else {
				MealContent content = new FoodSearchAdapter(context, false).getCustomMeal(c.getLong(3));
				if (content != null) {
					content.amount = c.getFloat(1);
					content.units_id = c.getInt(2);
					content.meal_created_on = meal_created_on;
					contents.add(content);
				}
			}
		}
		
		c.close();
		
		return contents;
	} ///////// GET MEAL CONTENTS METHOD
	
	
	
	/**
	 * get the meal log from table meal_logs logged at the given time
	 * @param logged_on milliseconds
	 * @param uid
	 * @return {MealLog}, or null if not found
	 */
	public MealLog getMealLog(long logged_on, int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
				                                           "m_created_ms","m_consumed_ms", "photo", "thumb",
				                                           "meal_logs",
				                                           "m_logged_ms", logged_on,
				                                           "uid", uid), null);
		MealLog mLog = null;
		if (c.moveToFirst()) {
			mLog = new MealLog(uid, c.getLong(1), logged_on, c.getLong(0), c.getString(2), c.getString(3));
		}
		
		c.close();
		
		return mLog;
	} ///////// GET MEAL LOG METHOD
	
	
	
	/** get meal logs from table meal_logs consumed between from and to
	 * @param from
	 * @param to
	 * @param uid set on the returned logs
	 * @return {List<MealLog>}
	 */
	public List<MealLog> getMealLogs(long from, long to, int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s >= %s AND %s <= %s",
				                                           "m_created_ms", "m_consumed_ms", "m_logged_ms",
				                                           "photo", "thumb",
				                                           "meal_logs",
				                                           "m_consumed_ms", from,
				                                           "m_consumed_ms", to), null);
		List<MealLog> mealLogs = new ArrayList<MealLog>();
		while (c.moveToNext()) {
			mealLogs.add(new MealLog(uid, c.getLong(1), c.getLong(2), c.getLong(0), c.getString(3), c.getString(4)));
		}
		
		c.close();
		
		return mealLogs;
	} ///////// GET MEAL LOGS METHOD
	
	
	
	/** get unlogged photos from table photos_not_logged (column: uri + timestamp)
	 * @return {List<Photo>}
	 */
	public List<Photo> getUnloggedPhotos() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s FROM %s ", "uri", "p_ms", "photos_not_logged"), null);
		List<Photo> photos = new ArrayList<Photo>();
		while (c.moveToNext()) {
			photos.add(new Photo(c.getString(0), c.getLong(1)));
		}
		
		c.close();
		db.close();
		
		return photos;
	}///////// GET UNLOGGED PHOTOS METHOD
	
	
	/**
	 * get one meal per distinct label and sublabel from table meals
	 * whose meal contents have more than one row
	 * Arguments : int uid = User id set on the returned meals
	 */
	public List<SuggestionItem> getRepeatedMeals(int uid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s" +
				
				                                        "   FROM %s GROUP BY %s, %s",
				                                           "m_created_ms", "label", "sublabel",
				                                           "meals",
				                                           "label", "sublabel"), null);
		List<SuggestionItem> meals = new ArrayList<SuggestionItem>();
		while (c.moveToNext()) {
			Cursor c2 = db.rawQuery(String.format("SELECT COUNT(*) " +
					                                              "  FROM %s WHERE %s = %s",
					                                              "meal_contents",
					                                              "m_created_ms", c.getLong(0)), null);
			c2.moveToFirst();
			if (c2.getLong(0) > 1l) {
				meals.add(new Meal(uid, c.getLong(0), c.getString(1), c.getString(2)));
			}
			
			c2.close();
		}
		
		c.close();
		
		return meals;
	}///////// GET REPEATED METHOD
	
	
	
	/**
	 * get meals logged more than once, most logged first
	 * Arguments : int uid = User id set on the returned meals
	 *             int maxEntries = max entries
	 * return a list of SuggestionItems 
	 */
	public List<SuggestionItem> getTopMeals(int uid, int maxEntries) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, COUNT(*) AS log_count " +
				                                        "  FROM %s JOIN %s USING (%s) " +
				                                        " GROUP BY %s HAVING log_count > 1" +
				                                        " ORDER BY log_count DESC LIMIT %s",
				                                           "m_created_ms", "label", "sublabel",
				                                           "meals", "meal_logs", "m_created_ms",
				                                           "m_created_ms",
				                                           maxEntries), null);
		List<SuggestionItem> meals = new ArrayList<SuggestionItem>();
		while (c.moveToNext()) {
			meals.add(new Meal(uid, c.getLong(0), c.getString(1), c.getString(2)));
		}
		
		c.close();
		
		return meals;
	}///////// GET TOP METHOD
	
	
	
	/**
	 * get meals logged more than once within two hours (UTC) of the given hour
	 * in the last 90 days, most logged first; if fewer than maxEntries are found,
	 * the list is filled up with such meals from any time
	 * Arguments : int uid = User id set on the returned meals
	 *             int maxEntries = max entries
	 *             int hour = hour of day, 24hr notation
	 * return a list of SuggestionItems 
	 */
	public List<SuggestionItem> getSuggestedMeals(int uid, int maxEntries, int hour) {
		int hour1 = hour - 2;
		int hour2 = hour + 2;
		long msAgo = System.currentTimeMillis() - 1000l * 60l * 60l * 24l * 90l;
		
		// the same window a day earlier and later, so that it wraps around midnight
		String[] wrapped = { String.valueOf(hour1 + 24), String.valueOf(hour2 + 24),
		                     String.valueOf(hour1 - 24), String.valueOf(hour2 - 24) };
		
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, COUNT(*) AS log_count, " +
				                                        " CAST(strftime('%s', DATETIME(ROUND(%s.%s / 1000), 'unixepoch')) AS INT) AS hour " +
				                                        " FROM %s JOIN %s USING (%s) " +
				                                        "  WHERE (hour BETWEEN '%s' AND '%s' OR hour BETWEEN ? AND ? OR hour BETWEEN ? AND ?) AND %s > %s " +
				                                        " GROUP BY %s HAVING log_count > 1" +
				                                        " ORDER BY log_count DESC LIMIT %s",
				                                           "m_created_ms", "label", "sublabel",
				                                           "%H", "meal_logs", "m_consumed_ms",
				                                           "meals", "meal_logs", "m_created_ms",
				                                           hour1, hour2, "m_consumed_ms", msAgo,
				                                           "m_created_ms",
				                                           maxEntries), wrapped);
		List<SuggestionItem> meals = new ArrayList<SuggestionItem>();
		while (c.moveToNext()) {
			meals.add(new Meal(uid, c.getLong(0), c.getString(1), c.getString(2)));
		}
		
		if (meals.size() < maxEntries) {
			c.close();
			c = db.rawQuery(String.format("SELECT %s, %s, %s, COUNT(*) AS log_count, " +
					                                      " CAST(strftime('%s', DATETIME(ROUND(%s.%s / 1000), 'unixepoch')) AS INT) AS hour " +
					                                      " FROM %s JOIN %s USING (%s) " +
					                                      "  WHERE (hour BETWEEN '%s' AND '%s' OR hour BETWEEN ? AND ? OR hour BETWEEN ? AND ?) " +
					                                      " GROUP BY %s HAVING log_count > 1" +
					                                      " ORDER BY log_count DESC LIMIT %s",
					                                         "m_created_ms", "label", "sublabel",
					                                         "%H", "meal_logs", "m_consumed_ms",
					                                         "meals", "meal_logs", "m_created_ms",
					                                         hour1, hour2,
					                                         "m_created_ms",
					                                         maxEntries), wrapped);
			
			while (c.moveToNext() && meals.size() < maxEntries) {
				Meal item = new Meal(uid, c.getLong(0), c.getString(1), c.getString(2));
				if (!meals.contains(item)) {
					meals.add(item);
				}
			}
		}
		
		c.close();
		
		return meals;
	}///////// GET SUGGESTIONS METHOD
	
	
	
	/** count the user's rows in table meal_logs consumed between from and to
	 * @param uid
	 * @param from
	 * @param to
	 * @return {int}
	 */
	public int countMealLogs(int uid, long from, long to) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s = %s AND %s BETWEEN %s AND %s",
				                                           "meal_logs",
				                                           "uid", uid,
				                                           "m_consumed_ms", from, to), null);
		
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		
		c.close();
		
		return count;
	}///////// COUNT MEAL LOGS METHOD
	
	
	
	/** get logged meals ordered by consumed time, most recent first
	 * @param uid
	 * @param maxEntries
	 * @return List<SuggestionItems>
	 */
	public List<SuggestionItem> getRecentMeals(int uid, int maxEntries) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s JOIN %s USING (%s) GROUP BY %s ORDER BY %s DESC LIMIT %s",
				                                           "m_created_ms", "label", "sublabel",
				                                           "meals", "meal_logs", "m_created_ms",
				                                           "m_created_ms",
				                                           "m_consumed_ms",
				                                           maxEntries), null);
		List<SuggestionItem> meals = new ArrayList<SuggestionItem>();
		while (c.moveToNext()) {
			meals.add(new Meal(uid, c.getLong(0), c.getString(1), c.getString(2)));
		}
		
		c.close();
		
		return meals;
	}///////// GET RECENT METHOD
	
	
	
	
	
	/** insert one row into table combo_logs per combo, marked as not uploaded
	 * @param mealData combo created time -> amount
	 * @param mealLog
	 * @return number of rows inserted
	 */
	public long insertComboLogs(LinkedHashMap<Long, Float> mealData, MealLog mealLog) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues cv;
		int counter = 0;
		//save each combo item to its row
		for (Map.Entry<Long, Float> entry : mealData.entrySet()) {
			cv = new ContentValues();
			cv.put("m_consumed_ms", mealLog.consumed_on);
			cv.put("logged_ms", mealLog.logged_on);
			cv.put("c_created_ms", entry.getKey());
			cv.put("amount", entry.getValue());
			cv.put("uploaded", 0);

			if (db.insert("combo_logs", null, cv) != -1)
				counter++;
		}
		
		db.close();
				
		return counter;
	} ///////// INSTERT COMBO LOGS METHOD
	
	
	
	/** insert the meal into table meals
	 * @param meal
	 * @param markUploaded whether the row is marked as uploaded
	 * @return row id, or -1 on error
	 */
	public long insertMeal(Meal meal, boolean markUploaded) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("uid", meal.uid);
		values.put("m_created_ms", meal.meal_created_on);
		values.put("label", meal.label);
		values.put("sublabel", meal.sub_label);
		if (markUploaded) {
			values.put("uploaded", 1);
		} else {
			values.put("uploaded", 0);
		}
		
		long id = db.insert("meals", null, values);
		
		db.close();
	
		
		return id;
	} ///////// INSERT MEALS METHOD
	
	
	
	
	/** insert into table meal_contents; custom foods by their created time, others by fid
	 * @param mealContents
	 * @return number of rows inserted
	 */
	public int insertMealContents(List<MealContent> mealContents) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues cv;
		int counter = 0;
		for (MealContent mc : mealContents) {
			cv = new ContentValues();
      
			cv.put("uid", mc.uid);
			cv.put("m_created_ms", mc.meal_created_on);
			if (mc.custom_food_created_on > 0) {
				cv.put("f_created_ms", mc.custom_food_created_on);
			} else {
				cv.put("fid", mc.fid);
			}
      
			cv.put("quantity", mc.amount);
			cv.put("un_id", mc.units_id);
      
			if (db.insert("meal_contents", null, cv) != -1)
				counter++;
		}
		
		db.close();
		
		return counter;
	} ///////// INSERT MEAL CONTENTS METHOD
	
	
	
	
	/**
	 * int insertAll(List<Meal> meals, List<MealContent> mealContents, List<MealLog> mealLogs)
	 * Inserts provided data into the local database in one transaction,
	 * all rows marked as uploaded
	 * @param meals
	 * @param mealContents
	 * @param mealLogs
	 * @return number of rows processed
	 */
	public int insertAll(List<Meal> meals, List<MealContent> mealContents,
	                     List<MealLog> mealLogs)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		
		int counter = 0;
		ContentValues cv;
		for (Meal meal : meals) {
			cv = new ContentValues();
			cv.put("uid", meal.uid);
			cv.put("m_created_ms", meal.meal_created_on);
			cv.put("label", meal.label);
			cv.put("sublabel", meal.sub_label);
			cv.put("uploaded", 1);
			
			db.insert("meals", null, cv);
			
			counter++;
		}
		
		for (MealContent mc1 : mealContents) {
			cv = new ContentValues();
			
			cv.put("uid", mc1.uid);
			cv.put("m_created_ms", mc1.meal_created_on);
			if (mc1.custom_food_created_on > 0) {
				cv.put("f_created_ms", mc1.custom_food_created_on);
			} else if (mc1.fid > 0) {
				cv.put("fid", mc1.fid);
			}
			cv.put("quantity", mc1.amount);
			cv.put("un_id", mc1.units_id);
			
			db.insert("meal_contents", null, cv);
		
			
			counter++;
		}
		
		for (MealLog meallg : mealLogs) {
			cv = new ContentValues();

			cv.put("uid", meallg.uid);
			cv.put("m_logged_ms", meallg.logged_on);
			cv.put("m_created_ms", meallg.created_on);
			cv.put("m_consumed_ms", meallg.consumed_on);
			
			cv.put("photo", meallg.photo);
			cv.put("thumb", meallg.thumbnail);
			
			cv.put("uploaded", 1);
			
			db.insert("meal_logs", null, cv);
			
			counter++;
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();

		db.close();
		
		return counter;
	} ///////// INSERT ALL METHOD
	
	
	
	/** insert into table meal_logs
	 *  data mealLog {created_on{ms},consumed_on{ms},logged_on{ms},photo,thumbnail}
	 * @param mealLog
	 * @param uploaded whether the row is marked as uploaded
	 * @return row id, or -1 on error
	 */
	public long insertMealLog(MealLog mealLog, boolean uploaded) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("uid", mealLog.uid);
		values.put("m_consumed_ms", mealLog.consumed_on);
		values.put("m_logged_ms", mealLog.logged_on);
		values.put("m_created_ms", mealLog.created_on);
		
		values.put("photo", mealLog.photo);
		values.put("thumb", mealLog.thumbnail);
		if (uploaded) {
			values.put("uploaded", 1);
		} else {
			values.put("uploaded", 0);
		}
		
		long id = db.insert("meal_logs", null, values);
		
		db.close();
		
		return id;
	}///////// INSERT MEAL LOG METHOD
	
	
	
	
	
	/** saves meal, meal log, meal contents and combo logs of the current user, not uploaded
	 * @param mealWrapper
	 * @param addedCombos
	 * @return true if meal and meal log were inserted
	 */
	public boolean saveMealWrapper(MealWrapper mealWrapper, LinkedHashMap<Long, Float> addedCombos) {
		mealWrapper.setUid(context.getUserId());
		
		long id1 = insertMeal(mealWrapper.getMeal(), false);
		long id2 = insertMealLog(mealWrapper.getMealLog(), false);
		insertMealContents(mealWrapper.getMealContents());
		
		insertComboLogs(addedCombos, mealWrapper.getMealLog());
		
		return id1 > 0 && id2 > 0;
	} ///////// SAVE METHOD
	
	
	/** insert to table photos_not_logged
	 * 
	 * @param photo
	 */
	public void insertPhoto(Photo photo) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("uri", photo.uri);
		cv.put("p_ms", photo.timestamp);
		
		db.insert("photos_not_logged", null, cv);
		
		db.close();
	}////////// INSERT PHOTO METHOD
	
	
	
	
	/** delete from table photos_not_logged
	 * @param timestamp
	 */
	public void deletePhoto(Long timestamp) {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.execSQL(String.format("DELETE FROM %s WHERE %s = '%s'", "photos_not_logged", "p_ms", timestamp));
		
		db.close();
	}///////// DELETE PHOTO METHOD
	
	
	
	/** marks all rows of meals, meal_logs, foods_custom and combo_logs as uploaded
	 */
	public void markAllUploaded() {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uploaded", 1);
		

		db.update("meals", values, null, null);
		db.update("meal_logs", values, null, null);
		db.update("foods_custom", values, null, null);
        db.update("combo_logs", values, null, null);

		db.close();
	}///////// MARK ALL UPLOADED METHOD
	
	
	
	/**
	 * void syncAll()
	 * Syncs all meal data (stored on the phone) with the server, without callback
	 */
	public void syncAll() {

		syncWithServer(null);
	} ///////// SYNC ALL METHOD
	
	
	/**
	 * Syncs all meal data not yet uploaded with the server.
	 * If there are no meals, meal contents, meal logs or custom foods to send,
	 * uiCallback (if any) gets true at once.
	 * @param uiCallback receives the result, may be null
	 */
	  public void syncWithServer(final UploadCallback uiCallback) {
		//Get unsynced meals
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
				                                           "uid", "m_created_ms", "label", "sublabel",
				                                           "meals",
				                                           "uploaded"), null);
		List<Meal> meals = new ArrayList<Meal>();
		while (c.moveToNext()) {
			meals.add(new Meal(c.getInt(0), c.getLong(1), c.getString(2), c.getString(3)));
		}
		
		c.close();
		
		//Get unsynced items
		c = db.rawQuery(String.format("SELECT %s.%s, %s, %s, %s, %s, %s FROM %s JOIN %s USING (%s) WHERE %s = 0",
				                                           "meal_contents", "uid",
				                                           "m_created_ms","f_created_ms", "fid",
				                                           "quantity", "un_id",
				                                           "meal_contents", "meals", "m_created_ms",
				                                           "uploaded"), null);
		List<MealContent> mealContents = new ArrayList<MealContent>();
		while (c.moveToNext()) {
			if (c.getLong(2) > 0) {
				mealContents.add(new MealContent(c.getInt(0), c.getLong(1), c.getLong(2), c.getFloat(4), c.getInt(5)));
			} else {
				mealContents.add(new MealContent(c.getInt(0), c.getLong(1), c.getInt(3), c.getFloat(4), c.getInt(5)));
			}
		}
		
		c.close();
		
		//Get unsynced meal logs
		c = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
				                                           "uid",
				                                           "m_consumed_ms", "m_logged_ms", "m_created_ms",
				                                           "photo", "thumb",
				                                           "meal_logs",
				                                           "uploaded"), null);
		List<MealLog> mealLogs = new ArrayList<MealLog>();
		while (c.moveToNext()) {
			mealLogs.add(new MealLog(c.getInt(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getString(4), c.getString(5)));
		}
		
		c.close();

		//Get unsynced combo logs
		c = db.rawQuery(String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = 0",
				                                           "m_consumed_ms", "logged_ms", "c_created_ms",
				                                           "amount",
				                                           "combo_logs",
				                                           "uploaded"), null);
		List<ComboLog> comboLogs = new ArrayList<ComboLog>();
		while (c.moveToNext()) {
			comboLogs.add(new ComboLog(c.getLong(0), c.getLong(1), c.getLong(2), c.getFloat(3)));
		}
		
		c.close();

		//Get unsynced custom foods
		c = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = 0",
				                                           "f_created_ms", "label", "sublabel",
				                                           "quantity", "un_id", "ean",
				                                           "foods_custom",
				                                           "uploaded"), null);
		List<CustomFood> customFoods = new ArrayList<CustomFood>();
		while (c.moveToNext()) {
			customFoods.add(new CustomFood(c.getLong(0), c.getString(1), c.getString(2), c.getFloat(3), c.getInt(4), c.getLong(5)));
		}
		
		c.close();
		
		//Prepare data to be sent to the server
		if (meals.size() != 0 || mealLogs.size() != 0 || mealContents.size() != 0 || customFoods.size() != 0) {
			//Serialize the data to JSON
			Gson gson = new Gson();
			
			String mealsJSON = gson.toJson(meals);
			String mealCntJSON = gson.toJson(mealContents);
			String mealLgcJSON = gson.toJson(mealLogs);
			String comboLgcJSON = gson.toJson(comboLogs);
			String customFoodsJSON = gson.toJson(customFoods);
			
			Map<String, String> reqData = new LinkedHashMap<String, String>();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity) context).getApplicationContext());
			reqData.put("script_name", "insert_all_meal_data.php");
			reqData.put("user_email", prefs.getString("email", ""));
			reqData.put("user_password", prefs.getString("pwd", ""));
			reqData.put("meals", mealsJSON);
			reqData.put("meal_contents", mealCntJSON);
			reqData.put("meal_logs", mealLgcJSON);
			reqData.put("combo_logs", comboLgcJSON);
			reqData.put("custom_foods", customFoodsJSON);
			
			new TestUploadTask(context, uiCallback).execute(reqData);
		} else {//Nothing to send to the server
			if (uiCallback != null)
				uiCallback.onUploadFinished(true);
		}
	} ///////// SYNC WITH SERVER RECEIVER

	@Override
	public int getCount() {
		
		return 0;
	}
	
	@Override
	public Object getItem(int position) {
		
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		return null;
	} ///////// GET VIEW METHOD

	public void syncAll(SyncCallback callback) {
		syncWithServer(callback == null ? null : callback::onComplete);
	}
}
