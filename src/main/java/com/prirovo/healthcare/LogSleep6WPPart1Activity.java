/*
 * Shows a two-page sleep-logging walkthrough in a pager, driven only by one next button and the
 * back key. The next button moves from page 0 to page 1. On page 1 it writes walkthrough progress
 * to the default shared preferences and starts MainActivity. The back key steps back one page, or
 * on page 0 stores a tutorial-ended marker and shows the skip dialog. Both pages come from one
 * fragment class, which picks one of two layout sections by its section number, while the page
 * listener only relabels the button and logs analytics.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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
public class LogSleep6WPPart1Activity extends AppCompatActivity {
    /**
     * Assigned once in onCreate. The back key, the next button and onRestoreInstanceState all read
     * it, so none of them may run before onCreate.
     */
    private SwipeDisabledViewPager viewPager;

    /**
     * Only the next button, the back key and state restore change this. The page listener does not write it, so
     * any other page change leaves it out of step with the pager.
     */
    int step = 0;
    private Button nextButton;


    @Override
    public void onBackPressed() {
        // On the first page back never leaves, because super.onBackPressed is not called on either
        // path. Instead it stores 4 under "Tutorial ended" and shows the skip dialog.
        if (step == 0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings.edit().putInt("Tutorial ended", 4).apply();
            AppUtils.showDialogFragment(this, new SkipTutorialFragment());
        } else {
            // The pre-decrement moves step and the pager together: from step 1, step becomes 0 and
            // page 0 is shown with animation.
            viewPager.setCurrentItem(--step, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged on every onCreate, so a recreated activity logs it again.
        AnalyticsLogger.logEvent("viewed_swdp_day_start_screen");

        setContentView(R.layout.activity_log_sleep_6wp);

        SleepScreenPagerAdapter mSleepScreenPagerAdapter = new SleepScreenPagerAdapter(getSupportFragmentManager());

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cleared on every creation, including recreation.
        settings.edit().putBoolean("show tutorial boolean", false).apply();

        nextButton = (Button) findViewById(R.id.btn_next);

        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mSleepScreenPagerAdapter);
        // step is 0 here, so a fresh screen starts on page 0. Because this runs before the
        // listener is added, no onPageSelected fires and the first button label comes from the
        // layout.
        viewPager.setCurrentItem(step);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // getCount is 2, so positions 0 and 1 are every page this switch can see.
                switch (i) {
                    case 0:
                        nextButton.setText("LET'S DO THIS");
                        break;
                    case 1:
                        nextButton.setText("NEXT");
                        Bundle mBundle = new Bundle();
                        mBundle.putString("key_swdp_index_type", "SleepLogging");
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

            // On page 1 the button writes 1 and 4 to the two preference keys and starts
            // MainActivity. finish is not called, so this activity stays beneath it.
            if (step >= 1) {
                settings.edit().putInt("6wp walkthrough steps", 1).apply();
                settings.edit().putInt("User progress", 4).apply();
                startActivity(new Intent(LogSleep6WPPart1Activity.this, MainActivity.class));

            } else {
                // From step 0, ++step makes it 1 before the pager moves, so the listener sees page
                // 1 and sets the "NEXT" label.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the pager after super has restored the view state, so step matches the restored
        // page instead of staying 0.
        step = viewPager.getCurrentItem();
    }

    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it from
     * its arguments alone.
     */
    public static class SleepScreenFragment extends Fragment {


        public SleepScreenFragment() {
        }

        /**
         * Section numbers are 1-based, and onCreateView subtracts 1 to get back the page index.
         */
        public static LogSleep6WPPart1Activity.SleepScreenFragment newInstance(int sectionNumber) {
            LogSleep6WPPart1Activity.SleepScreenFragment fragment = new LogSleep6WPPart1Activity.SleepScreenFragment();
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
            View rootView = inflater.inflate(R.layout.fragment_log_sleep_6wp, container, false);

            LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.log_sleep_6wp_screen_1);
            LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.log_sleep_6wp_screen_2);


            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With no stored alias, the intro text shows "not set".
            String alias = settings.getString("alias", "not set");

            TextView tView1 = (TextView) rootView.findViewById(R.id.log_sleep_6wp_screen1_intro);
            tView1.setText(getResources().getString(R.string.log_sleep_6wp_screen1_txt1, alias));

            // Position 0 gives section 1, so i1 is 0 and screen 1 shows. Position 1 gives section
            // 2, so i1 is 1 and screen 2 shows. Any non-zero index selects screen 2.
            int i1 = getArguments().getInt("section_number") - 1;
            Log.d("FM", "\u2660 Section " + i1);

            screen1.setVisibility(i1 == 0 ? View.VISIBLE:View.GONE);
            screen2.setVisibility(i1 == 0 ? View.GONE:View.VISIBLE);

            return rootView;
        }
    }

    public class SleepScreenPagerAdapter extends FragmentPagerAdapter {

        public SleepScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Turns 0-based positions into 1-based section numbers. FragmentPagerAdapter keeps the
         * fragments it creates in the fragment manager, so this is not called on every page
         * change.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return SleepScreenFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Two pages, which keeps step's meaningful range at 0 to 1.
            return 2;
        }
    }
}
