/*
 * Shows the questions from FaqBank in a vertical RecyclerView through a ChallengeFaqAdapter, with
 * each question's answer text as its single child item. buildChallengeItems turns the questions
 * into ItemSource entries. onCreateView inflates the layout and attaches the adapter.
 * onSaveInstanceState passes the bundle to that same adapter so the adapter can write its own
 * state.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.R;

import app.adapter.ExpandableItemAdapter;
import app.model.ItemSource;

import java.util.ArrayList;
import java.util.List;

import app.data.ChallengeFaqAdapter;

import app.challenges.ui.ChallengeCardHolder;
import app.challenges.ui.AnswerHolder;
import app.challenges.ui.ChallengeKey;
import app.challenges.ui.FaqBank;
import app.challenges.ui.QuestionItem;

public class ChallengeFragment extends Fragment {
    private RecyclerView recyclerView;

    /**
     * Gives each question a new one-element item list, a ChallengeKey built from the question's
     * answer string resource, and replaces any items it had. The question object itself is changed
     * and returned as an ItemSource, so the list order follows FaqBank's order.
     */
    private List<ItemSource> buildChallengeItems() {
        List<QuestionItem> questions = FaqBank.getInstance(requireContext()).getQuestions();
        List<ItemSource> sources = new ArrayList<>();
        for (QuestionItem question : questions) {
            List<Object> items = new ArrayList<>();
            int answerRes = question.getAnswerRes();
            items.add(new ChallengeKey(getString(answerRes)));
            question.setItems(items);
            sources.add(question);
        }
        return sources;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_challenge, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        Context context = getActivity();
        boolean isChallengeAdapter = true;
        // When getActivity() returns null no adapter is set, and the list stays empty.
        if (context != null) {
            ExpandableItemAdapter<ChallengeCardHolder, AnswerHolder> adapter = new ChallengeFaqAdapter(requireContext(), buildChallengeItems());
            // The adapter is initialized and made expandable before it is attached to the list.
            adapter.initialize();
            adapter.setExpandable(isChallengeAdapter);
            recyclerView.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // The cast relies on the only adapter ever set on this list being the
            // ChallengeFaqAdapter from onCreateView. recyclerView is still null if onCreateView
            // never ran, which the outer check covers.
            ChallengeFaqAdapter adapter = (ChallengeFaqAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.saveState(outState);
            }
        }
    }
}
