/*
 * Builds a one-button information dialog from string resources. OK has a null listener, so it only
 * dismisses.
 */
package screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * Shown once before a new clinical user's first reading: charge the breath sensor first.
 */
public class WelcomeScreens extends DialogFragment {

    /**
     * The factory sets no arguments, so the dialog holds no state that could be lost when the
     * framework recreates it.
     */
    public static WelcomeScreens newInstance() {
        return new WelcomeScreens();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clinical_welcome_charge_title)
                .setMessage(R.string.clinical_welcome_charge_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
