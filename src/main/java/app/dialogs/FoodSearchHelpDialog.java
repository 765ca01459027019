/*
 * Builds the food search help dialog, styling its texts by finding key words inside full resource
 * strings and wrapping them in bold, bold-italic or underline spans. Tapping the link text closes
 * this dialog and any dialog tagged FoodDetailDialog, then asks the host activity to show a FODMAP
 * guide fragment. The Done button closes the dialog and logs a message. An analytics event is
 * logged each time the view is created.
 */
package app.dialogs;

import app.chart.AnalyticsLogger;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui2.FodmapGuideFragment;
import app.ui2.FragmentHost2;

import com.prirovo.healthcare.R;

/**
 * Help dialog for the food search screen.
 */
public class FoodSearchHelpDialog extends DialogFragment {
    /**
     * Looks the detail dialog up by tag in the activity's fragment manager; if none is found,
     * nothing happens.
     */
    private void dismissFoodDetailDialog() {
        DialogFragment foodDetailDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("FoodDetailDialog");
        if (foodDetailDialog != null) {
            foodDetailDialog.dismiss();
        }
    }

    private void onFodmapLinkClicked(View view) {
        dismiss();
        dismissFoodDetailDialog();
        // The host activity must implement FragmentHost2, or this cast throws ClassCastException.
        FragmentHost2 hostActivity = ((FragmentHost2) getActivity());
        hostActivity.displayFragment(FodmapGuideFragment.newInstance("FoodSearchActivity"),
                "FodmapGuideFragment", true);
    }

    private void onDoneClicked(View view) {
        dismiss();
        AnalyticsLogger.log("Pressed Done Button In Food Search Help");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hide dialog title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate dialog view.
        View foodSearchHelpView = inflater.inflate(R.layout.dialog_food_search_help, container, false);

        // Get component views.
        TextView fodmapLinkTv = foodSearchHelpView.findViewById(R.id.food_search_help_what_are_fodmaps_link);
        TextView considerations1Tv = foodSearchHelpView.findViewById(R.id.food_search_help_considerations1);
        TextView considerations2Tv = foodSearchHelpView.findViewById(R.id.food_search_help_considerations_2);
        TextView considerations3Tv = foodSearchHelpView.findViewById(R.id.food_search_help_considerations_3);
        Button doneBtn = foodSearchHelpView.findViewById(R.id.food_search_help_done_button);

        // Get Strings.
        Resources res = getResources();
        String fodmapLinkString = res.getString(R.string.food_search_help_what_are_fodmaps);
        String considerations1String = res.getString(R.string.food_search_help_considerations_1);
        String considerations2String = res.getString(R.string.food_search_help_considerations_2);
        String considerations3String = res.getString(R.string.food_search_help_considerations_3);

        // Get spans.
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        StyleSpan boldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);
        UnderlineSpan underlineSpan = new UnderlineSpan();

        // Underline FODMAP link.
        SpannableStringBuilder fodmapLinkSpan = new SpannableStringBuilder(fodmapLinkString);
        // indexOf returns -1 when the key word is missing from the full string, and setSpan then
        // throws, so every translation must contain it. The span ends at length - 1, which leaves
        // the last character of the link text unstyled.
        fodmapLinkSpan.setSpan(underlineSpan, fodmapLinkString.indexOf(getString(R.string.food_search_help_what)) , fodmapLinkString.length() -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fodmapLinkTv.setText(fodmapLinkSpan);

        // Style first consideration.
        SpannableStringBuilder consideration1Span = new SpannableStringBuilder(considerations1String);
        // Start is the key word's index and end is that index plus the word's length, e.g. a
        // 3-character word found at index 10 is bolded over 10 to 13.
        consideration1Span.setSpan(boldSpan, considerations1String.indexOf(getString(R.string.food_search_help_quantity)), considerations1String.indexOf(getString(R.string.food_search_help_quantity)) + String.valueOf(getString(R.string.food_search_help_quantity)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // One span runs from the start of the first word to the end of the second, so the first
        // word must come before the second or the range is invalid.
        consideration1Span.setSpan(boldItalicSpan, considerations1String.indexOf(getString(R.string.food_search_help_per)), considerations1String.indexOf(getString(R.string.food_search_help_serving)) + String.valueOf(getString(R.string.food_search_help_serving)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        considerations1Tv.setText(consideration1Span);

        // Style second consideration.
        SpannableStringBuilder consideration2Span = new SpannableStringBuilder(considerations2String);
        // Same start-plus-length pattern as the first consideration, using its own key word.
        consideration2Span.setSpan(boldSpan, considerations2String.indexOf(getString(R.string.food_search_help_time)), considerations2String.indexOf(getString(R.string.food_search_help_time)) + String.valueOf(getString(R.string.food_search_help_time)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        considerations2Tv.setText(consideration2Span);

        // Style third consideration.
        SpannableStringBuilder consideration3Span = new SpannableStringBuilder(considerations3String);
        // The same boldSpan object is attached here as well as to the two builders above.
        consideration3Span.setSpan(boldSpan, considerations3String.indexOf(getString(R.string.food_search_help_you)), considerations3String.indexOf(getString(R.string.food_search_help_you)) + String.valueOf(getString(R.string.food_search_help_you)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        considerations3Tv.setText(consideration3Span);

        // Set listeners.
        fodmapLinkTv.setOnClickListener(this::onFodmapLinkClicked);
        doneBtn.setOnClickListener(this::onDoneClicked);

        // Logged whenever onCreateView runs, so a recreated dialog logs the event again.
        AnalyticsLogger.logEvent("viewed_food_search_help_dialog");
        return foodSearchHelpView;
    }
}
