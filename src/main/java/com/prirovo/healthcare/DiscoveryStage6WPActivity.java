/*
 * Runs a two-page tutorial in a SwipeDisabledViewPager, where each page is a
 * DiscoveryStageFragment that shows one of two screens. The Next button moves from page 0 to page
 * 1, and from page 1 it starts MainActivity. A page-change listener hides the YouTube container on
 * page 0 and shows it on page 1, logging an analytics event on each visit. The player is set up
 * asynchronously and reports back through this activity's PlayerStateChangeListener callbacks,
 * which keep the video paused after loading and rewind it when it ends.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YoutubePlayerSupportFragmentX;

import app.chart.AnalyticsLogger;

import app.ui2.YouTubeKeys;

public class DiscoveryStage6WPActivity extends AppCompatActivity implements YouTubePlayer.PlayerStateChangeListener {

    int stage =0;
    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    private LinearLayout youtubeContainer;
    private YouTubePlayer youtubePlayer;

    /**
     * Reads the pager's current page instead of trusting the stage field, so that field always
     * matches the pager. From page 1 it starts MainActivity without calling finish(); from page 0
     * it animates to page 1.
     */
    private void onNextClicked(View view) {
        stage = viewPager.getCurrentItem();
        if(stage >= 1){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }else {
            stage++;
            viewPager.setCurrentItem(stage,true);
        }
    }

    /**
     * loadVideo starts playback once the video loads, so pausing here keeps the video still until
     * the user presses play.
     */
    @Override
    public void onLoaded(String s) {
        youtubePlayer.pause();
    }

    /**
     * Rewinds to the start so a replay begins from zero rather than from the end frame.
     */
    @Override
    public void onVideoEnded() {
        youtubePlayer.seekToMillis(0);
    }

    /**
     * Builds the two pages, passing a 1-based section number that the fragment turns back into a
     * 0-based index.
     */
    public class DiscoveryPagerAdapter extends FragmentPagerAdapter {

        public DiscoveryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Create fragment object, which is a page in the ViewPager showing corresponding tutorial screen

            Fragment fragment = DiscoveryStageFragment.newInstance(position + 1);
            return fragment;
        }

        @Override
        public int getCount() {
            // Number of pages to display
            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_meal_6wp);

        nextButton = (Button) findViewById(R.id.btn_next);

        youtubeContainer  = (LinearLayout) findViewById(R.id.youtube_container);
        // Hidden at start because page 0 is shown first and only page 1 shows the video.
        youtubeContainer.setVisibility(View.GONE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The tutorial flag is cleared on every creation of this screen, not only when the
        // tutorial is finished.
        settings.edit().putBoolean("show tutorial boolean", false).apply();

        DiscoveryPagerAdapter mSectionsPagerAdapter = new DiscoveryPagerAdapter(getSupportFragmentManager());

        // Configure ViewPager and refresh its content
        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mSectionsPagerAdapter);
        // stage is 0 here, so the pager always opens on the first page.
        viewPager.setCurrentItem(stage);


        YoutubePlayerSupportFragmentX youTubePlayerFragment =
                (YoutubePlayerSupportFragmentX) getSupportFragmentManager().findFragmentById(
                        R.id.youtube_fragment_intro);

        // Initialization is asynchronous, so the youtubePlayer field stays null until
        // onInitializationSuccess runs; a failure is ignored.
        youTubePlayerFragment.initialize(YouTubeKeys.getYouTubeApiKey(getApplication()),new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                /** add listeners to YouTubePlayer instance **/
                youtubePlayer = youTubePlayer;
                youTubePlayer.setPlayerStateChangeListener(DiscoveryStage6WPActivity.this);
                // Registers this activity as the state listener before loading, so that onLoaded
                // and onVideoEnded fire for this video.
                youTubePlayer.loadVideo("wPd0JmA8--0");
                youTubePlayer.pause();
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        });

        // add analytics
        Bundle params = new Bundle();
        // The page-change listener is added after the first page is set, so it never reports page
        // 0 at startup; that first view is logged here instead.
        params.putString("key_swdp_index_type", "DiscoveryIntro1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", params);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 hides the video and pauses playback; page 1 logs its own analytics event
                // and reveals the video; any other index does nothing.
                switch (i) {
                    case 0:
                        youtubeContainer.setVisibility(View.GONE);
                        youtubePlayer.pause();
                        break;
                    case 1:
                        // add analytics
                        Bundle params = new Bundle();
                        params.putString("key_swdp_index_type", "DiscoveryIntro2");
                        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", params);

                        youtubeContainer.setVisibility(View.VISIBLE);
                        break;
                    default:
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        nextButton.setOnClickListener(this::onNextClicked);
    }


    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onLoading() {

    }

    /**
     * A single page whose layout holds both screens and shows one of them, chosen by the section
     * number in its arguments.
     */
    public static class DiscoveryStageFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static com.prirovo.healthcare.DiscoveryStage6WPActivity.DiscoveryStageFragment newInstance(int sectionNumber) {
            com.prirovo.healthcare.DiscoveryStage6WPActivity.DiscoveryStageFragment fragment = new com.prirovo.healthcare.DiscoveryStage6WPActivity.DiscoveryStageFragment();
            Bundle args = new Bundle();
            // The number is kept in the arguments Bundle so it survives when the fragment is
            // recreated through its empty constructor.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public DiscoveryStageFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_discovery_stage, container, false);
            LinearLayout screen1 = (LinearLayout)rootView.findViewById(R.id.discovery_stage_screen1);
            LinearLayout screen2 = (LinearLayout)rootView.findViewById(R.id.discovery_stage_screen2);

            // Converts the 1-based section number back to an index; index 0 shows screen1, and
            // every other index shows screen2.
            int tutorialIndex = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

            // show/hide different screen UI based on tutorial index
            screen1.setVisibility(tutorialIndex == 0 ? View.VISIBLE : View.GONE);
            screen2.setVisibility(tutorialIndex == 0 ? View.GONE : View.VISIBLE);

            return rootView;
        }
    }

}
