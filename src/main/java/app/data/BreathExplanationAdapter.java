/*
 * Fills an expandable list with the meals a user logged in the eight hours before a reference
 * time. Each meal is one group, and under it sit a first child showing how long ago the meal was
 * eaten, then one child per food. reload queries that window through MealDatabase, wraps each log
 * with its meal and its sorted contents, reverses the order and notifies the list; the constructor
 * calls it once, so the list is filled on creation. Group and child views map a score from 0 to 1
 * onto one of three colour and label pairs, and show a grey unknown tag when there is no score.
 */
package app.data;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.chart.NutritionCalculator;
import app.ui2.HostActivity;

import com.prirovo.healthcare.BreathExplanationActivity;
import com.prirovo.healthcare.DataTypes.Meal;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BreathExplanationAdapter extends BaseExpandableListAdapter {

    /**
     * Supplies the user id, the resources and the context that MealDatabase is opened with.
     */
    private Host activity;
    private List<MealWrapper> meals = new ArrayList<>();
    /**
     * Parallel to fodmapLabels: one index picks from both lists, so index 0, 1 and 2 are the low,
     * medium and high bands, and the two lists must keep the same size.
     */
    private final List<Integer> fodmapColors = Arrays.asList(R.color.breath_explanation_low, R.color.breath_explanation_med, R.color.breath_explanation_high);
    private final List<Integer> fodmapLabels = Arrays.asList(R.string.breath_feedback_low, R.string.breath_feedback_med, R.string.breath_feedback_high);
    /**
     * End of the eight-hour meal window, in epoch milliseconds, and also the instant the elapsed
     * time in each first child is measured from.
     */
    private long referenceTime;

    /** The breath feedback screen the meals are shown on: the user's data and the screen's resources. */
    public interface Host extends HostActivity {
        Resources getResources();
    }

    public BreathExplanationAdapter(Host activity, long referenceTime) {
        this.activity = activity;
        this.referenceTime = referenceTime;
        reload();
    }


    /**
     * Rebuilds the whole meal list from the database and refreshes every open view, so call it
     * after meals change or after referenceTime would move.
     */
    public void reload() {
        int thisUserId = activity.getUserId();

        MealDatabase db = new MealDatabase(activity);
        // 8*60*60*1000 = 28,800,000 ms, so a reference time of 10:00 fetches the logs from 02:00
        // up to 10:00.
        LinkedHashMap<Long, MealLog> mealLogs = db.queryMealLogs(thisUserId, referenceTime - 8*60*60*1000, referenceTime);

        List<MealWrapper> newList = new ArrayList<>();

        for (Map.Entry<Long, MealLog> arg : mealLogs.entrySet()) {
            Meal m = db.getMeal(arg.getValue().created_on, thisUserId);
            ArrayList<SuggestionItem> mealContents = new ArrayList<>((db.getMealContents(m.meal_created_on, thisUserId)));

            MealWrapper wMeal = new MealWrapper(m, arg.getValue(), mealContents, true, false);
            // Children are shown in the order this sort leaves the contents in.
            wMeal.sortContentsDescendingByFodmaps(activity);
            newList.add(wMeal);
        }

        // Reverses the iteration order of the returned map, so the group order is the opposite of
        // the query's order.
        Collections.reverse(newList);
        // Swapped in with a single assignment after the list is fully built, so the view never
        // reads a half-filled list.
        meals = newList;

        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        // Position 0 is the elapsed-time row, which has no data item, so it returns null and every
        // food child is shifted down by one.
        if (childPos == 0)
            return null;

        return meals.get(groupPos).getMealContents().get(childPos - 1);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        // The time row borrows the meal's log time as its id; food rows use the food id.
        if (childPos == 0)
            return meals.get(groupPos).logged_on;

        return meals.get(groupPos).getMealContents().get(childPos - 1).fid;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View oldView, ViewGroup viewGroup) {
        ChildViewHolder cvh;
        if (oldView == null) {
            oldView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_breath_explanation_meal_child, viewGroup, false);
        }
        // A new holder is made on every bind, so the subviews of a recycled view are looked up
        // again each time.
        cvh = new ChildViewHolder(oldView);

        if (i1 == 0) { // This child contains the timestamp
            MealWrapper meal = (MealWrapper) getGroup(i);
            // Integer division truncates: 125 minutes gives 125, which takes the hours branch and
            // shows 125/60 = 2.
            long minutesElapsed = (referenceTime - meal.consumed_on)/(1000*60);

            String timeInfo;
            // 0 to 59 minutes shows minutes, 60 to 119 shows the one-hour text (90 minutes lands
            // here), and 120 or more shows whole hours.
            if (minutesElapsed < 60)
                timeInfo = String.format(activity.getResources().getString(R.string.breath_feedback_minutes_ago), minutesElapsed);
            else if (minutesElapsed < 120)
                timeInfo = activity.getResources().getString(R.string.breath_feedback_1_hour_ago);
            else
                timeInfo = String.format(activity.getResources().getString(R.string.breath_feedback_hours_ago), minutesElapsed/60);

            cvh.foodTitle.setText(timeInfo);
            // Cleared because a recycled view may still hold a food's FODMAP label.
            cvh.fodmapTag.setText("");

            cvh.clockIcon.setVisibility(View.VISIBLE);
        }
        else {
            MealContent mc = (MealContent) getChild(i, i1);
            NutritionCalculator calculator = new NutritionCalculator();
            float score = calculator.scoreMealContent(mc, activity);

            cvh.foodTitle.setText(mc.label);
            // A negative score means the calculator could not score the food, so it is shown as
            // unknown rather than placed in a band.
            if (score < 0) {
                cvh.fodmapTag.setText(R.string.breath_feedback_unknown);
                cvh.fodmapTag.setTextColor(activity.getResources().getColor(R.color.grey_normal));
            }
            else {
                // Splits a 0 to 1 score into three bands: 0.2*3 = 0.6 gives 0, 0.5*3 = 1.5 gives
                // 1, 0.7*3 = 2.1 gives 2; min clamps a score of 1.0 (which gives 3) back to 2.
                int idx = Math.min((int)(score*fodmapColors.size()), fodmapColors.size() - 1);

                final int color = activity.getResources().getColor(fodmapColors.get(idx));
                cvh.fodmapTag.setText(fodmapLabels.get(idx));
                cvh.fodmapTag.setTextColor(color);
            }

            // Hidden explicitly because a recycled view may come from a time row where the clock
            // was shown.
            cvh.clockIcon.setVisibility(View.GONE);
        }

        return oldView;
    }

    @Override
    public int getChildrenCount(int i) {
        // because first child holds time ago info
        return meals.get(i).contents.size() + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return meals.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return meals.size();
    }

    @Override
    public long getGroupId(int i) {
        // A group is identified by its meal's log time.
        return meals.get(i).logged_on;
    }

    @Override
    public View getGroupView(int i, boolean b, View oldView, ViewGroup viewGroup) {
        final GroupViewHolder gvh;
        MealWrapper meal = (MealWrapper) getGroup(i);

        if (oldView == null) {
            oldView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_breath_explanation_meal_group, viewGroup, false);
        }
        gvh = new GroupViewHolder(oldView);

        gvh.mealTitle.setText(meal.label);

        // Shows a 24-hour clock time, such as 18:05, in the device's default time zone; the US
        // locale keeps the digits Latin.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        String timeStr = df.format(new Date(meal.consumed_on));
        gvh.mealTime.setText(timeStr);

        NutritionCalculator calculator = new NutritionCalculator();
        NutritionCalculator.NutritionTotals totals = calculator.calculateTotalsFromDb(meal.getMealContents(), activity);

        final Drawable circleBg = gvh.fodmapTag.getBackground();
        final int color;
        // A meal with no foods has nothing to score, so it gets the grey unknown tag.
        if (meal.getMealContents().size() == 0) {
            gvh.fodmapTag.setText(R.string.breath_feedback_unknown);
            color = activity.getResources().getColor(R.color.grey_normal);
        }
        else {
            // Uses the same three-band split as the food rows, applied to the meal's overall
            // score.
            final int idx = Math.min((int)(totals.overall_score*fodmapColors.size()), fodmapColors.size() - 1);

            String labelForMeal = activity.getResources().getString(fodmapLabels.get(idx));
            // A " +" is appended whenever some units could not be scored and the overall score is
            // under 0.67.
            if (totals.hasUnknownUnits && totals.overall_score < 0.67)
                labelForMeal += " +";
            gvh.fodmapTag.setText(labelForMeal);

            color = activity.getResources().getColor(fodmapColors.get(idx));
        }

        // SRC_IN keeps the background's shape and replaces its colour with the band colour;
        // invalidateSelf makes it redraw with the new filter.
        circleBg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        circleBg.invalidateSelf();

        return oldView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the list does not keep expanded or selected state by id
        // across reloads.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    private class GroupViewHolder {
        TextView mealTitle, mealTime;
        TextView fodmapTag;

        GroupViewHolder(View v) {
            mealTitle = v.findViewById(R.id.tv_meal_title);
            mealTime = v.findViewById(R.id.tv_meal_time);
            fodmapTag = v.findViewById(R.id.tv_fodmap_tag);
        }
    }

    private class ChildViewHolder {
        TextView foodTitle;
        TextView fodmapTag;
        ImageView clockIcon;

        ChildViewHolder(View v) {
            foodTitle = v.findViewById(R.id.tv_content_title);
            fodmapTag = v.findViewById(R.id.tv_fodmap_tag);
            clockIcon = v.findViewById(R.id.iv_clock);
        }
    }

}
