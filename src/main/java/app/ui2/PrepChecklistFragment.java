/*
 * Shows the preparation checklist for a breath-test challenge, in a detailed or reduced layout
 * chosen by a "show_more" argument. onCreate caches the host MainActivity and may set a
 * practice-breath flag in default preferences. onCreateView then inflates the layout, swaps in
 * alternate text for some challenge food ids and wires the links and buttons. "Do later" opens the
 * scheduling screen, and "do now" shows either an in-progress dialog or, after storing the number
 * of tests remaining, a pre-baseline dialog that targets this fragment.
 */
package app.ui2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

import app.data.BreathTestRepository;

import app.dialogs.ChallengeInProgressDialog;
import app.dialogs.PreBaselineDialog;

public class PrepChecklistFragment extends Fragment {
    /**
     * Read from the arguments in onCreate; false, the default, selects the reduced layout.
     */
    private boolean showMore;
    /**
     * Set in onCreate and used by onCreateView and every click handler, so none of them may run
     * before onCreate.
     */
    private MainActivity activity;

    public PrepChecklistFragment() {
    }

    /**
     * Used by the detailed layout; opens the low-FODMAP URL string resource through openUrl.
     */
    private void onLowFodmapLinkClick(ViewGroup root, View view) {
        String url_low_fodmap = getActivity().getResources().getString(R.string.low_fodmap_url);
        openUrl(root, url_low_fodmap);
    }

    /**
     * Reduced-layout counterpart, opening the same URL resource.
     */
    private void onLowFodmapReducedLinkClick(ViewGroup root, View view) {
        String url_low_fodmap = getActivity().getResources().getString(R.string.low_fodmap_url);
        openUrl(root, url_low_fodmap);
    }

    /**
     * Pushes a fresh instance with showMore true under its own tag instead of re-inflating this
     * view.
     */
    private void onShowMoreClick(View view) {
        activity.displayFragment(PrepChecklistFragment.newInstance(true), "PrepChecklistFragment-Expanded", true);
    }

    private void onRescheduleClick(View view) {
        activity.displayFragment(new ChallengeScheduleFragment2(), "RescheduleFragment", true);
    }

    /**
     * The challenge was captured when the view was built. An active challenge only shows the
     * in-progress dialog and logs two events; otherwise the tests-remaining count is saved first,
     * then the pre-baseline dialog is shown with this fragment as its target and request code 0.
     */
    private void onStartChallengeClick(Challenge challenge, PrepChecklistFragment fragment, View view) {
        AnalyticsLogger.logEvent("pressed_start_challenge");
        if (activity.isChallengeActive()) {
            AppUtils.showDialog(activity, new ChallengeInProgressDialog());
            AnalyticsLogger.logEvent("Viewed Challenge In Progress Dialog");
            AnalyticsLogger.logEvent("viewed_challenge_in_progress_dialog");
        } else {
            saveTestsRemaining(challenge);
            PreBaselineDialog dialog = new PreBaselineDialog();
            dialog.setTargetFragment(fragment, 0);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }

    public static PrepChecklistFragment newInstance(boolean showMore) {
        PrepChecklistFragment fragment = new PrepChecklistFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_more", showMore);
        fragment.setArguments(args);
        return fragment;
    }

    private void setBreathInProgress() {
        // Only sets the flag to true; nothing here clears it.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("practice breath is in progress", true).apply();
    }

    private void saveTestsRemaining(Challenge challenge) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Food id -11 gives 8 tests, -7 gives 6, and every other id gives 12; for example, id -9
        // stores 12.
        int testsRemaining = challenge.food_id == -11 ? 8 : (
                challenge.food_id == -7 ? 6 : 12);
        preferences.edit().putInt("tests_remaining", testsRemaining).apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showMore = getArguments().getBoolean("show_more");
        }
        // Cached for the handlers; the cast requires a MainActivity host.
        activity = (MainActivity)getActivity();

        BreathTestRepository testStore = new BreathTestRepository(activity);
        long now = System.currentTimeMillis();
        // The window checked below runs from this value, computed by
        // AppUtils.timeOffsetFromNow(-1), up to now.
        long startTime = AppUtils.timeOffsetFromNow(-1);

        // Any of three conditions sets the flag: no scores for this user in that window,
        // AppUtils.shouldPracticeBreath() returning true, or a sponsor name equal to the fixed
        // string.
        if ((testStore.getScoreSeries(activity.getUserId(), startTime, now).size() == 0) || (AppUtils.shouldPracticeBreath()) || (AppUtils.getSponsorName().equals("Northfield Clinic Group"))) {
            setBreathInProgress();
        }

