/*
 * Labels twelve rows of dialog_new_feature and gives each one a handler that jumps straight to one
 * screen: a 6WP activity, the linking screen, or a summary. Several handlers first store a new
 * PlanProgress row. That row copies started_on from the first stored progress entry, adds the
 * current time and a handler-specific number, and is followed by an upload of all plan data and an
 * update of the active flag. The tutorial handlers set the "tutorial flow boolean" preference
 * before launching. Every handler starts its activity and then dismisses the dialog. mainActivity
 * is cached in onCreateView for the handlers to use.
 */
package app.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.BaselineSummary6WPActivity;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DiscoveryDayEndActivity;
import com.prirovo.healthcare.DiscoveryStage6WPActivity;
import com.prirovo.healthcare.EndOf6WDPSummaryActivity;
import com.prirovo.healthcare.LinkingScreenActivity;
import com.prirovo.healthcare.LogBreath6WPActivity;
import com.prirovo.healthcare.LogMeal6WPActivity;
import com.prirovo.healthcare.LogSleep6WPPart1Activity;
import com.prirovo.healthcare.LogSuggestedMeal6WPActivity;
import com.prirovo.healthcare.LogSymptom6WPActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.Reset6WPScheduleChallengeActivity;
import com.prirovo.healthcare.ResetWeek6WPActivity;

import java.util.List;

import app.data.PlanDataStore;

public class NewFeatureDialog extends DialogFragment {
    /**
     * Assigned in onCreateView; handlers use it for contexts and the user id. A host that is not a
     * MainActivity fails the cast there.
     */
    private MainActivity mainActivity;

    public NewFeatureDialog() {
    }

    private void onResetWeekDay1Click(View v) {
        PlanDataStore planDataStore = new PlanDataStore(mainActivity);
        // Becomes the second time value of the new progress row, next to the first entry's
        // original started_on.
        long currTime = System.currentTimeMillis();
        List<PlanProgress> list = planDataStore.getAllProgress();
        // With no stored progress nothing is written or uploaded, yet the reset screen still opens
        // below.
        if (list.size() > 0) {
            // Reuses started_on from list.get(0), so the new row keeps that entry's start time.
            // The trailing 8 is specific to this handler; the others pass 12, 15, 2 and 3. false
            // goes in as insertProgress's second argument.
            planDataStore.insertProgress(new PlanProgress(mainActivity.getUserId(), list.get(0).started_on, currTime, 8), false);
            // Update, commit and refresh run in this order, with updatePlanActiveFlag always last.
            planDataStore.uploadAllPlanData();
            planDataStore.updatePlanActiveFlag();
        }

        Intent intent = new Intent(mainActivity.getApplicationContext(), ResetWeek6WPActivity.class);
        startActivity(intent);
        dismiss();
    }

    private void onResetWeekDay5Click(View v) {
        PlanDataStore planDataStore = new PlanDataStore(mainActivity);
        long currTime = System.currentTimeMillis();
        List<PlanProgress> list = planDataStore.getAllProgress();
        if (list.size() > 0) {
            // Same insert, upload and flag sequence as onResetWeekDay1Click, with 12 as the last
            // PlanProgress argument.
            planDataStore.insertProgress(new PlanProgress(mainActivity.getUserId(), list.get(0).started_on, currTime, 12), false);
            planDataStore.uploadAllPlanData();
            planDataStore.updatePlanActiveFlag();
        }

        Intent intent = new Intent(mainActivity.getApplicationContext(), Reset6WPScheduleChallengeActivity.class);
        startActivity(intent);
        dismiss();
    }

    private void onDiscoveryDayClick(View v) {
        PlanDataStore planDataStore = new PlanDataStore(mainActivity);
        long currTime = System.currentTimeMillis();
        List<PlanProgress> list = planDataStore.getAllProgress();
        if (list.size() > 0) {
            // Same sequence again, with 15 as the last argument, before opening the discovery
            // stage.
            planDataStore.insertProgress(new PlanProgress(mainActivity.getUserId(), list.get(0).started_on, currTime, 15), false);
            planDataStore.uploadAllPlanData();
            planDataStore.updatePlanActiveFlag();
        }

        Intent intent = new Intent(mainActivity.getApplicationContext(), DiscoveryStage6WPActivity.class);
        startActivity(intent);
        dismiss();
    }

