package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.R;

import app.ui2.FragmentHost2;
import app.ui2.MixingGuideFragment;

/**
 * After the baseline breath of a food challenge: reminds the user to drink the challenge mixture
 * and offers the mixing guide of the chosen challenge. The host must be a FragmentHost2.
 */
public class MixingGuideDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int foodId = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt("chosen FODMAP challenge", -1);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.mixing_guide_dialog_message, Challenge.getFodmapTitle(foodId)))
                .setPositiveButton(R.string.mixing_guide_dialog_show, (dialog, which) ->
                        ((FragmentHost2) requireActivity()).displayFragment(
                                MixingGuideFragment.newInstance(foodId), "MixingGuideFragment", true))
                .setNegativeButton(R.string.mixing_guide_done, (dialog, which) -> dismiss())
                .create();
    }
}
