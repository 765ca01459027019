/*
 * Fullscreen welcome screen that switches between immersive mode and visible controls, with all
 * timing done through one Handler. Tapping the content toggles: hide() hides the action bar and
 * controls, then applies immersive flags after 300 ms. show() restores layout flags, then shows
 * the action bar and controls after 300 ms, and each path cancels the other's pending runnable.
 * Touching the dummy button restarts a 3-second auto-hide, onPostCreate triggers a first hide
 * after 100 ms, and onResume shows the upgrade dialog unless the activity is finishing.
 */
package com.prirovo.healthcare;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.firmware.UpgradeDialog;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * All three runnables go through this one handler so that removeCallbacks can cancel any of
     * them.
     */
    private final Handler handler = new Handler();
    private View fullscreenContent;
    private View controlsView;
    private boolean controlsVisible;
    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Immersive sticky flags hide the status and navigation bars; applied 300 ms after
            // hide() has removed the action bar and controls.
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Returns false so the touch still reaches the button's normal handling.
            delayedHide(3000);
            return false;
        }
    };

    /**
     * Removing first keeps at most one pending auto-hide, so each touch restarts the full delay.
     */
    private void delayedHide(int delayMillis) {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, delayMillis);
    }

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.removeCallbacks(showControlsRunnable);
        // Cancelling the pending show first means a quick toggle can't bring the controls back
        // after hiding.
        handler.postDelayed(hideRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        fullscreenContent.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideRunnable);
        // Cancelling the pending immersive hide keeps the system bars visible after show.
        handler.postDelayed(showControlsRunnable, 300);
    }

    private void toggle() {
        if (controlsVisible) {
            hide();
        } else {
            show();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Starts true to match the visible controls, so the first toggle hides them.
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        fullscreenContent = findViewById(R.id.fullscreen_content);
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // Touching the dummy button postpones the auto-hide.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The upgrade dialog is skipped once the activity is finishing.
        if(!isFinishing())
            UpgradeDialog.showUpgradeDialog(this);
    }
}
