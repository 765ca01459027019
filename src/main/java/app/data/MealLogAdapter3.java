/*
 * Lists one day's meal logs of a single meal type in a RecyclerView, oldest first, and handles
 * opening and deleting them. The constructor loads the day's logs from MealDatabase once. Binding
 * fills each row and sets its click to openMealLog, which builds a MealWrapper and starts
 * ViewMealLogActivity. deleteLog removes the row, passes the deletion to a MealLogAdapter2 with a
 * delayed sync, cancels pending breath reminders in the three hours after the meal, and offers
 * UNDO. undoDelete reverses those steps using the index, log and reminder times that deleteLog
 * captured.
 */
package app.data;

import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.ViewMealLogActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.notification.ScheduledNotification;
import xyz.klinker.android.drag_dismiss.DragDismissIntentBuilder;

public class MealLogAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private MainActivity activity;
    private MealDatabase dbHelper;

    /**
     * In-memory rows in ascending consumed_on order. deleteLog and undoDelete edit this list in
     * place and notify the adapter at the same index.
     */
    private List<MealLog> logs;
    /**
     * Filters the day's logs and, when a row is opened, selects its meal and contents.
     */
    private int mealType;



    public MealLogAdapter3(MainActivity activity, int mealType, Calendar c)
    {
        this.mealType = mealType;
        this.activity = activity;

        com.squareup.picasso.Picasso.get();

        // The query window runs from the start of c's day to the start of the next day, so any
        // time within a day selects that whole day.
        long curDayStartMs = AppUtils.getDayStartMs(c);
        long nextDayStartMs = AppUtils.getNextDayStartMs(c);
        
        dbHelper = new MealDatabase(activity);
        Map<Long, MealLog> allLogsMap = dbHelper.queryMealLogs(mealType, curDayStartMs, nextDayStartMs);
        // The map's values are copied into an ArrayList, which gives index access and in-place
        // removal and insertion. Map order is not relied on, because the sort below fixes it.
        logs = new ArrayList<>(allLogsMap.values());
        
        Collections.sort(logs, (o1, o2) -> compareByConsumedOn(o1, o2));
    }


    /**
     * Oldest first: logs consumed at 08:00 and 12:30 appear in that order. Long.compare avoids the
     * overflow that subtracting two millisecond values could cause.
     */
    private static int compareByConsumedOn(MealLog o1, MealLog o2)
    {
        return Long.compare(o1.consumed_on, o2.consumed_on);
    }

    
    /**
     * Looks up the meal and its contents by the log's created_on and this adapter's meal type,
     * then opens them as a drag-to-dismiss screen. v is unused.
     */
    private void openMealLog(MealLog log, View v)
    {
        MainActivity mealActivity = this.activity;
        
        MealDatabase dbHelper = new MealDatabase(mealActivity);

        Meal curMeal = dbHelper.getMeal(log.created_on, mealType);
        List<com.prirovo.healthcare.DataTypes.MealContent> contents = dbHelper.getMealContents(log.created_on, mealType);

        // must be wrapped as ArrayList
        MealWrapper mw = new MealWrapper(curMeal, log, new ArrayList<SuggestionItem>(contents), false, true);
        Intent intent = new Intent(mealActivity, ViewMealLogActivity.class);
        DragDismissIntentBuilder builder =
           new DragDismissIntentBuilder(activity)
               .setFullscreenOnTablets(false)
               .setDrawUnderStatusBar(true)
               .setPrimaryColorResource(R.color.transparent)
               .setDragElasticity(DragDismissIntentBuilder.DragElasticity.NORMAL);
    
        // build applies the drag-dismiss settings to the intent before the wrapper extra is added
        // and the activity is started.
        builder.build(intent);
        intent.putExtra("meal_wrapper", mw);
        mealActivity.startActivity(intent);
        // Must follow startActivity directly to replace the default entry animation with a
        // slide-up.
        mealActivity.overridePendingTransition(R.anim.slide_up, R.anim.intercom_composer_stay);
    }

    
    /**
     * Reverses deleteLog: reinserts the log at its old index, writes it back to the database and
     * re-creates only the breath reminders that deleteLog found and cancelled.
     */
    private void undoDelete(int idx, MealLog removedLog, MealLogAdapter2 undoManager, List<Long> reminders, View v)
    {
        logs.add(idx, removedLog);
        notifyItemInserted(idx);
        // Rows from idx onward shift down by one, so they are rebound to keep their positions
        // current.
        notifyItemRangeChanged(idx, logs.size());
        // undoManager is the same MealLogAdapter2 instance that deleteLog used, so cancel acts on
        // the sync that deleteLog started.
        undoManager.cancel();
        
        MealDatabase dbHelper = new MealDatabase(activity);
        dbHelper.insertMealLog(removedLog, true);
        
        /**
         * Schedule the cancelled breath reminders again.
         */
        for (long fireTime : reminders)
        {
            new NotificationAdapter(activity).createBreathReminder(fireTime);
        }
    }
    
    
    @Override
    public int getItemCount()
    {
        return logs.size();
    }


    /**
     * Does nothing if the log is not in the list, where indexOf returns -1. The match uses the
     * list's equality check on MealLog.
     */
    public void deleteLog(MealLog log)
    {
        int idx = this.logs.indexOf(log);
        
        if (idx != -1)
        {
            // The removed element is kept so that the UNDO lambda restores the same object at the
            // same index.
            MealLog logCopy = this.logs.remove(idx);
            notifyItemRemoved(idx);
            notifyItemRangeChanged(idx, logs.size());
            
            MealLogAdapter2 undoManager = new MealLogAdapter2(activity);
            undoManager.deleteMealLog(logCopy.uid, logCopy.logged_on);
            // The sync delay of 3500 ms equals the snackbar duration below.
            undoManager.syncDeletedMeals(3500);
          
            /**
             * Cancel notifications if they haven't been sent yet, keeping them for UNDO.
             */
            NotificationAdapter notifAdapter = new NotificationAdapter(activity);
            List<Long> cancelledReminders = new ArrayList<>();
            long msHour = DateUtils.HOUR_IN_MILLIS;
            // Checks one, two and three hours after consumption. For a meal at 12:00 it checks
            // 13:00, 14:00 and 15:00. A time with no scheduled notification returns -1 and is
            // skipped.
            for (int i = 1; i <= 3; ++i)
            {
                int id = notifAdapter.findIdByFireTime(logCopy.consumed_on + i * msHour);
                if (id != -1)
                {
                    cancelledReminders.add(logCopy.consumed_on + i * msHour);
                    ScheduledNotification.cancel(activity, id);
                }
            }
            
            // The lambda captures idx, logCopy, undoManager and the cancelled times, so UNDO
            // restores exactly this deletion.
            Snackbar.make(activity.findViewById(android.R.id.content), "Deleted meal log", 3500)
                .setAction("UNDO", v ->
                {
                    undoDelete(idx, logCopy, undoManager, cancelledReminders, v);
                })
                .setActionTextColor(activity.getResources().getColor(R.color.alt_text_link))
                .show();
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position)
    {
        int type = viewHolder.getItemViewType();
        
        // getItemViewType always returns 1, so this branch runs for every row.
        if (type == 1)
        {
            MealViewHolder holder = (MealViewHolder) viewHolder;
            
            final MealLog curLog = logs.get(position);
            // Uses the device's 24-hour setting to choose between AppUtils' 24-hour and 12-hour
            // formatters.
            String consumptionTime = DateFormat.is24HourFormat(activity.getApplicationContext()) ?
                AppUtils.formatTime24(curLog.consumed_on) : AppUtils.formatTime12(curLog.consumed_on);

            holder.labelView.setText(curLog.label);
            holder.timeView.setText(consumptionTime);

            // curLog is captured at bind time, so a click opens the log bound to this row.
            holder.rowView.setOnClickListener(v -> openMealLog(curLog, v));
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflated against parent so its layout parameters resolve, but not attached, because
        // RecyclerView attaches rows itself. viewType is ignored because every row has the same
        // layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meal, parent, false);
        RecyclerView.ViewHolder holder = new MealViewHolder(view);

        return holder;
    }


    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }


    /**
     * Looks up the label, time and clickable row views once per inflated row, so binding does not
     * search the layout again.
     */
    public class MealViewHolder extends RecyclerView.ViewHolder
    {
        public TextView labelView;
        public TextView timeView;
        public View rowView;
        
        public MealViewHolder(View itemView)
        {
            super(itemView);

            labelView = itemView.findViewById(R.id.meal_label_text);
            timeView = itemView.findViewById(R.id.meal_details_time);
            rowView = itemView.findViewById(R.id.meal_row_container);
        }
    }
}
