/*
 * Runs a two-page meal-logging walkthrough that starts at the page index stored under "page number
 * for log meal to start at". The activity tracks the page itself in pageIndex: advancePage moves
 * forward or, past the last page, records completion and opens MainActivity, and onBackPressed
 * moves back or, from the first page, records an early exit and shows SkipTutorialFragment. The
 * page-change listener only relabels the next button and logs analytics. MealPagerAdapter supplies
 * one MealSectionFragment per page, and each fragment shows one of two screens from a shared
 * layout.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import app.dialogs.SkipTutorialFragment;

public class LogMeal6WPActivity extends AppCompatActivity {

    private SwipeDisabledViewPager viewPager;

    private Button nextButton;
    /**
     * Zero-based page shown; set from preferences in onCreate and changed only by advancePage and
     * onBackPressed, not by the page listener.
     */
    int pageIndex;

    private void advancePage(SharedPreferences sp, View v) {
        // Index 1 is the last of the NUM_TUTORIAL_SCREENS pages, so this threshold has to follow
        // that constant if the page count changes.
        if (pageIndex >= 1) {
            sp.edit().putInt("6wp walkthrough steps", 1).apply();
            // Writes 1 under "User progress", the same number onBackPressed stores under "Tutorial
            // ended".
            sp.edit().putInt("User progress", 1).apply();
            Intent mainActivity = new Intent(this, MainActivity.class);
            // Forwards the "just signed up" extra this activity was started with, defaulting to
            // false when it is absent.
            mainActivity.putExtra("just signed up", getIntent().getBooleanExtra("just signed up", false));
            startActivity(mainActivity);
        } else {
            pageIndex ++;
            viewPager.setCurrentItem(pageIndex, true);
        }
    }

    @Override
    public void onBackPressed() {
        if (pageIndex == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt("Tutorial ended", 1).apply();

            SkipTutorialFragment skipTutorialFragment = new SkipTutorialFragment();
            AppUtils.showFragment(this, skipTutorialFragment);
        } else {

            pageIndex --;
            viewPager.setCurrentItem(pageIndex, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logEvent("viewed_swdp_day_start_screen");

        setContentView(R.layout.activity_log_meal_6wp);
        nextButton = findViewById(R.id.btn_next);
        LinearLayout youtubeContainer = findViewById(R.id.youtube_container);
        // The video container in the layout is hidden for this whole screen.
        youtubeContainer.setVisibility(View.GONE);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Expected to be 0 or 1, the only page indices; advancePage and onBackPressed step from
        // this value.
        pageIndex = sp.getInt("page number for log meal to start at", 0);

        MealPagerAdapter mealPagerAdapter = new MealPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(mealPagerAdapter);
        // Called before the listener is attached, so no onPageSelected call, button relabel or
        // analytics event happens for the starting page.
        viewPager.setCurrentItem(pageIndex);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 relabels the button for the final step and logs the meal-logging index
                // screen view; page 0 restores NEXT when the user comes back.
                switch (position) {
                    case 0:
                        nextButton.setText("NEXT");
                        break;
                    case 1:
                        nextButton.setText("LET'S GO");
                        Bundle b = new Bundle();
                        b.putString("key_swdp_index_type", "MealLogging");
                        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", b);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(v->advancePage(sp,v));


    }


    /**
     * Page count the adapter reports; advancePage treats index NUM_TUTORIAL_SCREENS - 1, that is
     * 1, as the last page.
     */
    private static final int NUM_TUTORIAL_SCREENS = 2;

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the pages.
     */
    public class MealPagerAdapter extends FragmentPagerAdapter {

        public MealPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a MealSectionFragment (defined as a static inner class below) with the page number as its
            // section number.
            return MealSectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show NUM_TUTORIAL_SCREENS total pages.
            return NUM_TUTORIAL_SCREENS;
        }
    }

    /**
     * A fragment containing a simple view.
     */
    public static class MealSectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static MealSectionFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments bundle, which onCreateView reads without
            // a null check, so fragments for this pager must be made through this method.
            MealSectionFragment fragment = new MealSectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The empty public constructor lets the framework recreate the fragment, which gets its
         * saved arguments back.
         */
        public MealSectionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_log_meal_6wp, container, false);
            LinearLayout screen1 = rootView.findViewById(R.id.log_meal_screen1);
            LinearLayout screen2 = rootView.findViewById(R.id.log_meal_screen2);

            // Back to zero-based: section 1 shows screen1 and any other section shows screen2, so
            // page 0 gets the first screen and page 1 the second.
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionNumber -= 1;
            Log.d("FM", "\u2660 Section " + sectionNumber);
            screen1.setVisibility(sectionNumber==0 ? View.VISIBLE : View.GONE);
            screen2.setVisibility(sectionNumber!=0 ? View.VISIBLE : View.GONE);
            return rootView;
        }
    }
}
