/*
 * Shows a summary page with the user's highest breath score, the time it was reached and the
 * breakfast reminder time, using one of three screen layouts picked by section number. newInstance
 * stores the section number in the arguments. onCreateView reads the score, score time and
 * reminder time from default shared preferences, scales the score down by ten and buckets it
 * through updateScoreLevel to pick the indicator image and text. Tapping the reminder text stores
 * a preference flag and starts MainActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BreathScoreSummaryFragment extends Fragment
{

    /**
     * Three score buckets; scoreLevel is only set by updateScoreLevel, so it must be called after
     * score is assigned and before scoreLevel is read.
     */
    enum ScoreLevel{
        HighScore,
        MediumScore,
        LowScore
    }
    ScoreLevel scoreLevel;

    /**
     * Holds the stored score divided by ten, so the thresholds below work on a roughly zero-to-ten
     * scale.
     */
    float score = 0.0f;


    // turns the score into a score level: high, med or low
    private void updateScoreLevel(){
        // Bounds are exclusive at the top: 3.39 is Low, 3.4 is Medium, 6.7 is High; the
        // missing-score value of -0.1 also lands in Low.
        if (score < 3.4f){
            scoreLevel = ScoreLevel.LowScore;
        }else if (score < 6.7f){
            scoreLevel = ScoreLevel.MediumScore;
        }else{
            scoreLevel = ScoreLevel.HighScore;
        }
    }

    private void openMainActivity(SharedPreferences prefs, View v) {
        // The flag is written with apply before the activity starts, so the write is queued rather
        // than finished when the activity launches.
        prefs.edit().putInt("open requested fragment", 1).apply();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BreathScoreSummaryFragment newInstance(int sectionNumber)
    {
        BreathScoreSummaryFragment fragment = new BreathScoreSummaryFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreateView, which treats the value as one-based.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    @Override public void onCreate(Bundle savedInstanceState) 
    { super.onCreate(savedInstanceState); }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_summary_day2_6wp, container, false);

        LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.summary_day2_6wp_screen_1);
        LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.summary_day2_6wp_screen_2);
        LinearLayout screen3 = (LinearLayout) rootView.findViewById(R.id.summary_day2_6wp_screen_3);

        TextView breathScoreTime = (TextView) rootView.findViewById(R.id.breath_score_text);
        TextView breathTime = (TextView) rootView.findViewById(R.id.breath_score_time);
        TextView reminderTime = (TextView) rootView.findViewById(R.id.summary_reminder);

        // Getting pref to pass to onClick function
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to 9:00am when no reminder time has been saved.
        String selectedTime = prefs.getString("breakfast reminder time for 6wp", "9:00am");

        // Setting text to time of reminder
        SpannableStringBuilder span = new SpannableStringBuilder(getResources().
                getString(R.string.summary_day_1_txt, selectedTime));

        // Making time stand out
        span.setSpan(new ForegroundColorSpan (getResources().
                        getColor(R.color.healthcare_primary)),
                42,
                span.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Like the colour span, this runs from character 42 to the end, so the emphasis covers the
        // time only while the resource text before the placeholder stays 42 characters long.
        span.setSpan(new StyleSpan(Typeface.BOLD),
                42,
                span.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new UnderlineSpan(),
                42,
                span.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        reminderTime.setText(span);
        // The listener captures prefs from this method rather than fetching them again on click.
        reminderTime.setOnClickListener((v)->openMainActivity(prefs, v));

        ImageView highLevel  = (ImageView) rootView.findViewById(R.id.high_breath_score);
        ImageView mediumLevel  = (ImageView) rootView.findViewById(R.id.med_breath_score);
        ImageView lowLevel = (ImageView) rootView.findViewById(R.id.low_breath_score);

        // A missing score reads as -1, giving -0.1; a stored 55 gives 5.5, which falls in the
        // Medium bucket.
        score = prefs.getFloat("highest_f_score", -1f) / 10;
        // With no saved time the label reads "at -1.0".
        breathTime.setText("at " + prefs.getString("highest_f_score time", String.valueOf(-1f)));
        this.updateScoreLevel();

        // added a space for formatting w text
        String formatedString = String.format("%.1f ", score);


        // The three branches cover every enum value, so exactly one indicator image stays visible;
        // with a score of 5.5 the text becomes "5.5 " followed by the medium indicator string.
        if (scoreLevel == ScoreLevel.LowScore){
            breathScoreTime.setText(formatedString + getResources().getString(R.string.indicator_text_low));
            lowLevel.setVisibility(View.VISIBLE);
            mediumLevel.setVisibility(View.GONE);
            highLevel.setVisibility(View.GONE);

        }else if (scoreLevel == ScoreLevel.MediumScore) {
            breathScoreTime.setText(formatedString + getResources().getString(R.string.indicator_text_medium));
            lowLevel.setVisibility(View.GONE);
            mediumLevel.setVisibility(View.VISIBLE);
            highLevel.setVisibility(View.GONE);


        }else if (scoreLevel == ScoreLevel.HighScore){
            breathScoreTime.setText(formatedString + getResources().getString(R.string.indicator_text_high));
            lowLevel.setVisibility(View.GONE);
            mediumLevel.setVisibility(View.GONE);
            highLevel.setVisibility(View.VISIBLE);

        }

        // Getting current screen
        int pageIndex = getArguments().getInt("section_number");
        // Section numbers start at 1, so section 1 maps to index 0 and the first screen.
        pageIndex--;

        // An index outside 0 to 2 changes no screen, leaving the visibility the layout file sets.
        if (pageIndex == 0) {
            // Show first page
            screen1.setVisibility(View.VISIBLE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
        } else if (pageIndex == 1) {
            // Show second page
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
            screen3.setVisibility(View.GONE);
        } else if (pageIndex == 2) {
            // Show third page
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
