// Stand-in for ML Kit barcode scanning's BarcodeScanner (com.google.mlkit:barcode-scanning, not served here). Without
// ML Kit's detection models it finds no barcode in an image: each process() completes with an empty list.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    private boolean closed = false;

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Scanner is closed"));
        }
        return Tasks.forResult(Collections.<Barcode>emptyList());
    }

    public void close() {
        closed = true;
    }
}
