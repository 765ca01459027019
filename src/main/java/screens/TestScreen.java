/*
 * Asks the user to confirm starting the clinician's requested test. On the positive button it
 * reads the request from the host ClinicalFlowActivity and resolves its challenge from the
 * session. It then registers the challenge with ClinicalManager and opens the breath test, in that
 * order.
 */
package screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.ClinicalFlowActivity;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;
import com.prirovo.healthcare.R;

import clinical.ClinicalManager;

/**
 * Starts the test the clinician asked for: on yes the challenge begins with its baseline breath
 * reading.
 */
public class TestScreen extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clinical_test_screen_title)
                .setMessage(R.string.clinical_test_screen_text)
                .setPositiveButton(R.string.clinical_btn_start_now, (dialog, which) -> startTest())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void startTest() {
        // The host must be a ClinicalFlowActivity, or this cast throws ClassCastException.
        ClinicalFlowActivity flow = (ClinicalFlowActivity) requireActivity();
        ClinicianRequest request = flow.getClinicianRequest();
        Challenge challenge = flow.getSession().getChallenge(request);
        // When the session has no challenge for the request, nothing is started and the dialog
        // simply closes.
        if (challenge == null) {
            return;
        }
        ClinicalManager.INSTANCE.startChallenge(flow, challenge, request);
        AppUtils.openBreathTest(flow);
    }
}
