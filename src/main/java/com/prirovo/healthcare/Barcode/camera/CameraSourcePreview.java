/*
 * Hosts a full-size SurfaceView and starts the camera source only once start has been requested
 * and the surface exists, whichever of the two happens first.
 */
package com.prirovo.healthcare.Barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview. The camera starts once the preview surface exists.
 */
public class CameraSourcePreview extends FrameLayout {
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // IOException is logged here because surface callbacks cannot throw it.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e("FM", "CameraSourcePreview: could not start camera source", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface only clears the flag and does not stop the camera.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        // If the surface already exists, the camera starts now. Otherwise surfaceCreated starts it
        // later.
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        // Clearing the request keeps a later surfaceCreated from restarting the camera.
        startRequested = false;
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // The request is consumed, so a recreated surface does not start the camera again
            // without a new call to start.
            startRequested = false;
        }
    }
}
