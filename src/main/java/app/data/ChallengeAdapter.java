/*
 * Binds the challenge list. Each header row shows a challenge type's title and subtitle, plus the
 * date of the first future scheduled challenge for that type, with schedule and delete icons. Each
 * card row shows a food item with start and schedule buttons. Button clicks only act when the
 * context is a MainActivity: they store a new Challenge on it and open the next fragment. The
 * delete icon removes the scheduled challenge from this adapter's list, from both stores and from
 * pending notifications. The scheduledChallenges list and the showArrowDown flag are shared
 * between binding and the click handlers.
 */
package app.data;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.adapter.ExpandableItemAdapter;
import app.chart.AnalyticsLogger;
import app.notification.ScheduledNotification;
import app.model.ItemSource;
import app.challenges.ui.ChallengeCardHolder;
import app.challenges.ui.ChallengeViewHolder;
import app.challenges.ui.ExpandableItem;
import app.challenges.ui.FoodItem;
import app.ui2.ChallengeScheduleFragment2;
import app.ui2.JustSoYouKnowFragment;
import app.ui2.PrepChecklistFragment;
import app.dialogs.CustomChallengeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChallengeAdapter extends ExpandableItemAdapter<ChallengeCardHolder, ChallengeViewHolder> {

    /**
     * Sorted in place by the constructor, so the caller's list is reordered too. binding scans it
     * in that order, and removeByFoodId mutates this same list.
     */
    private ArrayList<ScheduledChallenge> scheduledChallenges;
    /**
     * While true, every header bind forces the down arrow. The first item click clears it for
     * good, and from then on each ExpandableItem's own icon resource decides the arrow.
     */
    private boolean showArrowDown = true;
    private Context context;
    LayoutInflater inflater;

    public ChallengeAdapter(Context context, List<ItemSource> items, ArrayList<ScheduledChallenge> scheduledChallenges) {
        super(context, items);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.scheduledChallenges = scheduledChallenges;
        Collections.sort(scheduledChallenges);
    }

    /**
     * Removes only the first entry with a matching food id, then stops. Later duplicates stay in
     * the list.
     */
    private void removeByFoodId(int foodId) {
        for (int i = 0; i < scheduledChallenges.size(); i++)
            if (scheduledChallenges.get(i).food_id == foodId) {
                scheduledChallenges.remove(i);
                return;
            }
    }

    /**
     * Code -6 opens the custom challenge dialog instead of building a Challenge. Every other code
     * gets a Challenge stamped with the current time, the item's threshold and unit label index 2.
     * Codes -12 and -11 then go to the prep checklist, and the rest go to JustSoYouKnowFragment.
     */
    private void onStartClick(FoodItem item, View btn) {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;

            if (item.getCode() == -6) {
                activity.setCustomChallenge(true);
                activity.setChosenFodmapChallenge(-6);
                AppUtils.showDialog(activity, new CustomChallengeDialog());
            } else {
                activity.setChallenge(new Challenge(activity.getUserId(), System.currentTimeMillis(), item.getCode(),
                                Challenge.getFodmapTitle(item.getCode()), item.threshold, Units.LABEL.get(2)),
                        null);

                // Reads the food id back from the activity, so this relies on setChallenge having
                // stored the Challenge just built.
                if (activity.getChallenge().food_id == -12 || activity.getChallenge().food_id == -11) {
                    activity.displayFragment(PrepChecklistFragment.newInstance(false), "PrepChecklistFragment", true);
                } else {
                    activity.displayFragment(JustSoYouKnowFragment.newInstance(item.code), "JustSoYouKnowFragment", true);
                }
            }
        }
    }

    /**
     * Builds the Challenge exactly as onStartClick does, but has no -6 branch, so code -6 also
     * gets a Challenge here before the schedule fragment opens.
     */
    private void onRescheduleClick(FoodItem item, View btn) {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.setChallenge(new Challenge(activity.getUserId(), System.currentTimeMillis(), item.getCode(),
                            Challenge.getFodmapTitle(item.getCode()), item.threshold, Units.LABEL.get(2)),
                    null);
            activity.displayFragment(new ChallengeScheduleFragment2(), "RescheduleFragment", true);
        }
    }

    private void onCancelClick(ExpandableItem item, ChallengeCardHolder holder, View button) {
        ScheduledChallengeStore scheduledChallengeStore = new ScheduledChallengeStore(context, AppUtils.getUserId(context));
        DiscoveryNotificationStore discoveryNotificationStore = new DiscoveryNotificationStore(context, AppUtils.getUserId(context));
        // A -6 header is paired with stored food id -1, matching the second branch in
        // bindChallengeItem.
        ScheduledChallenge challenge = scheduledChallengeStore.findByFoodId(item.getType());
        if (challenge == null && item.getType() == -6) {
            challenge = scheduledChallengeStore.findByFoodId(-1);
        }

        if (challenge != null) {
            // cancel the notifications
            List<Integer> notificationIds = discoveryNotificationStore.getNotificationIds(challenge.notification_id);
            for (int notificationId : notificationIds) {
                ScheduledNotification.cancel(context, notificationId);
            }

            // remove from the displayed schedule
            removeByFoodId(challenge.food_id);

            // remove from stores
            scheduledChallengeStore.deleteChallenge(challenge.notification_id);
            discoveryNotificationStore.deleteNotifications(challenge.notification_id);
        }

        // hide the icons
        holder.scheduled.setVisibility(View.GONE);
        holder.scheduleIcon.setVisibility(View.GONE);
        holder.deleteScheduleIcon.setVisibility(View.GONE);
    }

    /**
     * Every visibility is reset to GONE first because holders are reused. Otherwise a row could
     * keep the date of an earlier binding. The loop stops at the first entry that matches and lies
     * in the future. For example, with entries for type 5 scheduled yesterday and tomorrow,
     * yesterday fails after() and tomorrow is shown.
     */
    @Override
    public void bindChallengeItem(ChallengeCardHolder holder, int groupPosition, Object obj) {
        int scheduledChallengesSize = scheduledChallenges.size();
        boolean is24Hr = DateFormat.is24HourFormat(context);

        ExpandableItem group = (ExpandableItem) obj;

        // bind the arrow image if the arrow is down
        if (showArrowDown) {
            group.setIconRes(R.drawable.ic_arrow_down);
        }

        holder.title.setText(Challenge.getFodmapTitle(group.getType()));

        // Padding values are raw pixels, not dp.
        holder.arrowButton.setPadding(16, 16, 16, 8);
        holder.arrowButton.setImageDrawable(context.getResources().getDrawable(group.getIconRes()));

        holder.subtext.setText(Challenge.getFodmapSubtitle(group.getType()));
        holder.subtext.setVisibility(View.VISIBLE);
        holder.scheduled.setVisibility(View.GONE);
        holder.scheduleIcon.setVisibility(View.GONE);
        holder.deleteScheduleIcon.setVisibility(View.GONE);

        boolean found = false;
        for (int i = 0; i < scheduledChallengesSize && !found; i++) {
            ScheduledChallenge sc = scheduledChallenges.get(i);
            // "Now" is taken again on each pass. A schedule at exactly the current instant or
            // earlier fails after() and is not shown.
            Date date = Calendar.getInstance().getTime();
            Date that = new Date(sc.scheduled_on);
            String dateString;
            // Follows the device's 12/24-hour setting. Both patterns use the default locale for
            // day and month names.
            if (is24Hr) {
                dateString = new SimpleDateFormat("EEE, d MMM HH:mm").format(new Date(sc.scheduled_on));
            } else {
                dateString = new SimpleDateFormat("EEE, d MMM h:mm aa").format(new Date(sc.scheduled_on));
            }
            String prefix = context.getString(R.string.challenge_scheduled);
            if (sc.food_id == group.getType() && that.after(date)) {
                found = true;
                // The prefix and date are joined with no separator, so any spacing must come from
                // the string resource.
                holder.scheduled.setText(String.format("%s%s", prefix, dateString));
                holder.scheduled.setVisibility(View.VISIBLE);
                holder.scheduleIcon.setVisibility(View.VISIBLE);
                holder.deleteScheduleIcon.setVisibility(View.VISIBLE);
            } else if (group.getType() == -6 && sc.food_id == -1 && that.after(date)) {
                found = true;
                holder.scheduled.setText(String.format("%s%s (%s)", prefix, dateString, sc.label));
                holder.scheduled.setVisibility(View.VISIBLE);
                holder.scheduleIcon.setVisibility(View.VISIBLE);
                holder.deleteScheduleIcon.setVisibility(View.VISIBLE);
            }
        }

        // The listener is set again on every bind so it captures this row's current group and
        // holder.
        holder.deleteScheduleIcon.setOnClickListener(view -> onCancelClick(group, holder, view));
    }

    @Override
    public ChallengeViewHolder createCardViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.card_challenge, parent, false);
        ChallengeViewHolder vh = new ChallengeViewHolder(v);
        return vh;
    }

    @Override
    public ChallengeCardHolder createListViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.fragment_challenge_list, parent, false);
        return new ChallengeCardHolder(v);
    }

    /**
     * showArrowDown is cleared before toggling, so the rebind triggered by notifyDataSetChanged
     * shows the toggled icon instead of forcing it down. super then handles the expand or
     * collapse.
     */
    @Override
    public void onItemClick(final int itemPosition) {
        Object obj = items.get(itemPosition);
        showArrowDown = false;
        toggleArrow(obj);
        notifyDataSetChanged();
        super.onItemClick(itemPosition);
    }

    /**
     * Flips the group's stored arrow resource. The analytics event is logged only on the
     * down-to-up change.
     */
    public void toggleArrow(Object obj) {
        ExpandableItem group = (ExpandableItem) obj;
        group.getIconRes();
        if (group.getIconRes() == R.drawable.ic_arrow_down) {
            group.setIconRes(R.drawable.ic_arrow_up);
            AnalyticsLogger.logEvent("pressed_challenge");
        } else {
            group.setIconRes(R.drawable.ic_arrow_down);
        }
    }

    /**
     * Codes -12 and -11 hide the subtext. The image is set from getAmount() used as a drawable
     * resource id. Click listeners are replaced on each bind so they hold the current FoodItem.
     */
    @Override
    public void bindCardViewHolder(ChallengeViewHolder holder, int groupPosition, Object obj) {
        final FoodItem item = (FoodItem) obj;

        int itemType = item.code;

        if (itemType == -12 || itemType == -11) {
            holder.subtext.setVisibility(View.GONE);
        } else {
            holder.subtext.setVisibility(View.VISIBLE);
        }

        holder.subtext.setText(item.getFoodName());
        holder.fodmapImage.setImageResource(item.getAmount());
        holder.fodmapImage.setVisibility(View.VISIBLE);

        Button b = holder.startTestButton;
        Button b2 = holder.scheduleButton;

        b.setOnClickListener(view -> onStartClick(item, view));
        b2.setOnClickListener(view -> onRescheduleClick(item, view));
    }
}
