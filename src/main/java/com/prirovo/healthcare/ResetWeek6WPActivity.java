/*
 * Runs a three-page reset-week walkthrough. A pager of fragments shows one of three screens from a
 * shared layout. A Next button advances the pages and finally leaves for MainActivity, and an
 * intro video appears only on the middle page. currentPage is the shared position, and only the
 * Next button and back press move it. The page-change listener reacts to each selection by
 * toggling the video container, pausing the player, relabeling the button and logging an analytics
 * screen view. The player arrives asynchronously from the support fragment and reports load and
 * end events back to this activity, its state listener.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YoutubePlayerSupportFragmentX;

import app.chart.AnalyticsLogger;
import app.dialogs.SkipTutorialFragment;
import app.firmware.UpgradeDialog;
import app.ui2.YouTubeKeys;

public class ResetWeek6WPActivity extends AppCompatActivity implements YouTubePlayer.PlayerStateChangeListener {


    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    private LinearLayout youtubeContainer;
    /**
     * Null until the player fragment's initialization succeeds, and it stays null if
     * initialization fails; the page-0 handler checks for that before pausing.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Index of the page the pager was last told to show, 0 to 2. onPageSelected never writes it,
     * so it tracks the pager only through the Next button and onBackPressed.
     */
    int currentPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_6wp_reset_week_food);
       final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         // Cleared as soon as this screen opens, before any page is shown or any button is
         // pressed.
         prefer.edit().putBoolean("show tutorial boolean", false).apply();

        final ResetWeekPagerAdapter resetWeekPagerAdapter = new ResetWeekPagerAdapter(getSupportFragmentManager());
        nextButton = (Button) findViewById(R.id.btn_next);
        youtubeContainer = (LinearLayout) findViewById(R.id.youtube_container);
        // Hidden at start because page 0 has no video; only the page-1 case makes it visible.
        youtubeContainer.setVisibility(View.GONE);
        // Set up the ViewPager with the sections adapter.
        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(resetWeekPagerAdapter);
        viewPager.setCurrentItem(currentPage);

        // The first page's view is logged here because onPageSelected is not called for the item
        // the pager starts on.
        Bundle swdpoImaHoler = new Bundle();
        swdpoImaHoler.putString("key_swdp_index_type", "ResetIntro1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", swdpoImaHoler);




        YoutubePlayerSupportFragmentX youTubePlayerFragmentLogging = (YoutubePlayerSupportFragmentX) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment_intro);
        // Initialization is asynchronous, so the player may still be null when the first
        // page-selected events arrive.
        youTubePlayerFragmentLogging.initialize(YouTubeKeys.getYouTubeApiKey(getApplication()), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                // The activity is registered as listener before loadVideo, so its onLoaded
                // callback pauses this video and it does not play until the user starts it.
                youTubePlayer.setPlayerStateChangeListener(ResetWeek6WPActivity.this);
                youTubePlayer.loadVideo("lArNGO5X1y8");
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

            }

        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Bundle eventBundle = new Bundle();

                // Positions are 0..2, matching getCount of the adapter.
                switch (position) {
                    case 0:
                        eventBundle.putString("key_swdp_index_type",
                                "ResetIntro1");
                        // Going back to the first page hides the video and pauses it, with a null
                        // check in case the player never initialized.
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null) {
                            youTubePlayer.pause();
                        }
                        break;
                    case 1:
                        eventBundle.putString("key_swdp_index_type",
                                "ResetIntro2");
                        youtubeContainer.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        youtubeContainer.setVisibility(View.GONE);
                        // Only this case writes the button text.
                        nextButton.setText("BEGIN");
                        eventBundle.putString("key_swdp_index_type",
                                "FoodSection");
                        break;
                }
                AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", eventBundle);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        nextButton.setOnClickListener(view -> {
            // On the last page (index 2), Next writes the walkthrough progress values and opens
            // MainActivity. On earlier pages it advances one page with animation, and the pager
            // then fires onPageSelected for the new index.
            if (currentPage >= 2) {

                prefer.edit().putInt("6wp walkthrough steps", 1).apply();
                prefer.edit().putInt("User progress", 11).apply();


                Intent nextPage = new Intent(ResetWeek6WPActivity.this, MainActivity.class);
                startActivity(nextPage);
            } else {
                currentPage = currentPage + 1;
             viewPager.setCurrentItem(currentPage, true);
            }

        });


    }
    @Override
    public void onBackPressed() {
        // On the first page, back does not leave the screen: it stores the tutorial-ended value
        // and shows SkipTutorialFragment. On later pages it steps currentPage and the pager back
        // by one together.
        if (currentPage == 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putInt("Tutorial ended", 11).apply();
            AppUtils.showFragment(this, new SkipTutorialFragment());
        } else {
            currentPage = currentPage - 1;
            viewPager.setCurrentItem(currentPage, true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after the first creation.
        UpgradeDialog.showUpgradeDialog(this);
    }


    /**
     * Supplies exactly three pages, each a ResetWeekFragment given a one-based section number, so
     * pager position 2 becomes section 3.
     */
    public class ResetWeekPagerAdapter extends FragmentPagerAdapter {

        public ResetWeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return ResetWeekFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }

    /**
     * Inflates one shared layout and leaves visible only the one of its three screens that matches
     * the section number.
     */
    public static class ResetWeekFragment extends Fragment {

        public static ResetWeekFragment newInstance(int sectionNumber) {
            ResetWeekFragment fragment = new ResetWeekFragment();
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

            View rootView = inflater.inflate(R.layout.fragment_6wp_reset_week_food, container, false);

            LinearLayout page1 = (LinearLayout) rootView.findViewById(R.id.reset_week_screen1);
            LinearLayout page2 = (LinearLayout) rootView.findViewById(R.id.reset_week_screen2);
            LinearLayout page3 = (LinearLayout) rootView.findViewById(R.id.reset_week_screen3);

            // Converts the one-based section back to a zero-based page, so section 2 gives 1 and
            // only screen2 stays visible; any other value leaves the inflated visibilities
            // unchanged.
            final int page = getArguments().getInt("section_number");
            final int pageNumber = page - 1;
            if (pageNumber == 0) {
                page1.setVisibility(View.VISIBLE);
                page2.setVisibility(View.GONE);
                page3.setVisibility(View.GONE);

            } else if (pageNumber == 1) {
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.VISIBLE);
                page3.setVisibility(View.GONE);
            } else if (pageNumber ==2){
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.GONE);
                page3.setVisibility(View.VISIBLE);

            }

            return rootView;
        }
    }


    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onAdStarted() { }

    @Override
    public void onVideoEnded() {
        // Rewinds to the start when playback finishes so the video is ready to replay. The player
        // is non-null here because this listener is registered only after initialization succeeds.
        youTubePlayer.seekToMillis(0);
    }

    @Override
    public void onLoaded(String s) {
        // Pauses as soon as a video finishes loading, so the load started in the init callback
        // does not play on its own.
        youTubePlayer.pause();

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }


}
