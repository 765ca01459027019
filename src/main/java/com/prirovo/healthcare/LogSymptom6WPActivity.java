/*
 * Shows a single symptom-logging walkthrough screen without a pager. Creation logs the analytics
 * index event. The next button stores user progress 2, walkthrough steps 1 and "Tutorial ended"
 * -1, then starts MainActivity. The back key stores 2 under "Tutorial ended" and shows the skip
 * dialog instead of leaving.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.chart.AnalyticsLogger;

import app.dialogs.SkipTutorialFragment;

/**
 * This activity corresponds to activity_log_symptom_6wp.xml layout file.
 */
public class LogSymptom6WPActivity extends AppCompatActivity {

    private Button nextButton;
    /**
     * Each key is written by its own apply call. finish is not called, so this screen stays on the
     * back stack.
     */
    private void onFinishClicked(View v) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.edit().putInt("User progress", 2).apply();
        settings.edit().putInt("6wp walkthrough steps", 1).apply();
        settings.edit().putInt("Tutorial ended", -1).apply();

        startActivity(new Intent(LogSymptom6WPActivity.this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key alone does not close this screen.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putInt("Tutorial ended", 2).apply();
        AppUtils.showDialogFragment(this, new SkipTutorialFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mBundle = new Bundle();
        mBundle.putString("key_swdp_index_type", "SymptomLogging");
        // Logged before the layout is set, and again on every recreation.
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", mBundle);

        setContentView(R.layout.activity_log_symptom_6wp);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this::onFinishClicked);
    }
}
