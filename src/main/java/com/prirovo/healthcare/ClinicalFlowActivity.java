/*
 * Drives the clinical onboarding and testing flow as one screen whose content, title and three
 * buttons all follow from a single FlowStep value. The click listeners and the back handler change
 * that step (and, on the new-user path, a numeric progress saved to default SharedPreferences) and
 * then call updateUi. updateUi relabels the buttons, hides any whose label is empty, passes the
 * step to the shared BasicFragment and starts ChallengeClinicalActivity when the step is
 * challengeInProgress. computeStep chooses the step from launch-intent flags, the active
 * challenge, the user's stored tests, the saved progress, the session mode and the stored
 * scheduled time. Picking a test date stores a scheduled challenge, a reminder notification and
 * the scheduled time in preferences, and later computeStep calls read them back.
 */
package com.prirovo.healthcare;

import android.app.AlertDialog;

import com.prirovo.healthcare.BluetoothUtilities.BluetoothConnectionHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import messages.DeviceMessages;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.Notifications.ExitStrategy.Delete;
import com.prirovo.healthcare.Notifications.TriggerStrategy.AlwaysTrigger;

import fragments.BasicFragment;
import app.ui2.FoodTabsFragment;
import app.ui2.ResultsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import app.data.ScheduledChallengeStore;
import data.ClinicalSession;
import data.DataStore;
import app.data.DiscoveryNotificationStore;
import data.ClinicianRequestSource;

import app.notification.NotificationFactory;
import app.notification.ScheduledNotification;

import screens.TestScreen;
import screens.WelcomeScreens;

import tasks.ClinicianPrefsTask;


public final class ClinicalFlowActivity extends AppCompatActivity {

    /**
     * Each constant is one screen of the flow; updateUi switches over all of them for the title,
     * the primary, secondary and tertiary labels, so a new constant needs a case in each switch or
     * updateUi throws NoWhenBranchMatchedException.
     */
    public enum FlowStep {
        newUserWelcome,
        newUserOverview,
        newUserBenefits,
        practiceVideo,
        newUserTakingBreath,
        preparingVideo,
        testDayVideo,
        challengeInProgress,
        welcomeNoTest,
        welcomeWithTest,
        scheduleTest,
        scheduleDone,
        testDay,
        missedTest,
        welcomeCompleted,
        testCompleted,
        testCompletedEarly,
        testHistory,
        prepChecklist,
        storagePractice,
        onboardingComplete,
        whatToEatBefore
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion companion = new Companion();

    private Button primaryButton;
    private Button secondaryButton;
    private TextView tertiaryTextView;
    private FrameLayout contentFrame;
    private View topContainer;
    private TextView titleTextView;
    private ImageView settingsImageView;
    private ImageView helpImageView;

    /**
     * The one value that decides what is shown; it is changed only by the listeners,
     * onBackPressed, onCreate and setStep, and it is displayed only when updateUi runs afterwards.
     */
    private FlowStep step = FlowStep.newUserWelcome;
    /**
     * New-user progress, also persisted under clinical_last_new_progress: 0 welcome, 1 overview, 2
     * benefits, 3 practice video, 4 taking breath, 5 preparing video, 6 test-day video, 7
     * finished. The video steps read it to tell the onboarding pass (3, 5 or 6, with a Next
     * button) from a later visit out of the checklist (a Back button).
     */
    private int progress;
    /**
     * Comes from the launch intent; computeStep turns its two known values into testCompleted or
     * testCompletedEarly, and the primary button clears it so those screens are not chosen again.
     */
    private String flowType;
    private FoodTabsFragment foodFragment;
    /**
     * One instance is reused for the whole activity: showBasicFragment puts it back into
     * content_frame on every updateUi, and trySchedulePractice reads the picked date from it.
     */
    private BasicFragment basicFragment = new BasicFragment();
    private ClinicalSession session;
    /**
     * Set only inside computeStep on the clinical path; trySchedulePractice does nothing until
     * computeStep has found a request here.
     */
    private ClinicianRequest clinicianRequest;
    private ResultsFragment resultFragment;
    /**
     * Set from the launch action; while true, computeStep always returns prepChecklist, the
     * checklist's secondary button is hidden and its primary button leaves for MainActivity.
     */
    private boolean showPrepGuide;
    private boolean showWhatToEat;

