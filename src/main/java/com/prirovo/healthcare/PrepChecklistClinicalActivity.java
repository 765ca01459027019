/*
 * Shows the preparation checklist before a challenge starts. onCreate loads the current clinician
 * request, finds its active challenge, fills and styles five checklist lines, and takes the title
 * from the challenge label. In patient mode with an active challenge, the list shrinks to four
 * reduced lines and the more-info link is hidden. The start button opens either a practice dialog
 * or a start dialog for the challenge, chosen by a feature flag; the other handlers swap a
 * fragment into the clinical frame, and back always returns to ClinicalFlowActivity.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;


import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;

import data.ClinicianRepository;
import data.ClinicianRequestSource;

import dialogs.PracticeChallengeFragment;
import dialogs.StartChallengeFragment;

import features.FeatureFlags;

import app.ui2.ChallengeScheduleFragment2;
import app.ui2.PrepChecklistFragment;

public class PrepChecklistClinicalActivity extends AppCompatActivity {

    /**
     * Static and reassigned on every onCreate, so it holds the repository of the most recently
     * created instance.
     */
    public static ClinicianRepository clinicianRepo;
    ClinicianRequest clinicianRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_prep_checklist);
        AppUtils.trackScreen(getApplicationContext(), "PrepChecklistFragment");
        clinicianRepo = new ClinicianRepository();

        // UI components from the layout
        LinearLayout backArrowContainer = (LinearLayout) findViewById(R.id.back_arrow_container);
        TextView checklistOne = (TextView) findViewById(R.id.prep_checklist_one_info);
        TextView checklistTwo = (TextView) findViewById(R.id.prep_checklist_two_info);
        TextView checklistThree = (TextView) findViewById(R.id.prep_checklist_three_info);
        TextView checklistFour = (TextView) findViewById(R.id.prep_checklist_four_info);
        TextView checklistFive = (TextView) findViewById(R.id.prep_checklist_five_info);
        TextView moreInfoLink = (TextView) findViewById(R.id.more_info_link);
        Button doLaterButton = (Button) findViewById(R.id.do_later_button);
        Button doNowButton = (Button) findViewById(R.id.do_now_button);
        TextView challengeTitle = (TextView) findViewById(R.id.fragment_prep_title);
        // The back arrow and the do-later button from the shared layout are hidden here, which
        // leaves do-now as the only visible button.
        backArrowContainer.setVisibility(View.GONE);
        doLaterButton.setVisibility(View.GONE);

        SpannableString content = new SpannableString(moreInfoLink.getText());
        content.setSpan(new UnderlineSpan(), 0, moreInfoLink.getText().length(), 33);
        moreInfoLink.setText(content);

        clinicianRequest = clinicianRepo.fetchRequest(new ClinicianRequestSource());

        // May be null when no challenge matches the request; every click handler below receives it
        // unchanged.
        final Challenge activeChallenge = clinicianRepo.findChallenge(clinicianRequest);

        // Runs before the bullet loop, so the reduced texts also get bullets.
        if (activeChallenge != null && AppUtils.isPatientMode()) {

            checklistOne.setText(R.string.PG_prep_checklist_reduced_1);
            checklistTwo.setText(R.string.PG_prep_checklist_reduced_2);
            checklistThree.setText(R.string.PG_prep_checklist_reduced_3);
            checklistFour.setText(R.string.PG_prep_checklist_reduced_4);
            checklistFive.setVisibility(View.GONE);
            moreInfoLink.setVisibility(View.GONE);

        }
        // Each line, whether hidden or not, is wrapped in a BulletSpan with a 20 px gap between
        // bullet and text. Building the SpannableString from getText keeps any text set above.
        TextView [] points = {checklistOne, checklistTwo, checklistThree, checklistFour, checklistFive};
        for(TextView p : points) {
            SpannableString sb = new SpannableString(p.getText());
            final BulletSpan span = new BulletSpan(20);
            sb.setSpan(span, 0, p.getText().length(), 33);

            p.setText(sb);
        }


        moreInfoLink.setOnClickListener(v -> {
            onMoreInfoClicked(activeChallenge, v);
        });

        // Without an active challenge, or with a challenge that has no label, the title keeps the
        // layout's text.
        if (activeChallenge != null && activeChallenge.label != null) {
            String chName = activeChallenge.label;
            challengeTitle.setText(chName);
        }
        // Logged on every creation, whether or not a challenge was found.
        AnalyticsLogger.logEvent("viewed_fodmap_prep_checklist");

        doLaterButton.setOnClickListener(v -> {
            onDoLaterClicked(activeChallenge, v);

        });
        doNowButton.setOnClickListener(v -> {
            onStartChallengeClicked(activeChallenge, v);
        });
    }

    public void displayFragment(Fragment frag, String tag, boolean addToBackStack) {
        replaceFragment(frag, tag, addToBackStack, 0, 0);
    }

    /**
     * Same logic as the settings screen. It does nothing once the state is saved; otherwise it
     * queues a pop to the "root fragment" entry, replaces the clinical frame, then removes any
     * fragment tagged "dialog".
     */
    public void replaceFragment(Fragment frag, String tag, boolean addToBackStack, int enter, int exit) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        fm.popBackStack("root fragment", 0);

        FragmentTransaction tx = fm.beginTransaction()
            .setCustomAnimations(enter, exit)
            .replace(R.id.clinical_frame, frag, tag);

        if (addToBackStack) {
            tx.addToBackStack("root fragment");
        }
        tx.commit();

        Fragment dialog = fm.findFragmentByTag("dialog");
        if (dialog != null) {
            FragmentTransaction txx = fm.beginTransaction();
            txx.remove(dialog);
            txx.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so fragments added by displayFragment are not popped. It opens
        // ClinicalFlowActivity and finishes this activity instead.
        Intent myIntent;
        myIntent = new Intent(this, ClinicalFlowActivity.class);
        startActivity(myIntent);
        finish();
    }

    private void onDoLaterClicked(Challenge ch, View v) {
        displayFragment(new ChallengeScheduleFragment2(), "RescheduleFragment", true);
    }

    private void onStartChallengeClicked(Challenge ch, View v) {
        AnalyticsLogger.logEvent("pressed_start_challenge");
        // The feature flag picks the practice dialog over the regular start dialog; both receive
        // the same challenge, which may be null.
        if (FeatureFlags.instance.isPracticeEnabled()) {
            AppUtils.showDialog(this, new PracticeChallengeFragment(ch));
        }
        else {
            AppUtils.showDialog(this, new StartChallengeFragment(ch));
        }
    }

    private void onMoreInfoClicked(Challenge activeChallenge, View v) {
        // Shows the checklist fragment built with newInstance(true) under the tag
        // "PrepChecklistFragment-Expanded".
        displayFragment(PrepChecklistFragment.newInstance(true), "PrepChecklistFragment-Expanded", true);
    }

}
