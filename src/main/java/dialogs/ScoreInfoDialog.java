package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * Explains the breath score and its low, medium and high bands (breath feedback's "more info").
 */
public class ScoreInfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.score_info_dialog_title)
                .setMessage(R.string.score_info_dialog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
