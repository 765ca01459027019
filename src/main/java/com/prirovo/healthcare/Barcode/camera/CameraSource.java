/*
 * Opens the default camera and configures a preview close to 1280x720 in NV21 format, with
 * continuous focus when the camera supports it. Each preview frame is forwarded, with its width
 * and height, to the frame processor. Synchronized methods guard the camera, while processorLock
 * guards frameProcessor, so the processor can be swapped or stopped while frames are arriving.
 * start does nothing while a camera is already open. stop releases the camera and clears the
 * overlay, and release also stops and drops the processor.
 */
package com.prirovo.healthcare.Barcode.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import scanner.BarcodeFrameProcessor;

/**
 * The back camera feeding the scanner: it shows its preview on a surface and hands each preview
 * frame to the frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final int PREFERRED_WIDTH = 1280;
    private static final int PREFERRED_HEIGHT = 720;

    private final GraphicOverlay graphicOverlay;
    /**
     * Using a separate lock from the instance monitor means frame delivery does not contend with
     * start, stop or setFlashMode.
     */
    private final Object processorLock = new Object();
    private Camera camera;
    private BarcodeFrameProcessor frameProcessor;

    public CameraSource(GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    /** Opens the camera and starts its preview on the surface. */
    synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        // Calling start again while the camera is open does not reopen it.
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("No back camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        // With no supported sizes reported, the camera keeps its default preview size.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // The size is read back after setParameters and captured once, so every frame is tagged
        // with the size the camera reports.
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, cam) -> {
            // Holding the lock while processing makes setFrameProcessor and release wait until the
            // current frame has finished.
            synchronized (processorLock) {
                if (frameProcessor != null && previewSize != null) {
                    frameProcessor.process(data, previewSize.width, previewSize.height);
                }
            }
        });
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
        Log.d("FM", "CameraSource: preview started");
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // The distance is the sum of the width and height gaps. For example, 1280x720 scores
            // 0, 640x480 scores 880 and 1920x1080 scores 1000, so 640x480 wins over 1920x1080.
            // With a strict < comparison, ties keep the earlier size.
            int diff = Math.abs(size.width - PREFERRED_WIDTH) + Math.abs(size.height - PREFERRED_HEIGHT);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** Stops the preview and closes the camera. */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so that no frame reaches the processor after
            // the camera is gone.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        // The overlay is cleared even when no camera was open.
        graphicOverlay.clear();
    }

    public void release() {
        stop();
        synchronized (processorLock) {
            if (frameProcessor != null) {
                frameProcessor.stop();
                frameProcessor = null;
            }
        }
    }

    public void setFrameProcessor(BarcodeFrameProcessor processor) {
        synchronized (processorLock) {
            // The old processor is stopped before it is replaced, so passing null both stops and
            // detaches it.
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
            frameProcessor = processor;
        }
    }

    public synchronized void setFlashMode(String flashMode) {
        // A flash change is ignored while no camera is open.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }
}
