/*
 * Shows a one-button alert before a challenge's baseline step and tells the host activity when the
 * user taps OK. The message is chosen by two flags: whether the challenge is custom, and whether a
 * practice breath is in progress. The host supplies the challenge and receives the confirmation
 * through PreBaselineCallback, which is bound in onAttach.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.R;

public class PreBaselineDialog  extends DialogFragment {

    public interface PreBaselineCallback {
        void onPreBaselineConfirmed();
        Challenge getChallenge();
    }

    PreBaselineCallback callback;

    public boolean isPracticeInProgress() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sp.getBoolean("practice breath is in progress", false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement PreBaselineCallback, or this cast throws. onAttach runs
        // before onCreateDialog, so callback is set by the time it is used.
        callback = (PreBaselineCallback)context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Challenge c = callback.getChallenge();
        String message;

        // Two flags select one of four message strings, and the challenge label is lowercased into
        // the string's format slot.
        message = String.format(getString(
                c.isCustom() ? (isPracticeInProgress() ?
                        R.string.pre_baseline_dialog_custom_challenge_with_practice :
                        R.string.pre_baseline_dialog_custom_challenge) :
                (isPracticeInProgress() ? R.string.pre_baseline_dialog_fodmap_challenge_with_practice :
                        R.string.pre_baseline_dialog_fodmap_challenge)
        ), c.label.toLowerCase());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
        .setMessage(message)
        .setNeutralButton(R.string.button_OK,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button confirms; closing the dialog any other way does not call the
                // callback.
                callback.onPreBaselineConfirmed();
            }
        });
        return builder.create();
    }
}
