/*
 * Shows a summary as a three-page pager of BreathScoreSummaryFragment pages, which the Next button
 * steps through before opening MainActivity. Whether the third page can be reached depends on
 * isSummaryDue, which counts today's breath tests through BreathTestRepository for the user id
 * read from default SharedPreferences. The field currentPage is shared by the click handler and
 * the page-change listener; the listener keeps it equal to the shown page and relabels the button.
 * Each page selection, and the first screen in onCreate, logs a viewed_swdp_summary_screen
 * analytics event.
 */
package com.prirovo.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chart.AnalyticsLogger;

import app.firmware.UpgradeDialog;

import java.util.Calendar;

import app.ui2.HostActivity;

import data.DatabaseHelper;
import app.data.BreathTestRepository;

/**
 * Implements HostActivity so that repositories built with this activity can get the current user
 * id and that user's database session.
 */
public class SummaryDay26WPActivity extends AppCompatActivity implements HostActivity {
    private Button nextButton;
    private SwipeDisabledViewPager viewPager;

    /**
     * Zero-based index of the shown page, written by onNextClicked and by onPageSelected so both
     * agree on where the user is.
     */
    int currentPage = 0;

    /**
     * Due only when at least one test exists between the start of today and now, and at least
     * 5400000 * 12 = 64,800,000 ms (18 hours) have passed since the start of the day; the product
     * fits in an int. The argument must implement HostActivity, or the casts throw
     * ClassCastException.
     */
    private boolean isSummaryDue(Activity hostActivity) {
        boolean isDue = false;
        BreathTestRepository btr = new BreathTestRepository((HostActivity) hostActivity);
        long startOfDay = AppUtils.getStartOfDay(Calendar.getInstance());
        long currentTime = System.currentTimeMillis();
        long testsCount = btr.countTestsInRange(((HostActivity) hostActivity).getUserId(), startOfDay, currentTime, false);
        if (testsCount != 0) {
            isDue = currentTime - startOfDay >= 5400000 * 12;
        }
        return isDue;
    }

    /**
     * When the summary is due there are three steps: from page 0 or 1 it advances one page, and
     * from page 2 it opens MainActivity. Otherwise only two steps exist: page 0 advances to 1, and
     * page 1 opens MainActivity, so the third page is never shown.
     */
    private void onNextClicked(View view) {
        if (isSummaryDue(SummaryDay26WPActivity.this)) {
            if (currentPage >= 2) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                currentPage++;
                viewPager.setCurrentItem(currentPage, true);
            }
        } else {
            if (currentPage >= 1) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                currentPage++;
                viewPager.setCurrentItem(currentPage, true);
            }
        }
    }

    @Override
    public DatabaseHelper getSession() {
        // The database is chosen per user by name, so with no stored id the name becomes "user-1".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }

    @Override
    public int getUserId() {
        // Obtain the userId stored in the SharedPreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to -1 when no "uid" has been stored.
        return sharedPreferences.getInt("uid", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_summary_day2_6wp);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SummaryDay26WPActivity.SummaryDay26PagerAdapter summaryPA = new SummaryDay26WPActivity.SummaryDay26PagerAdapter(getSupportFragmentManager());

        nextButton = (Button) this.findViewById(R.id.btn_next);

        viewPager = (SwipeDisabledViewPager) this.findViewById(R.id.container);
        viewPager.setAdapter(summaryPA);
        // currentPage is 0 here, so the pager opens on the first page.
        viewPager.setCurrentItem(this.currentPage);
        // Create a bundle for the params for the new event
        Bundle eventBundle = new Bundle();
        // Add a parameter containing the name of the summary viewed
        eventBundle.putString("key_swdp_summary_type", "Day2Summary1");
        // Log the analytics event
        AnalyticsLogger.logEventWithParams("viewed_swdp_summary_screen", eventBundle);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPage in step with the pager means onNextClicked always counts
                // from the page actually on screen.
                currentPage = position;
                switch (position) {
                    case 0:
                        nextButton.setText("NEXT");
                        break;

                    case 1:
                        // Add a parameter containing the name of the summary viewed
                        eventBundle.putString("key_swdp_summary_type", "Day2Summary2");

                        // Page 1 is the last page when no summary is due, so its button reads
                        // DONE; the due check runs again on each visit, so the label follows the
                        // current time and test count.
                        if (isSummaryDue(SummaryDay26WPActivity.this)) {
                            nextButton.setText("NEXT");
                        } else {
                            nextButton.setText("DONE");
                        }
                        break;

                    case 2:
                        // Add a parameter containing the name of the summary viewed
                        eventBundle.putString("key_swdp_summary_type", "Day2Summary3");

                        // Page 2 is only reached when the summary is due, and it is always the
                        // last page.
                        nextButton.setText("DONE");
                        break;
                }

                // Log the analytics event
                AnalyticsLogger.logEventWithParams("viewed_swdp_summary_screen", eventBundle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The click is routed to onNextClicked, which decides between paging and leaving.
        nextButton.setOnClickListener(view1 -> {
            onNextClicked(view1);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the upgrade dialog check repeats whenever the user returns to
        // this screen.
        UpgradeDialog.showUpgradeDialog(this);
    }

    /**
     * Supplies three summary pages to the pager, whatever isSummaryDue returns; only navigation
     * limits how many are reached.
     */
    public class SummaryDay26PagerAdapter extends FragmentPagerAdapter {

        public SummaryDay26PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Passes a one-based number, so pages 0 to 2 become fragments numbered 1 to 3.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return BreathScoreSummaryFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }
}