    /**
     * 604,800,000 ms is 7 × 24 × 60 × 60 × 1000, one week; computeStep uses it to judge whether
     * the first stored test is older than that.
     */
    private final long weekMillis = 604_800_000L;
    /**
     * Moves the flow forward. Non-clinical users skip overview and benefits, going welcome (0) to
     * practice video (3) to taking breath (4) to a practice test; clinical users step through 1
     * and 2 first. Every branch ends in updateUi.
     */
    private final View.OnClickListener primaryClickListener = view -> {
        switch (this.step) {
            case newUserWelcome:
                if (session != null && session.isClinicalMode() == true) {
                    step = FlowStep.newUserOverview;
                    updateProgress(1);
                } else {
                    step = FlowStep.practiceVideo;
                    updateProgress(3);
                }
                break;
            case newUserOverview:
                step = FlowStep.newUserBenefits;
                updateProgress(2);
                break;
            case newUserBenefits:
                step = FlowStep.practiceVideo;
                updateProgress(3);
                break;
            case practiceVideo:
                // Progress 3 means the video is being watched during onboarding, so Next advances;
                // any other value means it was opened from the checklist, so the button returns
                // there.
                if (progress == 3) {
                    step = FlowStep.newUserTakingBreath;
                    updateProgress(4);
                } else {
                    step = FlowStep.prepChecklist;
                }
                break;
            case newUserTakingBreath:
                startPracticeTest();
                break;
            case preparingVideo:
                // Leaving the preparing video clears the practice flag that startPracticeTest set
                // before the breath test.
                if (session != null) {
                    session.setPracticeTest(false);
                }
                // Only at progress 5 does this video lead on to the test-day video; clinical users
                // then record 6, while non-clinical users stay at 5.
                if (progress == 5) {
                    step = FlowStep.testDayVideo;
                    if (session != null && session.isClinicalMode() == true) {
                        updateProgress(6);
                    }
                } else {
                    step = FlowStep.prepChecklist;
                }
                break;
            case testDayVideo:
                // Non-clinical users finish here. Otherwise progress 6 (clinical onboarding) saves
                // 7 and recomputes the step, and other values return to the checklist; for example
                // a clinical user at progress 7 who opened this video from the checklist goes back
                // to prepChecklist.
                if (session != null && session.isClinicalMode() == false) {
                    step = FlowStep.onboardingComplete;
                    break;
                } else {
                    if (progress != 6) {
                        if (session != null && session.isClinicalMode() == false) {
                            updateProgress(7);
                            step = computeStep();
                        } else {
                            step = FlowStep.prepChecklist;
                        }
                    } else {
                        updateProgress(7);
                        step = computeStep();
                    }
                    break;
                }
            case welcomeWithTest:
                step = FlowStep.scheduleTest;
                break;
            case welcomeCompleted:
            case storagePractice:
            case welcomeNoTest:
                startPracticeTest();
                break;
            case scheduleTest:
                step = computeStep();
                break;
            case prepChecklist:
                // If the food tabs are the top fragment, the step is kept and the following
                // updateUi only swaps BasicFragment back in; otherwise the checklist is left by
                // recomputing the step.
                if (!Intrinsics.areEqual(kotlin.collections.CollectionsKt.last(getSupportFragmentManager().getFragments()).getTag(), "food_tab")) {
                    step = computeStep();
                }
                // When the checklist was opened through the show_prep_guide action, Back returns
                // to MainActivity with an extra asking it to load that fragment, and this screen
                // finishes.
                if (showPrepGuide == true) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("frag to load", "oldSettingsFragment");
                    startActivity(intent);
                    finish();
                }
                break;
            case scheduleDone:
            case testDay:
            case missedTest:
                // On the scheduled, test-day and missed screens the primary button opens the test
                // dialog instead of changing the step.
                AppUtils.showDialog(this, new TestScreen());
                break;
            case testCompleted:
            case testCompletedEarly:
            case testHistory:
                // Clearing flowType before the next computeStep keeps the user from landing on the
                // completion screen again.
                flowType = null;
                step = FlowStep.welcomeCompleted;
                break;
            case onboardingComplete:
                // Saving 7 marks onboarding done before leaving for MainActivity.
                updateProgress(7);
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case whatToEatBefore:
                startActivity(new Intent(this, ClinicalHelpActivity.class));
                finish();
                break;
        }

        updateUi();
    };

