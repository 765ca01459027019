// Stand-in for ML Kit barcode scanning's BarcodeScanner (com.google.mlkit:barcode-scanning, not served here). The
// decoding is handed on to the ZXing core library, which reads the frame's brightness (the Y plane of an NV21 frame):
// each process() completes with the barcode found, or with an empty list when the frame holds none.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    private boolean closed = false;

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Scanner is closed"));
        }
        byte[] data = image.getByteBuffer().array();
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, image.getWidth(), image.getHeight(),
                0, 0, image.getWidth(), image.getHeight(), false);
        try {
            String value = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame))).getText();
            return Tasks.forResult(Collections.singletonList(new Barcode(value)));
        } catch (NotFoundException e) {
            return Tasks.forResult(Collections.<Barcode>emptyList());
        }
    }

    public void close() {
        closed = true;
    }
}
