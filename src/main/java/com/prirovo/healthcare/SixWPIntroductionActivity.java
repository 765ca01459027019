/*
 * Walks a user through a six-page introduction, then either starts the plan or defers it. The
 * pager, a horizontally scrolled strip of artwork, five dot indicators, the video area and the two
 * buttons are all driven from onPageSelected, which records currentPage and sets up each page. The
 * Next button advances until the last page. There it creates and uploads the first plan progress
 * and state records, sets the flow preferences and opens meal logging. The Later button appears
 * only on the last page and goes to the linking screen instead. As HostActivity, the class gives
 * out the user id stored in preferences and a database session named from it.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.healthcare.DataTypes.PlanProgress;
import com.prirovo.healthcare.DataTypes.PlanState;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YoutubePlayerSupportFragmentX;

import app.chart.AnalyticsLogger;
import data.DatabaseHelper;
import app.data.PlanDataStore;
import app.ui2.HostActivity;
import app.ui2.WeekIntroFragment;
import app.ui2.YouTubeKeys;

/**
 * Six-page intro (positions 0..5). It also acts as HostActivity, giving a database session for the
 * stored user id.
 */
public class SixWPIntroductionActivity extends AppCompatActivity
        implements YouTubePlayer.PlayerStateChangeListener, HostActivity {


    private SwipeDisabledViewPager viewPager;
    private Button nextButton;
    private Button laterButton;
    private HorizontalScrollView horizontalScroll;
    private LinearLayout youtubeContainer;
    private LinearLayout indicatorContainer;

    ImageView indicator0;
    ImageView indicator1;
    ImageView indicator2;
    ImageView indicator3;
    ImageView indicator4;
    /**
     * Five dots for six pages; on the last page the dot container is hidden, so no dot needs to be
     * selected.
     */
    ImageView[] indicators;
    /**
     * Set asynchronously by the player fragment; every page case checks it for null before use.
     */
    private YouTubePlayer youTubePlayer;


    /**
     * Written by onPageSelected and the Next button; onBackPressed only reads it and relies on the
     * page callback to update it.
     */
    int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_week1day1_intro);
        Bundle swdpoImaHolder = new Bundle();
        swdpoImaHolder.putString("key_swdp_index_type", "DigestiveJourney1");
        AnalyticsLogger.logEventWithParams("viewed_swdp_index_screen", swdpoImaHolder);
        AnalyticsLogger.logEvent("viewed_swdp_introduction_screen");
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        nextButton = (Button) findViewById(R.id.btn_next);
        laterButton = (Button) findViewById(R.id.btn_later);
        laterButton.setVisibility(View.GONE);
        indicator0 = (ImageView) findViewById(R.id.week1day1_indicator_0);
        indicator1 = (ImageView) findViewById(R.id.week1day1_indicator_1);
        indicator2 = (ImageView) findViewById(R.id.week1day1_indicator_2);
        indicator3 = (ImageView) findViewById(R.id.week1day1_indicator_3);
        indicator4 = (ImageView) findViewById(R.id.week1day1_indicator_4);
        indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);
        indicatorContainer.setVisibility(View.VISIBLE);
        indicators = new ImageView[]{indicator0, indicator1, indicator2, indicator3, indicator4};

        horizontalScroll = (HorizontalScrollView) findViewById(R.id.horizontalscroll);
        youtubeContainer = (LinearLayout) findViewById(R.id.youtube_container);

        viewPager = (SwipeDisabledViewPager) findViewById(R.id.container);
        viewPager.setAdapter(introPagerAdapter);
        viewPager.setCurrentItem(currentPage);
        // Marks dot 0 selected for the starting page, since no page-selected event arrives for the
        // item the pager starts on.
        updateIndicators(currentPage);

        YoutubePlayerSupportFragmentX fragment = (YoutubePlayerSupportFragmentX) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment_intro);
        fragment.initialize(YouTubeKeys.getYouTubeApiKey(getApplication()), new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                youTubePlayer.setPlayerStateChangeListener(SixWPIntroductionActivity.this);
                // loadVideo begins playback once the video is ready, and onLoaded here does
                // nothing to pause it.
                youTubePlayer.loadVideo("6J71RlFepxU");
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult errorReason) {

            }
        });
        // With all touches consumed, the strip moves only through the smoothScrollTo calls in the
        // page listener, which keeps it aligned with the pager.
        horizontalScroll.setOnTouchListener(new TouchBlocker());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateIndicators(position);
                Display display = getWindowManager().getDefaultDisplay();

                Point size = new Point();

                display.getSize(size);

                // The strip is offset by one display width per page; on a 1080-pixel-wide display,
                // page 3 scrolls to x = 3240.
                int width = size.x;

                switch (position) {
                    case 0:
                        horizontalScroll.smoothScrollTo(0, 0);
                        indicatorContainer.setVisibility(View.VISIBLE);
                        laterButton.setVisibility(View.GONE);
                        youtubeContainer.setVisibility(View.VISIBLE);
                        // Returning to page 0 reloads the first video, which restarts it and logs
                        // another intro-video view.
                        if (youTubePlayer != null) youTubePlayer.loadVideo("6J71RlFepxU");
                        AnalyticsLogger.logEvent("viewed_swdp_intro_video");


                        break;
                    case 1:
                        horizontalScroll.smoothScrollTo(width * position, 0);
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null) youTubePlayer.pause();
                        indicatorContainer.setVisibility(View.VISIBLE);
                        laterButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        horizontalScroll.smoothScrollTo(width * position, 0);
                        if (youTubePlayer != null) youTubePlayer.pause();
                        indicatorContainer.setVisibility(View.VISIBLE);
                        laterButton.setVisibility(View.GONE);
                        youtubeContainer.setVisibility(View.VISIBLE);
                        // Page 2 switches the same player to a second video, and page 0 switches
                        // it back.
                        if (youTubePlayer != null) youTubePlayer.loadVideo("-lJ6mOmJ8EM");
                        break;
                    // On pages 3 and 4, instantiateItem returns the fragment already attached for
                    // the position, or creates it through getItem, so the arc animation runs on
                    // that page's fragment. The cast holds because getItem only creates
                    // WeekIntroFragment.
                    case 3:
                        horizontalScroll.smoothScrollTo(width * position, 0);
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null) youTubePlayer.pause();
                        indicatorContainer.setVisibility(View.VISIBLE);
                        // Restores the label when the user steps back from the last page, where it
                        // reads START NOW.
                        nextButton.setText("NEXT");
                        laterButton.setVisibility(View.GONE);
                        ((WeekIntroFragment) introPagerAdapter.instantiateItem(viewPager, position)).startArcAnimations(position);
                        break;
                    case 4:
                        horizontalScroll.smoothScrollTo(width * position, 0);
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null) youTubePlayer.pause();
                        indicatorContainer.setVisibility(View.VISIBLE);
                        nextButton.setText("NEXT");
                        laterButton.setVisibility(View.GONE);
                        ((WeekIntroFragment) introPagerAdapter.instantiateItem(viewPager, position)).startArcAnimations(position);
                        break;
                    case 5:
                        horizontalScroll.smoothScrollTo(width * position, 0);
                        youtubeContainer.setVisibility(View.GONE);
                        if (youTubePlayer != null) youTubePlayer.pause();
                        // The last page hides the dots and shows Later beside the START NOW
                        // button.
                        indicatorContainer.setVisibility(View.GONE);
                        laterButton.setVisibility(View.VISIBLE);
                        nextButton.setText("START NOW");
                        break;

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nextButton.setOnClickListener(view -> {
            // On the last page, both plan records get the same current time for their two time
            // fields and are inserted with the false flag. They are then uploaded together before
            // the preferences mark the plan active and tell meal logging to start at page 1.
            if (currentPage >= 5) {
                AnalyticsLogger.logEvent("pressed_swdp_start_now_button");

                PlanDataStore planDataStore = new PlanDataStore(this);
                final long currentTime = System.currentTimeMillis();
                // getUserId gives -1 when no uid is stored, and that value is then written into
                // both records.
                PlanProgress progress = new PlanProgress(getUserId(),
                        currentTime, currentTime, 1);
                PlanState state = new PlanState(getUserId(), currentTime, currentTime, false, false);

                planDataStore.insertProgress(progress, false);
                planDataStore.insertState(state, false);
                planDataStore.uploadAllPlanData();
                final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefer.edit().putInt("page number for log meal to start at", 1).apply();
                Intent nextPage = new Intent(SixWPIntroductionActivity.this, LogMeal6WPActivity.class);
                // Passes on whether the user just signed up, defaulting to false when this
                // activity was started without that extra.
                nextPage.putExtra("just signed up", getIntent().getBooleanExtra("just signed up", false));
                prefer.edit().putBoolean("tutorial flow boolean", true ).apply();
                prefer.edit().putBoolean("Plan active", true).apply();

                startActivity(nextPage);
            } else {
                // Advancing fires onPageSelected, which assigns the same index again and sets up
                // the new page.
                currentPage = currentPage + 1;
                viewPager.setCurrentItem(currentPage, true);
            }

        });

        // Later leaves the plan records untouched and tells meal logging to start at page 0.
        laterButton.setOnClickListener(view -> {
            AnalyticsLogger.logEvent("pressed_swdp_start_later_button");

            Intent nextPage = new Intent(SixWPIntroductionActivity.this, LinkingScreenActivity.class);
            final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefer.edit().putInt("page number for log meal to start at", 0).apply();
            nextPage.putExtra("linking screen to load", "come back soon");
            startActivity(nextPage);

        });


    }
    @Override
    public void onBackPressed() {

        // Back steps the pager one page back and lets onPageSelected update currentPage. On the
        // first page it opens MainActivity instead of leaving normally.
        if (currentPage != 0) {
            viewPager.setCurrentItem(currentPage - 1, true);
        } else {
                Intent nextIntent = new Intent(SixWPIntroductionActivity.this, MainActivity.class);
                startActivity(nextIntent);


            }
        }




    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Logged on every pause of the activity, whether or not the video was playing.
        Bundle videoPaused = new Bundle();
        videoPaused.putString("key_swdp_intro_video_state", "video_paused");
        AnalyticsLogger.logEventWithParams("viewed_swdp_intro_video", videoPaused);

    }

    /**
     * Shows all five dots, then gives the selected drawable only to the dot whose index equals
     * position; position 5 matches none.
     */
    private void updateIndicators(int position) {

        for (ImageView indicator : indicators) {
            indicator.setVisibility(View.VISIBLE);
        }


        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }
    }

        @Override
        public DatabaseHelper getSession() {
            // The session name comes from the stored user id, so uid 42 gives user42 and a missing
            // uid gives user-1.
            return DatabaseHelper.getInstance(this, "user" + getUserId());
        }

        @Override
        public int getUserId() {
            // Read from preferences on each call, with -1 when no uid has been saved.
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("uid", -1);
        }


    @Override
    public void onVideoStarted() {
        Bundle videoPlaying = new Bundle();
        videoPlaying.putString("key_swdp_intro_video_state", "video_playing");
        AnalyticsLogger.logEventWithParams("viewed_swdp_intro_video", videoPlaying);
    }

    @Override
    public void onAdStarted() {


    }

    @Override
    public void onVideoEnded() {
        Bundle videoEnded = new Bundle();
        videoEnded.putString("key_swdp_intro_video_state", "video_ended");
        AnalyticsLogger.logEventWithParams("viewed_swdp_intro_video", videoEnded);
        // Rewinds after logging the end so the video sits at its start for another view. The
        // player is set before this listener is registered.
        youTubePlayer.seekToMillis(0);

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }

    public class IntroPagerAdapter extends FragmentPagerAdapter {


        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Passes the zero-based position straight through, 0 to 5.
            return WeekIntroFragment.newInstance(position);
        }

        @Override
        public int getCount() {

            // Six pages, matching cases 0 to 5 in onPageSelected.
            return 6;
        }
    }

    /** Consumes all touches so the scroll view can only be moved from code. */
    private class TouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

}
