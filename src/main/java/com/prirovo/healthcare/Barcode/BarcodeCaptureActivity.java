/*
 * Runs a live barcode scanner. The camera preview feeds frames to a BarcodeFrameProcessor, which
 * reports through the shared CameraViewModel, and this activity reacts to the view model's three
 * LiveData streams. Workflow state changes set the prompt chip and start or stop the preview; a
 * detected barcode starts a pulse animation and a FoodSearchTask for its UPC; the resulting
 * prediction or prediction error opens a fragment sheet. The view model tracks whether the camera
 * is live, so a second start or stop in a row does nothing. onResume resets the workflow to
 * DETECTING and onPause stops the preview.
 */
package com.prirovo.healthcare.Barcode;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.prirovo.healthcare.Barcode.camera.CameraSource;
import com.prirovo.healthcare.Barcode.camera.CameraSourcePreview;
import com.prirovo.healthcare.Barcode.camera.CameraViewModel;
import com.prirovo.healthcare.Barcode.camera.GraphicOverlay;
import com.prirovo.healthcare.DataTypes.Prediction;
import com.prirovo.healthcare.DataTypes.PredictionError;
import com.prirovo.healthcare.DataTypes.PredictionErrorReply;
import com.prirovo.healthcare.DataTypes.PredictionResponse;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.AppUtils;
import com.google.android.material.chip.Chip;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import util.CameraPermissions;
import util.FeedbackSubmitTask;
import util.FoodSearchTask;

import scanner.AnimatedOverlayGraphic;
import scanner.BarcodeFrameProcessor;
import app.barcode2.BarcodeResultFragment;
import scanner.PredictionErrorFragment;

import com.google.mlkit.vision.barcode.Barcode;

