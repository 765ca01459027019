/*
 * Shows a portrait screen at dialog width that plays a fixed YouTube video in an embedded player
 * fragment, and closes when OK is pressed. The player arrives asynchronously through the
 * initialization listener, which stores it in a field and registers the activity for player state
 * callbacks. The only one of those callbacks that acts is the end-of-video callback, which returns
 * the video to its start.
 */
package com.prirovo.healthcare;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YoutubePlayerSupportFragmentX;

import app.ui2.YouTubeKeys;

/**
 * Challenge overview activity
 *
 * <ul>
 *     <li>plays the challenge overview video</li>
 *     <li>closes when the OK button is pressed</li>
 * </ul>
 */

public class ChallengeOverviewActivity extends AppCompatActivity implements YouTubePlayer.PlayerStateChangeListener {

    /**
     * Stays null until initialization succeeds; the state listener is registered only after this
     * field is set, so onVideoEnded always finds it assigned.
     */
    private YouTubePlayer youtubePlayer;

    private void finishOnClick(View view) {
        // Closing goes through the same path as the back key.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_overview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //connect views
        final Button okButton = findViewById(R.id.challenge_overview_button_ok);

        // The cast requires the layout's youtube_fragment to be a YoutubePlayerSupportFragmentX.
        final YoutubePlayerSupportFragmentX youtubeFragment =
                (YoutubePlayerSupportFragmentX) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);


        youtubeFragment.initialize(YouTubeKeys.getYouTubeApiKey(getApplication()),
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        Log.d("ChallengeOverview", "onClick: Done initializing.");
                            // Assigned before the listener is registered, so callbacks never see a
                            // null player.
                            youtubePlayer = youTubePlayer;
                            youTubePlayer.setPlayerStateChangeListener(ChallengeOverviewActivity.this);
                            youTubePlayer.loadVideo("LWuhZ_kxQ-s");
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                        // On failure the error is only logged; no video plays, and OK still closes
                        // the screen.
                        Log.d("ChallengeOverview", "onClick: Failed to initialize.");
                    }
                });

        // the OK button closes the screen
        okButton.setOnClickListener(this::finishOnClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // size the dialog window to 90% of the screen width
        Window window = getWindow();
        Point point = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(point);
        // For example, a display 1080 px wide gives a width of 972; -2 is WRAP_CONTENT, so the
        // height fits the content.
        window.setLayout((int) ((double) point.x * 0.9), -2);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {
        // Seeks back to the start once playback ends.
        youtubePlayer.seekToMillis(0);
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }
}
