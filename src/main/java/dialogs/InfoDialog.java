package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * Explains what the breath hydrogen the sensor measures is (breath feedback's "what is hydrogen").
 */
public class InfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.info_dialog_hydrogen_title)
                .setMessage(R.string.info_dialog_hydrogen_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
