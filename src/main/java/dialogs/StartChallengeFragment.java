/*
 * Confirms a clinical challenge carried in the fragment arguments. On the positive button it
 * starts the challenge through ClinicalManager and then opens the breath test; cancel only closes.
 * The static start is shared with PracticeChallengeFragment, so a challenge is begun by the same
 * steps from either dialog.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.R;

import clinical.ClinicalManager;
import data.ClinicianRepository;
import data.ClinicianRequestSource;

/**
 * Confirms the start of a clinical challenge; on yes it begins with its baseline breath reading.
 */
public class StartChallengeFragment extends DialogFragment {

    public StartChallengeFragment() {
    }

    /**
     * Stored under "challenge", the key onCreateDialog reads back, so the challenge outlives
     * recreation through the empty constructor.
     */
    public StartChallengeFragment(Challenge challenge) {
        Bundle args = new Bundle();
        args.putParcelable("challenge", challenge);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Challenge challenge = requireArguments().getParcelable("challenge");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clinical_test_screen_title)
                .setMessage(R.string.clinical_test_screen_text)
                .setPositiveButton(R.string.clinical_btn_start_now, (dialog, which) -> start(challenge))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A null challenge returns before anything starts, so no breath test is opened. Otherwise
     * ClinicalManager gets the dialog's activity, the challenge and the result of
     * ClinicianRepository.fetchRequest before the breath test opens.
     */
    static void start(DialogFragment dialog, Challenge challenge) {
        if (challenge == null) {
            return;
        }
        ClinicalManager.INSTANCE.startChallenge(dialog.requireActivity(), challenge,
                new ClinicianRepository().fetchRequest(new ClinicianRequestSource()));
        AppUtils.openBreathTest(dialog.requireActivity());
    }

    /**
     * Lets the button lambda reach the shared static start with this dialog.
     */
    private void start(Challenge challenge) {
        start(this, challenge);
    }
}
