/*
 * Shows a two-item list dialog during a clinical challenge. The first item hands the stop decision
 * to the host ChallengeClinicalActivity's promptStopChallenge. The second opens
 * ClinicalHelpActivity, and cancel only dismisses.
 */
package screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.ChallengeClinicalActivity;
import com.prirovo.healthcare.ClinicalHelpActivity;
import com.prirovo.healthcare.R;

/**
 * The options of a running clinical challenge: stop it, or open the help screen.
 */
public class ChallengeOptionsFragment extends DialogFragment {

    public static ChallengeOptionsFragment newInstance() {
        return new ChallengeOptionsFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] options = {getString(R.string.clinical_options_stop), getString(R.string.clinical_options_help)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clinical_options_title)
                .setItems(options, (dialog, which) -> {
                    // which is the tapped item's index in options, so 0 means stop. The host
                    // activity must be a ChallengeClinicalActivity, or the cast throws
                    // ClassCastException.
                    if (which == 0) {
                        ((ChallengeClinicalActivity) requireActivity()).promptStopChallenge();
                    } else {
                        startActivity(new Intent(requireActivity(), ClinicalHelpActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