    private void onLogMealClick(View rootView, View v) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogMeal6WPActivity.class);

        // Reads the default shared preferences through the dialog root's context; all four
        // tutorial handlers write the same key there.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        // apply commits to memory at once and writes to disk asynchronously, so the flag is
        // already visible in memory when the activity starts.
        editor.putBoolean("tutorial flow boolean", true).apply();

        startActivity(intent);
        dismiss();
    }

    private void onLinkingClick(View v) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), LinkingScreenActivity.class);
        // The three extras are read by LinkingScreenActivity under these exact string keys, so
        // renaming a key here breaks the hand-off.
        intent.putExtra("linking screen to load", "setup complete");
        intent.putExtra("just logged in", true);
        intent.putExtra("current page", 14);
        startActivity(intent);
        dismiss();
    }

    private void onDiscoveryEndClick(View v) {
        // requireActivity throws IllegalStateException if the fragment is no longer attached,
        // unlike the cached mainActivity used elsewhere.
        Intent intent = new Intent(requireActivity(), DiscoveryDayEndActivity.class);
        startActivity(intent);
        dismiss();
    }

    private void onEndOfPlanClick(View v) {
        Intent intent = new Intent(requireActivity(), EndOf6WDPSummaryActivity.class);
        startActivity(intent);
        dismiss();
    }

    private void onLogBreathClick(View rootView, View v) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogBreath6WPActivity.class);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tutorial flow boolean", true).apply();

        startActivity(intent);
        dismiss();
    }

    private void onLogSymptomClick(View rootView, View v) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogSymptom6WPActivity.class);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tutorial flow boolean", true).apply();

        startActivity(intent);
        dismiss();
    }

    private void onLogSleepClick(View rootView, View v) {
        PlanDataStore planDataStore = new PlanDataStore(mainActivity);
        long currTime = System.currentTimeMillis();
        List<PlanProgress> list = planDataStore.getAllProgress();
        // Same progress sequence with 2 as the last argument; it runs before the tutorial flag is
        // set and the sleep log opens.
        if (list.size() > 0) {
            planDataStore.insertProgress(new PlanProgress(mainActivity.getUserId(), list.get(0).started_on, currTime, 2), false);
            planDataStore.uploadAllPlanData();
            planDataStore.updatePlanActiveFlag();
        }
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogSleep6WPPart1Activity.class);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tutorial flow boolean", true).apply();

        startActivity(intent);
        dismiss();
    }

    private void onLogSuggestedMealClick(View rootView, View v) {
        PlanDataStore planDataStore = new PlanDataStore(mainActivity);
        long currTime = System.currentTimeMillis();
        List<PlanProgress> list = planDataStore.getAllProgress();
        // Same progress sequence with 3 as the last argument, followed by the tutorial flag.
        if (list.size() > 0) {
            planDataStore.insertProgress(new PlanProgress(mainActivity.getUserId(), list.get(0).started_on, currTime, 3), false);
            planDataStore.uploadAllPlanData();
            planDataStore.updatePlanActiveFlag();
        }
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogSuggestedMeal6WPActivity.class);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tutorial flow boolean", true).apply();

        startActivity(intent);
        dismiss();
    }

    private void onOverviewYesterdayClick(View view) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), BaselineSummary6WPActivity.class);
        startActivity(intent);
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_feature, container, false);
        // Cached here so the click handlers, which run only after this view exists, can use it.
        mainActivity = (MainActivity) getActivity();
        RelativeLayout rlNewFeature1 = view.findViewById(R.id.rlNewFeature1);
        RelativeLayout rlNewFeature2 = view.findViewById(R.id.rlNewFeature2);
        RelativeLayout rlNewFeature3 = view.findViewById(R.id.rlNewFeature3);
        RelativeLayout rlNewFeature4 = view.findViewById(R.id.rlNewFeature4);
        RelativeLayout rlNewFeature5 = view.findViewById(R.id.rlNewFeature5);
        RelativeLayout rlNewFeature6 = view.findViewById(R.id.rlNewFeature6);
        RelativeLayout rlNewFeature7 = view.findViewById(R.id.rlNewFeature7);
        RelativeLayout rlNewFeature8 = view.findViewById(R.id.rlNewFeature8);
        RelativeLayout rlNewFeature9 = view.findViewById(R.id.rlNewFeature9);
        RelativeLayout rlNewFeature10 = view.findViewById(R.id.rlNewFeature10);
        RelativeLayout rlNewFeature11 = view.findViewById(R.id.rlNewFeature11);
        RelativeLayout rlNewFeature12 = view.findViewById(R.id.rlNewFeature12);
        RelativeLayout rlNewFeature13 = view.findViewById(R.id.rlNewFeature13);

        TextView text2 = view.findViewById(R.id.new_feature_2);
        TextView text3 = view.findViewById(R.id.new_feature_3);
        TextView text4 = view.findViewById(R.id.new_feature_4);
        TextView text5 = view.findViewById(R.id.new_feature_5);
        TextView text6 = view.findViewById(R.id.new_feature_6);
        TextView text7 = view.findViewById(R.id.new_feature_7);
        TextView text8 = view.findViewById(R.id.new_feature_8);
        TextView text9 = view.findViewById(R.id.new_feature_9);
        TextView text10 = view.findViewById(R.id.new_feature_10);
        TextView text11 = view.findViewById(R.id.new_feature_11);
        TextView text12 = view.findViewById(R.id.new_feature_12);
        TextView text13 = view.findViewById(R.id.new_feature_13);

        // Labels are hard-coded strings and override any text the layout gives these views.
        text2.setText("2.1 - Meal Log Tutorial");
        // Tutorial handlers also receive view, the dialog root, whose context they use to reach
        // shared preferences.
        rlNewFeature2.setOnClickListener(view1 -> onLogMealClick(view, view1));

        text3.setText("6WDP Start");
        rlNewFeature3.setOnClickListener(view1 -> onLinkingClick(view1));

        text4.setText("2.3 - Breath Tutorial");
        rlNewFeature4.setOnClickListener(view1 -> onLogBreathClick(view, view1));

        text5.setText("2.4 - Symptom Tutorial");
        rlNewFeature5.setOnClickListener(view1 -> onLogSymptomClick(view, view1));

        text6.setText("3.0 - Day 2 Start");
        // Besides opening the sleep log, this row records plan progress first.
        rlNewFeature6.setOnClickListener(view1 -> onLogSleepClick(view, view1));

        text7.setText("4.0 - Day 3 Start");
        rlNewFeature7.setOnClickListener(view1 -> onLogSuggestedMealClick(view, view1));

        text8.setText("Overview of Yesterday");
        rlNewFeature8.setOnClickListener(view1 -> onOverviewYesterdayClick(view1));

        text9.setText("Reset Week Day 1");
        // Rows 9 to 11 write a progress row before launching; rows 12 and 13 only launch their
        // screens.
        rlNewFeature9.setOnClickListener(view1 -> onResetWeekDay1Click(view1));

        text10.setText("Reset Week Day 5");
        rlNewFeature10.setOnClickListener(view1 -> onResetWeekDay5Click(view1));

        text11.setText("Discovery Day");
        rlNewFeature11.setOnClickListener(view1 -> onDiscoveryDayClick(view1));

        text12.setText("Discovery End");
        rlNewFeature12.setOnClickListener(view1 -> onDiscoveryEndClick(view1));

        text13.setText("End of Plan Summary");
        rlNewFeature13.setOnClickListener(view1 -> onEndOfPlanClick(view1));

        return view;
    }
}
