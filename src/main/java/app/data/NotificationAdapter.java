/*
 * Shows upcoming breath-test reminders grouped under recent meal logs in a RecyclerView, and wraps
 * reads and writes of the SQLite notifications table. reload picks meal logs from a recent window
 * and loads, for each, the notifications firing exactly one, two or three intervals after the
 * meal. Non-empty groups are kept in insertion order. Adapter positions are flat: each group takes
 * one header row for the meal, followed by its notification rows. removeItem, getItemViewType and
 * onBindViewHolder all walk the groups with the same running offset to map a position back. reload
 * must run first, because it sets the activity used for dialogs, meal lookups and strings.
 */
package app.data;

import data.DatabaseHelper;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;
import com.prirovo.healthcare.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.dialogs.DeleteBreathReminderDialog;
import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DeleteBreathReminderDialog.ViewDeleteListener {

    /**
     * View type for a notification row; VIEW_MEAL marks the header row that opens each group.
     */
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_MEAL = 2;

    /**
     * Set only by reload, so it is null until then, and binding, delete dialogs and removal all
     * depend on reload having run.
     */
    private MainActivity activity;
    private Context context;
    private DatabaseHelper dbHelper;

    /**
     * Iteration order defines the flat positions. Example: group A with 2 notifications and group
     * B with 1 gives 0 = A header, 1–2 = A items, 3 = B header, 4 = B item, 5 rows in all.
     */
    private LinkedHashMap<MealLog, List<ScheduledNotification>> groups = new LinkedHashMap<>();

    public interface EmptyListener {
        void onEmpty();
    }

    /**
     * Called without a null check once removal empties the list, so it must be set before the last
     * item can be deleted.
     */
    private EmptyListener emptyListener;

    /**
     * Only the database helper is prepared here; the activity arrives later through reload.
     */
    public NotificationAdapter(Context context) {
        this.context = context;

        dbHelper = AppUtils.getDatabaseHelper(this.context);
    }

    /**
     * Each group spans its size plus one header row, and p is the flat position of the current
     * group's header. Example with groups of 3 and 2 rows: position 4 fails 4 < 3, so p becomes 3;
     * then 4 < 5 matches, giving offset 1 and item index 0 of the second group. Its header at 3 is
     * also removed when that group becomes empty.
     */
    private void removeItem(int position) {
        int p = 0;
        for (Map.Entry<MealLog, List<ScheduledNotification>> group : groups.entrySet()) {
            int count = group.getValue().size() + 1;
            if (position < count + p) {
                position -= p;
                // Offset 0 in a group is its header, so notification indexes start at offset 1;
                // only item rows have a delete button.
                int positionInGroup = position - 1;
                ScheduledNotification notifToRemove = group.getValue().get(positionInGroup);
                group.getValue().remove(positionInGroup);
                notifyItemRemoved(position + p);
                // Rows after the removed one are rebound, because onBindViewHolder looks items up
                // by position and those positions have shifted.
                notifyItemRangeChanged(position + p, getItemCount() - (position + p));
                // The database id is looked up by exact fire time and the first match is used; -1
                // means no row, and then nothing is cancelled.
                int id = findIdByFireTime(notifToRemove.triggerTime);
                if (id != -1) {
                    ScheduledNotification.cancel(this.activity, id);
                }
                // An empty group would still count a header row in getItemCount, so it is dropped
                // here along with its header.
                if (group.getValue().size() == 0) {
                    groups.remove(group.getKey());
                    int headerPosition = p;
                    notifyItemRemoved(headerPosition);
                    notifyItemRangeChanged(headerPosition, getItemCount() - headerPosition);

                    if (getItemCount() == 0) {
                        emptyListener.onEmpty();
                    }
                }
                // Stops after the first matching group; a position past the last row changes
                // nothing.
                return;
            }
            p += count;
        }
    }

    /**
     * Uses exact equality on fires_at_ms with the same interval as createBreathAlarms. A reminder
     * therefore appears only if it was scheduled from this same timestamp. Example: a 10:00 meal
     * with the 3600000 ms interval matches rows at 11:00, 12:00 and 13:00; with 1800000 ms it
     * matches 10:30, 11:00 and 11:30.
     */
    private List<ScheduledNotification> loadUpcomingNotifications(long timestamp) {
        // Shorter interval on one organization's custom build
        long activityTimeLength = 3600000L;
        if (AppUtils.isCustomBuild() && AppUtils.getOrganization().equals("Example Health Partners"))
            activityTimeLength = 1800000L;

        // Retrieve all fields of the notifications firing one, two and three intervals after timestamp
        String query = String.format(Locale.US,
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d OR %s = %d OR %s = %d",
                "type", "title", "text",
                "navigate_to", "expires_after_ms", "fires_at_ms",
                "repeat", "reminder_id", "notifications",
                "fires_at_ms", timestamp + activityTimeLength,
                "fires_at_ms", timestamp + activityTimeLength * 2,
                "fires_at_ms", timestamp + activityTimeLength * 3
        );

        List<ScheduledNotification> notifications = new ArrayList<>();
        // Open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // Column order in the query matches the argument order of createWithRequest, so cursor
            // indexes 0–7 map to type, title, text, target, expiry, fire time, repeat and reminder
            // id.
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ScheduledNotification notification = NotificationFactory.createWithRequest(
                        NotificationType.get(cursor.getInt(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );

                notifications.add(notification);
            }
            cursor.close();
        } finally {
            // Each method here opens its own database handle and closes it in finally, so no
            // connection is held between calls.
            db.close();
        }

        return notifications;
    }

    /**
     * The adapter position is captured when the dialog opens; the dialog reports it back through
     * onViewDeleted, which is handled by this adapter as its listener.
     */
    private void showDeleteDialog(@NonNull RecyclerView.ViewHolder holder, View v) {
        final int adapterPosition = holder.getAdapterPosition();
        DeleteBreathReminderDialog dialog = new DeleteBreathReminderDialog().newInstance(adapterPosition);
        dialog.setListener(this);
        AppUtils.showDialog(this.activity, dialog);
    }

    /**
     * Builds a breath reminder with fixed text, a 30-minute expiry, an always-fire trigger and a
     * delete exit. It returns whatever id scheduleUsing gives when called with the context and
     * this adapter.
     */
    public int createBreathReminder(long timestamp) {
        final long expiresAfterMs = TimeUnit.MINUTES.toMillis(30);
        ScheduledNotification notification = NotificationFactory.createWithMessage(
                NotificationType.BREATH,
                "Time to take a breath test",
                "Tap to get started",
                "BreathActivity",
                expiresAfterMs,
                timestamp);

        notification.setTrigger(new AlwaysTrigger());
        notification.setExit(new Delete());

        int id = notification.scheduleUsing(this.context, this);

        return id;
    }

    /**
     * Returns a map from each created reminder's id to its fire time. Reminders whose time has
     * already passed are skipped, and the meal-count limits drop earlier slots as mealCount rises.
     * Example: meal at 12:00, now 12:30, mealCount 8 gives no 13:00 reminder (8 < 8 fails) but
     * creates 14:00 and 15:00. With mealCount 10 or more, none are created.
     */
    public HashMap<Integer, Long> createBreathAlarms(long timestamp, int mealCount) {
        HashMap<Integer, Long> timeFrame = new HashMap<>();

        // Create a breath reminder one, two and three intervals after timestamp,
        // skipping the ones already in the past
        long activityTimeLength = 3600000L;
        if (AppUtils.isCustomBuild() && AppUtils.getOrganization().equals("Example Health Partners"))
            activityTimeLength = 1800000L;  // shorter interval on one organization's custom build
        final long firstAlarm = timestamp + activityTimeLength;
        final long secondAlarm = timestamp + activityTimeLength * 2;
        final long thirdAlarm = timestamp + activityTimeLength * 3;
        final long now = System.currentTimeMillis();
        // True once now is past the third alarm time; the map is then returned empty.
        boolean isAfterMealForAnHour = now > thirdAlarm;

        if (!isAfterMealForAnHour) {
            if (now < firstAlarm && mealCount < 8) {
                int id = createBreathReminder(firstAlarm);
                timeFrame.put(id, firstAlarm);
            }

            if (now < secondAlarm && mealCount < 9) {
                int id = createBreathReminder(secondAlarm);
                timeFrame.put(id, secondAlarm);
            }

            if (now < thirdAlarm && mealCount < 10) {
                int id = createBreathReminder(thirdAlarm);
                timeFrame.put(id, thirdAlarm);
            }
        }

        return timeFrame;
    }

    /**
     * Only title, text, expiry and fire time are rewritten for the row with this _id; type,
     * target, repeat and reminder id keep their stored values.
     */
    public void updateNotification(int id, ScheduledNotification alarm) {
        // Text values to update
        ContentValues cv = new ContentValues();
        cv.put("title", alarm.title);
        cv.put("text", alarm.text);
        cv.put("expires_after_ms", alarm.when);
        cv.put("fires_at_ms", alarm.triggerTime);

        // WHERE `_id` = {id}
        String whereClause = String.format("%s = ?", "_id");
        String[] whereArgs = new String[]{ String.valueOf(id) };

        // Open database in WRITE mode and update the row in the database
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(
                "notifications",            // The table to update
                cv,                         // The values to update
                whereClause,                // The columns for the WHERE clause
                whereArgs                   // The values for the WHERE clause
        );
    }

    /**
     * Called by DeleteBreathReminderDialog with the position the dialog was opened for.
     */
    @Override
    public void onViewDeleted(int position) {
        removeItem(position);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView time;
        public ImageView deleteButton;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tv_notification_title);
            time = itemView.findViewById(R.id.tv_notification_time);
            deleteButton = itemView.findViewById(R.id.iv_notification_delete);
        }
    }

    public class RecentMealViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public RecentMealViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.recent_meal_title);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        if (viewType == VIEW_MEAL) {
            view = inflater.inflate(R.layout.item_recent_meal_notification, parent, false);
            viewHolder = new RecentMealViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_notification, parent, false);
            viewHolder = new NotificationViewHolder(view);

            ((NotificationViewHolder) viewHolder).deleteButton.setOnClickListener(v -> {
                showDeleteDialog(viewHolder, v);
            });
        }

        return viewHolder;
    }

    /**
     * Uses the same group walk as removeItem: offset 0 within a group is the meal header. With
     * groups of 3 and 2 rows, position 3 gives VIEW_MEAL and position 4 gives VIEW_ITEM. Positions
     * past the end fall back to the superclass value.
     */
    @Override
    public int getItemViewType(int position) {
        int p = 0;
        for (Map.Entry<MealLog, List<ScheduledNotification>> group : groups.entrySet()) {
            int count = group.getValue().size() + 1;

            if (position < count + p) {
                position -= p;

                if (position == 0) {
                    return VIEW_MEAL;
                } else {
                    return VIEW_ITEM;
                }
            }
            p += count;
        }
        return super.getItemViewType(position);
    }

    /**
     * Deletes the row whose _id equals id; a missing id deletes nothing.
     */
    public void deleteNotification(long id) {
        // Delete entry from database
        String query = String.format(Locale.US,
                "DELETE FROM %s WHERE %s = %d",
                "notifications",
                "_id",
                id);
        // Open database in WRITE mode
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL(query);
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when no row has this id; that case is logged and recorded as a non-fatal
     * exception with Crashlytics instead of being thrown.
     */
    public ScheduledNotification getNotification(int databaseId) {
        ScheduledNotification notification = null;

        // WHERE `_id` = {databaseId}
        String query = String.format(
                Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d",
                "type", "title",
                "text", "navigate_to",
                "expires_after_ms", "fires_at_ms",
                "repeat", "reminder_id",
                "notifications",
                "_id", databaseId
        );

        // Open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                notification = NotificationFactory.createWithRequest(
                        NotificationType.get(cursor.getInt(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );
            } else {

                // No row with this id: log and report it
                final String formatString = "Notification with ID `%d` does not exist";
                String message = String.format(Locale.US, formatString, databaseId);

                Log.e("FM", message);
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
            }
        } finally {
            db.close();
        }

        return notification;
    }

    /**
     * Collects the _id of every row in the notifications table, in cursor order.
     */
    public List<Integer> getAllNotificationIds() {
        List<Integer> ids = new ArrayList<>();

        String query = String.format(Locale.US,
                "SELECT %s FROM %s",
                "_id",
                "notifications"
        );

        // Open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) ids.add(cursor.getInt(0));
        } finally {
            db.close();
        }

        return ids;
    }

    public List<ScheduledNotification> getNotificationsByType(NotificationType type) {
        List<ScheduledNotification> notifications = new ArrayList<>();

        String query = String.format(Locale.US,
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d",
                "type", "title",
                "text", "navigate_to",
                "expires_after_ms", "fires_at_ms",
                "repeat", "reminder_id",
                "notifications",
                "type", type.value
        );

        // Open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                ScheduledNotification notification = NotificationFactory.createWithRequest(
                        NotificationType.get(cursor.getInt(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );

                notifications.add(notification);
            }
        } finally {
            db.close();
        }

        return notifications;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A header row shows the label of the meal looked up by the log's created_on and the
        // activity's user id; an item row shows the interval count and the fire time.
        if (holder.getItemViewType() == VIEW_MEAL) {
            RecentMealViewHolder mealViewHolder = (RecentMealViewHolder) holder;
            int p = 0;
            for (Map.Entry<MealLog, List<ScheduledNotification>> group : groups.entrySet()) {
                int count = group.getValue().size() + 1;
                if (position < count + p) {
                    MealDatabase mealLogRepository = new MealDatabase(activity);
                    Meal meal = mealLogRepository.getMeal(group.getKey().created_on, activity.getUserId());
                    mealViewHolder.title.setText(meal.label);
                    return;
                }
                p += count;
            }
        } else if (holder.getItemViewType() == VIEW_ITEM) {
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;

            int p = 0;
            for (Map.Entry<MealLog, List<ScheduledNotification>> group : groups.entrySet()) {
                int count = group.getValue().size() + 1;
                if (position < count + p) {
                    ScheduledNotification notification = group.getValue().get(position - p - 1);
                    // Integer division truncates. Since loadUpcomingNotifications matched fire
                    // times measured from consumed_on, the result is 1, 2 or 3. Example: a
                    // difference of 7200000 ms gives 2 with the hourly divisor, or 4 with the
                    // 1800000 divisor.
                    long timeDiffHours = (notification.triggerTime - group.getKey().consumed_on) / 3600000L;

                    // Counted in half hours on one organization's custom build
                    if (AppUtils.isCustomBuild() && AppUtils.getOrganization().equals("Example Health Partners"))
                        timeDiffHours = (notification.triggerTime - group.getKey().consumed_on) / 1800000L;

                    notificationViewHolder.title.setText(activity.getString(R.string.text_breath_notification, (int) timeDiffHours));
                    notificationViewHolder.time.setText(AppUtils.formatTime(notification.triggerTime));
                    return;
                }
                p += count;
            }
        }
    }

    /**
     * One header plus the notifications of each group; with no groups the count is 0.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        for (Map.Entry<MealLog, List<ScheduledNotification>> group : groups.entrySet()) {
            size += group.getValue().size() + 1;
        }
        return size;
    }

    /**
     * Loads every row of the same type into two lists kept parallel by index, one of rebuilt
     * notifications and one of their _id values. It then keeps the ids whose notification equals
     * the given one, as decided by ScheduledNotification.equals. No match gives an empty list.
     */
    public List<Integer> findIdsOfNotification(ScheduledNotification notification) {
        String selectQuery = String.format(
                Locale.US, "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = %d",
                "type", "title",
                "text", "navigate_to",
                "expires_after_ms", "fires_at_ms",
                "repeat", "reminder_id",
                "_id",
                "notifications",
                "type", notification.type.value);

        List<ScheduledNotification> notificationList = new ArrayList<>();
        List<Integer> idList = new ArrayList<>();
        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            while (cursor.moveToNext()) {
                ScheduledNotification active = NotificationFactory.createWithRequest(
                        NotificationType.get(cursor.getInt(0)),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getInt(6),
                        cursor.getInt(7)
                );

                notificationList.add(active);
                idList.add(cursor.getInt(8));
            }
        } finally {
            db.close();
        }

        // Collect the database ids of the rows equal to the given notification
        List<Integer> matchingIds = new ArrayList<>();
        for (int i = 0; i < notificationList.size(); i++) {
            if (notificationList.get(i).equals(notification)) {
                matchingIds.add(idList.get(i));
            }
        }

        return matchingIds;
    }

    /**
     * Returns the _id of the first row whose fire time equals triggerAt, or -1 if none. The
     * finally block still closes the database when returning from inside try.
     */
    public int findIdByFireTime(long triggerAt) {
        String query = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s = %d ",
                "_id",
                "notifications",
                "fires_at_ms", triggerAt);

        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            db.close();
        }

        return -1;
    }

    /**
     * reminder_id holds the value insertNotification stores from notification.extra.
     */
    public List<Integer> findIdsByReminderId(long reminderId) {
        String selectQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s = %d",
                "_id",
                "notifications",
                "reminder_id", reminderId);

        List<Integer> idList = new ArrayList<>();
        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                idList.add(cursor.getInt(0));
            }
        } finally {
            db.close();
        }

        return idList;
    }

    public List<Integer> getIdsByType(NotificationType type) {
        String selectQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d",
                "_id",
                "notifications",
                "type", type.value);

        List<Integer> idList = new ArrayList<>();
        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                idList.add(cursor.getInt(0));
            }
        } finally {
            db.close();
        }

        return idList;
    }

    /**
     * There is no lower bound on fire time, so rows already past are included as well. Example:
     * minutes = 15 selects non-repeating breath rows with fires_at_ms below now + 900000.
     */
    public List<Integer> getBreathIdsDueWithin(int minutes) {
        List<Integer> idList = new ArrayList<>();

        long upcomingTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        String selectQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s = 0 AND %s = %s AND %s < %d ",
                "_id",
                "notifications",
                "repeat",
                "type", NotificationType.BREATH.value,
                "fires_at_ms", upcomingTime
        );

        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                idList.add(cursor.getInt(0));
            }
        } finally {
            db.close();
        }

        return idList;
    }

    /**
     * repeat = 0 selects the rows stored with repeat mode 0.
     */
    public ArrayList<Integer> getNonRepeatingIdsByType(NotificationType type) {
        String selectQuery = String.format(Locale.US,
                "SELECT %s FROM %s WHERE %s = %d AND %s = 0",
                "_id",
                "notifications",
                "type", type.value,
                "repeat");

        ArrayList<Integer> idList = new ArrayList<>();
        // Create and/or open database in READ mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                idList.add(cursor.getInt(0));
            }
        } finally {
            db.close();
        }

        return idList;
    }

    /**
     * Rebuilds the groups from scratch. The lookback window covers three intervals: 3 × 3600000 =
     * 10800000 ms, or 3 × 1800000 = 5400000 ms on the custom build. An older meal can have no
     * upcoming slot in the third interval anyway. Meals with no matching notifications get no
     * group and no header.
     */
    public void reload(MainActivity activity) {
        this.activity = activity;

        long timestamp = System.currentTimeMillis();
        groups.clear();

        long timeSpan = 3600000L * 3;
        if (AppUtils.isCustomBuild() && AppUtils.getOrganization().equals("Example Health Partners"))
            timeSpan = 5400000L;

        MealDatabase mealLogRepository = new MealDatabase(activity);
        Map<?, MealLog> mealLogs = mealLogRepository.queryMealLogs(activity.getUserId(), timestamp - timeSpan, timestamp);

        for (MealLog mealLog : mealLogs.values()) {
            List<ScheduledNotification> notifications = new ArrayList<>();
            notifications = loadUpcomingNotifications(mealLog.consumed_on);
            if (notifications.size() > 0)
                groups.put(mealLog, notifications);
        }

        // A full refresh, because groups may have changed size, order and count all at once.
        notifyDataSetChanged();
    }

    /**
     * Maps each field to its column: when goes to expires_after_ms, fragment to navigate_to and
     * extra to reminder_id. It returns the new row id cast to int, which is -1 if
     * SQLiteDatabase.insert fails.
     */
    public int insertNotification(ScheduledNotification notification) {
        // Build contentValues to insert into database
        ContentValues cv = new ContentValues();
        cv.put("type", notification.type.value);
        cv.put("title", notification.title);
        cv.put("text", notification.text);
        cv.put("navigate_to", notification.fragment);
        cv.put("expires_after_ms", notification.when);
        cv.put("fires_at_ms", notification.triggerTime);
        cv.put("repeat", notification.repeatMode);
        cv.put("reminder_id", notification.extra);

        // Open database in WRITE mode, insert the new notification into the database and close
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;
        try {
            id = db.insert("notifications", null, cv);
        } finally {
            db.close();
        }

        return (int) id;
    }

    public void setEmptyListener(EmptyListener listener) {
        this.emptyListener = listener;
    }
}
