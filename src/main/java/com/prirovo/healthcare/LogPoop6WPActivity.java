/*
 * Runs a two-page walkthrough whose pages are PoopSectionFragment instances. The activity's next
 * button moves from page 0 to page 1 and is then hidden by the page listener, so completion goes
 * through the second button inside the fragment layout, which writes the finishing preferences and
 * opens MainActivity. Back returns to page 0 or, from page 0, records an early exit and shows
 * SkipTutorialFragment. pageIndex is kept by the activity's own methods rather than by the
 * listener.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import app.firmware.UpgradeDialog;

import app.dialogs.SkipTutorialFragment;

public class LogPoop6WPActivity extends AppCompatActivity {

    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    /**
     * Zero-based page shown, changed only by advancePage and onBackPressed.
     */
    int pageIndex = 0;

    /**
     * Moves one page forward; page 1 is the furthest it reaches because the listener hides the
     * next button once page 1 is selected.
     */
    private void advancePage(View v) {

        pageIndex ++;
        viewPager.setCurrentItem(pageIndex, true);
    }

    @Override
    public void onBackPressed(){
        if(pageIndex == 0){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Writes 10, the same number finishTutorial stores under "User progress".
            sp.edit().putInt("Tutorial ended", 10).apply();

            SkipTutorialFragment skipTutorialFragment = new SkipTutorialFragment();
            AppUtils.showFragment(this, skipTutorialFragment);
        }else{

            pageIndex --;
            viewPager.setCurrentItem(pageIndex, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "Poop1");
        // Logs the first index screen here; the second is logged by the listener when page 1 is
        // selected.
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
        setContentView(R.layout.activity_log_poop_6wp);

        PoopPagerAdapter poopPagerAdapter = new PoopPagerAdapter(getSupportFragmentManager());
        nextButton = findViewById(R.id.btn_next);

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(poopPagerAdapter);
        // The listener is attached afterwards, so it does not run for page 0 at start and the next
        // button keeps its layout visibility until a page change.
        viewPager.setCurrentItem(pageIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 hides the activity's next button, leaving the fragment's own button as
                // the only way forward; returning to page 0 shows it again.
                switch(position) {
                    case 0:
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        Bundle bundle = new Bundle();
                        bundle.putString("key_swdp_index_type", "Poop2");
                        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", bundle);
                        nextButton.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(v->advancePage(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the pages.
     */
    public class PoopPagerAdapter extends FragmentPagerAdapter {

        public PoopPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PoopSectionFragment (defined as a static inner class below) with the page number as its
            // section number.
            return PoopSectionFragment.newInstance(position + 1);
        }

        /**
         * The listener handles positions 0 and 1, matching this count.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * A fragment containing a simple view.
     */
    public static class PoopSectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */

        public static PoopSectionFragment newInstance(int sectionNumber) {
            // Fragments must be made here, because onCreateView reads the section number from the
            // arguments bundle set below.
            PoopSectionFragment fragment = new PoopSectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Empty public constructor used when the framework recreates the fragment with its saved
         * arguments.
         */
        public PoopSectionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Completion path from btn_next2: sets "Tutorial ended" to -1, "6wp walkthrough steps" to
         * 1 and "User progress" to 10, then starts MainActivity from the hosting activity.
         */
        private void finishTutorial(View v) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            sp.edit().putInt("Tutorial ended", -1).apply();
            sp.edit().putInt("6wp walkthrough steps", 1).apply();
            sp.edit().putInt("User progress", 10).apply();
            Intent mainMenu = new Intent(getActivity(), MainActivity.class);
            startActivity(mainMenu);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_log_poop_6wp, container, false);
            LinearLayout screen1 = rootView.findViewById(R.id.log_poop_6wp_screen_1);
            LinearLayout screen2 = rootView.findViewById(R.id.log_poop_6wp_screen_2);
            Button btnNext2 = rootView.findViewById(R.id.btn_next2);
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            // Zero-based again: section 1 shows screen 1 and any other section shows screen 2.
            sectionNumber -= 1;
            screen1.setVisibility(sectionNumber==0 ? View.VISIBLE : View.GONE);
            screen2.setVisibility(sectionNumber!=0 ? View.VISIBLE : View.GONE);
            // The finishing listener is attached on every page, whichever screen is visible.
            btnNext2.setOnClickListener(v->finishTutorial(v));


            return rootView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so showUpgradeDialog is called again each time the activity
        // returns to the foreground.
        UpgradeDialog.showUpgradeDialog(this);
    }
}
