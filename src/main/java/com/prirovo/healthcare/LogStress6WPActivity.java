/*
 * Shows a single-page stress screen whose content and next-button result depend on "6wp
 * walkthrough steps" in the default shared preferences. The fragment reads that key when its view
 * is built, picking the first or second text set and the analytics index type. The activity reads
 * the key again on click. At 3, the click resets that key and "Tutorial ended" to -1, then opens
 * the summary screen or MainActivity depending on "tutorial flow boolean". Otherwise it writes
 * steps 1 and progress 8 and opens MainActivity.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chart.AnalyticsLogger;

import app.dialogs.SkipTutorialFragment;

/**
 * This activity corresponds to activity_log_sleep_6wp.xml layout file.
 */
public class LogStress6WPActivity extends AppCompatActivity {

    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    /**
     * The initializer is always replaced in onCreate, where a missing preference gives false.
     */
    private boolean tutorialFlow = true;

    /**
     * Never changed here, so the pager stays on page 0.
     */
    int step = 0;
    /**
     * The key is read at click time, not at creation, so the branch follows the current stored
     * value. A stored 3 takes the reset path. A stored -1, 1 or any other value writes 1 and 8.
     */
    private void onNextClicked(SharedPreferences sharedPreferences, View v) {
        int stepsDone = sharedPreferences.getInt("6wp walkthrough steps", -1);
        if (stepsDone == 3) {
            sharedPreferences.edit().putInt("6wp walkthrough steps", -1).apply();
            sharedPreferences.edit().putInt("Tutorial ended", -1).apply();

            // Chosen by the flag read once in onCreate. A preference change after creation does
            // not affect it.
            if(tutorialFlow) {
                startActivity(new Intent(LogStress6WPActivity.this, SummaryDay26WPActivity.class));
            } else {
                Intent intent = new Intent(LogStress6WPActivity.this, MainActivity.class);
                // Suppresses the transition animation for this start only.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        } else {
            sharedPreferences.edit().putInt("6wp walkthrough steps", 1).apply();
            sharedPreferences.edit().putInt("User progress", 8).apply();
            // finish is not called on any path, so this screen stays beneath the started activity.
            startActivity(new Intent(LogStress6WPActivity.this, MainActivity.class));
        }
    }



    @Override
    public void onBackPressed() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Back always stores 8 here and shows the skip dialog, because there is no earlier page.
        settings.edit().putInt("Tutorial ended", 8).apply();
        AppUtils.showDialogFragment(this, new SkipTutorialFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_sleep_6wp);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        tutorialFlow = settings.getBoolean("tutorial flow boolean", false);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setText("NEXT");

        StressPagerAdapter mStressPagerAdapter = new StressPagerAdapter(getSupportFragmentManager());
        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mStressPagerAdapter);
        viewPager.setCurrentItem(step);

        // The lambda captures the same preferences object that onCreate used to read the flag.
        nextButton.setOnClickListener(v -> onNextClicked(settings, v));
    }

    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it.
     */
    public static class StressFragment extends Fragment {

        public StressFragment() {
        }

        public static LogStress6WPActivity.StressFragment newInstance(int sectionNumber) {
            LogStress6WPActivity.StressFragment fragment = new LogStress6WPActivity.StressFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_log_stress_6wp, container, false);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

            ImageView image = (ImageView) rootView.findViewById(R.id.stress_img);
            TextView screen1Title = (TextView) rootView.findViewById(R.id.log_stress_screen1_title);
            TextView screen1Desc = (TextView) rootView.findViewById(R.id.log_stress_screen1_body);
            TextView screen2Title = (TextView) rootView.findViewById(R.id.log_stress_screen2_title);
            TextView screen2Desc = (TextView) rootView.findViewById(R.id.log_stress_screen2_body);

            // Defaults to the first-screen set, which stays visible for every stored value except
            // 3.
            image.setVisibility(View.VISIBLE);
            screen1Title.setVisibility(View.VISIBLE);
            screen1Desc.setVisibility(View.VISIBLE);

            screen2Title.setVisibility(View.GONE);
            screen2Desc.setVisibility(View.GONE);

            // -1 is returned when the key is absent.
            int stepsDone = settings.getInt("6wp walkthrough steps", -1);

            // Only -1 logs the "StressLogging" type. A value such as 1 logs nothing and keeps the
            // first-screen set.
            if(stepsDone == -1) {
                Bundle mBundle = new Bundle();
                mBundle.putString("key_swdp_index_type", "StressLogging");
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", mBundle);
            }

            // At 3 the image and first texts are hidden, and the second title is filled with the
            // stored alias, or "not set".
            if(stepsDone == 3) {
                Bundle mBundle = new Bundle();
                mBundle.putString("key_swdp_index_type", "PostStressLogging");
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", mBundle);

                image.setVisibility(View.GONE);
                screen1Title.setVisibility(View.GONE);
                screen1Desc.setVisibility(View.GONE);
                screen2Title.setVisibility(View.VISIBLE);
                screen2Desc.setVisibility(View.VISIBLE);

                String alias = settings.getString("alias", "not set");
                screen2Title.setText(getResources().getString(R.string.log_stress_6wp_screen2_title, alias));
            }

            return rootView;
        }


    }

    public class StressPagerAdapter extends FragmentPagerAdapter {

        public StressPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the only one requested, giving section number 1, which the fragment
         * ignores.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return LogStress6WPActivity.StressFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page, matching the single button handler that never changes pages.
            return 1;
        }
    }
}
