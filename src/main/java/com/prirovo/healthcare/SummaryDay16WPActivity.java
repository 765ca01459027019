/*
 * Shows the day-one summary. It logs the screen view, fills the summary text with the saved
 * breakfast reminder time and styles the tail of that text as a link. Tapping the text opens
 * MainActivity with a request flag set, while the button opens MainActivity plainly. Both paths
 * finish this activity, so back does not return to it.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.chart.AnalyticsLogger;

public class SummaryDay16WPActivity extends AppCompatActivity {

    private Button summaryButton;
    private TextView reminderText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_day_1_6wp);
        Bundle swdpoImaHolder = new Bundle();
        swdpoImaHolder.putString("key_swdp_summary_type", "Day1Summary");
        AnalyticsLogger.logEventWithParams("viewed_swdp_summary_screen", swdpoImaHolder);

        final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        summaryButton = findViewById(R.id.summary_btn);
        reminderText = findViewById(R.id.reminder_time_txt);
        // Falls back to 9:00am when no breakfast reminder time has been saved.
        String breakfastTime = prefer.getString("breakfast reminder time for 6wp", "9:00am");


        SpannableStringBuilder reminderString = new SpannableStringBuilder(getResources().getString(R.string.summary_day_1_txt, breakfastTime));

        // The styled span runs from character 42 to the end of the formatted string, so the text
        // must have at least 42 characters or setSpan throws IndexOutOfBoundsException.
        int start = 42;
        int end = reminderString.length();

        reminderString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.healthcare_primary)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        reminderString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        reminderString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        reminderText.setText(reminderString);
        reminderText.setOnClickListener(view -> {
            // Stored before MainActivity is started, so the flag is already in preferences when
            // that screen starts.
            prefer.edit().putInt("open requested fragment", 1).apply();
            Intent nextPage = new Intent(SummaryDay16WPActivity.this , MainActivity.class);
            startActivity(nextPage);
            finish();

        });

        summaryButton.setOnClickListener(view -> {
            Intent nextPage = new Intent(SummaryDay16WPActivity.this , MainActivity.class);
            startActivity(nextPage);
            finish();

        });


    }
}
