/*
 * Shows a fixed example layout as a dialog whose single button closes it.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

public class ExampleDialog extends DialogFragment {

    private Button okButton;

    private void onButtonClick(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is not attached to container here; the fragment attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.dialog_log_meal_6wp_example, container, false);

        okButton = v.findViewById(R.id.button);
        // The button only dismisses the dialog; nothing is passed back to the caller.
        okButton.setOnClickListener((View view) -> {
            onButtonClick(view);
        });

        return v;
    }
}
