/*
 * Shows the latest breath score, read from the default shared preferences, in one of three bands:
 * low, medium or high. onCreate scales the stored value, picks the band with determineScoreLevel,
 * and fills the score label, body text, wave header and next button for that band. The low band
 * finishes in one tap, while medium and high first show a second body text by rebinding the next
 * button in showMediumScore or showHighScore. The final tap opens LogSymptom6WPActivity when the
 * "tutorial flow boolean" preference is set, otherwise MainActivity.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.scwang.wave.MultiWaveHeader;

public class LogBreath6WPExplanationActivity extends AppCompatActivity {

    /**
     * Band for score, chosen by determineScoreLevel with thresholds at 3.4 and 6.7.
     */
    enum ScoreLevel{
        HighScore, MediumScore, LowScore
    }

    private TextView bodyText, subtitleText;
    private MultiWaveHeader lowWaveHeader, medWaveHeader, highWaveHeader;
    private ImageView iconImage;
    private ImageButton cancelButton;
    ScoreLevel scoreLevel;

    private Button nextButton;

    /**
     * Starts as true, but onCreate replaces it with the stored preference, default false, before
     * any button can read it.
     */
    private boolean tutorialFlow = true;
    /**
     * Stored value divided by 10; it holds -0.1 when the preference is missing, because the
     * default -1 is divided as well.
     */
    float score = 0;

    /**
     * Below 3.4 is low, 3.4 up to but not including 6.7 is medium, 6.7 and above is high; e.g. 5.2
     * gives medium, 6.7 gives high, and a missing score of -0.1 gives low.
     */
    private void determineScoreLevel(){
        if(score < 3.4F){
            scoreLevel = ScoreLevel.LowScore;
        } else if(score < 6.7F){
            scoreLevel = ScoreLevel.MediumScore;
        } else{
            scoreLevel = ScoreLevel.HighScore;
        }
    }


    /**
     * Cancel path: starts MainActivity without the no-animation flag that openMainActivityNewTask
     * adds.
     */
    private void openMainActivity(View view){
        Intent mainActivity = new Intent(this,MainActivity.class);
        startActivity(mainActivity);

    }

    /**
     * proceedFromMedium and proceedFromHigh do the same; all three keep the preference true when
     * continuing the tutorial and leave it unchanged otherwise.
     */
    private void proceedFromLow(SharedPreferences sp, View v) {
        if (tutorialFlow) {
            Intent trainingActivity = new Intent(this, LogSymptom6WPActivity.class);
            sp.edit().putBoolean("tutorial flow boolean", true).apply();
            startActivity(trainingActivity);
        }else{
            openMainActivityNewTask();
        }
    }

    private void proceedFromMedium(SharedPreferences sp, View v) {
        if (tutorialFlow) {
            Intent trainingActivity = new Intent(this, LogSymptom6WPActivity.class);
            sp.edit().putBoolean("tutorial flow boolean", true).apply();
            startActivity(trainingActivity);
        }else{
            openMainActivityNewTask();
        }
    }

    /**
     * Second step of the medium band: swaps in the second body text, shows the icon, which the
     * first step leaves as the layout sets it, and rebinds next so the following tap proceeds
     * instead of coming back here.
     */
    private void showMediumScore(SharedPreferences sp, View v){
        nextButton.setText("OK");
        iconImage.setVisibility(View.VISIBLE);
        bodyText.setText(R.string.log_breath_6wp_med_score_txt_2);

        nextButton.setOnClickListener(v1->proceedFromMedium(sp, v1));
    }



    private void proceedFromHigh(SharedPreferences sp, View v) {
        if (tutorialFlow) {
            Intent trainingActivity = new Intent(this, LogSymptom6WPActivity.class);
            sp.edit().putBoolean("tutorial flow boolean", true).apply();
            startActivity(trainingActivity);
        }else{
            openMainActivityNewTask();
        }

    }

    /**
     * Same second step for the high band, ending in proceedFromHigh.
     */
    private void showHighScore(SharedPreferences sp, View v){
        nextButton.setText("OK");
        iconImage.setVisibility(View.VISIBLE);
        bodyText.setText(R.string.log_breath_6wp_high_score_txt_2);

        nextButton.setOnClickListener(v1->proceedFromHigh(sp, v1));

    }
    /**
     * Adds only FLAG_ACTIVITY_NO_ANIMATION, so MainActivity opens without a transition animation.
     */
    public void openMainActivityNewTask(){
        Intent mainActivity = new Intent(this,MainActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_breath_explanation_6wp);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Read before any button is wired, so the proceed methods see the stored flag.
        tutorialFlow = sp.getBoolean("tutorial flow boolean", false);

        bodyText = findViewById(R.id.fermentation_body);
        subtitleText = findViewById(R.id.fermentation_subtitle);
        lowWaveHeader = findViewById(R.id.header_wave_low);
        medWaveHeader = findViewById(R.id.header_wave_med);
        highWaveHeader = findViewById(R.id.header_wave_high);
        iconImage = findViewById(R.id.ic_12_hour_img);
        cancelButton = findViewById(R.id.cancel_button);

        nextButton = findViewById(R.id.next_button);

        // The stored value is divided by 10, e.g. 52 becomes 5.2; with no stored score the default
        // -1 gives -0.1.
        score = sp.getFloat("latest_f_score", -1) / 10;

        cancelButton.setOnClickListener(v-> openMainActivity(v));

        determineScoreLevel();
        // One decimal place and a trailing space, to which the band's indicator text is appended,
        // e.g. "5.2 " plus the medium string; String.format uses the default locale, so the
        // decimal separator follows the device setting.
        String scoreLabel = String.format("%.1f ", score);


        // Each band shows only its own wave header; low also hides the icon and proceeds on the
        // first tap, while medium and high label the button NEXT and defer to a second step.
        switch (scoreLevel){
            case LowScore:

                nextButton.setText("OK");
                scoreLabel += getResources().getString(R.string.indicator_text_low);
                subtitleText.setText(scoreLabel);
                bodyText.setText(R.string.log_breath_6wp_low_score_txt);
                lowWaveHeader.setVisibility(View.VISIBLE);
                medWaveHeader.setVisibility(View.GONE);
                highWaveHeader.setVisibility(View.GONE);
                iconImage.setVisibility(View.GONE);
                nextButton.setOnClickListener(v->proceedFromLow(sp, v));

                break;

            case MediumScore:

                nextButton.setText("NEXT");
                scoreLabel += getResources().getString(R.string.indicator_text_medium);
                subtitleText.setText(scoreLabel);
                bodyText.setText(R.string.log_breath_6wp_med_score_txt_1);
                lowWaveHeader.setVisibility(View.GONE);
                medWaveHeader.setVisibility(View.VISIBLE);
                highWaveHeader.setVisibility(View.GONE);

                nextButton.setOnClickListener(v->showMediumScore(sp, v));

                break;

            case HighScore:

                nextButton.setText("NEXT");
                scoreLabel += getResources().getString(R.string.indicator_text_high);
                subtitleText.setText(scoreLabel);
                bodyText.setText(R.string.log_breath_6wp_high_score_txt_1);
                lowWaveHeader.setVisibility(View.GONE);
                medWaveHeader.setVisibility(View.GONE);
                highWaveHeader.setVisibility(View.VISIBLE);

                nextButton.setOnClickListener(v->showHighScore(sp, v));
                break;

        }


    }
}
