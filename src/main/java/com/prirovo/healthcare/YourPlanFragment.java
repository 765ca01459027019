/*
 * Builds the plan progress screen from stored plan records. It reads the first progress entry and
 * its state, then shows one of three views: a start card, a completed summary, or a running or
 * paused timeline with stage cards. Stage statuses come from a week number derived from the
 * progress count. The pause toggle, resume, restart and end-plan controls are wired to helpers
 * that store the paused flag, upload it and request a sync. The fields are set in onCreateView and
 * are read by those click handlers later.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;

import app.ui2.StageDescriptionAdapter;
import app.ui2.StageItem;

import app.data.DigestiveAssistantAdapter;
import app.data.PlanDataStore;

import dialogs.EndPlanDialog;
import dialogs.RestartPlanDialog;

import java.util.List;

import plan.PlanManager;

import sync.SyncManager;

import views.PlanTimeline;

public class YourPlanFragment extends Fragment {

    View rootView;
    /**
     * Checked means paused. Both click handlers read this checked state to decide which way to
     * switch.
     */
    CheckedTextView pauseToggle;
    /**
     * Assigned only on the completed or running branches. The handlers that call postInvalidate on
     * it are wired only on the running branch.
     */
    RecyclerView progressRecyclerView;
    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_your_plan, container, false);

        AnalyticsLogger.logEvent("viewed_swdp_plan_progress_screen");

        mainActivity = (MainActivity) getActivity();
        Context context = this.getContext();
        CardView noPlanCard = rootView.findViewById(R.id.plan_not_started_card);
        Button startPlanBtn = rootView.findViewById(R.id.btn_start_plan);
        pauseToggle = rootView.findViewById(R.id.plan_state_ctv);
        View timelineContainer = rootView.findViewById(R.id.timeline_container);
        // Created before the branch is known, although only the running branch configures it.
        PlanTimeline timeline = new PlanTimeline(mainActivity, timelineContainer);

        PlanDataStore planRepository = new PlanDataStore(mainActivity);
        List<PlanProgress> progressList = planRepository.getAllProgress();

        AppCompatButton resumePlanBtn = rootView.findViewById(R.id.resume_plan_btn);
        AppCompatButton restartPlanBtn = rootView.findViewById(R.id.restart_plan_btn);
        TextView endPlanText = rootView.findViewById(R.id.plan_progress_end_plan);
        // make the text underlined
        SpannableString content = new SpannableString(endPlanText.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        endPlanText.setText(content);

        // check if plan is in progress or completed
        boolean planInProgress = false;
        boolean planCompleted = false;
        // With no progress entries both flags stay false and the early return below is taken.
        // Every later get(0) therefore runs on a non-empty list.
        if (progressList.size() > 0) {
            PlanState planState = planRepository.getStateByStartedOn(progressList.get(0).started_on);
            if (planState != null) {
                // A missing state leaves planInProgress false.
                planInProgress = !planState.is_completed;
            }
            // Completion needs both a count of at least 17 and PlanManager reporting the plan
            // finished. For example, a count of 17 with isPlanFinished false is not completed.
            planCompleted = progressList.get(0).progress_count >= 17 && PlanManager.INSTANCE.isPlanFinished();
        }

        // hide current plan progress view  if the user is not currently in plan
        if (!planInProgress && !planCompleted) {
            timelineContainer.setVisibility(View.GONE);
            pauseToggle.setVisibility(View.GONE);
            noPlanCard.setVisibility(View.VISIBLE);

            // Only the start button is wired on this path, and it opens the questionnaire.
            startPlanBtn.setOnClickListener(this::startQuestionnaire);
            return rootView;
        }

        int timelineCount = 0;
        // planDay is the 0-based day within a 7-day week, and planWeek rounds the count up to
        // whole weeks. Count 8 gives planDay 0 and planWeek (8+6)/7 = 2. Count 14 gives planDay 6
        // and planWeek 14/7 = 2. Count 0 gives planDay -1 through Java's remainder and planWeek 1.
        int planDay = (progressList.get(0).progress_count - 1) % 7;
        // 1-based week number
        int planWeek = (progressList.get(0).progress_count + (6 - planDay)) / 7;
        Resources resources = requireActivity().getResources();

        String baseLineStageStatus = "", resetStageStatus = "", discoveryStageStatus = "";
        // set status for the respective stages in the plan
        switch (planWeek) {
            case 1:
                baseLineStageStatus = resources.getString(R.string.sixWDP_stage_active);
                resetStageStatus = resources.getString(R.string.sixWDP_stage_not_started);
                discoveryStageStatus = resources.getString(R.string.sixWDP_stage_not_started);
                break;
            case 2:
                baseLineStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                resetStageStatus = resources.getString(R.string.sixWDP_stage_active);
                discoveryStageStatus = resources.getString(R.string.sixWDP_stage_not_started);
                break;
            case 3:
                baseLineStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                resetStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                discoveryStageStatus = planCompleted ? resources.getString(R.string.sixWDP_stage_complete) : resources.getString(R.string.sixWDP_stage_active);
                break;
            default:
                baseLineStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                resetStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                discoveryStageStatus = resources.getString(R.string.sixWDP_stage_complete);
                break;
        }

        // Stage cards in display order: baseline, reset, discovery. Each card takes a title, the
        // status chosen above and its description string array.
        StageItem[] data =
                {
                new StageItem(resources.getString(R.string.sixWDP_baseline), baseLineStageStatus, resources.getStringArray(R.array.baseline_description)),
                new StageItem(resources.getString(R.string.sixWDP_reset), resetStageStatus, resources.getStringArray(R.array.reset_description)),
                new StageItem(resources.getString(R.string.sixWDP_discovery), discoveryStageStatus, resources.getStringArray(R.array.discovery_description))
        };

        // hide the plan-not-started card
        noPlanCard.setVisibility(View.GONE);
        // The state is fetched again with the same started_on key. If it is null, planRunning
        // stays false and the running branch draws the paused layout.
        PlanState planProgress = planRepository.getStateByStartedOn(progressList.get(0).started_on);
        boolean planRunning = false;
        if (planCompleted) {
            // plan is completed
            timelineContainer.setVisibility(View.GONE);
            View planCompletedContainer = rootView.findViewById(R.id.ll_plan_complete);
            planCompletedContainer.setVisibility(View.VISIBLE);
            pauseToggle.setVisibility(View.GONE);
            progressRecyclerView = rootView.findViewById(R.id.plan_progress_rv);
            StageDescriptionAdapter adapter = new StageDescriptionAdapter(data, true);
            // setting adapter
            progressRecyclerView.setAdapter(adapter);
            // setting layoutmanager
            progressRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        else {
            // The stage number returned here selects the current-day icon further down.
            timelineCount = mainActivity.getSixWpSetStage();

            if (progressList.size() > 0) {
                // Runs maybeBumpProgress on the first entry and then uploads all plan data. This
                // happens on every view creation while the plan is not completed.
                new DigestiveAssistantAdapter(mainActivity, mainActivity.getUserId(), false).maybeBumpProgress(progressList.get(0), planRepository);
                planRepository.uploadAllPlanData();
            }

            if (planProgress != null) {
                // plan is in progress or paused
                planRunning = !planProgress.is_paused && !planProgress.is_completed;
            }
            // The toggle is checked while paused, and its label names the action a tap will take.
            pauseToggle.setChecked(!planRunning);
            pauseToggle.setText(planRunning ? "Pause" : "Resume");
            timeline.timelineLayout.setVisibility(planRunning ? View.VISIBLE : View.GONE);

            progressRecyclerView = rootView.findViewById(R.id.plan_progress_rv);
            StageDescriptionAdapter adapter = new StageDescriptionAdapter(data, planRunning);
            // setting adapter
            progressRecyclerView.setAdapter(adapter);
            // setting layoutmanager
            progressRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Effectively final copies captured by the click lambdas below.
            PlanTimeline finalTimeline = timeline;
            PlanDataStore finalPlanRepository = planRepository;
            TextView finalEndPlanText = endPlanText;
            AppCompatButton finalRestartPlanBtn = restartPlanBtn;
            AppCompatButton finalResumePlanBtn = resumePlanBtn;
            // The resume button reuses pausePlan, which acts only while the toggle is checked. A
            // tap while running just refreshes the list.
            View.OnClickListener pauseListener = v -> pausePlan(adapter, finalPlanRepository, progressList, finalTimeline, finalEndPlanText, finalResumePlanBtn, finalRestartPlanBtn, v);
            // set the onClickListener
            resumePlanBtn.setOnClickListener(pauseListener);
            restartPlanBtn.setOnClickListener(v -> showRestartDialog(finalPlanRepository, v));
            endPlanText.setOnClickListener(v -> showEndPlanDialog(finalPlanRepository, v));
            pauseToggle.setOnClickListener(v -> togglePause(adapter, finalPlanRepository, progressList, finalTimeline, finalEndPlanText, finalResumePlanBtn, finalRestartPlanBtn, v));

            // The end, resume and restart controls are shown only when the plan is not running.
            // Otherwise they keep their layout visibility.
            if (!planRunning) {
                endPlanText.setVisibility(View.VISIBLE);
                resumePlanBtn.setVisibility(View.VISIBLE);
                restartPlanBtn.setVisibility(View.VISIBLE);
            }

            // A width under 1080 scales the timeline to 90% on both axes.
            boolean smallScreen = mainActivity.getScreenWidth() < 1080;

            if (smallScreen) {
                timeline.timelineLayout.setScaleX(0.9f);
                timeline.timelineLayout.setScaleY(0.9f);
            }

            // Stages 1, 2 and 3 set a 25, 50 or 75 icon on the current day, and stage 4 shows the
            // full day. Any other value sets every day to the empty icon.
            if (timelineCount == 1) {
                timeline.setDayIcon(timeline.currentDay, R.drawable.ic_6wp_25_day);
            } else if (timelineCount == 2) {
                timeline.setDayIcon(timeline.currentDay, R.drawable.ic_6wp_50_day);
            } else if (timelineCount == 3) {
                timeline.setDayIcon(timeline.currentDay, R.drawable.ic_6wp_75_day);
            } else if (timelineCount == 4) {
                timeline.showFullDay();
            } else {
                timeline.setAllDayIcons(R.drawable.ic_6wp_empty_day, true);
            }

            if (progressList.size() > 0) {
                // Progress from the first entry is drawn before the date, day and progress labels
                // are hidden.
                timeline.showProgress(progressList.get(0), true);
                timeline.dateLabel.setVisibility(View.GONE);
                timeline.dayLabel.setVisibility(View.GONE);
                timeline.progressLabel.setVisibility(View.GONE);
            }
        }



        return rootView;
    }

    /**
     * Handles only the resume direction. When the toggle is checked, it unchecks the toggle,
     * stores is_paused false, shows the timeline and hides the paused-only controls. The parameter
     * named timeline is the stage adapter, and it is refreshed in every case.
     */
    private void pausePlan(StageDescriptionAdapter timeline, PlanDataStore planRepository, List<PlanProgress> progressList, PlanTimeline finalTimeline, TextView endPlanText, AppCompatButton resumePlanBtn, AppCompatButton restartPlanBtn, View v) {
        if (pauseToggle.isChecked()) {
            // the user is already in a plan so resume it
            pauseToggle.setChecked(false);
            pauseToggle.setText("Pause");

            timeline.setShowDetails(true);
            setPlanPaused(planRepository, progressList.get(0), false);
            finalTimeline.timelineLayout.setVisibility(View.VISIBLE);
            endPlanText.setVisibility(View.GONE);
            resumePlanBtn.setVisibility(View.GONE);
            restartPlanBtn.setVisibility(View.GONE);

            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        }
        timeline.notifyDataSetChanged();
        progressRecyclerView.postInvalidate();
    }

    /**
     * Switches the screen between paused and running based on the toggle's checked state. Toggle,
     * stored state, adapter details, timeline visibility and the paused-only controls all change
     * together. Each tap writes and uploads the new flag through setPlanPaused.
     */
    private void togglePause(StageDescriptionAdapter timeline, PlanDataStore planRepository, List<PlanProgress> progressList, PlanTimeline finalTimeline, TextView endPlanText, AppCompatButton resumePlanBtn, AppCompatButton restartPlanBtn, View v) {
        if (pauseToggle.isChecked()) {
            // the user is already in a plan so resume it
            pauseToggle.setChecked(false);
            pauseToggle.setText("Pause");

            timeline.setShowDetails(true);
            setPlanPaused(planRepository, progressList.get(0), false);
            finalTimeline.timelineLayout.setVisibility(View.VISIBLE);
            endPlanText.setVisibility(View.GONE);
            resumePlanBtn.setVisibility(View.GONE);
            restartPlanBtn.setVisibility(View.GONE);

            AnalyticsLogger.logEvent("pressed_swdp_pause_plan");
        }
        else {
            // pause the user plan
            pauseToggle.setChecked(true);
            // After this branch the toggle is checked, which matches the paused layout built in
            // onCreateView.
            pauseToggle.setText("Resume");

            timeline.setShowDetails(false);
            setPlanPaused(planRepository, progressList.get(0), true);
            finalTimeline.timelineLayout.setVisibility(View.GONE);
            endPlanText.setVisibility(View.VISIBLE);
            resumePlanBtn.setVisibility(View.VISIBLE);
            restartPlanBtn.setVisibility(View.VISIBLE);

            AnalyticsLogger.logEvent("pressed_swdp_resume_plan");
        }
        timeline.notifyDataSetChanged();
        progressRecyclerView.postInvalidate();
    }

    private void startQuestionnaire(View arg0) {
        // Launched from the no-plan card, passing a just-logged-in flag and a starting page of 15
        // as extras.
        Intent intent = new Intent(mainActivity.getApplicationContext(), QuestionnaireActivity.class);
        intent.putExtra("just logged in", true);
        intent.putExtra("current page", 15);
        startActivity(intent);
    }

    private void showEndPlanDialog(PlanDataStore planRepository, View v) {
        // Builds the dialog with the shared repository and shows it on the host activity. The
        // clicked view is not used, and the same holds for the restart dialog below.
        EndPlanDialog dialog = EndPlanDialog.newInstance(planRepository);
        AppUtils.showDialog((AppCompatActivity) requireActivity(), dialog);
    }

    private void showRestartDialog(PlanDataStore planRepository, View v) {
        RestartPlanDialog dialog = RestartPlanDialog.newInstance(planRepository);
        AppUtils.showDialog((AppCompatActivity) requireActivity(), dialog);
    }

    /**
     * A state stored under the entry's started_on must exist, because it is dereferenced directly.
     * The change time is stamped in epoch milliseconds. The update is written locally before plan
     * states are uploaded and a sync is requested, so the upload carries the new paused flag.
     */
    private void setPlanPaused(PlanDataStore planRepository, PlanProgress planProgress, boolean is_paused) {
        PlanState planState = planRepository.getStateByStartedOn(planProgress.started_on);

        planState.state_changed_on = System.currentTimeMillis();
        planState.is_paused = is_paused;

        planRepository.updateStateByStartedOn(planState);
        planRepository.uploadPlanStates();
        SyncManager.requestSync();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
