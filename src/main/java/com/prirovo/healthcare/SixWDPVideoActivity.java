/*
 * Plays one of three embedded YouTube videos, chosen by the "position" extra of the launching
 * intent, and shows a matching title. The player view is registered with the activity lifecycle,
 * and the chosen video loads once the player reports it is ready. A button closes the screen.
 */
package com.prirovo.healthcare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class SixWDPVideoActivity extends AppCompatActivity {

    private int videoPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A missing extra defaults to 0. Like any value other than 1 or 2, it selects the baseline
        // video.
        videoPosition = intent.getIntExtra("position", 0);

        setContentView(R.layout.activity_video_container);

        String videoId = "";
        TextView tv = findViewById(R.id.video_title);
        if (videoPosition == 1) {
            videoId = "lArNGO5X1y8";
            tv.setText("Reset Video");
        }
        else if (videoPosition == 2) {
            videoId = "wPd0JmA8--0";
            tv.setText("Discovery Video");
        }else {
            videoId = "6J71RlFepxU";
            tv.setText("Baseline Video");
        }

        // Copied into an effectively final local so the anonymous listener below can capture it.
        String finalVideoId = videoId;
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets the player follow the activity's
        // lifecycle events without manual calls.
        getLifecycle().addObserver(youTubePlayerView);


        youTubePlayerView.addYouTubePlayerListener(new com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener() {
            @Override
            public void onReady(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer youTubePlayer) {
                // Playback starts from second 0 as soon as the player is ready.
                youTubePlayer.loadVideo(finalVideoId, 0);
            }
        });

        AppCompatButton closeActivityButton = findViewById(R.id.activity_button_positive);
        closeActivityButton.setOnClickListener(this::closeActivity);
    }

    private void closeActivity(View arg0) {
        finish();
    }

}
