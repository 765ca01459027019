/*
 * Inflates the results layout, loads the saved challenge results grouped by label from a
 * ChallengeResultStore, and hands both the groups and the store to a ChallengeResultsAdapter2 in a
 * vertical list. An empty-state view is toggled from the same map.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.ChallengeResult;
import com.prirovo.healthcare.R;

import java.util.List;
import java.util.SortedMap;

import app.challenges.ui.ChallengeResultsAdapter2;
import app.data.ChallengeResultStore;

/**
 * The results tab of ChallengesFragment: each completed challenge with its results, grouped by
 * label (ChallengeResultsAdapter2). The host must be a HostActivity.
 */
public class ResultsFragment extends Fragment {

    public ResultsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge_results, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The host activity is cast to HostActivity for the store, so any other host throws
        // ClassCastException here.
        ChallengeResultStore store = new ChallengeResultStore((HostActivity) activity);
        // The results are read once, when the view is created; results saved later show only after
        // the view is recreated.
        SortedMap<String, List<ChallengeResult>> results = store.getResultsGroupedByLabel();

        RecyclerView list = view.findViewById(R.id.challenge_results_rv);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The store goes to the adapter as well as the grouped results, so rows can reach the same
        // store the list was loaded from.
        list.setAdapter(new ChallengeResultsAdapter2(activity, results, store));
        // The empty message is visible only when the map has no labels at all; otherwise it is
        // hidden.
        view.findViewById(R.id.challenge_results_empty)
                .setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }
}
