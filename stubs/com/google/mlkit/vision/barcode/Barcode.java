// Stand-in for ML Kit barcode scanning's Barcode (com.google.mlkit:barcode-scanning, not served here): one detected
// barcode and the value it encodes.
package com.google.mlkit.vision.barcode;

public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
