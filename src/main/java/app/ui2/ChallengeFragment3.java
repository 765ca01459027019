/*
 * Shows the questions held by a shared question bank as an expandable list. onCreateView turns
 * each question into a parent row whose single child carries the question's resolved answer text.
 * It hands that list to ChallengeFaqAdapter and attaches the adapter to the RecyclerView.
 * onSaveInstanceState later asks that same adapter to write its state into the bundle.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ChallengeFaqAdapter;
import app.model.ItemSource;

import app.challenges.ui.AnswerHolder;
import app.challenges.ui.ChallengeCardHolder;
import app.challenges.ui.ChallengeKey;
import app.challenges.ui.DailyQuestionBank;
import app.challenges.ui.QuestionItem;

import app.adapter.ExpandableItemAdapter;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class ChallengeFragment3 extends Fragment {

    final MainActivity activity = (MainActivity) getActivity();
    View view;
    RecyclerView recyclerView;

    /**
     * Returns the bank's own QuestionItem objects in bank order, after replacing each one's child
     * list. A second call reuses the same objects and swaps their children again. getString needs
     * the fragment attached, and this is called only from onCreateView.
     */
    private List<ItemSource> loadChallenges() {
        final DailyQuestionBank questionBank = DailyQuestionBank.getInstance(getActivity());
        final List<QuestionItem> questions = questionBank.getQuestions();

        List<ItemSource> resultSet = new ArrayList<>();
        for (QuestionItem questionItem : questions) {
            List<Object> list = new ArrayList<>();
            list.add(new ChallengeKey(getString(questionItem.getAnswerRes())));
            questionItem.setItems(list);
            resultSet.add(questionItem);
        }

        return resultSet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_challenge, container, false);

        final MainActivity activity = (MainActivity) getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        if (getActivity() != null) {
            ExpandableItemAdapter<ChallengeCardHolder, AnswerHolder> adapter;

            adapter = new ChallengeFaqAdapter(activity, loadChallenges());

            // initialize runs before setExpandable and before the adapter reaches the
            // RecyclerView, so setup is done before any row is bound.
            adapter.initialize();
            adapter.setExpandable(true);

            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        if (recyclerView != null) {
            // The cast assumes onCreateView installed a ChallengeFaqAdapter on this RecyclerView.
            ChallengeFaqAdapter adapter = (ChallengeFaqAdapter) recyclerView.getAdapter();
            adapter.saveState(outState);
        }
    }
}
