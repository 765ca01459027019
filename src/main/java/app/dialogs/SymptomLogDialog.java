/*
 * Shows a dialog about symptom logging with two ways out. The OK button just closes it; the "don't
 * set" link first saves a user preference through AppUtils and then closes it. newInstance adds no
 * arguments.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

import app.ui2.HostActivity;

public class SymptomLogDialog extends DialogFragment {
    private void onOkClick(View view) {
        dismiss();
    }

    private void onDontSetClick(View view) {
        // Throws ClassCastException when the host is not a HostActivity.
        HostActivity hostActivity = (HostActivity) getActivity();
        // The host is passed to AppUtils.saveUserPref together with the arguments 1 and "f".
        AppUtils.saveUserPref(hostActivity, 1,  "f");
        // Dismisses only after the preference call returns.
        dismiss();
    }

    public SymptomLogDialog() {
    }

    public static SymptomLogDialog newInstance() {
        SymptomLogDialog symptomLogDialog = new SymptomLogDialog();
        return symptomLogDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_symptom_log, container, false);
        Button button = view.findViewById(R.id.symptom_log_dialog_ok);
        button.setOnClickListener(view1 -> onOkClick(view1));
        TextView dontSet = view.findViewById(R.id.symptom_log_dont_set);
        dontSet.setOnClickListener(view1 -> onDontSetClick(view1));
        return view;
    }
}
