/*
 * Shows a two-page summary in a pager and opens MainActivity after the last page. The pager
 * adapter builds one SummaryDay36Fragment per page, and each fragment inflates the same layout but
 * shows only the screen matching its section number. The Next button and the page-change listener
 * share currentPage: the button advances it, and the listener stores the shown position and sets
 * the button text to NEXT or DONE. An analytics event is logged once in onCreate, for the first
 * screen only.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.os.Bundle;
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

public class SummaryDay36WPActivity extends AppCompatActivity {
    private Button nextButton;
    private SwipeDisabledViewPager viewPager;

    /**
     * Zero-based index of the shown page, kept equal to the pager position by onPageSelected.
     */
    int currentPage = 0;

    /**
     * Page 0 advances to page 1 with a smooth scroll; from page 1, the last of two, it opens
     * MainActivity instead.
     */
    private void onNextClicked(View view) {
        if (currentPage >= 1) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            currentPage++;
            viewPager.setCurrentItem(currentPage, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The analytics event is logged once per creation and only names the first screen; later
        // page changes log nothing.
        super.onCreate(savedInstanceState);

        // Create a bundle for the params for the new event
        Bundle eventBundle = new Bundle();
        // Add a parameter containing the name of the summary viewed
        eventBundle.putString("key_swdp_summary_type", "Day3Summary1");
        // Log the analytics event
        AnalyticsLogger.logEventWithParams("viewed_swdp_summary_screen", eventBundle);

        setContentView(R.layout.activity_summary_day2_6wp);

        SummaryDay36WPActivity.SummaryDay36PagerAdapter summaryPA = new SummaryDay36WPActivity.SummaryDay36PagerAdapter(getSupportFragmentManager());

        nextButton = (Button) this.findViewById(R.id.btn_next);

        viewPager = (SwipeDisabledViewPager) this.findViewById(R.id.container);
        viewPager.setAdapter(summaryPA);
        // currentPage is 0 here, so the pager starts on the first page.
        viewPager.setCurrentItem(this.currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Storing the position keeps onNextClicked working from the page on screen;
                // position 1 is the last page, so the button reads DONE there.
                currentPage = position;
                switch (position) {
                    case 0:
                        nextButton.setText("NEXT");
                        break;

                    case 1:
                        nextButton.setText("DONE");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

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
            // The settings item is consumed without further action; all other items fall through
            // to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so the upgrade dialog check runs again each time the screen
        // returns to the foreground.
        UpgradeDialog.showUpgradeDialog(this);
    }

    /**
     * Supplies exactly two pages, matching the two screens that SummaryDay36Fragment can show.
     */
    public class SummaryDay36PagerAdapter extends FragmentPagerAdapter {

        public SummaryDay36PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Passes a one-based section number, so pager positions 0 and 1 become sections 1 and 2.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return SummaryDay36Fragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

    }


    /**
     * Each instance shows one of two screens from a shared layout, chosen by the "section_number"
     * argument set in newInstance.
     */
    public static class SummaryDay36Fragment extends Fragment {

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static SummaryDay36Fragment newInstance(int sectionNumber) {
            // The number is stored in the arguments bundle rather than a field, so the fragment
            // can still read it when the framework recreates it.
            SummaryDay36Fragment fragment = new SummaryDay36Fragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * A public no-argument constructor lets the framework rebuild the fragment; instances
         * created this way lack arguments and need newInstance to supply them.
         */
        public SummaryDay36Fragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_summary_day3_6wp, container, false);

            LinearLayout summaryLayoutScreen1 = (LinearLayout) rootView.findViewById(R.id.summary_day3_6wp_screen_1);
            LinearLayout summaryLayoutScreen2 = (LinearLayout) rootView.findViewById(R.id.summary_day3_6wp_screen_2);

            // Converts the one-based section number back to zero-based: section 1 gives 0 and
            // section 2 gives 1.
            int screenId = getArguments().getInt("section_number") - 1;

            // Exactly one screen is visible: screenId 0 shows screen 1, and any other value shows
            // screen 2.
            summaryLayoutScreen1.setVisibility(screenId == 0 ? View.VISIBLE : View.GONE);
            summaryLayoutScreen2.setVisibility(screenId == 0 ? View.GONE : View.VISIBLE);

            return rootView;
        }
    }
}
