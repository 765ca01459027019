package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.data.PlanDataStore;

/**
 * Asks before ending the user's plan. "Yes" (the negative button, as on the plan tab) marks the plan completed and
 * returns to the home screen; "no" only closes.
 */
public class EndPlanDialog extends DialogFragment {

    private PlanDataStore store;

    public static EndPlanDialog newInstance(PlanDataStore store) {
        EndPlanDialog dialog = new EndPlanDialog();
        dialog.store = store;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sixWDP_end_plan_title)
                .setMessage(getString(R.string.sixWDP_end_plan_body))
                .setPositiveButton(R.string.sixWDP_end_plan_no, (dialog, which) -> dialog.cancel())
                .setNegativeButton(R.string.sixWDP_end_plan_yes, (dialog, which) -> endPlan())
                .create();
    }

    private void endPlan() {
        store.resetPlan();
        ((MainActivity) requireActivity()).returnToHome();
    }
}
