/*
 * Shows the progress screen for the user's plan, using only the first PlanProgress record from
 * PlanDataStore and the PlanState stored under its started_on. If that plan is not completed, the
 * screen shows three stage rows, a timeline and pause, resume, restart and end controls. Otherwise
 * it shows only a start button that opens the questionnaire. The current stage is progress_count
 * counted in blocks of seven. Pausing or resuming writes is_paused with a timestamp back to the
 * store, uploads plan states and cancels all notifications. Restart and end both reset the plan
 * after a confirmation dialog. The static dispatch methods let outside click listeners reach the
 * private pause handlers.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.prirovo.healthcare.EndOf6WDPSummaryActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.QuestionnaireActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;
import app.data.ChallengeResultStore;
import app.data.DigestiveAssistantAdapter;
import app.data.PlanDataStore;
import app.notification.NotificationScheduler;

import java.util.List;
import java.util.Map;

public class PlanProgressFragment extends Fragment {

    View rootView;
    /**
     * Assigned only when an uncompleted plan exists, so the pause handlers that call
     * postInvalidate on it are wired up only in that case.
     */
    RecyclerView recyclerView;
    /**
     * Checked means paused, unchecked means running; its label is kept in step by hand as "Resume"
     * or "Pause".
     */
    CheckedTextView pauseToggle;
    /**
     * The host cast to MainActivity in onCreateView; restartPlan, endPlan, savePlanState and
     * openQuestionnaire all read it.
     */
    MainActivity activity;

    /**
     * Ignores the clicked view and opens the summary activity.
     */
    private void openSummary(View view) {
        Intent i = new Intent (requireContext(), EndOf6WDPSummaryActivity.class);
        startActivity(i);
    }

    /**
     * Acts only while the toggle is checked, which means paused. It unchecks the toggle, stores
     * is_paused false, shows the timeline and hides TV and the resume and restart buttons. When the
     * toggle is unchecked, it only refreshes the list.
     */
    private void pausePlan(StageDescriptionAdapter adapter,
                           PlanDataStore store,
                           List<PlanProgress> progress_list,
                           DigestiveAssistantAdapter.TimelineHolder timeline_holder,
                           TextView TV, Button plan_resume_button,
                           AppCompatButton plan_restart_button,
                           View timelineProgressContainer) {
        if (pauseToggle.isChecked()) {
            pauseToggle.setChecked(false);
            pauseToggle.setText("Pause");

            adapter.setShowDetails(true);
            // Reads index 0, so progress_list must hold at least one record.
            savePlanState(store, progress_list.get(0), false);
            timeline_holder.timelineLayout.setVisibility(View.VISIBLE);
            TV.setVisibility(View.GONE);
            plan_resume_button.setVisibility(View.GONE);
            plan_restart_button.setVisibility(View.GONE);
            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        }
        // Runs whether or not the toggle was checked, so the rows rebind after any change to
        // showDetails.
        adapter.notifyDataSetChanged();
        recyclerView.postInvalidate();
    }

    private static void dismissRestartDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Clears the stored plan, closes the dialog and opens the questionnaire at page 14 with the
     * "just logged in" flag. These extras are the same ones openQuestionnaire sends.
     */
    private void restartPlan(PlanDataStore store, DialogInterface dialog, int which) {
        store.resetPlan();
        dialog.cancel();
        Intent i = new Intent(activity.getApplicationContext(), QuestionnaireActivity.class);
        i.putExtra("just logged in", true);
        i.putExtra("current page", 14);
        startActivity(i);
    }

    private void showRestartDialog(PlanDataStore store, View view) {
        // The positive button carries the "no" label and only closes the dialog. The negative
        // button carries the "yes" label and runs restartPlan.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sixWDP_restart_plan_title)
                .setMessage(getString(R.string.sixWDP_restart_plan_body))
                .setPositiveButton(R.string.sixWDP_restart_plan_no, (dialog, which) -> dismissRestartDialog(dialog, which))
                .setNegativeButton(R.string.sixWDP_restart_plan_yes, (dialog, which) -> restartPlan(store, dialog, which))
                .show();
    }

    private static void dismissEndDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Clears the stored plan and closes the dialog before rebuilding the screen.
     */
    private void endPlan(PlanDataStore store, DialogInterface dialog, int which) {
        store.resetPlan();
        dialog.cancel();
        // If no fragment is registered under this fragment's tag, the host returns to its home
        // screen instead of running the transaction.
        Fragment currentFragment = requireFragmentManager().findFragmentByTag(getTag());
        if (currentFragment != null) {
            // Detaching and attaching the same fragment in one transaction destroys and recreates
            // its view, so onCreateView runs again on the reset store.
            FragmentTransaction fragmentTransaction = requireFragmentManager().beginTransaction();
            fragmentTransaction.detach(currentFragment);
            fragmentTransaction.attach(currentFragment);
            fragmentTransaction.commit();
        } else {
            activity.returnToHome();
        }
    }

    private void showEndDialog(PlanDataStore store, View view) {
        // The same button mapping as the restart dialog: positive closes, negative ends the plan.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sixWDP_end_plan_title)
                .setMessage(getString(R.string.sixWDP_end_plan_body))
                .setPositiveButton(R.string.sixWDP_end_plan_no, (dialog, which) -> dismissEndDialog(dialog, which))
                .setNegativeButton(R.string.sixWDP_end_plan_yes, (dialog, which) -> endPlan(store, dialog, which))
                .show();
    }

    /**
     * Flips between paused (checked, "Resume") and running (unchecked, "Pause"), and stores the
     * new is_paused on the first plan's state. The timeline and stage details show only while
     * running.
     */
    private void togglePause(StageDescriptionAdapter adapter,
                             PlanDataStore store,
                             List<PlanProgress> progress_list,
                             DigestiveAssistantAdapter.TimelineHolder timeline_holder,
                             TextView TV, Button plan_resume_button,
                             AppCompatButton plan_restart_button,
                             View timelineProgressContainer) {
        if (pauseToggle.isChecked()) {
            pauseToggle.setChecked(false);
            pauseToggle.setText("Pause");

            adapter.setShowDetails(true);
            savePlanState(store, progress_list.get(0), false);
            timeline_holder.timelineLayout.setVisibility(View.VISIBLE);
            TV.setVisibility(View.GONE);
            plan_resume_button.setVisibility(View.GONE);
            plan_restart_button.setVisibility(View.GONE);
            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        } else {
            pauseToggle.setChecked(true);
            pauseToggle.setText("Resume");

            adapter.setShowDetails(false);
            // Reads index 0, so progress_list must hold at least one record.
            savePlanState(store, progress_list.get(0), true);

            timeline_holder.timelineLayout.setVisibility(View.GONE);
            TV.setVisibility(View.VISIBLE);
            plan_resume_button.setVisibility(View.VISIBLE);
            plan_restart_button.setVisibility(View.VISIBLE);
            AnalyticsLogger.logEvent("pressed_swdp_resume_plan");
        }
        // The adapter's showDetails flag changed in either branch, so every row is rebound.
        adapter.notifyDataSetChanged();
        recyclerView.postInvalidate();
    }

    /**
     * Opens the questionnaire at page 14 without touching stored plan data.
     */
    private void openQuestionnaire(View v) {
        Intent i = new Intent(activity.getApplicationContext(), QuestionnaireActivity.class);
        i.putExtra("just logged in", true);
        i.putExtra("current page", 14);
        startActivity(i);
    }

    /**
     * Looks up the state stored under progress.started_on and stamps state_changed_on with the
     * current epoch milliseconds. It then writes the state back under the same key and uploads the
     * plan states. Every scheduled notification is cancelled whether the plan is being paused or
     * resumed.
     */
    private void savePlanState(PlanDataStore store, PlanProgress progress, boolean is_paused) {
        PlanState state = store.getStateByStartedOn(progress.started_on);
        state.state_changed_on = System.currentTimeMillis();
        state.is_paused = is_paused;
        store.updateStateByStartedOn(state);
        store.uploadPlanStates();
        NotificationScheduler.cancelAll(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_your_plan, container, false);

        AnalyticsLogger.logEvent("viewed_swdp_plan_progress_screen");
        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        Context context = getContext();
        AppUtils.applyLocale(context);

        Button plan_start_button = rootView.findViewById(R.id.btn_start_plan);

        // summary button
        CardView summary_card = rootView.findViewById(R.id.plan_summary_cardview);

        // Hidden by default; it becomes visible only through the threshold check below.
        summary_card.setVisibility(View.GONE);
        int summary_html_button_id = R.id.btn_da_plan_summary_report;
        ImageView summary_html_button = rootView.findViewById(summary_html_button_id);
        summary_html_button.setOnClickListener((View v) -> openSummary(v));

        pauseToggle = rootView.findViewById(R.id.plan_state_ctv);
        // Starts false, so an empty progress list leads to the start-button branch.
        boolean plan = false;
        View timelineProgressContainer = rootView.findViewById(R.id.timeline_container);
        DigestiveAssistantAdapter.TimelineHolder timeline_holder
                = new DigestiveAssistantAdapter.TimelineHolder(timelineProgressContainer);
        PlanDataStore store = new PlanDataStore(activity);
        List<PlanProgress> progress_list = store.getAllProgress();

        Button plan_resume_button = rootView.findViewById(R.id.resume_plan_btn);
        AppCompatButton plan_restart_button = rootView.findViewById(R.id.restart_plan_btn);
        TextView plan_end_button = rootView.findViewById(R.id.plan_progress_end_plan);

        final int completionFactor = 7;
        final int totalAssessmentsToTriggerSummary = 17;
        final int minimumFollowThroughToDisplayEndOfPlan = 4;
        // Only the first record counts. The summary card appears when its progress_count is at
        // least 17 and the results between started_on and active_on hold at least four entries.
        // For example, a count of 17 with three entries keeps the card hidden.
        if (progress_list.size() > 0) {
            PlanProgress first_item = progress_list.get(0);
            PlanState state = store.getStateByStartedOn(first_item.started_on);
            // plan is true exactly when the first plan's stored state is not completed.
            plan = !state.is_completed;
            if (first_item.progress_count >= totalAssessmentsToTriggerSummary) {
                ChallengeResultStore result_store = new ChallengeResultStore(activity, activity.getUserId());
                Map<?, ?> dayResultsChunks = result_store.getResultsInRange(first_item.started_on, first_item.active_on);
                boolean hasDailyData = dayResultsChunks.size() >= minimumFollowThroughToDisplayEndOfPlan;
                if (hasDailyData) {summary_card.setVisibility(View.VISIBLE);}
            }
        }

        // only a plan that is not completed shows its progress
        if (plan) {
            // Reaching this branch means the list had a first element, because plan only becomes
            // true inside the size check above.
            int completed_days = 0;
            // Worked values: a count of 1 gives completed_days 0 and stage (1+6)/7 = 1. A count of
            // 7 gives 6 and stage 1. A count of 8 gives 0 and stage 14/7 = 2. A count of 22 gives
            // stage 4, which falls to the default case. For counts of 1 or more, stage is the
            // count divided by 7 rounded up. A count of 0 gives completed_days -1 under Java's
            // remainder rule and still stage 1.
            completed_days = (progress_list.get(0).progress_count - 1) % completionFactor;
            int stage = (progress_list.get(0).progress_count + (completionFactor - 1 - completed_days)) / completionFactor;
            // Uses the same threshold of four result entries as the summary check. Here it decides
            // whether stage 3 shows discovery as complete.
            boolean hasDailyData = new ChallengeResultStore(activity, activity.getUserId())
                    .getResultsInRange(progress_list.get(0).started_on, progress_list.get(0).active_on)
                    .size() >= minimumFollowThroughToDisplayEndOfPlan;
            Resources res = requireActivity().getResources();
            String baseline = "";
            String reset = "";
            String discovery = "";

            // Stage 1 marks baseline active. Stage 2 marks baseline complete and reset active.
            // Stage 3 marks discovery complete only with enough result entries, otherwise active.
            // Any other value, including 4 and above, marks all three stages complete.
            switch (stage) {
                case 1:
                    baseline = res.getString(R.string.sixWDP_stage_active);
                    reset = res.getString(R.string.sixWDP_stage_not_started);
                    discovery = res.getString(R.string.sixWDP_stage_not_started);
                    break;
                case 2:
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_active);
                    discovery = res.getString(R.string.sixWDP_stage_not_started);
                    break;
                case 3:
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_complete);
                    if (hasDailyData) {
                        discovery = res.getString(R.string.sixWDP_stage_complete);
                    } else {
                        discovery = res.getString(R.string.sixWDP_stage_active);
                    }
                    break;
                default:
                    baseline = res.getString(R.string.sixWDP_stage_complete);
                    reset = res.getString(R.string.sixWDP_stage_complete);
                    discovery = res.getString(R.string.sixWDP_stage_complete);
                    break;
            }
            // The rows are always in the order baseline, reset, discovery, each with its status
            // string and its description array.
            StageItem[] stage_items = new StageItem[]{
                    new StageItem(res.getString(R.string.sixWDP_baseline), baseline, res.getStringArray(R.array.baseline_description)),
                    new StageItem(res.getString(R.string.sixWDP_reset), reset, res.getStringArray(R.array.reset_description)),
                    new StageItem(res.getString(R.string.sixWDP_discovery), discovery, res.getStringArray(R.array.discovery_description))
            };
            plan_start_button.setVisibility(View.GONE);

            PlanState plan_state = store.getStateByStartedOn(progress_list.get(0).started_on);
            DigestiveAssistantAdapter digestiveAssistantAdapter = new DigestiveAssistantAdapter(activity, activity.getUserId(), false);
            // Picks the first timeline dot's image below: 1, 2 and 3 map to the 25, 50 and 75
            // images, 4 to the complete dot, and any other value to the empty dot.
            int days_completed = activity.getSixWpSetStage();
            if (progress_list.size() > 0) {

                digestiveAssistantAdapter.maybeBumpProgress(progress_list.get(0), store);
            }
            // A missing state counts as not active.
            boolean is_active = plan_state != null
                    && !plan_state.is_paused && !plan_state.is_completed;

            // Reusing plan means a paused plan is drawn with its timeline hidden, the toggle
            // checked and stage details off.
            plan = is_active;
            // checked means the plan is paused
            pauseToggle.setChecked(!plan);
            pauseToggle.setText((plan ? "Pause" : "Resume"));
            timeline_holder.timelineLayout.setVisibility(plan ? View.VISIBLE : View.GONE);

            recyclerView = rootView.findViewById(R.id.plan_progress_rv);
            // The adapter receives the running flag, which matches the showDetails value that the
            // pause handlers set later.
            StageDescriptionAdapter stageDescriptionAdapter = new StageDescriptionAdapter(stage_items, plan);
            recyclerView.setAdapter(stageDescriptionAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The resume-button and toggle listeners both receive this fragment, the same adapter,
            // store and list, and the same views, so either one can drive the pause handlers.
            plan_resume_button.setOnClickListener(new SugarOptionClickListener(this, stageDescriptionAdapter, store, progress_list, timeline_holder, plan_end_button, plan_resume_button, plan_restart_button));
            plan_restart_button.setOnClickListener((View v) -> showRestartDialog(store, v));
            plan_end_button.setOnClickListener((View v) -> showEndDialog(store, v));
            pauseToggle.setOnClickListener(new SugarResultClickListener(this, stageDescriptionAdapter, store, progress_list, timeline_holder, plan_end_button, plan_resume_button, plan_restart_button));
            // While paused, the end, resume and restart buttons are shown. While running, they
            // keep whatever visibility the layout gave them.
            if (!plan) {
                plan_end_button.setVisibility(View.VISIBLE);
                plan_resume_button.setVisibility(View.VISIBLE);
                plan_restart_button.setVisibility(View.VISIBLE);
            }

            final int MIN_DENSITY_SCALE = 1080;
            int density = activity.getScreenWidth();

            // The timeline is shrunk to 90% on both axes when getScreenWidth returns less than
            // 1080.
            if (density < MIN_DENSITY_SCALE) {
                timeline_holder.timelineLayout.setScaleX(0.9f);
                timeline_holder.timelineLayout.setScaleY(0.9f);
            }
            if(days_completed == 1){
                digestiveAssistantAdapter.setImageRes(timeline_holder.position1,R.drawable.ic_6wp_25_day);
            } else if(days_completed == 2){
                digestiveAssistantAdapter.setImageRes(timeline_holder.position1,R.drawable.ic_6wp_50_day);
            } else if(days_completed == 3){
                digestiveAssistantAdapter.setImageRes(timeline_holder.position1,R.drawable.ic_6wp_75_day);
            } else if(days_completed == 4){
                digestiveAssistantAdapter.setCompleteDayDot(timeline_holder);
            } else {
                digestiveAssistantAdapter.setFirstDayDot(timeline_holder, R.drawable.ic_6wp_empty_day);
            }
                if (progress_list.size() > 0) {
                    // Binds the first record's progress into the timeline and hides that holder's
                    // three navigation buttons, which this screen does not use.
                    digestiveAssistantAdapter.bindTimelineProgress(progress_list.get(0), timeline_holder);
                    timeline_holder.hideButton.setVisibility(View.GONE);
                    timeline_holder.showMoreButton.setVisibility(View.GONE);
                    timeline_holder.nextTutorialButton.setVisibility(View.GONE);
                }
        }else {
            // With no plan, or a completed one, the timeline and toggle are hidden and the start
            // button opens the questionnaire.
            timelineProgressContainer.setVisibility(View.GONE);
            pauseToggle.setVisibility(View.GONE);
            plan_start_button.setVisibility(View.VISIBLE);
            plan_start_button.setOnClickListener((View v) -> openQuestionnaire(v));
        }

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

    /**
     * A static entry point for code that holds only a fragment reference. The raw List is passed
     * into togglePause's List<PlanProgress> parameter unchecked, and view lands in its
     * timelineProgressContainer parameter.
     */
    public static void dispatchTogglePause(PlanProgressFragment fragment, StageDescriptionAdapter adapter,
                                           PlanDataStore store, List progress_list,
                                           DigestiveAssistantAdapter.TimelineHolder timeline_holder,
                                           TextView TV, Button plan_resume_button,
                                           AppCompatButton plan_restart_button, View view) {
        fragment.togglePause(adapter, store, progress_list, timeline_holder, TV, plan_resume_button,
                plan_restart_button, view);
    }

    /**
     * The same pass-through as dispatchTogglePause, but it calls pausePlan, which only ever moves
     * the toggle from paused to running.
     */
    public static void dispatchPausePlan(PlanProgressFragment fragment, StageDescriptionAdapter adapter,
                                         PlanDataStore store, List progress_list,
                                         DigestiveAssistantAdapter.TimelineHolder timeline_holder,
                                         TextView TV, Button plan_resume_button,
                                         AppCompatButton plan_restart_button, View view) {
        fragment.pausePlan(adapter, store, progress_list, timeline_holder, TV, plan_resume_button,
                plan_restart_button, view);
    }
}
