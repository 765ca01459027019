/*
 * Shows an array of StageItem as cards, each with a title, a bulleted description and a state
 * badge. showDetails, given at construction or through setShowDetails, decides whether
 * descriptions start expanded. It also decides whether completed and in-progress stages get their
 * own badge views. Tapping the summary row flips the description. Each holder keeps three badge
 * views and points stateView at the one currently shown.
 */
package app.ui2;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.R;

public class StageDescriptionAdapter extends RecyclerView.Adapter<StageDescriptionAdapter.StageViewHolder> {

    private final StageItem[] stages;
    private boolean showDetails;

    public StageDescriptionAdapter(StageItem[] stages, boolean showDetails) {
        this.stages = stages;
        this.showDetails = showDetails;
    }


    @Override
    public int getItemCount() {
        return stages.length;
    }

    @Override
    public void onBindViewHolder(final StageViewHolder holder, int position) {
        holder.titleView.setText(stages[position].title);

        // Each description becomes a space, the text and a newline, with a BulletSpan of 2 px gap
        // over the whole line, and all lines are then joined. Descriptions Eat slowly and Rest
        // give two bulleted lines. An empty array gives empty text in a view that is still
        // visible.
        if (showDetails) {
            final SpannableString[] descriptionList = new SpannableString[stages[position].descriptions.length];
            for (int i = 0; i < stages[position].descriptions.length; ++i) {
                String line = " " + stages[position].descriptions[i] + "\n";
                SpannableString spannableLine = new SpannableString(line);
                BulletSpan bulletSpan = new BulletSpan(2);
                spannableLine.setSpan(bulletSpan, 0, line.length(), 0);
                descriptionList[i] = spannableLine;
            }
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(TextUtils.concat(descriptionList));
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // setOnClickListener replaces the previous listener, so a rebound recycled holder keeps
        // one listener that acts on this holder.
        holder.summaryLayout.setOnClickListener(view -> {
            toggleDescription(holder, view);
        });

        String inProgress = holder.itemView.getResources().getString(R.string.sixWDP_stage_active);
        String completed = holder.itemView.getResources().getString(R.string.sixWDP_stage_complete);

        // States are matched against localized strings. A state matching neither string is shown
        // on the not-started badge.
        if (stages[position].state.equals(completed)) {
            // The badge the holder currently points at is hidden before stateView is switched, so
            // a recycled holder that showed a different badge never shows two. Without details,
            // completed and in-progress stages fall back to the not-started badge view but still
            // show their own state text.
            holder.stateView.setVisibility(View.GONE);
            holder.stateView = showDetails ? holder.itemView.findViewById(R.id.plan_state_ctv_complete) : holder.itemView.findViewById(R.id.plan_state_ctv_not_started);
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setText(stages[position].state);
        } else if (stages[position].state.equals(inProgress)) {
            holder.stateView.setVisibility(View.GONE);
            holder.stateView = showDetails ? holder.itemView.findViewById(R.id.plan_state_ctv_in_progress) : holder.itemView.findViewById(R.id.plan_state_ctv_not_started);
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setText(stages[position].state);
        } else {
            holder.stateView.setVisibility(View.GONE);
            holder.stateView = holder.itemView.findViewById(R.id.plan_state_ctv_not_started);
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setText(stages[position].state);
        }

    }

    /**
     * Any visibility other than GONE, including INVISIBLE, counts as shown and becomes GONE.
     */
    private static void toggleDescription(final StageViewHolder holder, View view) {
        if (holder.descriptionView.getVisibility() == View.GONE) {
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
    }


    @Override
    public StageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.six_wdp_stage_description_card,
                parent, false);
        return new StageViewHolder(view);
    }

    /**
     * Clears the title and description and collapses the description. The state badge is left as
     * is, because the next bind hides it before choosing a new one.
     */
    @Override
    public void onViewRecycled(StageViewHolder holder) {
        super.onViewRecycled(holder);
        holder.descriptionView.setText("");
        holder.descriptionView.setVisibility(View.GONE);
        holder.titleView.setText("");
    }

    /**
     * Does not notify the adapter, so only rows bound after the call use the new value.
     */
    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    static class StageViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final RelativeLayout summaryLayout;
        /**
         * Not final: onBindViewHolder repoints it to one of three badge views, starting from the
         * not-started one.
         */
        public TextView stateView;

        public StageViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.stage_title);
            descriptionView = view.findViewById(R.id.stage_description);
            stateView = view.findViewById(R.id.plan_state_ctv_not_started);
            summaryLayout = view.findViewById(R.id.stage_summary_layout);
        }
    }
}
