package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.QuestionnaireActivity;
import com.prirovo.healthcare.R;

import app.data.PlanDataStore;

/**
 * Asks before restarting the user's plan. "Yes" (the negative button, as on the plan tab) marks the current plan
 * completed and opens the questionnaire at its plan question; "no" only closes.
 */
public class RestartPlanDialog extends DialogFragment {

    private PlanDataStore store;

    public static RestartPlanDialog newInstance(PlanDataStore store) {
        RestartPlanDialog dialog = new RestartPlanDialog();
        dialog.store = store;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sixWDP_restart_plan_title)
                .setMessage(getString(R.string.sixWDP_restart_plan_body))
                .setPositiveButton(R.string.sixWDP_restart_plan_no, (dialog, which) -> dialog.cancel())
                .setNegativeButton(R.string.sixWDP_restart_plan_yes, (dialog, which) -> restartPlan())
                .create();
    }

    private void restartPlan() {
        store.resetPlan();
        Intent intent = new Intent(requireActivity().getApplicationContext(), QuestionnaireActivity.class);
        intent.putExtra("just logged in", true);
        intent.putExtra("current page", 14);
        startActivity(intent);
    }
}
