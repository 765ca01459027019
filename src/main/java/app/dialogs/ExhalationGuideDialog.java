/*
 * Shows an exhalation guide with a Done button and a question-mark icon. Tapping the icon hides
 * the guide text, reveals a second text and swaps in an extra title. Each newly created view
 * starts in the guide state, and onResume sizes the window to 90% of the screen width and anchors
 * it to the bottom.
 */
package app.dialogs;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.R;

/**
 * Dialog view presenting user with a guide to breath exhalation during a test.
 */

public class ExhalationGuideDialog extends DialogFragment {

    /**
     * A one-way switch: nothing restores the guide text, so repeated taps just reapply the same
     * state.
     */
    private void showExtraTitle(RelativeLayout exhalationTextLayout, TextView questionMarkTextView, TextView titleTextView,
                                View view) {
        exhalationTextLayout.setVisibility(View.GONE);
        questionMarkTextView.setVisibility(View.VISIBLE);

        titleTextView.setText(getResources().getString(R.string.exhalation_guide_extra_title));
    }

    private void onDoneClicked(View view) { dismiss(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_exhalation_guide, container, false);

        RelativeLayout exhalationTextLayout = (RelativeLayout) v.findViewById(R.id.exhalation_text);
        // Visibility is set explicitly so each new view starts with the guide shown and the extra
        // text hidden, whatever the layout declares.
        exhalationTextLayout.setVisibility(View.VISIBLE);
        TextView questionMarkTextView = (TextView) v.findViewById(R.id.exhalation_question_text);
        questionMarkTextView.setVisibility(View.GONE);

        TextView titleTextView = v.findViewById(R.id.exhalation_guide_title);
        Button doneButton = v.findViewById(R.id.exhalation_guide_button);
        ImageView questionMark = v.findViewById(R.id.question_mark);

        questionMark.setOnClickListener((view -> showExtraTitle(exhalationTextLayout, questionMarkTextView, titleTextView,
                view)));
        doneButton.setOnClickListener(this::onDoneClicked);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Size the dialog to 90% of the screen width.
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        // e.g. a 1080 px wide screen gives 972.0, cast down to 972 px; the height follows the
        // content.
        double newWidth = width * 0.9;
        window.setLayout((int)newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Runs on every resume, so the size and bottom gravity are applied again whenever the
        // dialog comes back.
        window.setGravity(Gravity.BOTTOM);
    }

}