    /**
     * The secondary button exists only where updateUi gave it a label; steps not listed here leave
     * step unchanged and just redraw.
     */
    private final View.OnClickListener secondaryClickListener = view -> {
        switch (this.step) {
            case welcomeWithTest:
                AppUtils.showDialog(this, new TestScreen());
                break;
            case welcomeCompleted:
            case storagePractice:
                step = FlowStep.prepChecklist;
                break;
            case welcomeNoTest:
                step = FlowStep.prepChecklist;
                break;
            case scheduleTest:
                // The step changes only when a date was stored; with no clinician request or no
                // picked date the user stays on the scheduling screen.
                if (trySchedulePractice()) {
                    step = computeStep();
                }
                break;
            case scheduleDone:
            case testDay:
            case missedTest:
                step = FlowStep.scheduleTest;
                break;
            case prepChecklist:
                startPracticeTest();
                break;
        }

        updateUi();
    };

    /**
     * The tertiary link is shown only on welcomeCompleted (test history) and on welcomeWithTest,
     * scheduleDone and testDay (prep checklist), so this two-way choice covers every visible case.
     */
    private final View.OnClickListener tertiaryClickListener = view -> {
        step = this.step == FlowStep.welcomeCompleted
            ? FlowStep.testHistory
            : FlowStep.prepChecklist;
        updateUi();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinical_flow_new);
        // The clinical screens reach the sensor through the connection handler, which follows the app in and out of the
        // foreground from here on (the other screens drive BluetoothLeService themselves)
        BluetoothConnectionHandler.INSTANCE.registerLifecycle();

        // Read before any computeStep call, since computeStep consults flowType when choosing a
        // completion screen.
        flowType = getIntent().getStringExtra("clinical flow test complete type");
        session = new ClinicalSession();
        int userId = AppUtils.getUserId();
        primaryButton = findViewById(R.id.btn_primary);
        secondaryButton = findViewById(R.id.btn_secondary);
        tertiaryTextView = findViewById(R.id.button_tertiary);
        contentFrame = findViewById(R.id.content_frame);
        topContainer = findViewById(R.id.clinical_top_container);
        titleTextView = findViewById(R.id.clinical_top_title);
        settingsImageView = findViewById(R.id.btn_settings);
        helpImageView = findViewById(R.id.btn_help);

        Button primaryView = this.primaryButton;
        if (primaryView != null) {
            primaryView.setOnClickListener(this.primaryClickListener);
        }

        Button secondaryView = this.secondaryButton;
        if (secondaryView != null) {
            secondaryView.setOnClickListener(this.secondaryClickListener);
        }

        TextView tertiaryView = this.tertiaryTextView;
        if (tertiaryView != null) {
            tertiaryView.setOnClickListener(this.tertiaryClickListener);
        }

        ImageView settingsView = this.settingsImageView;
        if (settingsView != null) {
            settingsView.setOnClickListener(view -> {
                startActivity(new Intent(this, ClinicalSettingsActivity.class));
            });
        }

        ImageView helpView = this.helpImageView;
        if (helpView != null) {
            helpView.setOnClickListener(view -> {
                startActivity(new Intent(this, ClinicalHelpActivity.class));
            });
        }

        // The welcome dialog appears at most once, and only while the user has no stored tests;
        // the flag is set right after showing it.
        if (new DataStore().getTests(userId, true).isEmpty()) {
            if (!wasChargeDialogShown()) {
                AppUtils.showDialog(this, WelcomeScreens.newInstance());
                markChargeDialogShown();
            }
        }

        if (getIntent().getAction() != null) {
            if (Intrinsics.areEqual(getIntent().getAction(), "Deactivated device identified through feature vals reqeust")) {
                // An id of -1 means the intent carried none, so the default device id is shown in
                // the message instead.
                int did = getIntent().getIntExtra("Deactivated device id", -1);
                if (did == -1) {
                    did = AppUtils.getDefaultDeviceId();
                }

                int deviceId = did;
                DeviceMessages.instance.show("Device deactivated, did: " + deviceId, this);
            } else if (Intrinsics.areEqual(getIntent().getAction(), "battery too low for challenge")) {
                showLowBatteryDialog(getBatteryPercentage());
            } else if (Intrinsics.areEqual(getIntent().getAction(), "show_prep_guide")) {
                showPrepGuide = true;
            } else if (Intrinsics.areEqual(getIntent().getAction(), "show_what_to_eat")) {
                showWhatToEat = true;
            }
        }

