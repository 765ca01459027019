/*
 * Keeps a user's reminders in step across three places: rows in the "reminders" table, an
 * in-memory list that backs a RecyclerView of editable rows, and scheduled notifications linked to
 * each row id. An edit made through a row's switch, day spinner, time field or type spinner is
 * written to the table with uploaded cleared. The row's alarms are then cancelled and, if still
 * wanted, rebuilt by scheduleAlarms. Rows with uploaded = 0 are collected and posted as JSON
 * through ReminderInsertTask, with this adapter acting as the HostActivity. Spinner and time-field
 * listeners store changes only while the listening flag is true; binding sets it false, and only
 * setListening(true) turns it back on.
 */
package app.data;

import data.SyncCallback;
import app.chart.AnalyticsLogger;
import data.DatabaseHelper;
import app.ui.list.TypeOptionsAdapter;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;
import app.ui2.HostActivity;
import app.ui2.ReminderInsertTask;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Reminder;
import com.prirovo.healthcare.Notifications.ExitStrategy.ExitStrategy;
import com.prirovo.healthcare.Notifications.ExitStrategy.NextInGroup;
import com.prirovo.healthcare.Notifications.ExitStrategy.Nothing;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.healthcare.Notifications.TriggerStrategy.MissedSleepLog;
import com.prirovo.healthcare.Notifications.TriggerStrategy.MissedStressLog;
import com.prirovo.healthcare.Notifications.TriggerStrategy.NextChallengeBreathTest;
import com.prirovo.healthcare.Notifications.TriggerStrategy.NoFoodLogInLastHour;
import com.prirovo.healthcare.Notifications.TriggerStrategy.TriggerStrategy;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HostActivity so that ReminderInsertTask and NotificationFactory.createNotification
 * can take this adapter and reach its database helper, context and user id.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder>
        implements HostActivity {

    //============================
    // VARIABLES
    //============================

    private Context context;
    /**
     * Owner id used for inserts, for updates and for the uid filter when loading; shared rows
     * carry uid 0.
     */
    private int userId;
    /**
     * Helper obtained from getInstance keyed by "user" plus the id, so this adapter only touches
     * that user's database.
     */
    private DatabaseHelper dbHelper;
    /**
     * Reassigned from the helper at the start of each database method and closed at its end; no
     * connection is kept between calls.
     */
    private SQLiteDatabase database;
    /**
     * Index i is adapter position i; every structural change is paired with the matching notify
     * call.
     */
    private List<Reminder> reminders;
    /**
     * Collects the enable switch of each holder as it is created.
     */
    private List<SwitchCompat> switches = new ArrayList<>();
    /**
     * Gate for the spinner and time-field listeners: while false, values shown in a row are not
     * stored or rescheduled.
     */
    private boolean listening = false;

    //============================
    // UI COMPONENT CLASS
    //============================

    public class ReminderViewHolder extends RecyclerView.ViewHolder {

        public SwitchCompat enableSwitch;
        public Spinner dayPicker;
        public EditText timeEdit;
        public Spinner typePicker;

        public ReminderViewHolder(View view) {
            super(view);
            enableSwitch = (SwitchCompat) view.findViewById(R.id.enable_switch);
            dayPicker = view.findViewById(R.id.day_picker);
            timeEdit = (EditText) view.findViewById(R.id.time_edit_text);
            typePicker = view.findViewById(R.id.what_picker);
            // Not focusable in touch mode, so a tap reaches the click listener that opens the time
            // picker instead of a keyboard.
            timeEdit.setTextIsSelectable(true);
            timeEdit.setFocusableInTouchMode(false);
            switches.add(enableSwitch);
        }
    }

    //============================
    // PUBLIC METHODS
    //============================

    public ReminderAdapter(Context context, int uid) {
        this.context = context;
        this.userId = uid;
        this.dbHelper = DatabaseHelper.getInstance(context, "user" + uid);
        // Fills the list before the adapter is used, so getItemCount never sees null.
        reloadReminders();
    }

    /**
     * Converts "HH:MM" or "H:MM" to minutes after midnight; "07:30" and "7:30" both give 450. Any
     * other length, or a missing colon at the expected index, leaves hours 0 and minutes -1, so
     * the result is -1. Digits are not checked, so "ab:cd" throws NumberFormatException, and
     * minutes over 59 pass through: "1:75" gives 135.
     */
    public static int parseTimeToMinutes(String time) {
        // 58 is the char code of ':'.
        final int colon = 58;
        int hours = 0, minutes = -1;
        if(time.length() == 5 && time.charAt(2) == colon) {
            hours = Integer.parseInt(time.substring(0,2));
            minutes = Integer.parseInt(time.substring(3,5));
        } else if(time.length() == 4 && time.charAt(1) == colon) {
            hours = Integer.parseInt(time.substring(0,1));
            minutes = Integer.parseInt(time.substring(2,4));
        }
        return 60*hours + minutes;
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    //----------------------------
    // SETTERS
    //----------------------------

    public int addReminder(NotificationType type, int dayInt, int time) {
        // The new item's position is the current size, read before the add.
        int index = reminders.size();
        long epochMs = System.currentTimeMillis();
        setListening(false);
        // SQLiteDatabase.insert returns the new _id, or -1 on failure. The value is narrowed to
        // int and serves both as the Reminder's row id and as the id the alarms are linked to.
        int rowId = (int) insertReminder(userId, epochMs, true, dayInt, time, type);
        Reminder reminder = new Reminder(rowId, userId, epochMs, true, dayInt, time, type.value);
        reminders.add(reminder);
        notifyItemInserted(index);
        // Schedules right away for the given type, day and time, since the row is stored as
        // enabled.
        scheduleAlarms(type, dayInt, time, rowId);
        Log.d("FM", "Created new reminder! ID: "+rowId+" type: "+type);
        return rowId;
    }

    /**
     * Stores reminders fetched from the server with uploaded = 1, so getPendingReminders will not
     * send them back. Each row takes this adapter's userId, not the reminder's own, and gets a
     * fresh _id. The in-memory list is not touched; reloadReminders and a notify call are needed
     * to show the rows.
     */
    public void insertUploadedReminders(List<Reminder> reminders) {
        database = dbHelper.getWritableDatabase();
        // All inserts commit together once setTransactionSuccessful is reached before
        // endTransaction.
        database.beginTransaction();
        for(Reminder r : reminders) {
            int encodedEnabled = r.enabled ? 1 : 0;
            ContentValues cv = new ContentValues();
            cv.put("uid", userId);
            cv.put("epoch_ms", r.created_on);
            cv.put("enabled", encodedEnabled);
            cv.put("day", r.day);
            cv.put("time", r.time);
            cv.put("type", r.type.value);
            cv.put("uploaded", 1);
            database.insert("reminders", null, cv);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Empties the whole table, every uid including shared rows; the list and the scheduled alarms
     * are left as they are.
     */
    public void deleteAllReminders() {
        database = dbHelper.getWritableDatabase();
        String deleteQuery = String.format("DELETE FROM %s ", "reminders");
        database.execSQL(deleteQuery);
        database.close();
    }

    /**
     * Maps the type to texts, a target screen name, a trigger and an exit strategy, then maps the
     * day code to one or more notifications. Each notification is linked to row_id so cancelAlarms
     * can find it. A type with no case here, NONE included, logs an error and returns before
     * anything is scheduled.
     */
    public void scheduleAlarms(NotificationType type, int day, int time, int row_id) {
        String title = "";
        String message = "";
        String activity = "";
        int codeNum = 0;

        // defaults used when a type sets no trigger or exit of its own
        TriggerStrategy trigger = new AlwaysTrigger();
        ExitStrategy exit = new Nothing();
        switch (type) {
            case FOOD:
                title = context.getString(R.string.notification_title_log_food);
                message = context.getString(R.string.notification_text_log_food);
                activity = "FoodLogFragment";
                trigger = new NoFoodLogInLastHour();
                break;
            case BREATH:
                title = context.getString(R.string.notification_title_breath);
                message = context.getString(R.string.notification_text_breath);
                activity = "BreathActivity";
                trigger = new NextChallengeBreathTest();
                break;
            // Meal types leave title and message empty and set codeNum, which NextInGroup also
            // receives. With day code 1 they go through createNotification with codeNum; with
            // other day codes the empty texts go to createWithRequest.
            case BREAKFAST:
                activity = "FoodLogFragment";
                codeNum = 19;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup (19, new NoFoodLogInLastHour());
                break;
            case LUNCH:
                activity = "FoodLogFragment";
                codeNum = 20;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup (20, new NoFoodLogInLastHour());
                break;
            case DINNER:
                activity = "FoodLogFragment";
                codeNum = 21;
                trigger = new NoFoodLogInLastHour();
                exit = new NextInGroup (21, new NoFoodLogInLastHour());
                break;
            case SLEEP:
                title = context.getString(R.string.notification_title_log_sleep);
                message = context.getString(R.string.notification_text_log_sleep);
                activity = "SleepLogFragment";
                trigger = new MissedSleepLog(1440);
                break;
            case STRESS:
                title = context.getString(R.string.notification_title_log_stress);
                message = context.getString(R.string.notification_text_log_stress);
                activity = "StressLogMenu";
                trigger = new MissedStressLog(0);
                break;
            // Keeps the AlwaysTrigger and Nothing defaults.
            case FODMAP_TEST:
                title = context.getString(R.string.notification_title_challenge);
                message = context.getString(R.string.notification_text_challenge);
                activity = "PrepChecklistFragment";
                break;
            default:
                Log.e("FM", "Error: invalid or missing reminder type!");
                return;
        }
        switch(day) {
            case 1: // everyday
                switch (type) {
                    case BREAKFAST:
                    case LUNCH:
                    case DINNER:
                        // The first time is today's start plus the reminder's minutes: time 450
                        // adds 450 * 60 * 1000 = 27,000,000 ms, which is 07:30 today. The int
                        // product fits, because 1439 minutes is 86,340,000 ms. The 30 * 60 * 1000L
                        // argument is 1,800,000 ms.
                        ScheduledNotification nf = NotificationFactory.createNotification(
                                this, codeNum, type, activity,
                                30 * 60 * 1000L, time * 60 * 1000
                                + AppUtils.startOfDay(System.currentTimeMillis()), row_id);
                        nf.setTrigger(trigger);
                        nf.setExit(exit);
                        nf.schedule(context);
                        break;
                    default:
                        // The 8 sits in the position where the weekly branches pass a Calendar
                        // weekday.
                        nf = NotificationFactory.createWithRequest(type, title, message,
                                activity, 30 * 60 * 1000L,
                                AppUtils.startOfDay(System.currentTimeMillis())
                                        + time * 60 * 1000,
                                8, row_id);
                        nf.setTrigger(trigger);
                        nf.setExit(exit);
                        nf.schedule(context);
                }
                break;
            case 2: // weekday
                // Calendar.MONDAY through FRIDAY are 2 through 6, so five notifications share this
                // row_id.
                for(int wd = Calendar.MONDAY; wd <= Calendar.FRIDAY; wd ++) {
                    ScheduledNotification nf = NotificationFactory.createWithRequest(type, title, message,
                            activity, 30 * 60 * 1000L,
                            AppUtils.startOfDay(System.currentTimeMillis())
                            + time * 60 * 1000, wd, row_id);
                    nf.setTrigger(trigger);
                    nf.setExit(exit);
                    nf.schedule(context);
                }
                break;
            case 3: // weekend
                // A step of 6 from SUNDAY (1) reaches only 1 and SATURDAY (7), giving two
                // notifications.
                for(int wd = Calendar.SUNDAY; wd <= Calendar.SATURDAY; wd += 6) {
                    ScheduledNotification nf = NotificationFactory.createWithRequest(type, title, message,
                            activity, 30 * 60 * 1000L,
                            AppUtils.startOfDay(System.currentTimeMillis())
                                    + time * 60 * 1000, wd, row_id);
                    nf.setTrigger(trigger);
                    nf.setExit(exit);
                    nf.schedule(context);
                }
                break;
            default: { // single day, shifted to a Calendar day of week
                // Day codes 4 to 9 become Calendar weekdays 2 (Monday) to 7 (Saturday). Code 10
                // gives 8, which is remapped to SUNDAY (1). Codes outside 4 to 10 fail the range
                // check and schedule nothing, though the log line below still runs.
                int workDay = day - 2;
                if(workDay == 8) {
                    workDay = Calendar.SUNDAY;
                }
                if(1 <= workDay && workDay <= 7) {
                    ScheduledNotification nf = NotificationFactory.createWithRequest(type, title, message,
                            activity, 30 * 60 * 1000L,
                            AppUtils.startOfDay(System.currentTimeMillis())
                            + time * 60 * 1000, workDay, row_id);
                    nf.setTrigger(trigger);
                    nf.setExit(exit);
                    nf.schedule(context);
                }
            }
        }
        Log.d("FM", "♦ Create / update reminder alarm ("+ Reminder.type_labels.get(type)
                +", "+Reminder.day_labels.get(day)+", "+AppUtils.formatMinutes(time)+")");
    }

    /**
     * Nothing else in this class sets the gate to true.
     */
    public void setListening(boolean state) {
        listening = state;
    }

    public void removeReminderAt(int position) {
        // Read before removal so its row id is still known for the delete and the alarm cancel.
        Reminder r = reminders.get(position);
        // deleteReminder also starts an upload of pending rows.
        deleteReminder(r.row_id);
        reminders.remove(position);
        notifyItemRemoved(position);
        // Rebinds the items that moved up so their positions match the list.
        notifyItemRangeChanged(position, reminders.size());
        cancelAlarms(r.row_id);
    }

    /**
     * Flags every row in the table, with no uid filter.
     */
    public void markAllUploaded() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put("uploaded", 1);
        database.update("reminders", data, null, null);
        database.close();
    }

    public void reloadReminders() {
        // Replaces the list wholesale; the view is not notified here.
        reminders = loadReminders(userId);
        // for this organization, hide the built-in default reminders
        if(AppUtils.getOrganization().equals("Example Partner Clinic")) {
            List<Reminder> toRemove = new ArrayList<>();
            for (Reminder r : reminders) {
                if (r.user_id == 0 && (r.created_on == 1476835200000L
                        || r.created_on == 1476835200002L
                        || r.created_on == 1476835200004L)) {
                    toRemove.add(r);
                }
            }
            reminders.removeAll(toRemove);
        }
    }

    /**
     * Cancelling first ensures a changed day, time or type never leaves the old alarms behind. A
     * disabled reminder, or the global preference switched off, ends with no alarms.
     */
    public void rescheduleReminder(int position) {
        Reminder r = reminders.get(position);
        cancelAlarms(r.row_id);
        if(r.enabled && isNotificationsEnabled()) {
            scheduleAlarms(r.type, r.day, r.time, r.row_id);
        }
    }

    /**
     * Runs by position over the current list, so it covers fresh rows only after reloadReminders.
     */
    public void rescheduleAll() {
        for(int i = 0; i < reminders.size(); i++) {
           rescheduleReminder(i);
        }
    }

    /**
     * Clears every reminder of the type from the alarms, the table and the list. Matches are
     * collected and removed after the loop, because removing inside the for-each would throw
     * ConcurrentModificationException. Each deleteReminder call also starts an upload.
     */
    public void cancelAlarmsOfType(NotificationType type) {
        List<Reminder> toRemove = new ArrayList<>();
        for(Reminder r : reminders) {
            if(type.equals(r.type)) {
                cancelAlarms(r.row_id);
                deleteReminder(r.row_id);
                toRemove.add(r);
            }
        }
        reminders.removeAll(toRemove);
        notifyDataSetChanged();
    }

    /**
     * Looks up notification ids stored against the row id passed at scheduling and cancels each
     * one; with no match it does nothing.
     */
    public void cancelAlarms(int reminderId) {
        // find all scheduled notifications with this reminder id
        NotificationAdapter db = new NotificationAdapter(context);
        for(int id : db.findIdsByReminderId(reminderId)) {
            ScheduledNotification.cancel(context, id);
        }
    }

    //----------------------------
    // DATABASE
    //----------------------------

    private List<Reminder> loadReminders(int uid) {
        database = dbHelper.getWritableDatabase();
        // Loads this user's rows plus the shared uid-0 rows. The getter indexes follow the SELECT
        // column order and the Reminder constructor's argument order, so changing one means
        // changing the others. enabled is stored as 1 or 0.
        String q = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s OR %s = %s",
                "_id",
                "uid",
                "epoch_ms",
                "enabled",
                "day",
                "time",
                "type",
                "reminders",
                "uid", uid,
                "uid", 0);
        Cursor cursor = database.rawQuery(q, null);
        List<Reminder> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Reminder r = new Reminder(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getLong(2),
                    cursor.getInt(3) == 1,
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6)
            );
            list.add(r);
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * New rows start with uploaded = 0, so the next upload includes them.
     */
    private long insertReminder(int uid, long epochMs, boolean enabled, int day, int time, NotificationType type) {
        database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("epoch_ms", epochMs);
        cv.put("enabled", enabled ? 1 : 0);
        cv.put("day", day);
        cv.put("time", time);
        cv.put("type", type.value);
        cv.put("uploaded", 0);
        long newRowId = database.insert("reminders", null, cv);
        database.close();
        return newRowId;
    }

    /**
     * After the delete it calls uploadReminders(this), which posts this user's remaining pending
     * rows.
     */
    private void deleteReminder(int rowId) {
        database = dbHelper.getWritableDatabase();
        String query = String.format("DELETE FROM %s WHERE %s = %s",
                "reminders", "_id", rowId);
        Log.d("FM", "DELETE: '"+query +"'");
        database.execSQL(query);
        database.close();
        uploadReminders(this);
    }

    /**
     * Selects only this user's rows with uploaded = 0, so shared uid-0 rows are never sent. No _id
     * is selected, and the six-argument Reminder constructor is used.
     */
    private List<Reminder> getPendingReminders() {
        database = dbHelper.getWritableDatabase();
        String q = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %s AND %s = %s",
                "uid",
                "epoch_ms",
                "enabled",
                "day",
                "time",
                "type",
                "reminders",
                "uid", userId,
                "uploaded", 0);
        Cursor cursor = database.rawQuery(q, null);
        List<Reminder> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Reminder r = new Reminder(
                    cursor.getInt(0),
                    cursor.getLong(1),
                    cursor.getInt(2)==1,
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5)
            );
            list.add(r);
        }
        cursor.close();
        database.close();
        return list;
    }

    //----------------------------
    // UPLOADS AND DOWNLOADS
    //----------------------------

    public void uploadReminders(HostActivity activity) {
        // Posts the pending list even when it is empty, with email and password taken from default
        // preferences ("" if missing). Nothing in this method clears the pending flag.
        List<Reminder> toUpload = getPendingReminders();
        String json = (new Gson()).toJson(toUpload);
        Map<String, String> params = new LinkedHashMap<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        params.put("script_name", "insert_reminders.php");
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        params.put("post_data", json);
        new ReminderInsertTask(activity).execute(params);
    }

    public void uploadRemindersWithCallback(UploadCallback callback) {
        List<Reminder> toUpload = getPendingReminders();
        // With nothing pending it reports success at once and makes no request; a null callback is
        // allowed on this path and is passed through unchanged on the other.
        if(toUpload.size() == 0) {
            if(callback != null) {
                callback.onUploadFinished(true);
            }
        } else {
            String json = (new Gson()).toJson(toUpload);
            Map<String, String> params = new LinkedHashMap<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            params.put("script_name", "insert_reminders.php");
            params.put("user_email", prefs.getString("email", ""));
            params.put("user_password", prefs.getString("pwd", ""));
            params.put("post_data", json);
            new ReminderInsertTask(this, callback).execute(params);
        }
    }

    //----------------------------
    // INHERITED ABSTRACT METHODS
    //----------------------------

    @Override
    public DatabaseHelper getSession() {
        // Hands over the same per-user helper, so tasks given this adapter work on this user's
        // database.
        return dbHelper;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    //============================
    // PRIVATE HELPERS
    //============================

    private boolean isNotificationsEnabled() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key counts as enabled.
        return prefs.getBoolean("notifications enabled", true);
    }

    /**
     * Writes one int column for the reminder at position, clears uploaded and sets uid to this
     * user. A shared uid-0 row edited here therefore becomes this user's pending row, and the
     * upload that follows sends it. The in-memory Reminder is updated by the caller.
     */
    private void updateField(String columnName, int position, int value) {
        Reminder r = reminders.get(position);
        database = dbHelper.getWritableDatabase();
        String query = String.format("UPDATE %s SET %s = %s, %s = %s, %s = %s WHERE %s = %s",
                "reminders",
                columnName, value,
                "uploaded", 0,
                "uid", userId,
                "_id", r.row_id);
        database.execSQL(query);
        database.close();
        uploadReminders(this);
    }

    //----------------------------
    // UI CALLBACK METHODS
    //----------------------------

    @Override
    public int getUserId() {
        // Reads "uid" from default preferences, or -1 if absent; this can differ from the userId
        // the adapter was built with.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getInt("uid", -1);
    }

    /**
     * Flips the stored state rather than reading the switch, stores it, then cancels the row's
     * alarms and rebuilds them if the reminder is now enabled.
     */
    private void onSwitchToggled(ReminderViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        Reminder reminder = reminders.get(position);
        reminder.enabled = !reminder.enabled;
        AnalyticsLogger.logEvent("Toggled Reminders Individual Switch");
        AnalyticsLogger.logEvent("toggled_reminder_individual_switch");
        updateField("enabled", position, reminder.enabled ? 1 : 0);
        rescheduleReminder(position);
    }

    /**
     * The picker opens at the current clock time, not the reminder's time. Saving happens through
     * the time field's TextWatcher. The field holds 24-hour HH:MM, the form parseTimeToMinutes
     * reads.
     */
    private void showTimePicker(Context context, ReminderViewHolder holder, View view) {
        // The listener captures this calendar and replaces only hour and minute; the formatted
        // text then reaches the time watcher, which saves it if listening is on.
        Calendar calendar = GregorianCalendar.getInstance();
        TimePickerDialog d = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                holder.timeEdit.setText(AppUtils.formatTime24(calendar));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        d.setTitle(R.string.dialog_select_time);
        d.show();
    }

    //----------------------------
    // RECYCLER ADAPTER METHODS
    //----------------------------

    @Override
    public void onBindViewHolder(final ReminderViewHolder holder, int position) {
        // Binding ends listening, so the shown values set below are not saved as changes.
        listening = false;
        Reminder currentItem = reminders.get(position);
        // Shows the stored minutes as a clock time by adding them to today's start: time 450 shows
        // 07:30.
        String timeString = AppUtils.formatTime24(AppUtils.startOfDay(System.currentTimeMillis())
                + currentItem.time * 60 * 1000L);
        holder.enableSwitch.setChecked(currentItem.enabled);
        // Day codes start at 1 and spinner indexes at 0, so code 1 is index 0; the day listener
        // adds 1 back.
        holder.dayPicker.setSelection(currentItem.day - 1);
        holder.timeEdit.setText(timeString);
        // Picks the option whose label equals the type's label. If several match, the last one
        // wins; with no match, index 0 stays.
        int selectedType = 0;
        for(int i = 0; i < Reminder.getTypeOptions().size(); i++) {
            String option = Reminder.getTypeOptions().get(i);
            if(option.equals(Reminder.type_labels.get(currentItem.type))) {
                selectedType = i;
            }
        }
        holder.typePicker.setSelection(selectedType);
        // Greys out the switch while notifications are off globally.
        if(!isNotificationsEnabled()) {
            holder.enableSwitch.setEnabled(false);
        }
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read holder.getAdapterPosition() when they
        // fire, because the holder is reused for other positions.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_reminder, parent, false);
        ReminderViewHolder holder = new ReminderViewHolder(view);
        holder.dayPicker.setAdapter(new ArrayAdapter<>(context, R.layout.item_spinner,
                Reminder.getDayOptions()));
        holder.typePicker.setAdapter(new TypeOptionsAdapter(Reminder.getTypeOptions()));
        // A click listener fires on user taps, not on setChecked during binding, so it needs no
        // listening check.
        holder.enableSwitch.setOnClickListener(view1 -> onSwitchToggled(holder, view1));
        holder.dayPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int idx, long l) {
                // Stores idx + 1 as the day code, the reverse of the bind step, then reschedules.
                if(listening) {
                    int newDay = idx + 1;
                    int position = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(position);
                    reminder.day = newDay;
                    updateField("day", position, newDay);
                    rescheduleReminder(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        holder.timeEdit.setOnClickListener(view1 -> showTimePicker(context, holder, view1));
        holder.timeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(listening) {
                    int position = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(position);
                    // Empty or malformed text parses to -1 and is ignored, so partial input is not
                    // saved.
                    int newTimeMins = parseTimeToMinutes(editable.toString());
                    if (newTimeMins != -1) {
                        reminder.time = newTimeMins;
                        updateField("time", position, newTimeMins);
                        rescheduleReminder(position);
                    }
                }
            }
        });
        holder.typePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (listening) {
                    String newLabel = Reminder.getTypeOptions().get(position);
                    // Reverse lookup from the shown label to its type. With no match the type
                    // stays NONE; its value is still written, but scheduleAlarms rejects it and
                    // schedules nothing.
                    NotificationType newType = NotificationType.NONE;
                    for (Map.Entry<NotificationType, String> e : Reminder.type_labels.entrySet()) {
                        if (e.getValue().equals(newLabel)) {
                            newType = e.getKey();
                        }
                    }
                    int reminderIdx = holder.getAdapterPosition();
                    Reminder reminder = reminders.get(reminderIdx);
                    reminder.type = newType;
                    updateField("type", reminderIdx, newType.value);
                    rescheduleReminder(reminderIdx);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        return holder;
    }

    public void syncAll(SyncCallback callback) {
        // Adapts SyncCallback to UploadCallback through a method reference; a null callback stays
        // null instead of being wrapped.
        uploadRemindersWithCallback(callback == null ? null : callback::onComplete);
    }
}
