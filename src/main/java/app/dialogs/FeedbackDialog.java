/*
 * Collects a 1 to 5 star rating and free-text feedback, and passes them as a UserReview to a
 * listener once the dialog closes. Five checkboxes act as stars. Each box is tagged with its
 * 1-based position, and tapping one sets rating to that number and checks every box up to it. If
 * rating is set before the view is built, the star row is hidden and sending is enabled at once;
 * otherwise sending waits for a star tap.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.DataTypes.UserReview;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDialog extends DialogFragment {

    /**
     * Order matters here: a box's position in this array sets its tag and therefore the rating it
     * gives, 1 for the first through 5 for the last.
     */
    final int[] ratingCheckboxIds = {
            R.id.cb_rating_1,
            R.id.cb_rating_2,
            R.id.cb_rating_3,
            R.id.cb_rating_4,
            R.id.cb_rating_5};


    /**
     * -1 means no rating yet. Because the field is public, a caller can preset it, which hides the
     * star row and enables the send button straight away.
     */
    public int rating = -1;
    private OnReviewSubmitListener listener = null;

    public void setListener(OnReviewSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_feedback, container, false);

        Button sendFeedback = (Button) rootView.findViewById(R.id.btn_send_feedback);
        EditText feedback = (EditText) rootView.findViewById(R.id.et_feedback);

        LinearLayout rating_star_container = rootView.findViewById(R.id.rating_star_container);

    	rating_star_container.setVisibility(rating == -1 ? View.VISIBLE : View.GONE);

        List<CheckBox> checkBoxes = new ArrayList<>();
        CompoundButton.OnCheckedChangeListener ratingCheckedListener =
                (buttonView, isChecked) -> {
                    // Skips changes that were not caused by a press, such as the setChecked calls
                    // in the loop below, so those calls cannot re-enter this listener and
                    // overwrite the rating.
                    if(!buttonView.isPressed())
                        return;
                    rating = (int) buttonView.getTag();
                    for (int i = 0; i < ratingCheckboxIds.length; i++) {
                        // Checks every box whose index is below the rating. For example, tapping
                        // the third star (tag 3) checks indices 0, 1 and 2 and unchecks 3 and 4.
                        checkBoxes.get(i).setChecked(i<rating);
                    }
                    sendFeedback.setEnabled(true);
                };
        for (int id: ratingCheckboxIds) {
            CheckBox checkBox = (CheckBox) rootView.findViewById(id);
            checkBoxes.add(checkBox);
            checkBox.setOnCheckedChangeListener(ratingCheckedListener);
            // The tag is set after the add, so size() gives 1 for the first box and 5 for the
            // last, matching the rating each star stands for.
            checkBox.setTag(checkBoxes.size());
        }

        sendFeedback.setEnabled(rating != -1);
        sendFeedback.setOnClickListener(
                view -> {
                    // The dialog is dismissed before the review is built. With no listener set,
                    // the typed feedback is simply discarded.
                    dismiss();
                    if (listener != null) {
                        // The review is stamped with the current time and uses the current rating,
                        // which may have been preset rather than tapped.
                        UserReview review = new UserReview(System.currentTimeMillis(), rating, feedback.getText().toString());
                        listener.submit(review);
                    }
                });

        rootView.findViewById(R.id.dismiss).setOnClickListener(
                view -> dismiss()
        );

        return rootView;
    }

    /**
     * Interface to send in the hosting fragment to listen to the submit button clicks and get the review
     */
    public interface OnReviewSubmitListener
    {
        public void submit(UserReview userReview);
    }
}
