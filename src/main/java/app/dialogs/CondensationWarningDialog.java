/*
 * Shows a no-title dialog carrying one of three warnings picked by a WarningType. It fills the
 * title and an HTML body from string resources, logs an analytics event naming the variant shown,
 * and closes on the OK button. newInstance stores the type both in a field and in the fragment
 * arguments. onCreateView reads the arguments back, so whenever they are present, the argument
 * copy decides the content.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

public class CondensationWarningDialog extends DialogFragment {
    private static final String ARG_WARNING_TYPE = "warning_type";
    /**
     * Default used when the fragment has no arguments, which leads to the default branch of the
     * switch.
     */
    private WarningType warningType = WarningType.warning;

    private void onOkClick(View view) {
        dismiss();
    }

    public CondensationWarningDialog() {
    }

    public static CondensationWarningDialog newInstance(WarningType warningType) {
        CondensationWarningDialog condensationWarningDialog = new CondensationWarningDialog();
        // The type is also held in arguments, so a fragment recreated by the system keeps it.
        condensationWarningDialog.warningType = warningType;
        Bundle args = new Bundle();
        // Stored by enum constant name so that onCreateView can rebuild it with
        // WarningType.valueOf.
        args.putString(ARG_WARNING_TYPE, warningType.name());
        condensationWarningDialog.setArguments(args);
        return condensationWarningDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so this call has
        // to run here, before the fragment view is attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_condensation_warning, container, false);
        TextView title = view.findViewById(R.id.condensation_title);
        Button button = view.findViewById(R.id.condensation_button_ok);
        String text = "";
        TextView dialogText = view.findViewById(R.id.condensation_dialog_text);
        Bundle args = getArguments();
        if (args != null && args.getString(ARG_WARNING_TYPE) != null) {
            // valueOf throws IllegalArgumentException unless the stored string exactly matches a
            // constant name, case included.
            warningType = WarningType.valueOf(args.getString(ARG_WARNING_TYPE));
        }

        switch (warningType) {
            case stop:
                title.setText(R.string.stop_dialog_title);
                text = getResources().getString(R.string.stop_dialog_text);
                AnalyticsLogger.logEvent("viewed_condensation_stop");
                break;
            case storage:
                title.setText(R.string.storage_dialog_title);
                text = String.format(getString(R.string.storage_dialog_text));
                AnalyticsLogger.logEvent("viewed_storage_instruction");
                break;
            // Covers WarningType.warning, the only constant without its own case.
            default:
                title.setText(R.string.condensation_dialog_title);
                text = getResources().getString(R.string.condensation_dialog_text);
                AnalyticsLogger.logEvent("viewed_condensation_warning");
        }
        // The body string is parsed as HTML, so markup in these resources is rendered rather than
        // shown as literal text.
        dialogText.setText(Html.fromHtml(text));
        button.setOnClickListener(view1 -> onOkClick(view1));
        return view;
    }

    public enum WarningType {warning, stop, storage}
}
