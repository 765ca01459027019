package com.prirovo.healthcare.Barcode.camera;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.mlkit.vision.barcode.Barcode;
import com.prirovo.healthcare.DataTypes.PredictionResponse;

/**
 * The state of the barcode scanner shared by the camera screen, the frame processor and the
 * result sheets: where the scan workflow is, the barcode found and the food prediction for it.
 */
public class CameraViewModel extends ViewModel {

    public enum WorkflowState {
        NOT_STARTED,
        DETECTING,
        DETECTED,
        CONFIRMING,
        CONFIRMED,
        SEARCHING,
        SEARCHED
    }

    public final MutableLiveData<WorkflowState> workflowState = new MutableLiveData<>();
    public final MutableLiveData<Barcode> detectedBarcode = new MutableLiveData<>();
    public final MutableLiveData<PredictionResponse> predictionResponse = new MutableLiveData<>();

    private boolean cameraLive = false;

    public void setWorkflowState(WorkflowState state) {
        workflowState.setValue(state);
    }

    public void markCameraLive() {
        cameraLive = true;
    }

    public void markCameraFrozen() {
        cameraLive = false;
    }

    public boolean isCameraLive() {
        return cameraLive;
    }
}
