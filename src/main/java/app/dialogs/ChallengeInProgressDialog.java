package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * Shown when a challenge is started while another one is still running: the running one must be
 * finished or ended first.
 */
public class ChallengeInProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.challenge_in_progress_title)
                .setMessage(R.string.challenge_in_progress_message)
                .setPositiveButton(R.string.challenge_in_progress_ok, (dialog, which) -> dismiss())
                .create();
    }
}
