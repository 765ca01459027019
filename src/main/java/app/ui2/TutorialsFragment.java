/*
 * Builds a fixed list of nine tutorials, each with the progress count at which it unlocks. It then
 * shows, through TutorialHistoryAdapter, those unlocked by the highest progress_count among all
 * stored plan progress records. Nothing is refreshed after onCreateView, so the list reflects
 * progress as it stood when the view was created.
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

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.TutorialSummary;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.data.PlanDataStore;

public class TutorialsFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;

    /**
     * Reads strings through rootView, so it must be called after the layout is inflated. Four
     * tutorials unlock at 1, three at 2, one at 3 and one at 8. The order here is the order shown
     * in the list.
     */
    private List<TutorialSummary> buildTutorials() {
        List<TutorialSummary> tutorials = new ArrayList<TutorialSummary>();
        TutorialSummary t_meal = new TutorialSummary(rootView.getResources().getString(R.string.meal_tutorial), 1);
        TutorialSummary t_reminder = new TutorialSummary(rootView.getResources().getString(R.string.reminders_tutorial), 1);
        TutorialSummary t_breath = new TutorialSummary(rootView.getResources().getString(R.string.breath_tutorial), 1);
        TutorialSummary t_symptom_log = new TutorialSummary(rootView.getResources().getString(R.string.symptom_tutorial), 1);
        TutorialSummary t_sleep = new TutorialSummary(rootView.getResources().getString(R.string.sleep_tutorial), 2);
        TutorialSummary t_photo = new TutorialSummary(rootView.getResources().getString(R.string.photo_tutorial), 2);
        TutorialSummary t_stress = new TutorialSummary(rootView.getResources().getString(R.string.stress_tutorial), 2);
        TutorialSummary t_poop = new TutorialSummary(rootView.getResources().getString(R.string.poop_tutorial), 3);
        TutorialSummary t_food = new TutorialSummary(rootView.getResources().getString(R.string.food_tutorial), 8);
        tutorials.add(t_meal);
        tutorials.add(t_reminder);
        tutorials.add(t_breath);
        tutorials.add(t_symptom_log);
        tutorials.add(t_sleep);
        tutorials.add(t_photo);
        tutorials.add(t_stress);
        tutorials.add(t_poop);
        tutorials.add(t_food);
        return tutorials;
    }

    /**
     * Boxes the record's progress_count for the Optional map in onCreateView.
     */
    private static Integer progressCountOf(PlanProgress p) {
        return p.progress_count;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_tutorials, container, false);
        Context context = getContext();
        recyclerView = rootView.findViewById(R.id.tutorial_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The host must be a HostActivity, or this cast throws ClassCastException.
        PlanDataStore store = new PlanDataStore((HostActivity) requireActivity());
        List<PlanProgress> progress_list = store.getAllProgress();
        // Compares records by getProgress_count and then reads progress_count from the largest.
        // For example, records with counts 3 and 9 give 9, which unlocks all nine tutorials. An
        // empty list gives 0, which unlocks none, since every threshold is at least 1.
        int total_progress_count = progress_list.stream().max(Comparator.comparing(PlanProgress::getProgress_count)).map(TutorialsFragment::progressCountOf).orElse(0);
        TutorialHistoryAdapter tutorialHistoryAdapter = new TutorialHistoryAdapter(buildTutorials(), total_progress_count);
        recyclerView.setAdapter(tutorialHistoryAdapter);
        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
