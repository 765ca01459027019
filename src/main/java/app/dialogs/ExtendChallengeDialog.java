/*
 * Asks the user whether to keep an active challenge running or to stop it, with wording based on
 * how long it has run. The elapsed time travels through the fragment arguments into onCreate, and
 * onCreateView picks the message from it. Above four hours it offers another hour; above five
 * hours it only allows leaving. Every button reports to the optional ExtendChallengeListener, and
 * the leave paths also end the active challenge through AppUtils, using the host activity captured
 * in onCreateView.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

import app.ui2.FragmentHost;
import app.ui2.HostActivity;

public class ExtendChallengeDialog extends DialogFragment {
    long elapsedMillis = 0L;
    /**
     * 1000*60*60*4 is 14,400,000 ms and the five-hour value is 18,000,000 ms. Both products are
     * computed in int and fit well below Integer.MAX_VALUE.
     */
    private static long fourHoursMillis = 1000*60*60*4;
    private static long fiveHoursMillis = 1000*60*60*5;
    private ExtendChallengeListener listener;
    private HostActivity host;

    /**
     * Continuing only notifies the listener; the challenge stays active.
     */
    private void onConfirmClick(View view) {
        if (listener!=null) {
            listener.onContinue();
        }
        dismiss();
    }

    private void onCancelClick(View view) {
        if (listener!=null) {
            listener.onCancel();
        }
        // Here the listener hears onCancel before the challenge is ended, the reverse of the order
        // in onOkClick.
        AppUtils.endActiveChallenge(host);
        dismiss();
    }

    /**
     * Ends the active challenge, then notifies the listener if one was set through setListener.
     */
    private void onOkClick(View view) {
        AppUtils.endActiveChallenge(host);
        if (listener!=null) {
            this.listener.onCancel();
        }
        dismiss();
    }

    public static ExtendChallengeDialog newInstance(long time_elapsed) {
        ExtendChallengeDialog challengeExtendDialogFragment = new ExtendChallengeDialog();

        Bundle args = new Bundle();
        args.putLong("time elapsed", time_elapsed);
        challengeExtendDialogFragment.setArguments(args);

        return challengeExtendDialogFragment;
    }

    public void setListener(ExtendChallengeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            // A missing key reads as 0, which matches neither threshold, so the layout's own text
            // and both buttons remain.
            elapsedMillis = getArguments().getLong("time elapsed");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_extend_challenge,container,false);
        host = (FragmentHost) getActivity();
        Button okButton = view.findViewById(R.id.confirm_extend_button);
        TextView text = view.findViewById(R.id.extend_text);
        TextView cancelButton = view.findViewById(R.id.cancel_extend);
        okButton.setOnClickListener(view2 -> onConfirmClick(view2));
        cancelButton.setOnClickListener(view2 -> onCancelClick(view2));

        // Both tests are strict, so exactly 14,400,000 ms still shows the layout's default text.
        if (elapsedMillis>fourHoursMillis) {
            text.setText("You still have not had a rise in fermentation. Continue for a hour?");
            okButton.setText("Continue");
        }

        // Runs after the four-hour check, so past five hours its text and button label replace the
        // ones just set. At exactly 18,000,000 ms only the four-hour wording applies.
        if (elapsedMillis>fiveHoursMillis) {
            text.setText("No rise detected after five hours. We will now exit the test.");
            okButton.setText("OK");
            cancelButton.setVisibility(View.GONE);
            // Replaces the continue listener set above, so the single visible button now ends the
            // challenge instead of extending it.
            okButton.setOnClickListener(view1 -> onOkClick(view1));
        }
        return view;
    }

    public interface ExtendChallengeListener {
        void onContinue();
        void onCancel();
    }
}