        AppUtils.trackScreen(getContext(), "PrepChecklistFragment");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root;
        // In the detailed layout only the meal link is wired; there is no show-more link here.
        if (showMore) {
            root = (ViewGroup)inflater.inflate(R.layout.fragment_prep_checklist, container, false);
            final ViewGroup rootOnClick = root;
            TextView lowFodMapMealLink = (TextView)root.findViewById(R.id.low_fodmap_meal_link);
            lowFodMapMealLink.setOnClickListener(view -> onLowFodmapLinkClick(rootOnClick, view));
        }
        else {
            root = (ViewGroup)inflater.inflate(R.layout.fragment_prep_checklist_reduced, container, false);

            // Alternate checklist text for certain challenges
            if (activity.getChallenge() != null) {
                // For food ids -12, -11, -10 and -9 the first four lines get alternate text, and
                // the fifth line, its icon, the meal link and the show-more link are hidden.
                if ((activity.getChallenge().food_id == -12) ||
                        (activity.getChallenge().food_id == -11) ||
                        (activity.getChallenge().food_id == -10) ||
                        (activity.getChallenge().food_id == -9)) {
                    TextView prepChecklistReduced1 = (TextView) root.findViewById(R.id.prep_checklist_reduced_1);
                    TextView prepChecklistReduced2 = (TextView) root.findViewById(R.id.prep_checklist_reduced_2);
                    TextView prepChecklistReduced3 = (TextView) root.findViewById(R.id.prep_checklist_reduced_3);
                    TextView prepChecklistReduced4 = (TextView) root.findViewById(R.id.prep_checklist_reduced_4);
                    TextView prepChecklistReduced5 = (TextView) root.findViewById(R.id.prep_checklist_reduced_5);
                    ImageView prepChecklist5 = (ImageView) root.findViewById(R.id.prep_checklist_5);

                    TextView lowFodmapMealLink = (TextView) root.findViewById(R.id.low_fodmap_meal_link);
                    TextView showMoreLink = (TextView) root.findViewById(R.id.prep_checklist_show_more_link);

                    prepChecklistReduced1.setText(R.string.PG_prep_checklist_reduced_1);
                    prepChecklistReduced2.setText(R.string.PG_prep_checklist_reduced_2);
                    prepChecklistReduced3.setText(R.string.PG_prep_checklist_reduced_3);
                    prepChecklistReduced4.setText(R.string.PG_prep_checklist_reduced_4);
                    prepChecklistReduced5.setVisibility(View.GONE);
                    prepChecklist5.setVisibility(View.GONE);

                    lowFodmapMealLink.setVisibility(View.GONE);
                    showMoreLink.setVisibility(View.GONE);
                }
            }
            
            // The listeners are attached even when the links were hidden above; a GONE view
            // receives no taps.
            final ViewGroup rootOnClick = root;
            TextView lowFodMapMealLink = (TextView)root.findViewById(R.id.low_fodmap_meal_link);
            lowFodMapMealLink.setOnClickListener(view -> onLowFodmapReducedLinkClick(rootOnClick, view));
            TextView showMoreLink = (TextView)root.findViewById(R.id.prep_checklist_show_more_link);
            showMoreLink.setOnClickListener(this::onShowMoreClick);
        }
        Button doLaterButton = (Button)root.findViewById(R.id.do_later_button);
        Button doNowButton = (Button)root.findViewById(R.id.do_now_button);
        TextView challengeLabel = (TextView)root.findViewById(R.id.prep_checklist_challenge_label);
        // May be null; the label then keeps the layout's text, as it also does when the challenge
        // has no label.
        Challenge challenge = activity.getChallenge();
        if ((challenge != null) && (challenge.label != null)) {
            challengeLabel.setText(challenge.label);
        }
        if (showMore) {
            AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist_detailed");
        }
        else {
            AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist");
        }

        doLaterButton.setOnClickListener(this::onRescheduleClick);
        // The challenge read above is captured, so later changes to the activity's challenge are
        // not seen by this button.
        doNowButton.setOnClickListener(view -> onStartChallengeClick(challenge, this, view));
        return root;
    }

    /**
     * Parses the string into a Uri and starts an ACTION_VIEW intent for it, leaving the choice of
     * app to the system.
     */
    public void openUrl(View view, String one) {
        Uri u;
        u = Uri.parse(one);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(u);
        startActivity(intent);
    }
}
