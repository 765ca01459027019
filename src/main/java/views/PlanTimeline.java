package views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.MainActivity;

import app.data.DigestiveAssistantAdapter;

/**
 * The plan tab's week timeline: the digestive assistant's timeline card (its views and the way the assistant draws
 * the days) under the plan screen's names. currentDay is the week's first dot, which the assistant draws as today.
 */
public class PlanTimeline extends DigestiveAssistantAdapter.TimelineHolder {
    private final DigestiveAssistantAdapter assistant;
    public ImageView currentDay;
    public TextView dateLabel;
    public TextView dayLabel;
    public TextView progressLabel;

    public PlanTimeline(MainActivity activity, View view) {
        super(view);
        assistant = new DigestiveAssistantAdapter(activity, activity.getUserId(), false);
        currentDay = position1;
        dateLabel = hideButton;
        dayLabel = showMoreButton;
        progressLabel = nextTutorialButton;
    }

    public void setDayIcon(ImageView day, int resourceId) {
        assistant.setImageRes(day, resourceId);
    }

    public void showFullDay() {
        assistant.setCompleteDayDot(this);
    }

    /** Sets every day of the week to one icon; the current day too when includeCurrentDay. */
    public void setAllDayIcons(int resourceId, boolean includeCurrentDay) {
        for (ImageView day : new ImageView[]{position2, position3, position4, position5, position6, position7}) {
            day.setImageResource(resourceId);
        }
        if (includeCurrentDay) {
            assistant.setFirstDayDot(this, resourceId);
        }
    }

    /** Draws the plan's days and stage; the stage title stays hidden unless showTitle. */
    public void showProgress(PlanProgress progress, boolean showTitle) {
        assistant.bindTimelineProgress(progress, this);
        title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }
}
