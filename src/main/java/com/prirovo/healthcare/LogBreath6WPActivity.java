/*
 * Walks the user through a four-page breath-logging walkthrough shown in a pager. The next button
 * calls advance, which steps one page forward or, from the last page, records completion in the
 * default shared preferences and opens DeviceScanActivity. Back steps one page back or, from the
 * first page, records an early exit and shows SkipTutorialFragment. The page-change listener
 * copies the pager position into currentPage, which onBackPressed relies on, and updates the
 * progress strip and analytics for the page now shown.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import app.firmware.UpgradeDialog;

import app.ui2.BreathLogFragment;

import app.dialogs.SkipTutorialFragment;

public class LogBreath6WPActivity extends AppCompatActivity {
    private SwipeDisabledViewPager viewPager;
    private RelativeLayout progressLayout;
    private TextView progressText;
    private Button nextButton;
    private ProgressBar progressBar;

    /**
     * Zero-based index of the shown page, 0 to 3; advance increments it, and onPageSelected
     * overwrites it with the pager position after every page change.
     */
    int currentPage = 0;

    /**
     * Pages 0 to 2 move forward by one; on page 3, the last index of the four pages the adapter
     * reports, it sets "6wp walkthrough steps" to 1 (onCreate set it to -1) and "User progress" to
     * 3, then starts DeviceScanActivity.
     */
    private void advance(SharedPreferences sp, View v) {

        if (currentPage >= 3) {
            sp.edit().putInt("6wp walkthrough steps", 1).apply();
            sp.edit().putInt("User progress", 3).apply();

            Intent mainActivity = new Intent(this, DeviceScanActivity.class);
            startActivity(mainActivity);
        } else {
            // Incremented before setCurrentItem so the target is the next page; the listener then
            // stores the same value again.
            currentPage ++;
            viewPager.setCurrentItem(currentPage, true);
        }
    }

    @Override
    public void onBackPressed(){
        // currentPage is not decremented here; onPageSelected updates it once the pager has moved
        // to the previous page.
        if(currentPage != 0){
            viewPager.setCurrentItem(currentPage - 1, true);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Writes 3, the same number advance stores under "User progress" on completion, before
            // the skip-tutorial fragment is shown.
            sp.edit().putInt("Tutorial ended", 3).apply();

            SkipTutorialFragment skipTutorialFragment = new SkipTutorialFragment();
            AppUtils.showFragment(this, skipTutorialFragment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_log_6wp);
        Bundle index = new Bundle();
        index.putString("key_swdp_index_type", "BreathLogging");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", index);

        BreathPagerAdapter breathPagerAdapter = new BreathPagerAdapter(getSupportFragmentManager());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // Reset to -1 each time the activity is created; advance writes 1 only when the user moves
        // past the last page. sp is captured by the next-button lambda below, so advance writes to
        // this same application-context store.
        sp.edit().putInt("6wp walkthrough steps", -1).apply();

        nextButton = findViewById(R.id.next_button);
        progressLayout = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        progressBar =findViewById(R.id.progress_bar);

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(breathPagerAdapter);
        // currentPage is 0 here and the listener is attached afterwards, so onPageSelected does
        // not run for the starting page; the lines below set page 0's state directly.
        viewPager.setCurrentItem(currentPage);

        progressLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        // The first screen's analytics event is logged here because onPageSelected is not called
        // for the initial page.
        Bundle breathLoggingBundle1 =new Bundle();
        breathLoggingBundle1.putString("key_swdp_breath_logging_screen", "1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_breath_logging_screen",breathLoggingBundle1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                Bundle analyticsBundle = new Bundle();
                // Pages 1 to 3 show the strip as "Breath Test: n of 4" with n equal to the
                // position and the bar at 25 times the position, e.g. position 2 gives "2 of 4"
                // and 50; page 0 hides the strip.
                switch(position) {
                    case 0:
                        progressLayout.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        progressLayout.setVisibility(View.VISIBLE);
                        progressText.setText("Breath Test: 1 of 4");
                        progressBar.setProgress(25);
                        nextButton.setVisibility(View.VISIBLE);
                        analyticsBundle.putString("key_swdp_breath_logging_screen", String.valueOf(position+1));
                        break;
                    case 2:
                        progressLayout.setVisibility(View.VISIBLE);
                        progressText.setText("Breath Test: 2 of 4");
                        progressBar.setProgress(50);
                        nextButton.setVisibility(View.VISIBLE);
                        analyticsBundle.putString("key_swdp_breath_logging_screen", String.valueOf(position+1));
                        break;
                    case 3:
                        progressLayout.setVisibility(View.VISIBLE);
                        progressText.setText("Breath Test: 3 of 4");
                        progressBar.setProgress(75);
                        nextButton.setVisibility(View.VISIBLE);
                        analyticsBundle.putString("key_swdp_breath_logging_screen", String.valueOf(position+1));
                        break;
                    default:
                        break;

                }
                // Logged for every selected page; for position 0 the bundle stays empty, so that
                // event carries no screen number.
                AnalyticsLogger.logEventWithParams("viewed_swdp_breath_logging_screen", analyticsBundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });;

        nextButton.setOnClickListener(v->advance(sp, v));


    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the pages.
     */
    public class BreathPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments are created through getItem and held by the given manager, here the activity's
         * support fragment manager.
         */
        public BreathPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a BreathLogFragment with the page number as its section number.
            return BreathLogFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action; every other item goes to
            // the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation, so showUpgradeDialog is called again each
        // time the activity returns to the foreground.
        UpgradeDialog.showUpgradeDialog(this);
    }
}
