/*
 * Lists challenge results grouped by label, one card per group, and each card holds a nested
 * RecyclerView of that group's results. The groups are read from the result store in the
 * constructor. Row position i picks the i-th key of the sorted map, and the first result in that
 * group is used to find its challenge in a ChallengeStore built on the host activity's session.
 * Tapping a card swaps the nested list between the per-day row adapter and a
 * ChallengeResultsAdapter and flips the arrow icon.
 */
package app.challenges.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.R;

import java.util.List;
import java.util.SortedMap;

import app.chart.AnalyticsLogger;
import app.data.ChallengeResultStore;
import app.data.ChallengeStore;
import data.DatabaseHelper;
import app.ui2.HostActivity;
import app.ui2.TimeOptionsFragment;

/**
 * This adapter creates a list of challenges that the patient has completed
 * along with an accompanying list of each of these challenges' completions by day.
 */
public class ChallengeResultsAdapter2 extends RecyclerView.Adapter<ChallengeResultsAdapter2.ChallengeResultsHolder> {


    /**
     * Views of one group card: the clickable layout, the title, the nested result list and the
     * arrow.
     */
    public static class ChallengeResultsHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layout;
        public TextView title;
        public RecyclerView resultList;
        public ImageButton arrow;
        public ChallengeResultsHolder(View v) {
            super(v);
            layout = (RelativeLayout)v.findViewById(R.id.challenge_result_layout);
            title = (TextView)v.findViewById(R.id.challenge_result_title);
            resultList = (RecyclerView)v.findViewById(R.id.challenge_result_rv);
            arrow  = (ImageButton)v.findViewById(R.id.challenge_result_arrow);
        }
    }

    /**
     * The map's key order fixes the row order, and its size fixes the row count.
     */
    private SortedMap<String, List<ChallengeResult>> challengeResults;

    private androidx.appcompat.app.AppCompatActivity activity;

    private DatabaseHelper store;

    public ChallengeResultsAdapter2(androidx.appcompat.app.AppCompatActivity activity, SortedMap<String, List<ChallengeResult>> challengeResults1, ChallengeResultStore challengeResultsStore) {
        this.activity = activity;
        // The cast throws a ClassCastException unless the activity is a HostActivity.
        this.store = ((HostActivity)activity).getSession();
        this.challengeResults = challengeResultsStore.getResultsGroupedByLabel();

    }


    @Override
    public ChallengeResultsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_in_challenge_results, parent, false);

        ChallengeResultsHolder vh = new ChallengeResultsHolder(v);
        return vh;
    }

    /**
     * Picks the swap by the nested list's current adapter type. If the per-day row adapter is
     * showing, it installs a ChallengeResultsAdapter for this group's key with the second time
     * option and shows the up arrow. For any other adapter, including none, it restores the row
     * adapter and the down arrow. Both analytics events are logged on every tap.
     */
    private void toggleResultList(ChallengeResultsHolder chrh, List<ChallengeResult> chResultlist, Object[] challengeCreatedOnKeySet, int i, View view) {
        AnalyticsLogger.logEvent("Tapped To View Challenge Result");
        AnalyticsLogger.logEvent("pressed_challenge_result");

        if(chrh.resultList.getAdapter() instanceof ChallengeResultRowAdapter){
            ChallengeResultsAdapter visibleToggle =
                    new ChallengeResultsAdapter(chResultlist, (String)(challengeCreatedOnKeySet[i]) , TimeOptionsFragment.timeOptions[1], activity);
            chrh.resultList.setAdapter(visibleToggle);
            chrh.arrow.setImageResource(R.drawable.ic_arrow_up);

        } else {
            chrh.arrow.setImageResource(R.drawable.ic_arrow_down);
            ChallengeResultRowAdapter visibleToggle = new ChallengeResultRowAdapter(chResultlist);
            chrh.resultList.setAdapter(visibleToggle);

        }
    }


    @Override
    public void onBindViewHolder(ChallengeResultsHolder chrh, int i) {

        // The key set is turned into a fresh array on every bind, so that i indexes keys in sorted
        // order; with keys {"A","B"}, position 1 gets "B".
        Object[] challengeCreatedOnKeySet = challengeResults.keySet().toArray();
        // An empty list for this key would make get(0) below throw an IndexOutOfBoundsException.
        List<ChallengeResult> chResultlist = challengeResults.get((String)(challengeCreatedOnKeySet[i]));

        // A new ChallengeStore is built on every bind, each one over the same session.
        ChallengeStore challengeStore = new ChallengeStore(store);

        // Look up the challenge these results belong to
        Challenge challenge = challengeStore.findChallenge(chResultlist.get(0).challenge_created_on);

        // Returning here clears the title, the click listener and the nested list for this row
        // instead of setting them.
        if(challenge == null){
            Log.e("FM", "Could not find challenge created on "+chResultlist.get(0).challenge_created_on);
            chrh.title.setText("");
            chrh.layout.setOnClickListener(null);
            chrh.resultList.setAdapter(null);
            chrh.arrow.setImageResource(R.drawable.ic_arrow_down);
            return;
        }



        // The lambda captures this bind's holder, list, key array and position, so a recycled
        // holder gets a new listener for its new group.
        chrh.layout.setOnClickListener(view -> toggleResultList(chrh,chResultlist, challengeCreatedOnKeySet,i, view));

        // Set challenge name
        chrh.title.setText(challenge.label);
        // Each bind that finds the challenge resets the nested list to the collapsed per-day rows,
        // even if it was toggled open before it was recycled.
        chrh.resultList.setAdapter(new ChallengeResultRowAdapter(chResultlist));
        // RecyclerView needs a layout manager before it can lay out rows, so one is set on every
        // successful bind.
        chrh.resultList.setLayoutManager(new LinearLayoutManager(activity));
        chrh.arrow.setImageResource(R.drawable.ic_arrow_down);

    }


    @Override
    public int getItemCount(){
        return challengeResults.size();

    }



}
