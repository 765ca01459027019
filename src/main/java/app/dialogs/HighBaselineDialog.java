/*
 * Offers two choices from inside BreathActivity, which onAttach requires as the host. Continue
 * shows a non-cancelable ExhalationEndDialog and closes this one. Reschedule cancels the challenge
 * notification, looks up the active challenge and its scheduled entry, ends the challenge, and
 * opens MainActivity on the reschedule screen with what it found. The display of the dialog and
 * each choice are logged to analytics.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.notification.ScheduledNotification;
import app.chart.AnalyticsLogger;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ScheduledChallenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.ChallengeStore;
import app.data.ScheduledChallengeStore;

public class HighBaselineDialog extends DialogFragment {

    private void onContinueClick(View view) {
        AnalyticsLogger.logEvent("high_baseline_reschedule_continue");
        DialogFragment dialog = new ExhalationEndDialog();
        // Made non-cancelable, so back presses and outside touches cannot close the follow-up
        // dialog.
        dialog.setCancelable(false);
        AppUtils.showDialog(breathActivity, dialog);
        dismiss();
    }

    private BreathActivity breathActivity;

    private void onRescheduleClick(View view) {
        AnalyticsLogger.logEvent("high_baseline_reschedule_reschedule");
        // Cancelled before the lookup below, so this happens even when no active challenge is
        // found.
        ScheduledNotification.cancel(breathActivity, AppUtils.getChallengeNotificationId(breathActivity));
        Challenge challenge = null;
        // Stays -1 unless the active id, its challenge and that challenge's scheduled entry are
        // all found. Otherwise it takes the entry's notification_id.
        int challenge_id = -1;

        // -1 means there is no active challenge; challenge then stays null and is sent as a null
        // extra.
        long challenge_fk = AppUtils.getActiveChallengeId(breathActivity);
        if (challenge_fk!=-1) {
            ChallengeStore challengeStore = new ChallengeStore(breathActivity);
            challenge = challengeStore.findChallenge(challenge_fk);
            if (challenge!=null) {
                ScheduledChallengeStore scheduledChallengeStore = new ScheduledChallengeStore(breathActivity.getApplicationContext(),breathActivity.getUserId());
                ScheduledChallenge scheduledChallenge = scheduledChallengeStore.findByFoodId(challenge.food_id);
                if (scheduledChallenge!=null) {
                    challenge_id = scheduledChallenge.notification_id;
                }
            }
        }
        // Runs after the lookup that reads the active challenge id, so the lookup still sees it.
        AppUtils.endActiveChallenge(breathActivity);
        Intent intent = new Intent(breathActivity, MainActivity.class);
        intent.putExtra("frag to load","RescheduleFragment");
        intent.putExtra("Previous destination","BreathActivity");
        intent.putExtra("frag day offset",0);
        // putExtra accepts Challenge only because it is Serializable or Parcelable; the receiving
        // screen must handle the null case.
        intent.putExtra("active_challenge",challenge);
        intent.putExtra("active_challenge_id", challenge_id);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with ClassCastException under any other activity; both click handlers depend on
        // this field.
        breathActivity = (BreathActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_high_baseline_score,container,false);
        Button continueButton = view.findViewById(R.id.high_baseline_btn_continue);
        Button rescheduleButton = view.findViewById(R.id.high_baseline_btn_reschedule);
        AnalyticsLogger.logEvent("high_baseline_reschedule_shown");
        continueButton.setOnClickListener(view13 -> onContinueClick(view13));
        rescheduleButton.setOnClickListener(view12 -> onRescheduleClick(view12));
        return view;
    }
}
