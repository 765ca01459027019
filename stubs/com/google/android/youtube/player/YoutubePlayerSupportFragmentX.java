// Stand-in for YoutubePlayerSupportFragmentX, the AndroidX form of the YouTube Android Player API's player fragment
// (not served here). It hands out a local player that keeps the video id, pause state and position and reports loading
// to the state listener; no video is streamed.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YoutubePlayerSupportFragmentX extends Fragment implements YouTubePlayer.Provider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalPlayer player = new LocalPlayer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The player area keeps the 16:9 shape of a video.
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY));
            }
        };
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The key is ignored and initialization always succeeds with this one player; the
        // library's fragment can report failure through onInitializationFailure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YoutubePlayerSupportFragmentX.this, player, false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

    private class LocalPlayer implements YouTubePlayer {
        private PlayerStateChangeListener listener;
        private String videoId;
        private boolean playing;
        private int positionMillis;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            this.videoId = videoId;
            positionMillis = 0;
            playing = false;
            // Only onLoading and onLoaded are reported and playing stays false, whereas the
            // library's loadVideo also starts playback and reports onVideoStarted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoading();
                        listener.onLoaded(videoId);
                    }
                }
            });
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public void seekToMillis(int milliseconds) {
            positionMillis = Math.max(0, milliseconds);
        }
    }
}
