/*
 * Shows a single-page post-sleep screen in the pager, with no page changes. Creation logs the
 * analytics index event. The next button stores 5 as user progress and starts MainActivity. The
 * back key always stores 4 under "Tutorial ended" and shows the skip dialog.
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chart.AnalyticsLogger;

import app.dialogs.SkipTutorialFragment;

/**
 * This activity corresponds to activity_log_sleep_6wp.xml layout file.
 */
public class LogSleep6WPPart2Activity extends AppCompatActivity {
    /**
     * Set in onCreate and only used to attach the adapter and select page 0.
     */
    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    /**
     * Never changed in this class, so the pager always stays on page 0.
     */
    int step = 0;

    /**
     * The unused view parameter gives this the click-listener signature needed for the method
     * reference. finish is not called, so this screen remains on the back stack.
     */
    private void onFinishClicked(View v) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.edit().putInt("User progress", 5).apply();
        startActivity(new Intent(LogSleep6WPPart2Activity.this, MainActivity.class));
    }

    /**
     * With only one page there is nothing to step back to, so back always shows the skip dialog
     * and never calls super.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putInt("Tutorial ended", 4).apply();
        AppUtils.showDialogFragment(this, new SkipTutorialFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_sleep_6wp);

        // Logged on every creation, including recreation.
        Bundle mBundle = new Bundle();
        mBundle.putString("key_swdp_index_type", "PostSleepLogging");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", mBundle);


        nextButton = (Button) findViewById(R.id.btn_next);
        // Set here because there is no page listener to change the label.
        nextButton.setText("NEXT");


        PostSleepPagerAdapter mPostSleepPagerAdapter = new PostSleepPagerAdapter(getSupportFragmentManager());
        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mPostSleepPagerAdapter);
        viewPager.setCurrentItem(step);

        // The same handler runs on every click and writes the same value each time.
        nextButton.setOnClickListener(this::onFinishClicked);
    }


    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it.
     */
    public static class PostSleepFragment extends Fragment {

        public PostSleepFragment() {
        }

        /**
         * Stores a section number that onCreateView never reads.
         */
        public static LogSleep6WPPart2Activity.PostSleepFragment newInstance(int sectionNumber) {
            LogSleep6WPPart2Activity.PostSleepFragment fragment = new LogSleep6WPPart2Activity.PostSleepFragment();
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
            View rootView = inflater.inflate(R.layout.fragment_log_sleep_6wp_part_2, container, false);
            LinearLayout section = (LinearLayout) rootView.findViewById(R.id.log_sleep_6wp_part_2);
            // Forces the section visible whatever the layout's default visibility is.
            section.setVisibility(View.VISIBLE);

            return rootView;
        }


    }

    public class PostSleepPagerAdapter extends FragmentPagerAdapter {

        public PostSleepPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the only one requested, giving section number 1.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return LogSleep6WPPart2Activity.PostSleepFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page, so the pager never moves off page 0.
            return 1;
        }
    }
}
