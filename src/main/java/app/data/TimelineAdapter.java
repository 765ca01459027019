/*
 * Builds one day's timeline for a user from two sources, breath tests and meal logs, and shows
 * them in a RecyclerView with one row layout per kind. The constructor loads both sources for the
 * calendar's day into a single list and sorts it by sortTime, so meals appear at the time they
 * were eaten rather than when they were logged. Binding picks the layout from each item's
 * ItemType, and selectedPosition lets only one breath row be expanded at a time. Deleting a row
 * removes it from the list at once, hands the record to a sync helper and offers a snackbar UNDO
 * that puts the item back at the same position and cancels that helper.
 */
package app.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathExplanationActivity;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.ViewMealLogActivity;
import com.google.android.material.snackbar.Snackbar;

import app.chart.AnalyticsLogger;
import app.notification.ScheduledNotification;
import xyz.klinker.android.drag_dismiss.DragDismissIntentBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds both item kinds in display order; indexes here are the adapter positions passed to
     * every notify call.
     */
    private List<TimelineItem> items;
    /**
     * Index of the one expanded breath row, or NO_POSITION when none is open; onBindViewHolder
     * compares each position against it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    MainActivity activity;

    /**
     * Used at construction time and again at bind, delete and undo time; meal rows query
     * mealRepository on every bind instead of caching the record.
     */
    private BreathTestRepository breathRepository;
    private MealDatabase mealRepository;

    /**
     * The value is what getItemViewType returns and what onCreateViewHolder compares against, so
     * the two must stay in step.
     */
    enum ItemType {
        breath(0),
        meal(1);
        public final int value;
        ItemType(int value) {
            this.value = value;
        }
    }

    /**
     * timestamp is the key used to look the record up again (test_created_on for tests, logged_on
     * for meals), while sortTime orders the list; score is -1 for meals and is read only for
     * breath rows.
     */
    private class TimelineItem {
        public long timestamp;  // time of the data item
        public long sortTime;   // time to use for sorting
        public ItemType itemType;
        public float score;     // applicable only if breath type

        TimelineItem(long timestamp, float score) {
            this.timestamp = timestamp;
            this.sortTime = timestamp;
            this.itemType = ItemType.breath;
            this.score = score;
        }

        TimelineItem(long tapTime, long consumedTime) {
            this.timestamp = tapTime;
            this.sortTime = consumedTime;
            this.itemType = ItemType.meal;
            this.score = -1;
        }
    }

    public TimelineAdapter(MainActivity activity, int userId, Calendar calendar) {
        this.activity = activity;
        // add all the timeline items
        long beginTime = AppUtils.startOfDayMillis(calendar);
        long endTime = AppUtils.getDayEnd(calendar);
        breathRepository = new BreathTestRepository(this.activity);
        mealRepository = new MealDatabase(this.activity);
        items = new ArrayList<>();
        for (Test t : breathRepository.getTestsInRange(userId, beginTime, endTime)) {
            items.add(new TimelineItem(t.test_created_on, t.f_score));
        }
        // Only the map's values are used; their order does not matter because the list is sorted
        // straight after.
        for (MealLog mealLog : mealRepository.queryMealLogs(userId, beginTime, endTime).values()) {
            items.add(new TimelineItem(mealLog.logged_on, mealLog.consumed_on));
        }
        // sort by display time, oldest first
        Collections.sort(
                items,
                (i1, i2) -> compareByTime(i1, i2)
        );
    }

    /**
     * Compares instead of subtracting, so large millisecond values cannot overflow an int.
     * Collections.sort is stable, so with equal sortTime a breath test keeps its place ahead of a
     * meal, since tests are added first.
     */
    private static int compareByTime(TimelineItem item1, TimelineItem item2) {
        if (item1.sortTime > item2.sortTime) return 1;
        if (item1.sortTime == item2.sortTime) return 0;
        return -1;
    }

    public class BreathViewHolder extends RecyclerView.ViewHolder {
        public TextView scoreText;
        public TextView timeText;
        public LinearLayout detailsContainer;
        public LinearLayout rowContainer;
        public TextView deleteButton;
        public TextView moreButton;

        public BreathViewHolder(View view) {
            super(view);
            scoreText = view.findViewById(R.id.breath_list_f_score_text);
            timeText = view.findViewById(R.id.breath_list_time_text);
            detailsContainer = view.findViewById(R.id.breath_details_container);
            rowContainer = view.findViewById(R.id.breath_row_container);
            deleteButton = view.findViewById(R.id.breath_delete_button);
            moreButton = view.findViewById(R.id.breath_more_button);
        }
    }

    public class MealViewHolder extends RecyclerView.ViewHolder {
        public TextView mealLabelText;
        public TextView mealTimeText;
        public View mealRowContainer;

        public MealViewHolder(View view) {
            super(view);
            mealLabelText = view.findViewById(R.id.meal_label_text);
            mealTimeText = view.findViewById(R.id.meal_details_time);
            mealRowContainer = view.findViewById(R.id.meal_row_container);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == ItemType.breath.value) {
            View itemView = inflater.inflate(R.layout.item_breath, parent, false);
            return new BreathViewHolder(itemView);
        }
        else {
            View itemView = inflater.inflate(R.layout.item_meal, parent, false);
            return new MealViewHolder(itemView);
        }
    }

    /**
     * isOpen is the row's state captured when it was bound. Example: row 2 open, tap row 5, and
     * rows 2 and 5 are both notified and selectedPosition becomes 5; tap row 5 again, and
     * selectedPosition becomes NO_POSITION and only row 5 is notified.
     */
    private void toggleSelection(boolean isOpen, final int position, View v) {
        int previousSelected = this.selectedPosition;
        if (isOpen) {
            this.selectedPosition = RecyclerView.NO_POSITION;
        }
        else {
            // close the previously selected row
            if (previousSelected != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousSelected);
            }
            selectedPosition = position;
        }
        notifyItemChanged(position);
    }

    private void openBreathExplanation(float fScore, long breathTime, View v) {
        AnalyticsLogger.logEvent("pressed_breath_from_list");
        Intent intent = new Intent(activity, BreathExplanationActivity.class);
        // The stored score is divided by ten, the same scaling the row text uses; a stored 45 is
        // passed as 4.5.
        intent.putExtra("breath score", fScore / 10.0f);
        intent.putExtra("breath date", breathTime);
        intent.putExtra("Previous destination", "BreathListFragment");
        activity.startActivity(intent);
    }

    /**
     * The item goes back at its old index. The range notify makes later rows rebind, because their
     * click lambdas captured positions that are now off by one. The pending deletion sync is
     * cancelled and the test is written back to the local store.
     */
    private void undoBreathDelete(int position, TimelineItem removed, BreathUndoManager syncManager,
                                  Test test, View view) {
        items.add(position, removed);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, items.size());
        syncManager.cancel();
        breathRepository.insertTest(test);
    }

    /**
     * The row is removed and its index shifts later rows before the test lookup result is checked,
     * so a missing test still removes the row but offers no UNDO. The same 3500 passed to
     * syncDeletedTests is the snackbar's duration in milliseconds.
     */
    private void deleteBreath(int position, DialogInterface dialog, int id) {
        TimelineItem removed = items.remove(position);
        Test test = breathRepository.getTest(activity.getUserId(), removed.timestamp);
        this.selectedPosition = RecyclerView.NO_POSITION;
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
        if (test == null) return;

        final BreathUndoManager testSync = new BreathUndoManager(activity);
        testSync.markTestDeleted(test.uid, test.test_created_on);
        testSync.syncDeletedTests(3500);

        final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                R.string.snackbar_delete_breath, 3500);
        snackbar.setAction(R.string.snackbar_undo,
                view -> undoBreathDelete(position, removed, testSync, test, view));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
        snackbar.show();
    }

    /**
     * The cancel button needs no action, because the dialog dismisses itself when a button is
     * pressed.
     */
    private static void doNothing(DialogInterface dialog, int id) {

    }

    private void confirmDeleteBreath(int position, View v) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_delete_breath)
                .setPositiveButton(R.string.dialog_delete, (dialog, id) -> deleteBreath(position, dialog, id))
                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> doNothing(dialog, id))
                .show();
    }

    /**
     * The meal and its contents are looked up by the log's created_on and uid, then wrapped with
     * the log into the meal_wrapper extra for the detail screen. The drag-dismiss builder
     * configures the intent before that extra is added.
     */
    private void openMealLog(MealLog mealLog, View v) {
        Meal meal = mealRepository.getMeal(mealLog.created_on, mealLog.uid);
        ArrayList mealItemList =
                new ArrayList<>(mealRepository.getMealContents(mealLog.created_on, mealLog.uid));
        final MealWrapper wrapper = new MealWrapper(meal, mealLog, mealItemList, false, true);

        Intent intent = new Intent(activity, ViewMealLogActivity.class);
        new DragDismissIntentBuilder(activity)
                .setFullscreenOnTablets(false)
                .setDrawUnderStatusBar(true)
                .setPrimaryColorResource(R.color.transparent)
                .setDragElasticity(DragDismissIntentBuilder.DragElasticity.NORMAL)
                .build(intent);
        intent.putExtra("meal_wrapper", wrapper);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.intercom_composer_stay);
    }

    /**
     * Reverses removeMealLog: it reinserts the item, cancels the delete sync, writes the meal log
     * back locally and recreates each breath reminder that the delete cancelled.
     */
    private void undoMealDelete(int position, TimelineItem removed, MealLogAdapter2 syncManager,
                                MealLog mealLog, List<Long> reminders, View view) {
        items.add(position, removed);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, items.size());
        syncManager.cancel();
        // restore the meal log in the local database
        mealRepository.insertMealLog(mealLog, true);
        // schedule the cancelled breath reminders again
        for (long fireTime : reminders) {
            new NotificationAdapter(activity).createBreathReminder(fireTime);
        }
    }

    /**
     * Finds the first meal item whose timestamp equals the log's logged_on; when none matches,
     * nothing changes.
     */
    public void removeMealLog(MealLog mealLog) {
        // find the meal item with the log's time
        int position = -1;
        for (TimelineItem i : items) {
            if (i.itemType == ItemType.meal && i.timestamp == mealLog.logged_on) {
                position = items.indexOf(i);
                break;
            }
        }
        if (position != -1) {
            TimelineItem removed = items.remove(position);
            // The log is loaded again from the database by the removed item's timestamp; when it
            // is not found the row stays removed and no sync, reminder change or snackbar follows.
            MealLog deletedMealLog = mealRepository.getMealLog(removed.timestamp, activity.getUserId());
            this.selectedPosition = RecyclerView.NO_POSITION;
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
            if (deletedMealLog == null) return;

            final MealLogAdapter2 mealSync = new MealLogAdapter2(activity);
            mealSync.deleteMealLog(deletedMealLog.uid, deletedMealLog.logged_on);
            mealSync.syncDeletedMeals(3500);

            // cancel notifications scheduled one to three hours after the meal, kept for UNDO
            final List<Long> cancelledReminders = new ArrayList<>();
            // Checks the notifications due one, two and three hours after the meal was eaten; for
            // a meal consumed at 12:00 those are 13:00, 14:00 and 15:00. An id of -1 means nothing
            // is scheduled at that time.
            for (int i = 1; i <= 3; i++) {
                int notificationId = new NotificationAdapter(activity)
                        .findIdByFireTime(deletedMealLog.consumed_on + i * 3600000L);
                if (notificationId != -1) {
                    // cancel the scheduled notification
                    cancelledReminders.add(deletedMealLog.consumed_on + i * 3600000L);
                    ScheduledNotification.cancel(activity, notificationId);
                }
            }

            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    "Deleted meal log", 3500);
            // position is reassigned in the search loop, so the lambda needs this final copy.
            final int removedPosition = position;
            snackbar.setAction("UNDO",
                    view -> undoMealDelete(removedPosition, removed, mealSync, deletedMealLog, cancelledReminders, view));
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.alt_text_link));
            snackbar.show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum value chosen here is the viewType that onCreateViewHolder receives.
        TimelineItem item = items.get(position);
        return item.itemType.value;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BreathViewHolder) {
            BreathViewHolder breathViewHolder = (BreathViewHolder) holder;

            float breathScore = items.get(position).score;
            long breathTime = items.get(position).timestamp;

            SimpleDateFormat format;
            // Follows the device's 24-hour setting; Locale.US keeps the digits and the AM/PM
            // marker fixed whatever the user's locale.
            if (DateFormat.is24HourFormat(activity)) {
                format = new SimpleDateFormat("HH:mm", Locale.US);
            }
            else {
                format = new SimpleDateFormat("h:mm aa", Locale.US);
            }
            Date breathTimeDate = new Date(breathTime);
            String fScoreTimeText = format.format(breathTimeDate);

            Drawable background = breathViewHolder.scoreText.getBackground();
            String fScoreLevelText = "";
            // Score bands on the stored scale: below 34 is Low, below 67 is Medium, and the rest
            // is High. A score of 50 shows as "5.0 - Medium".
            if (breathScore < 34) {
                background.setColorFilter(activity.getResources().getColor(
                        R.color.daily_cards_meal_marker), PorterDuff.Mode.SRC_IN);
                fScoreLevelText = "- Low";
            }
            else if (breathScore < 67) {
                background.setColorFilter(activity.getResources().getColor(
                        R.color.med_result), PorterDuff.Mode.SRC_IN);
                fScoreLevelText = "- Medium";
            }
            else if (breathScore >= 67) {
                background.setColorFilter(activity.getResources().getColor(
                        R.color.high_result), PorterDuff.Mode.SRC_IN);
                fScoreLevelText = "- High";
            }
            // Redraws the background so the new color filter is shown.
            background.invalidateSelf();
            breathViewHolder.scoreText.setText(String.format("%.1f %s", breathScore / 10.0f, fScoreLevelText));

            breathViewHolder.timeText.setText(fScoreTimeText);

            // Captured for the click lambda, so toggleSelection knows whether this row was open
            // when it was bound.
            boolean isOpen = false;
            if (selectedPosition == position) {
                isOpen = true;
            }

            if (isOpen) {
                breathViewHolder.detailsContainer.setVisibility(View.VISIBLE);
            }
            else {
                breathViewHolder.detailsContainer.setVisibility(View.GONE);
            }
            {
                final boolean finalCurrentlyOpen = isOpen;
                // The lambda keeps the position from bind time; that stays correct because every
                // insert and removal also notifies the range after it, which rebinds those rows.
                breathViewHolder.rowContainer.setOnClickListener(v -> toggleSelection(finalCurrentlyOpen, position, v));
            }

            breathViewHolder.moreButton.setOnClickListener(v -> openBreathExplanation(breathScore, breathTime, v));

            breathViewHolder.deleteButton.setOnClickListener(v -> confirmDeleteBreath(position, v));
        }
        else {
            MealViewHolder mealViewHolder = (MealViewHolder) holder;

            // The row is left blank when its meal log or meal is not found.
            mealViewHolder.mealLabelText.setText("");
            mealViewHolder.mealTimeText.setText("");
            mealViewHolder.mealRowContainer.setOnClickListener(null);
            // The meal log is loaded with the item's timestamp, which for meals holds logged_on.
            MealLog mealLog = mealRepository.getMealLog(items.get(position).timestamp, activity.getUserId());
            if (mealLog == null) return;
            Meal meal = mealRepository.getMeal(mealLog.created_on, mealLog.uid);
            if (meal == null) return;

            String mealTime;
            if (DateFormat.is24HourFormat(activity)) {
                // The time shown is when the meal was consumed, matching the sortTime that placed
                // the row.
                mealTime = AppUtils.formatTime24(mealLog.consumed_on);
            }
            else {
                mealTime = AppUtils.formatTime12(mealLog.consumed_on);
            }

            mealViewHolder.mealLabelText.setText(meal.label);
            mealViewHolder.mealTimeText.setText(mealTime);

            mealViewHolder.mealRowContainer.setOnClickListener(v -> openMealLog(mealLog, v));
        }
    }
}
