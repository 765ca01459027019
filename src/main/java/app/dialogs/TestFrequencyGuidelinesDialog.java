/*
 * Shows the test frequency guideline text with one span coloured blue, plus an OK button that
 * starts LinkingScreenActivity. The class extends Fragment rather than DialogFragment, so it is
 * shown by whatever container adds it.
 */
package app.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.LinkingScreenActivity;
import com.prirovo.healthcare.R;

/**
 * A dialog that displays the recommended test frequency
 */
public class TestFrequencyGuidelinesDialog extends Fragment
{
	// opens the linking screen upon clicking the ok button
	private void openLinkingScreen(View v)
	{
		Intent startLinkingScreenActivity = new Intent(getContext(), LinkingScreenActivity.class);
		// This extra tells LinkingScreenActivity which screen to load. Both the key and the value
		// are plain strings, so the receiving side must match them exactly.
		startLinkingScreenActivity.putExtra("linking screen to load", "great job");
		startActivity(startLinkingScreenActivity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.test_frequency_guidelines_dialog, container, false);
		
		Button ok = (Button) view.findViewById(R.id.test_frequency_guidelines_button_ok);
		TextView textView = (TextView) view.findViewById(R.id.test_frequency_guidelines_text);
		
		String fullText = getResources().getString(R.string.test_frequency_guidelines_text);
		int myColor = Color.parseColor("#229ff3");
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(myColor);
		
		SpannableStringBuilder wb = new SpannableStringBuilder(fullText);
		// The coloured span starts at the first "30" in the text and runs for the length of the
		// gap string. For example, "30" at index 12 with a 7-character gap string colours
		// characters 12 to 18. If the text contains no "30", indexOf returns -1 and setSpan
		// throws.
		wb.setSpan(colorSpan, fullText.indexOf("30"), fullText.indexOf("30") + String.valueOf(getString(R.string.test_frequency_guidelines_gap)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.setText(wb);
		
		ok.setOnClickListener( view1 -> {openLinkingScreen(view1);});
		return view;
	}
	

}
