/*
 * Shows a two-page suggested-meal walkthrough in a pager, driven by one next button and the back
 * key. The next button moves from page 0 to page 1. On page 1 it writes progress values and starts
 * MealLogActivity. The back key steps back a page, or on page 0 stores 9 under "Tutorial ended"
 * and shows the skip dialog. The page listener copies the selected page into step, and both pages
 * come from one fragment class that picks a layout section by section number.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import app.dialogs.SkipTutorialFragment;

import app.firmware.UpgradeDialog;

/**
 * This activity corresponds to activity_log_sleep_6wp.xml layout file.
 */
public class LogSuggestedMeal6WPActivity extends AppCompatActivity {
    /**
     * Assigned once in onCreate. The back key and the next button read it, so neither may run
     * before onCreate.
     */
    private SwipeDisabledViewPager viewPager;

    int step = 0;
    private Button nextButton;


    @Override
    public void onBackPressed() {
        // On page 0 back never leaves, because super.onBackPressed is not called on either path.
        if (step == 0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putInt("Tutorial ended", 9).apply();
            AppUtils.showDialogFragment(this, new SkipTutorialFragment());
        } else {
            // From step 1 this makes step 0 before the pager moves. The listener then writes the
            // same 0 again.
            viewPager.setCurrentItem(--step, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged on every onCreate, so a recreated activity logs it again.
        AnalyticsLogger.logEvent("viewed_swdp_day_start_screen");

        setContentView(R.layout.activity_log_sleep_6wp);

        SuggestedMealPagerAdapter mSuggestedMealPagerAdapter = new SuggestedMealPagerAdapter(getSupportFragmentManager());

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cleared on every creation.
        settings.edit().putBoolean("show tutorial boolean", false).apply();

        nextButton = (Button) findViewById(R.id.btn_next);

        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mSuggestedMealPagerAdapter);
        // Runs before the listener is added, so no onPageSelected fires here and the first button
        // label comes from the layout.
        viewPager.setCurrentItem(step);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Writing step here keeps it equal to the pager's page for every page change,
                // whichever code caused it.
                step = i;
                switch (i) {
                    // getCount is 2, so positions 0 and 1 are every page this switch can see.
                    case 0:
                        nextButton.setText("LET'S DO THIS");
                        break;
                    case 1:
                        nextButton.setText("NEXT");
                        Bundle mBundle = new Bundle();
                        mBundle.putString("key_swdp_index_type", "SuggestedMeal");
                        // Logged each time page 1 is selected, so going back and forward logs it
                        // again.
                        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", mBundle);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        nextButton.setOnClickListener(v -> {

            // On page 1 the button writes 1 and 9 to the two preference keys and starts
            // MealLogActivity. finish is not called, so this activity stays beneath it.
            if (step >= 1) {
                settings.edit().putInt("6wp walkthrough steps", 1).apply();
                settings.edit().putInt("User progress", 9).apply();
                startActivity(new Intent(LogSuggestedMeal6WPActivity.this, MealLogActivity.class));

            } else {
                // From step 0 this makes step 1 and moves to page 1, which relabels the button to
                // "NEXT".
                viewPager.setCurrentItem(++step, true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Consumes the settings item without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation.
        UpgradeDialog.showUpgradeDialog(this);
    }

    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it from
     * its arguments.
     */
    public static class SuggestedMealFragment extends Fragment {


        public SuggestedMealFragment() {
        }

        /**
         * Section numbers are 1-based, and onCreateView subtracts 1 to get the page index.
         */
        public static LogSuggestedMeal6WPActivity.SuggestedMealFragment newInstance(int sectionNumber) {
            LogSuggestedMeal6WPActivity.SuggestedMealFragment fragment = new LogSuggestedMeal6WPActivity.SuggestedMealFragment();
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
            View rootView = inflater.inflate(R.layout.fragment_suggested_meal_log_6wp, container, false);

            LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.suggested_meal_log_6wp_screen_1);
            LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.suggested_meal_log_6wp_screen_2);


            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With no stored alias, the intro text shows "not set".
            String alias = settings.getString("alias", "not set");

            TextView tView1 = (TextView) rootView.findViewById(R.id.suggested_meal_log_screen1_intro);
            tView1.setText(getResources().getString(R.string.suggested_meal_log_6wp_screen1_txt1, alias));

            // Position 0 gives section 1, so index 0 shows screen 1. Position 1 gives section 2,
            // so index 1 shows screen 2. Any non-zero index selects screen 2.
            int i1 = getArguments().getInt("section_number") - 1;

            screen1.setVisibility(i1 == 0 ? View.VISIBLE : View.GONE);
            screen2.setVisibility(i1 == 0 ? View.GONE : View.VISIBLE);

            return rootView;
        }
    }

    public class SuggestedMealPagerAdapter extends FragmentPagerAdapter {

        public SuggestedMealPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Turns 0-based positions into 1-based section numbers. FragmentPagerAdapter keeps the
         * fragments it creates, so this is not called on every page change.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return LogSuggestedMeal6WPActivity.SuggestedMealFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Two pages, which keeps step in the range 0 to 1.
            return 2;
        }
    }
}