/**
 * This activity shows a camera preview that scans barcodes.
 * <p>
 * A scanned UPC is looked up and the food prediction, or the prediction error, is shown in a sheet.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements OnClickListener {
    private GraphicOverlay graphicOverlay;
    private Chip promptChip;
    private AnimatorSet promptAnimator;
    /**
     * The last state handled; onWorkflowStateChanged ignores repeats of it, and onPause and
     * onResume reset it to NOT_STARTED so the next DETECTING is handled again.
     */
    private CameraViewModel.WorkflowState workflowState;
    /**
     * Null when the camera permission is missing or the preview failed to start; each use checks
     * for null first.
     */
    private com.prirovo.healthcare.Barcode.camera.CameraSource cameraSource;
    private CameraViewModel scannerViewModel;
    private CameraSourcePreview cameraPreview;
    /**
     * Its selected state records whether the torch is on.
     */
    private View flashButton;

    /**
     * Runs from 0 to 1.1 over 5 seconds and only redraws the overlay on each frame, so the graphic
     * holding this animator is repainted while it runs.
     */
    private ValueAnimator createPulseAnimator(GraphicOverlay overlay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.1f);
        animator.setDuration(5_000);
        animator.addUpdateListener(
                (animation) -> invalidateOverlay(overlay, animation));
        return animator;
    }

    private static void invalidateOverlay(GraphicOverlay overlay, ValueAnimator animation) {
        overlay.invalidate();
    }

    private void onWorkflowStateChanged(@Nullable CameraViewModel.WorkflowState workflowState) {
        // Null and unchanged states are ignored, so a re-emitted LiveData value does not restart
        // the preview or the chip animation.
        if (workflowState == null || workflowState.equals(this.workflowState)) {
            return;
        }

        this.workflowState = workflowState;
        Log.d("LiveBarcodeActivity", "Current workflow state: " + this.workflowState.name());

        // Recorded before the switch so the entry animation runs only when the chip goes from
        // hidden to shown.
        boolean wasPromptChipGone = (promptChip.getVisibility() == View.GONE);

        switch (workflowState) {
            // DETECTING and CONFIRMING keep the preview running, while DETECTED and SEARCHED stop
            // it, so no new frames arrive while a lookup runs or its result is shown.
            case DETECTING:
                promptChip.setVisibility(View.VISIBLE);
                promptChip.setText("Point your camera at a barcode");
                startCameraPreview();
                break;
            case CONFIRMING:
                promptChip.setVisibility(View.VISIBLE);
                promptChip.setText("Move closer to search");
                startCameraPreview();
                break;
            case DETECTED:
                promptChip.setVisibility(View.VISIBLE);
                promptChip.setText("Finding Food...");
                stopCameraPreview();
                break;
            case SEARCHED:
                promptChip.setVisibility(View.GONE);
                stopCameraPreview();
                break;
            default:
                promptChip.setVisibility(View.GONE);
                break;
        }

        boolean shouldAnimatePromptChipLayout = wasPromptChipGone && (promptChip.getVisibility() == View.VISIBLE);
        // The isRunning check keeps the chip animation from restarting partway through.
        if (shouldAnimatePromptChipLayout && !promptAnimator.isRunning()) {
            promptAnimator.start();
        }

    }

    /**
     * Only a non-null barcode starts a lookup. The pulse graphic is added first so the overlay
     * animates while FoodSearchTask runs, and the request map carries the raw UPC value and the
     * user id as text, for example {upc=012345678905, uid=7}.
     */
    private void onBarcodeScanned(@Nullable Barcode barcode) {
        if (barcode != null) {
            try {
                ValueAnimator animator = createPulseAnimator(graphicOverlay);
                animator.start();
                graphicOverlay.add(new AnimatedOverlayGraphic(graphicOverlay, animator));
                Map<String, String> upc = new HashMap<>();
                upc.put("upc", barcode.getRawValue());
                upc.put("uid", "" + AppUtils.getUserId(getApplicationContext()));
                new FoodSearchTask(scannerViewModel).execute(upc);
            } catch (Exception e) {
                // Any exception is only logged, and the workflow state is left as it is.
                Log.e("FM", "Exception when fetching scanned foods: " + e.getLocalizedMessage());
            }
        }
    }

    private void onPredictionResult(@Nullable PredictionResponse result) {
        if (result != null) {
            // The pulse graphic is cleared once any result arrives.
            graphicOverlay.clear();
            if (result instanceof Prediction) {
                BarcodeResultFragment.show2(getSupportFragmentManager(), (Prediction) result);
            } else {
                PredictionError err = (PredictionError) result;
                // The second entry of the error's prediction array is read as a Double; when it is
                // above zero, a PredictionErrorReply with false is submitted in the background
                // before the error sheet opens.
                if ((Double) err.prediction[1] > 0) {
                    PredictionErrorReply r = new PredictionErrorReply(err.upc, "" +
                            AppUtils.getUserId(getApplicationContext()), false);
                    new FeedbackSubmitTask().execute(r);
                }
                PredictionErrorFragment.show(getSupportFragmentManager(), err);
            }
        }
    }

    private void observeViewModel() {
        // Scoped to this activity, so the view model and its camera-live flag survive
        // configuration changes; the observers are tied to the activity lifecycle and get values
        // only while it is started.
        scannerViewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        scannerViewModel.workflowState.observe(this, this::onWorkflowStateChanged);
        scannerViewModel.detectedBarcode.observe(this, this::onBarcodeScanned);
        scannerViewModel.predictionResponse.observe(this, this::onPredictionResult);
    }

    private void startCameraPreview() {
        // Starts only when the preview is not already live and a camera source exists; an
        // IOException releases the source and sets it to null, so later calls do nothing until
        // onResume builds a new one.
        if (!scannerViewModel.isCameraLive() && cameraSource != null) {
            try {
                scannerViewModel.markCameraLive();
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                Log.e("LiveBarcodeActivity", "Failed to start camera preview!", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void stopCameraPreview() {
        // Stopping also deselects the flash button and restores the flash-on icon, which matches
        // the unselected state that onClick expects.
        if (scannerViewModel.isCameraLive()) {
            scannerViewModel.markCameraFrozen();
            flashButton.setSelected(false);
            flashButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cwac_cam2_ic_flash_on, null));
            cameraPreview.stop();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.close_button) {
            onBackPressed();
        } else if (viewId == R.id.flash_button && cameraSource != null) {
            // Selected means the torch is on, so a selected button turns it off and shows the
            // flash-on icon, and an unselected one does the reverse.
            if (flashButton.isSelected()) {
                flashButton.setSelected(false);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.cwac_cam2_ic_flash_on, null);
                flashButton.setBackground(drawable);
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                flashButton.setSelected(true);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.cwac_cam2_ic_flash_off, null);
                flashButton.setBackground(drawable);
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the camera permission if it is missing; a denial leaves the activity through
        // onRequestPermissionsResult.
        if (!CameraPermissions.hasPermission(this))
            CameraPermissions.requestPermission(this);
        setContentView(R.layout.activity_barcode_capture);
        cameraPreview = (CameraSourcePreview) findViewById(R.id.camera_preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.camera_preview_graphic_overlay);
        graphicOverlay.setOnClickListener(this);
        // The request is answered asynchronously, so the source is created here only if permission
        // is already held; otherwise onResume creates it once permission exists.
        if (CameraPermissions.hasPermission(this)) {
            cameraSource = new CameraSource(graphicOverlay);
        }
        promptChip = (Chip) findViewById(R.id.bottom_prompt_chip);
        // The entry animation is loaded once and aimed at the chip; onWorkflowStateChanged starts
        // it.
        promptAnimator =
                (AnimatorSet) AnimatorInflater.loadAnimator(this, R.anim.scanner_bottom_prompt_chip_enter);
        promptAnimator.setTarget(promptChip);

        findViewById(R.id.close_button).setOnClickListener(this);
        flashButton = findViewById(R.id.flash_button);
        flashButton.setOnClickListener(this);

        // Observers are registered last because their callbacks use the views found above.
        observeViewModel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the remembered state means the DETECTING posted in the next onResume is
        // handled rather than skipped as a repeat.
        workflowState = CameraViewModel.WorkflowState.NOT_STARTED;
        stopCameraPreview();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Leaves the scanner when the camera permission is not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("FM", "In On Request Permissions Result");

        // Falls back to index 0 when CAMERA is not among the requested permissions; for
        // [RECORD_AUDIO, CAMERA] the loop sets it to 1.
        int iforCamera = 0;

        if (requestCode == CameraPermissions.REQUEST_CODE) {

            for (int x = 0; x < permissions.length; x++) {
                if (Manifest.permission.CAMERA.equals(permissions[x]))
                    iforCamera = x;
            }

            // An empty result means the request was cancelled.
            if (grantResults.length == 0 || grantResults[iforCamera] != PackageManager.PERMISSION_GRANTED) {
                onBackPressed();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marking the camera frozen first lets the DETECTING state below start the preview again
        // through startCameraPreview.
        scannerViewModel.markCameraFrozen();
        workflowState = CameraViewModel.WorkflowState.NOT_STARTED;
        // A source kept from before gets a new frame processor bound to the current view model; a
        // missing one is created here if permission has since been granted.
        if (cameraSource != null) {
            cameraSource.setFrameProcessor(new BarcodeFrameProcessor(graphicOverlay, scannerViewModel));
        } else {
            if(CameraPermissions.hasPermission(this)) {
                cameraSource = new CameraSource(graphicOverlay);
                cameraSource.setFrameProcessor(new BarcodeFrameProcessor(graphicOverlay, scannerViewModel));
            }
        }
        scannerViewModel.setWorkflowState(CameraViewModel.WorkflowState.DETECTING);
    }
}
