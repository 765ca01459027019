/*
 * Caches the views of an expandable challenge card (title, subtext, scheduled text, schedule and
 * delete-schedule icons, arrow button), each looked up once by id when the holder is built, so
 * binding code does not search the view tree again.
 */
package app.challenges.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovo.healthcare.R;

import app.expand.ExpandableViewHolder;

public class ChallengeCardHolder extends ExpandableViewHolder {
    public TextView title;
    public TextView subtext;
    public TextView scheduled;
    public ImageView scheduleIcon;
    public ImageView deleteScheduleIcon;
    public ImageButton arrowButton;

    public ChallengeCardHolder(View v) {
        super(v);
        // findViewById returns null when the inflated layout has no view with that id, so a layout
        // without one of these ids leaves the matching field null.
        title = (TextView) v.findViewById(R.id.tvCard_title);
        subtext = (TextView) v.findViewById(R.id.tvCard_subtext);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rlChallenge);
        scheduled = (TextView) v.findViewById(R.id.tvCard_scheduled);
        scheduleIcon = (ImageView) v.findViewById(R.id.ivSchedule);
        deleteScheduleIcon = (ImageView) v.findViewById(R.id.ivDeleteSchedule);
        arrowButton = (ImageButton) v.findViewById(R.id.ibArrow);

    }
}
