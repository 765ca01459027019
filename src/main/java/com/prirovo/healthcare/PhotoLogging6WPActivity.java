/*
 * Shows a two-page introduction to photo meal logging inside SwipeDisabledViewPager, then sends
 * the user to MainActivity. The next button moves from page 0 to page 1. Page 1 offers two
 * choices, "later" and "now", which write different walkthrough and progress values to default
 * preferences before starting MainActivity. Back on page 1 steps back a page. Back on page 0
 * records the tutorial as ended and shows a skip dialog instead of leaving. Analytics record a
 * view of each of the two screens.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.SkipTutorialFragment;
import app.firmware.UpgradeDialog;

public class PhotoLogging6WPActivity extends AppCompatActivity {
    /**
     * Pager index, 0 or 1, shared by the click handlers, onBackPressed and the page listener.
     */
    int currentPage = 0;
    /**
     * Declared as SwipeDisabledViewPager; this activity moves it only through setCurrentItem.
     */
    private SwipeDisabledViewPager pager;

    private Button nextButton;
    private Button laterButton;
    private Button nowButton;

    /**
     * Has no upper bound, so it relies on the next button being shown only on page 0.
     */
    private void onNextClicked(View view) {
        currentPage++;
        pager.setCurrentItem(currentPage, true);
    }

    /**
     * Marks the tutorial ended at step 6 and the walkthrough as -1, then opens MainActivity
     * without finishing this activity.
     */
    private void onLaterClicked(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("Tutorial ended", 6).apply();
        prefs.edit().putInt("6wp walkthrough steps", -1).apply();

        Intent intent = new Intent(PhotoLogging6WPActivity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Sets walkthrough step 1 and user progress 6, leaving "Tutorial ended" unchanged, then opens
     * MainActivity.
     */
    private void onNowClicked(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("6wp walkthrough steps", 1).apply();
        prefs.edit().putInt("User progress", 6).apply();

        Intent intent = new Intent(PhotoLogging6WPActivity.this, MainActivity.class);
        startActivity(intent);
    }

 @Override
    public void onBackPressed() {
        // On the first page back does not close the activity; it stores the tutorial-ended value
        // and defers to the skip dialog.
        if (currentPage == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt("Tutorial ended", 6).apply();

            AppUtils.showDialog(this, new SkipTutorialFragment());
        } else {
            // From page 1 back returns to page 0, and the page listener restores the next button
            // there.
            currentPage--;
            pager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * Two pages; each fragment receives its 1-based section number.
     */
    public class PhotoPagerAdapter extends FragmentPagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * One fragment class serves both pages by toggling two blocks of the same layout.
     */
    public static class PhotoPageFragment extends Fragment {
        public static PhotoPageFragment newInstance(int sectionNumber) {
            PhotoPageFragment fragment = new PhotoPageFragment();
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
            View rootView = inflater.inflate(R.layout.fragment_meal_log_photo_6wp, container, false);
            LinearLayout transitionScreen1 = (LinearLayout) rootView.findViewById(R.id.meal_log_photo_6wp_screen_1);
            LinearLayout transitionScreen2 = (LinearLayout) rootView.findViewById(R.id.meal_log_photo_6wp_screen_2);

            // Turns section numbers 1 and 2 back into indexes 0 and 1; any index other than 0
            // shows the second block.
            int position = getArguments().getInt("section_number") - 1;
            Log.d("FM", "♠ Section " + position);
            // Exactly one block is visible: screen 1 for index 0, screen 2 otherwise.
            transitionScreen1.setVisibility(position == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
            transitionScreen2.setVisibility(position == 0 ? LinearLayout.GONE : LinearLayout.VISIBLE);

            return rootView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first screen's view event is logged here, since the page listener does not fire for
        // the initial page.
        Bundle viewedSwdp = new Bundle();
        viewedSwdp.putString("key_swdp_index_type", "PhotoLogging1");
        AnalyticsLogger.logEventWithParams(
                "viewed_swdp_index_screen", viewedSwdp
        );

        setContentView(R.layout.activity_meal_log_photo_6wp);

        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        nextButton = (Button)findViewById(R.id.btn_next);
        laterButton = (Button)findViewById(R.id.btn_later);
        nowButton = (Button)findViewById(R.id.btn_now);

        pager = (SwipeDisabledViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        // The listener is added after this call, so the initial button visibility comes from the
        // layout rather than from case 0 below.
        pager.setCurrentItem(currentPage);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                // Page 0 shows only "next"; page 1 swaps it for "later" and "now".
                switch (currentPage) {
                    case 0:
                        nextButton.setVisibility(View.VISIBLE);
                        laterButton.setVisibility(View.GONE);
                        nowButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        nextButton.setVisibility(View.GONE);
                        laterButton.setVisibility(View.VISIBLE);
                        nowButton.setVisibility(View.VISIBLE);

                        // The second screen's event is logged each time page 1 is selected,
                        // including after going back and forward again.
                        Bundle viewedSwdp = new Bundle();
                        viewedSwdp.putString("key_swdp_index_type", "PhotoLogging2");
                        AnalyticsLogger.logEventWithParams(
                                "viewed_swdp_index_screen", viewedSwdp
                        );
                        break;
                }
            }
        });

        nextButton.setOnClickListener(view -> { onNextClicked(view); });
        laterButton.setOnClickListener(view -> { onLaterClicked(view); });
        nowButton.setOnClickListener(view -> { onNowClicked(view); });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume.
        UpgradeDialog.showUpgradeDialog(this);
    }
}
