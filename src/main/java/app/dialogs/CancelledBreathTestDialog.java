/*
 * Shows a dialog over a BreathActivity after a breath test stops, in one of two modes chosen by
 * the tooShort argument. When the breath was too short, the primary button discards the session
 * and clears the drop flag at once, while the secondary button turns the same dialog into a
 * new-breath prompt. Otherwise a one-minute countdown starts right away and the secondary button
 * powers the sensor off and returns to MainActivity. Whenever the countdown runs, the primary
 * button shows the remaining time and ignores taps. When the countdown expires, that button
 * becomes a retry button that ends the session in one of two ways.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.Locale;

public class CancelledBreathTestDialog extends DialogFragment {

    /**
     * Cast from the host in onCreate, so the dialog must be hosted by a BreathActivity; every
     * button handler calls back into it.
     */
    private BreathActivity activity;
    /**
     * Read from the arguments in onCreate; it picks the texts and button wiring, and whether retry
     * discards or resets the session.
     */
    private boolean tooShort;

    public CancelledBreathTestDialog() {
    }

    /**
     * Stores the flag in the arguments bundle because onCreate reads it back from there, not from
     * a field; the no-arg constructor sets no arguments.
     */
    public CancelledBreathTestDialog(boolean tooShort) {
        Bundle args = new Bundle();
        args.putBoolean("tooShort", tooShort);
        setArguments(args);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Ignores the requested value and always passes false, so back presses and outside taps
        // never close the dialog; only its own buttons do.
        super.setCancelable(false);
    }

    private static void ignoreClick(View view) {}

    private void startCountdown(Button backgroundButton) {
        // Ignore clicks on the button for the duration of the countdown.
        backgroundButton.setOnClickListener(CancelledBreathTestDialog::ignoreClick);
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Truncating division, e.g. 59 400 ms left gives 59 s, shown as 00:59, and 60 000
                // ms gives 01:00.
                int totalSeconds = (int) (millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                // Locale.US keeps the digits ASCII whatever the device locale is.
                String time = String.format(Locale.US,"%02d:%02d", minutes, seconds);
                backgroundButton.setText(time);
            }
            public void onFinish() {
                backgroundButton.setText(R.string.cancel_breath_dialog_btn);
                // Only after the full minute does the button get a real handler; until then its
                // taps are swallowed.
                backgroundButton.setOnClickListener(this::onRetryClicked);
            }
            private void onRetryClicked(View view) {
                // Both paths first turn data display off; too-short sessions are then logged as
                // failed and discarded, other sessions are reset.
                if (tooShort) {
                    app.chart.AnalyticsLogger.logEvent("failed_breath_test");
                    activity.setDisplayData(false);
                    activity.discardSession();
                } else {
                    activity.setDisplayData(false);
                    activity.resetSession();
                }
                dismiss();
            }
        }.start();
    }

    private void setupCancelButton(TextView overlayButton) {
        overlayButton.setText("Cancel");
        overlayButton.setOnClickListener(this::onCancelClicked);
    }

    private void onTryAgainClicked(View view) {
        // The session is discarded and the drop flag reset right away, with no countdown in this
        // path.
        app.chart.AnalyticsLogger.logEvent("suspected_failed_breath_test");
        dismiss();
        activity.discardSession();
        activity.resetDropFlag();
    }
    private void showNewBreathPrompt(TextView titleTv, TextView bodyTv, Button backgroundButton, TextView overlayButton, View view) {
        titleTv.setText(R.string.dialog_new_breath_title);
        bodyTv.setText(R.string.dialog_new_breath_subtitle);
        // Clears the activity's countdown flag, whereas the other path in onCreateView sets it to
        // true.
        activity.setCountdownActive(false);
        startCountdown(backgroundButton);
        // Replaces the secondary button's previous handler, which opened this prompt, with one
        // that powers the sensor off and leaves.
        setupCancelButton(overlayButton);
    }
    private void onPowerOffClicked(View view) {
        // dismissAllowingStateLoss does not throw if the activity has already saved its state.
        // MainActivity is then started and a power-off is attempted, and a failed attempt is only
        // logged.
        dismissAllowingStateLoss();
        startActivity(new Intent(activity, MainActivity.class));
        if (!activity.powerOffSensor(4)) {
            Log.e("FM", "☻☻☻ Attempt to turn off device after challenge failed!");
        }
    }
    /**
     * Same steps as onPowerOffClicked; this is the handler that the new-breath prompt installs.
     */
    private void onCancelClicked(View view) {
        dismissAllowingStateLoss();
        startActivity(new Intent(activity, MainActivity.class));
        if (!activity.powerOffSensor(4)) {
            Log.e("FM", "☻☻☻ Attempt to turn off device after challenge failed!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BreathActivity)getActivity();
        // Throws if no arguments were set, as happens when the no-arg constructor is used on its
        // own.
        tooShort = getArguments().getBoolean("tooShort");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_cancelled_breath_test, container, false);
        TextView titleTv = v.findViewById(R.id.cancel_breath_dialog_title);
        TextView bodyTv = v.findViewById(R.id.cancel_breath_dialog_body);

        // Use the too-short texts if the breath was too short.
        if (tooShort) {
            titleTv.setText(R.string.dialog_breath_too_short_title);
            bodyTv.setText(R.string.dialog_breath_too_short);
        }

        Button backgroundButton = v.findViewById(R.id.primary_button);
        TextView overlayButton = v.findViewById(R.id.secondary_button);

        // Too short: the primary button discards at once and the secondary one opens the countdown
        // prompt in place. Otherwise the countdown starts immediately and the activity's countdown
        // flag is raised.
        if (tooShort) {
            backgroundButton.setOnClickListener(this::onTryAgainClicked);
            // The lambda captures the views found above so the prompt can rewrite them without
            // another lookup.
            overlayButton.setOnClickListener((view -> showNewBreathPrompt(titleTv, bodyTv, backgroundButton, overlayButton,
                    view)));

        } else {
            startCountdown(backgroundButton);
            activity.setCountdownActive(true);
            overlayButton.setText(R.string.cancel);
            overlayButton.setOnClickListener(this::onPowerOffClicked);
        }

        return v;
    }
}
