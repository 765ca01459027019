/*
 * Shows a two-button dialog for a challenge passed in through the fragment arguments. The practice
 * button flags a new ClinicalSession as a practice test and opens the breath test. The start
 * button hands the same challenge to StartChallengeFragment.start, so both dialogs begin a
 * challenge the same way.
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

import data.ClinicalSession;

/**
 * Before a first challenge: offers a practice breath reading, or starting the challenge now.
 */
public class PracticeChallengeFragment extends DialogFragment {

    /**
     * The framework needs this empty constructor to recreate the dialog; the challenge then comes
     * back from the saved arguments.
     */
    public PracticeChallengeFragment() {
    }

    /**
     * The challenge is kept in the arguments bundle rather than a field, so it survives that
     * recreation.
     */
    public PracticeChallengeFragment(Challenge challenge) {
        Bundle args = new Bundle();
        args.putParcelable("challenge", challenge);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if no arguments were ever set; a missing entry gives null, which
        // start ignores.
        Challenge challenge = requireArguments().getParcelable("challenge");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clinical_practice_title)
                .setMessage(R.string.clinical_practice_text)
                .setPositiveButton(R.string.clinical_btn_take_practice_test, (dialog, which) -> practice())
                .setNegativeButton(R.string.clinical_btn_start_now,
                        (dialog, which) -> StartChallengeFragment.start(this, challenge))
                .create();
    }

    private void practice() {
        new ClinicalSession().setPracticeTest(true);
        AppUtils.openBreathTest(requireActivity());
    }
}
