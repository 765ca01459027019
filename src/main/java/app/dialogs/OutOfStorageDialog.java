/*
 * Shows a one-button alert built from a storage message; pressing OK starts BreathActivity, and
 * the alert closes itself on that press, as AlertDialog buttons do.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.R;

public class OutOfStorageDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create the dialog.
        String message = getString(R.string.dialog_out_of_storage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getContext() is read when OK is pressed, so the fragment must still be
                        // attached at that moment.
                        Intent intent = new Intent(getContext(), BreathActivity.class);
                        getContext().startActivity(intent);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