        // Progress must be loaded before computeStep, which picks new-user steps and video steps
        // from it.
        this.progress = getLastNewProgress();
        this.step = computeStep();
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but syncClinicianPrefs itself limits the request to once an hour.
        syncClinicianPrefs();
    }

    /**
     * Marks the session as a practice run and opens the breath test; leaving the preparing video
     * later clears the flag.
     */
    public final void startPracticeTest() {
        ClinicalSession currSession = this.session;
        if (currSession != null) {
            currSession.setPracticeTest(true);
        }

        AppUtils.openBreathTest(this);
    }

    @Override
    public void onBackPressed() {
        switch (this.step) {
            case newUserOverview:
                step = FlowStep.newUserWelcome;
                updateProgress(0);
                break;
            case newUserBenefits:
                step = FlowStep.newUserOverview;
                updateProgress(1);
                break;
            // At any progress other than 3 the practice video was opened from the checklist, so
            // Back does nothing there.
            case practiceVideo:
                if (progress == 3) {
                    step = FlowStep.newUserBenefits;
                    updateProgress(2);
                }
                break;
            case newUserTakingBreath:
                step = FlowStep.practiceVideo;
                updateProgress(3);
                break;
            default:
                break;
        }

        updateUi();
    }

    /**
     * Rebuilds the screen from step: restores BasicFragment, sets the title and three button
     * texts, hides each control whose text is empty and, for challengeInProgress, starts the
     * challenge activity.
     */
    public final void updateUi() {
        showBasicFragment();
        // The fragment commit in showBasicFragment is asynchronous, so on the first call the
        // fragment may not be attached yet and showStep is skipped.
        if (basicFragment.getContext() != null) {
            basicFragment.showStep(step);
        }

        TextView titleView = this.titleTextView;
        if (titleView != null) {
            String title;
            switch (this.step) {
                case newUserWelcome:
                case welcomeCompleted:
                case storagePractice:
                case welcomeWithTest:
                case welcomeNoTest:
                    title = getString(R.string.clinical_title_welcome, getAlias());
                    break;
                case newUserOverview:
                    title = getString(R.string.clinical_title_overview);
                    break;
                case newUserBenefits:
                    title = getString(R.string.clinical_title_benefits);
                    break;
                case practiceVideo:
                    title = getString(R.string.clinical_title_practice_reading);
                    break;
                case newUserTakingBreath:
                    title = getString(R.string.clinical_title_perfect_reading);
                    break;
                case preparingVideo:
                    title = getString(R.string.clinical_title_preparing_vid);
                    break;
                case testDayVideo:
                    title = getString(R.string.clinical_title_test_day_vid);
                    break;
                case challengeInProgress:
                    title = "";
                    break;
                case scheduleTest:
                    title = getString(R.string.clinical_title_schedule);
                    break;
                case scheduleDone:
                    title = getString(R.string.clinical_title_see_you_soon);
                    break;
                case testDay:
                    title = getString(R.string.clinical_title_test_day);
                    break;
                case missedTest:
                    title = getString(R.string.clinical_title_missed);
                    break;
                case prepChecklist:
                    title = getString(R.string.clinical_title_prep_checklist);
                    break;
                case testCompleted:
                case testCompletedEarly:
                    title = getString(R.string.clinical_title_test_complete);
                    break;
                case testHistory:
                    title = getString(R.string.clinical_title_test_history);
                    break;
                case onboardingComplete:
                    title = getString(R.string.clinical_title_onboarding_complete);
                    break;
                case whatToEatBefore:
                    title = getString(R.string.clinical_title_what_to_eat);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            titleView.setText(title);
        }

        Button primaryLabel = this.primaryButton;
        if (primaryLabel != null) {
            String primaryText;
            switch (this.step) {
                case newUserOverview:
                    primaryText = getString(R.string.clinical_btn_next_benefits);
                    break;
                case newUserBenefits:
                    primaryText = getString(R.string.clinical_btn_next_take_reading);
                    break;
                case practiceVideo:
                case testDayVideo:
                case preparingVideo:
                    // Progress 3, 5 or 6 means the video is part of onboarding, so the button
                    // reads Next; any other value, such as 7 after a visit from the checklist,
                    // reads Back.
                    primaryText = (progress == 3 || progress == 5 || progress == 6)
                            ? getString(R.string.clinical_btn_next)
                            : getString(R.string.clinical_btn_back);
                    break;
                case newUserTakingBreath:
                case storagePractice:
                    primaryText = getString(R.string.clinical_btn_take_practice_test);
                    break;
                case newUserWelcome:
                    primaryText = getString(R.string.clinical_btn_start);
                    break;
                case welcomeCompleted:
                    primaryText = getString(R.string.clinical_btn_take_practice_test);
                    break;
                case welcomeWithTest:
                    primaryText = getString(R.string.clinical_btn_set_date);
                    break;
                case welcomeNoTest:
                    primaryText = getString(R.string.clinical_btn_try_practice_test);
                    break;
                case scheduleDone:
                case testDay:
                case missedTest:
                    primaryText = getString(R.string.clinical_btn_ready_start_now);
                    break;
                case testCompleted:
                case testCompletedEarly:
                    primaryText = getString(R.string.clinical_btn_next);
                    break;
                case testHistory:
                    primaryText = getString(R.string.clinical_btn_back);
                    break;
                case onboardingComplete:
                    primaryText = getString(R.string.clinical_btn_next);
                    break;
                case scheduleTest:
                case prepChecklist:
                case whatToEatBefore:
                    primaryText = getString(R.string.clinical_btn_back);
                    break;
                case challengeInProgress:
                    primaryText = "";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            primaryLabel.setText(primaryText);
        }

        Button primaryVisibility = this.primaryButton;
        if (primaryVisibility != null) {
            // Visibility follows the text just set: steps that give an empty label, such as
            // challengeInProgress, hide the button.
            primaryVisibility.setVisibility(primaryVisibility.getText().equals("") ? View.GONE : View.VISIBLE);
        }

        Button secondaryLabel = this.secondaryButton;
        if (secondaryLabel != null) {
            String secondaryText;
            switch (this.step) {
                case welcomeWithTest:
                    secondaryText = getString(R.string.clinical_btn_start_now);
                    break;
                case welcomeCompleted:
                case storagePractice:
                    secondaryText = getString(R.string.clinical_btn_learn_more);
                    break;
                case scheduleTest:
                    // The label reads update date when a stored scheduled time lies in the future;
                    // with no stored time the -1 sentinel is in the past, so it reads done.
                    secondaryText = getString(this.getChallengeScheduledTime() > System.currentTimeMillis()
                            ? R.string.clinical_btn_update_date
                            : R.string.clinical_btn_done);
                    break;
                case scheduleDone:
                case testDay:
                case missedTest:
                    secondaryText = getString(R.string.clinical_btn_reschedule_date);
                    break;
                case welcomeNoTest:
                    secondaryText = getString(R.string.clinical_btn_new_user_prep_Checklist);
                    break;
                case prepChecklist:
                    // The practice-test button is hidden while the prep guide was opened directly,
                    // since its primary button then leaves for MainActivity.
                    secondaryText = showPrepGuide
                            ? ""
                            : getString(R.string.clinical_btn_take_practice_test);
                    break;
                case onboardingComplete:
                case whatToEatBefore:
                case newUserOverview:
                case newUserBenefits:
                case practiceVideo:
                case newUserTakingBreath:
                case newUserWelcome:
                case preparingVideo:
                case testDayVideo:
                case challengeInProgress:
                case testCompleted:
                case testCompletedEarly:
                case testHistory:
                    secondaryText = "";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            secondaryLabel.setText(secondaryText);
        }

        Button secondaryVisibility = this.secondaryButton;
        if (secondaryVisibility != null) {
            secondaryVisibility.setVisibility(secondaryVisibility.getText().equals("") ? View.GONE : View.VISIBLE);
        }

        TextView tertiary = this.tertiaryTextView;
        if (tertiary != null) {
            CharSequence tertiaryText;
            switch (this.step) {
                case welcomeCompleted:
                    String label1 = getString(R.string.clinical_title_test_history_btn);
                    tertiaryText = underlineText(label1);
                    break;
                case welcomeWithTest:
                case scheduleDone:
                case testDay:
                    String label2 = getString(R.string.clinical_btn_new_user_prep_Checklist);
                    tertiaryText = underlineText(label2);
                    break;
                case onboardingComplete:
                case whatToEatBefore:
                case newUserOverview:
                case newUserBenefits:
                case practiceVideo:
                case newUserTakingBreath:
                case newUserWelcome:
                case storagePractice:
                case welcomeNoTest:
                case preparingVideo:
                case testDayVideo:
                case challengeInProgress:
                case scheduleTest:
                case missedTest:
                case prepChecklist:
                case testCompleted:
                case testCompletedEarly:
                case testHistory:
                    tertiaryText = "";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            tertiary.setText(tertiaryText);
        }

        TextView tertiaryVisibility = this.tertiaryTextView;
        if (tertiaryVisibility != null) {
            tertiaryVisibility.setVisibility(tertiaryVisibility.getText().equals("") ? View.GONE : View.VISIBLE);
        }

        // Each updateUi while the step is challengeInProgress starts the challenge activity again.
        if (this.step == FlowStep.challengeInProgress) {
            Intent challengeIntent = new Intent(this, ChallengeClinicalActivity.class);
            Intent currentIntent = this.getIntent();
            if (currentIntent != null) {
                if (currentIntent.getAction() != null) {
                    challengeIntent.setAction(currentIntent.getAction());
                }

                // The launch action and all extras are passed on, so the challenge activity sees
                // the same request this activity received.
                challengeIntent.putExtras(currentIntent);
            }

            startActivity(challengeIntent);
        }
    }

    // Chooses the screen to show from the launch intent, the saved progress and the user's tests.
    private FlowStep computeStep() {
        FlowStep workingStep;
        // The order decides which signal wins: explicit prep-guide or what-to-eat requests first,
        // then an active challenge, then the user's stored tests.
        if (showPrepGuide) {
            return FlowStep.prepChecklist;
        } else if (showWhatToEat) {
            return FlowStep.whatToEatBefore;
        } else if (AppUtils.getActiveChallengeId(this) != -1L) {
            return FlowStep.challengeInProgress;
        } else {
            List<Test> tests = (new DataStore()).getTests(AppUtils.getUserId(), true);
            if (!tests.isEmpty()) {
                // Only the first test in the returned list is checked; if it was created more than
                // a week ago (for example 8 days), the test counts as old.
                boolean testIsOld = kotlin.collections.CollectionsKt.first(tests).test_created_on < System.currentTimeMillis() - weekMillis;
                // Progress 4 or 5 with a stored test means the practice test has been taken, so
                // onboarding resumes with the preparing video, and 5 is saved here as a side
                // effect.
                if (progress == 4 || progress == 5) {
                    updateProgress(5);
                    return FlowStep.preparingVideo;
                } else if (progress == 6) {
                    return FlowStep.testDayVideo;
                } else if (session == null || session.isClinicalMode() != true) {
                    return FlowStep.onboardingComplete;
                } else if (session != null
                        && session.getAssignedTests() != null
                        && !session.getAssignedTests().isEmpty()) {
                    if (Intrinsics.areEqual(flowType, "clinical flow test complete normal")) {
                        workingStep = FlowStep.testCompleted;
                    } else if (Intrinsics.areEqual(flowType, "clinical flow test complete early")) {
                        workingStep = FlowStep.testCompletedEarly;
                    } else {
                        // The request found here is kept in the field so trySchedulePractice can
                        // later build the challenge from it; with none, the completed welcome is
                        // shown.
                        clinicianRequest = session == null ? null : session.findClinicianRequest(new ClinicianRequestSource());
                        if (clinicianRequest == null) {
                            return FlowStep.welcomeCompleted;
                        }
                        // With a clinician request but an old first test, the practice screen is
                        // shown before any scheduling.
                        if (testIsOld) {
                            return FlowStep.storagePractice;
                        }
                        long scheduledTime = getChallengeScheduledTime();
                        if (scheduledTime == -1L) {
                            return FlowStep.welcomeWithTest;
                        }
                        // Same-day is checked first, so a time earlier today shows testDay; a time
                        // before the start of today shows missedTest, and anything later shows
                        // scheduleDone.
                        return isSameDay(scheduledTime)
                            ? FlowStep.testDay
                            : (scheduledTime < startOfDay(System.currentTimeMillis())
                                ? FlowStep.missedTest
                                : FlowStep.scheduleDone);
                    }
                } else {
                    return FlowStep.welcomeNoTest;
                }
            } else {
                // With no tests, the saved progress 1 to 4 resumes the matching new-user screen,
                // and any other value, including 0, starts at welcome.
                return progress == 1
                    ? FlowStep.newUserOverview
                    : (progress == 2
                        ? FlowStep.newUserBenefits
                        : (progress == 3
                            ? FlowStep.practiceVideo
                            : (progress == 4 ? FlowStep.newUserTakingBreath : FlowStep.newUserWelcome)));
            }
        }

        return workingStep;
    }

    /**
     * Returns true only when a clinician request and a picked date both exist and the challenge
     * was scheduled; the caller then recomputes the step.
     */
    public final boolean trySchedulePractice() {
        ClinicianRequest request = this.clinicianRequest;
        if (request == null) {
            return false;
        } else {
            // With no picked date a dialog titled from clinical_dialog_no_date_title is shown and
            // nothing is stored.
            Calendar chosenDate = basicFragment.getSelectedDate();
            if (chosenDate == null) {
                (new AlertDialog.Builder(this))
                    .setTitle(R.string.clinical_dialog_no_date_title)
                    .setPositiveButton(17039370, null)
                    .show();
                return false;
            } else {
                Challenge challenge = null;
                ClinicalSession currSession = getSession();
                if (currSession != null) {
                    challenge = currSession.getChallenge(getClinicianRequest());
                }

                // The picked calendar's full millisecond time is used as the scheduled instant.
                scheduleChallenge(chosenDate.getTimeInMillis(), challenge);
                return true;
            }
        }
    }

    /**
     * A -1 time stores nothing. Otherwise it writes, in order, the challenge label, a reminder
     * notification, the scheduled challenge row with that notification's id, and the two
     * preference entries that computeStep and the scheduling labels read.
     */
    private final void scheduleChallenge(long scheduledOn, Challenge challenge) {
        if (scheduledOn == -1L) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The challenge label is present in preferences only while the notification is being
        // scheduled and is reset to empty right after.
        prefs.edit().putString("name_of_current_challenge", challenge.label).apply();
        int notificationId = scheduleNotification(scheduledOn);
        prefs.edit().putString("name_of_current_challenge", "").apply();
        // The scheduled challenge row stores the id returned by scheduleNotification alongside the
        // time.
        new ScheduledChallengeStore(this, AppUtils.getUserId()).insertChallenge(challenge.toScheduledChallenge(scheduledOn, notificationId));
        prefs.edit().putBoolean("challenge has been scheduled", true).apply();
        // This is the value getChallengeScheduledTime returns, which then decides between testDay,
        // missedTest and scheduleDone.
        prefs.edit().putLong("clinical_challenge_scheduled", scheduledOn).apply();
    }

    /**
     * Builds one FODMAP_TEST notification for scheduledOn, with 30 minutes passed as a duration
     * (1,800,000 ms), an always-firing trigger and a delete exit, schedules it, and returns what
     * the notification store gives back for the one-element id list.
     */
    private int scheduleNotification(long scheduledOn) {
        ScheduledNotification builder = NotificationFactory.createWithMessage(
                NotificationType.FODMAP_TEST,
                getString(R.string.notification_title_challenge),
                getString(R.string.notification_text_challenge),
                "DeviceClinicalFlowFragment",
                TimeUnit.MINUTES.toMillis(30L),
                scheduledOn);

        List<Integer> ids = new ArrayList<>();
        builder.setTrigger(new AlwaysTrigger());
        builder.setExit(new Delete());
        ids.add(builder.schedule(this));
        return new DiscoveryNotificationStore(this, AppUtils.getUserId()).saveNotifications(ids);
    }

    /**
     * Both calendars use the device's default time zone, so the answer follows local dates;
     * computeStep relies on it to call a time earlier today testDay rather than missed.
     */
    public final boolean isSameDay(long timeMillis) {
        Calendar scheduled = Calendar.getInstance();
        scheduled.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        return scheduled.get(1) == now.get(1)
                && scheduled.get(6) == now.get(6);
    }

    /**
     * Rebuilds the instant in the default time zone with four Calendar fields set to zero;
     * computeStep passes the current time and treats any scheduled time below the result as
     * missed.
     */
    public final long startOfDay(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        c.set(11, 0);
        c.set(12, 0);
        c.set(13, 0);
        c.set(14, 0);
        return c.getTimeInMillis();
    }

    public final String getAlias() {
        // Falls back to the literal "not set", which then appears in the welcome titles.
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("alias", "not set");
    }

    public final long getChallengeScheduledTime() {
        // -1 means nothing has been scheduled; computeStep, the scheduleTest label and
        // scheduleChallenge all test for it.
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getLong("clinical_challenge_scheduled", -1L);
    }

    public final int getLastNewProgress() {
        // Defaults to 0, so a first launch starts at the welcome step.
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("clinical_last_new_progress", 0);
    }

    public final void saveProgress(int progress) {
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit().putInt("clinical_last_new_progress", progress).apply();
    }

    public final float getBatteryPercentage() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getFloat("Device Battery Percentage", -1.0F);
    }

    /**
     * Keeps the in-memory progress and the stored copy in step; the listeners and computeStep
     * write progress only through here.
     */
    private final void updateProgress(int progress) {
        this.progress = progress;
        saveProgress(progress);
    }

    private final void syncClinicianPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        long currentTime = System.currentTimeMillis();
        // The request runs only if more than 3,600,000 ms (one hour) has passed; with no stored
        // time the default 0 makes the first resume always sync.
        if (!(currentTime - prefs.getLong("Clinical Last Sync Time", 0L) <= 3_600_000L)) {
            // The time is stored before the task runs, so the next attempt waits an hour even if
            // this request does not succeed.
            prefs.edit().putLong("Clinical Last Sync Time", currentTime).apply();

            postScript("get_clinician_prefs.php", new ClinicianPrefsTask(this));
        }
    }

    public final void markChargeDialogShown() {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("shown initial charge dialog", true).apply();
    }

    public final boolean wasChargeDialogShown() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("shown initial charge dialog", false);
    }

    private final void showLowBatteryDialog(float batteryPercentage) {
        float targetCharge = 30.000002F;
        // The %.0f format rounds to a whole number: the target prints as 30, and a stored fraction
        // such as 0.184 becomes 18.4 and prints as 18.
        String formattedTarget = String.format(Locale.getDefault(), "%.0f", Arrays.copyOf(new Object[]{Float.valueOf(targetCharge)}, 1));
        String formattedBattery = String.format(Locale.getDefault(), "%.0f", Arrays.copyOf(new Object[]{Float.valueOf(batteryPercentage * 100)}, 1));
        (new AlertDialog.Builder(this))
            .setTitle(R.string.dialog_low_battery_title)
            .setMessage(this.getString(R.string.dialog_low_battery_text, formattedTarget, formattedBattery))
            .setPositiveButton(17039370, null)
            .show();
    }

    /**
     * Sends the script name plus the stored email and password (empty strings when missing) as one
     * ordered map to the given task.
     */
    private void postScript(String file, AsyncTask <Map<String, String>, Void, String> task) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Map<String, String> params = new LinkedHashMap();
        params.put("script_name", file);
        params.put("user_email", prefs.getString("email", ""));
        params.put("user_password", prefs.getString("pwd", ""));
        task.execute(new Map[] {params});
    }

    private final SpannableString underlineText(String text) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole string, giving the tertiary link its underlined look.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        return spannable;
    }

    public final void showBasicFragment() {
        // Runs on every updateUi, so any food or results fragment in content_frame is replaced and
        // the top bar is shown again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, basicFragment, "basic_fragment")
                .commit();
        if (topContainer != null) {
            topContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void showResultFragment() {
        if (resultFragment == null) {
            resultFragment = new ResultsFragment();
        }

        // Results go into results_rv rather than content_frame, so they sit alongside whatever the
        // content frame holds.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.results_rv, resultFragment, "result_fragment")
                .commit();
        if (topContainer != null) {
            topContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void showFoodFragment() {
        if (foodFragment == null) {
            foodFragment = new FoodTabsFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, foodFragment, "food_tab")
                .commit();
        if (topContainer != null) {
            topContainer.setVisibility(View.GONE);
        }
    }

    public final ClinicalSession getSession() {
        return this.session;
    }

    public final FlowStep getStep() {
        return this.step;
    }

    public final FoodTabsFragment getFoodFragment() {
        return this.foodFragment;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final ClinicianRequest getClinicianRequest() {
        return this.clinicianRequest;
    }

    public final Button getSecondaryButton() {
        return this.secondaryButton;
    }

    /**
     * Only sets the field; the screen changes after the next updateUi.
     */
    public final void setStep(FlowStep flowStep) {
        this.step = flowStep;
    }
}
