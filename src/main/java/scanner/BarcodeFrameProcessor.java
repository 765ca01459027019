package scanner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.prirovo.healthcare.Barcode.camera.CameraViewModel;
import com.prirovo.healthcare.Barcode.camera.GraphicOverlay;

import java.util.List;

/**
 * Looks for a barcode in each camera frame with the ML Kit scanner, one frame at a time. The first
 * barcode found moves the workflow to DETECTED and is published on the view model.
 */
public class BarcodeFrameProcessor {
    private final GraphicOverlay graphicOverlay;
    private final CameraViewModel viewModel;
    private final BarcodeScanner scanner = BarcodeScanning.getClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean busy = false;

    public BarcodeFrameProcessor(GraphicOverlay graphicOverlay, CameraViewModel viewModel) {
        this.graphicOverlay = graphicOverlay;
        this.viewModel = viewModel;
    }

    /** Called with each NV21 preview frame; frames arriving while one is being scanned are dropped. */
    public synchronized void process(byte[] data, int width, int height) {
        if (busy || !viewModel.isCameraLive()) {
            return;
        }
        busy = true;
        InputImage image = InputImage.fromByteArray(data, width, height, 0, InputImage.IMAGE_FORMAT_NV21);
        scanner.process(image)
                .addOnSuccessListener(barcodes -> onBarcodes(barcodes))
                .addOnFailureListener(e -> Log.e("FM", "Barcode detection failed", e))
                .addOnCompleteListener(task -> onFrameDone());
    }

    private synchronized void onFrameDone() {
        busy = false;
    }

    private void onBarcodes(List<Barcode> barcodes) {
        if (barcodes == null || barcodes.isEmpty()) {
            return;
        }
        final Barcode barcode = barcodes.get(0);
        mainHandler.post(() -> {
            if (viewModel.isCameraLive()) {
                viewModel.setWorkflowState(CameraViewModel.WorkflowState.DETECTED);
                viewModel.detectedBarcode.setValue(barcode);
                graphicOverlay.invalidate();
            }
        });
    }

    public void stop() {
        scanner.close();
    }
}
