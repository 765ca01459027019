/*
 * Asks for a title and a description for a test session. When the button is tapped, it passes both
 * to the host BreathActivity's saveTestLabel and closes. The fields are read only at click time,
 * so empty text is passed through unchanged.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.R;

public class TestSessionDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before the layout is inflated, because window features
        // must be set before the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_test_session, container, false);

        Button testSessionDialogButton = (Button) rootView.findViewById(R.id.test_session_dialog_button);

        testSessionDialogButton.setOnClickListener(v -> {

            EditText title_edittext = (EditText) rootView.findViewById(R.id.test_session_title);
            EditText description_edittext = (EditText) rootView.findViewById(R.id.test_session_description);

            String title = title_edittext.getText().toString();
            String description = description_edittext.getText().toString();

            // The cast requires the host activity to be a BreathActivity; any other host fails
            // when the button is tapped.
            BreathActivity breathActivity = (BreathActivity) getActivity();
            breathActivity.saveTestLabel(title, description);

            getDialog().dismiss();
        });

        return rootView;
    }
}
