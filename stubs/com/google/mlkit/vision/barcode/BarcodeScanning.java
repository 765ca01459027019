// Stand-in for ML Kit barcode scanning's BarcodeScanning (com.google.mlkit:barcode-scanning, not served here): hands
// out the barcode scanner client.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
