/*
 * Builds the terms dialog through the static create, which gives the callback straight to the
 * fragment and records the type's name in its arguments. Accept and decline both go through
 * answer, which forwards the choice only when a callback is set.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * The terms of use a user accepts or declines before an account is made (SignupActivity). The
 * callback hears true for accept and false for decline.
 */
public class TermsDialogs {

    public enum TermsType {NEW_CUSTOMERS}

    public interface TermsCallback {
        void onResult(Boolean accepted);
    }

    /**
     * The callback is held in a field, not in the arguments bundle, so it is gone if the framework
     * recreates the dialog; answer then reports nothing.
     */
    public static DialogFragment create(TermsCallback callback, TermsType type) {
        TermsDialog dialog = new TermsDialog();
        dialog.callback = callback;
        Bundle args = new Bundle();
        args.putString("terms type", type.name());
        dialog.setArguments(args);
        return dialog;
    }

    public static class TermsDialog extends DialogFragment {

        private TermsCallback callback;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.terms_dialog_title)
                    .setMessage(R.string.terms_dialog_message)
                    .setPositiveButton(R.string.terms_dialog_accept, (dialog, which) -> answer(true))
                    .setNegativeButton(R.string.terms_dialog_decline, (dialog, which) -> answer(false))
                    .create();
        }

        /**
         * The null check covers a dialog shown without a callback.
         */
        private void answer(boolean accepted) {
            if (callback != null) {
                callback.onResult(accepted);
            }
        }
    }
}
